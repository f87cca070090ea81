/*
 * Renders a comet strike in three phases keyed to the weapon's impact tick: before impact the
 * comet flies in while a pulsing line marks its trench path, for the next 30 ticks it ploughs
 * along the ground, and at that stop tick it detonates at the far end. The constructor fixes the
 * phase ticks and the trench endpoints once. onTick fires flashes and camera shakes on the phase
 * boundaries. render, camera and caption recompute positions from the fractional time on every
 * call.
 */
package com.obbevio.astral.client.fx;

import com.obbevio.astral.Layouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.BlockDebris;
import com.obbevio.astral.client.BlockLook;
import com.obbevio.astral.client.BoxModel;
import com.obbevio.astral.client.BoxModels;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.StrikeFx;

import java.util.Random;

import net.minecraft.world.phys.Vec3;

/** comet strike: a burning rock skims in, ploughs a trench through the
 *  ground from the start point, then detonates at the far end. */
public class CometFx extends StrikeFx {

    private static final int[] ICE     = {0xE8F4FC, 0xB2D8EE, 0x96C4E2, 0x5C6068};
    private static final int[] EARTH   = {0x8A5A3C, 0x7D7D7D, 0xE8F4FC, 0x6A6A6A};
    /**
     * Box model scale per unit of power, applied in the Placement in render.
     */
    private static final double K = 13.0;
    private final int impact, stop;
    /** direction it flies — across the play area */
    private final Vec3 dh, side, light;
    /**
     * Trench endpoints 40 units behind and ahead of the target along dh, so the trench is 80 units
     * long and centred on the target; the plough boom sits at start and the detonation at end.
     */
    private final Vec3 start, end;

    private final BoxModel model = BoxModels.get("comet");

    public CometFx(Vec3 tgt, Vec3 dir, long seed, float p, boolean cast) {
        super(WeaponType.COMET, tgt, dir, seed, p, cast);
        this.impact = type.impactTick;
        // Ploughing lasts exactly 30 ticks; stop is both the end of the trench run and the
        // detonation tick.
        this.stop = impact + 30;
        this.dh = dirH();
        this.side = Layouts.side(dh);
        this.light = keyLight();
        this.start = tgt.add(dh.scale(-40));
        this.end = tgt.add(dh.scale(40));
    }

    /** live position along the comet's path */
    private Vec3 at(float time) {
        Vec3 c = Layouts.cometPos(target, dh, impact, time);
        // Lifting the comet by 3 units per power keeps the model from sinking into the ground it
        // grazes.
        return c.add(0, 3.0F * power, 0);                  // a hair above the graze line
    }

    @Override protected void onTick(int age) {
        if (age == impact) {                // ground contact: it hits the dirt and ploughs
            FxManager.flash(0.5F, 0xCFEFFF, start);
            FxManager.shake(6, start);
        }
        // While ploughing, a light shake fires on every tick divisible by 3, keeping the ground
        // rumbling between the two heavy hits.
        if (age > impact && age < stop && age % 3 == 0) FxManager.shake(3, target);
        if (age == stop) {                  // ignition — the comet detonates
            FxManager.flash(0.9F, 0xFFFFFF, end);
            FxManager.shake(8, end);
        }
    }

    @Override public String caption(float time) {
        if (time < impact) return "caption.astralordnance.inbound";
        if (time < stop) return "caption.astralordnance.cutting";
        return "caption.astralordnance.impact";   // the crater reveals as the comet ignites
    }

    @Override public CameraShot camera(float time) {
        if (time < 10) return null;         // stay with the player during charge-up
        Vec3 pos0 = target.add(side.scale(86));
        // The camera sits 86 units to the side, 26 ahead along the flight line and 30 up, pushed
        // clear of terrain, so the whole trench stays in frame.
        Vec3 pos = clearOfGround(pos0.add(dh.scale(26)).add(0, 30, 0), 8.0);
        // The camera tracks the live comet until it detonates, then holds on a point 8 units above
        // the crater.
        Vec3 aim = time < stop ? at(time) : end.add(0, 8, 0);
        return CameraShot.look(pos, aim, filmBlend(time, 10, 14, 15));
    }

    /** ice and earth shards thrown up while the comet ploughs */
    private void debris(Draw d, float time, Vec3 p, Vec3 heading) {
        // Re-seeding with the same seed on every call gives shard i the same draws each frame, so
        // shards move smoothly; the order of the nextDouble calls below must stay fixed or every
        // shard would jump.
        Random r = new Random(seed);
        for (int i = 0; i < 60; i++) {
            // u is each shard's phase in its looping flight, advancing 0.04 to 0.07 per tick from
            // a random offset and wrapping at 1 so the spray never runs out.
            double u = (time * (0.04 + r.nextDouble() * 0.03) + r.nextDouble()) % 1.0;
            // Even shards fly to one side and odd shards to the other, each 0.6 to 1.4 units of
            // side per unit of u.
            double lat = (i % 2 == 0 ? 1 : -1) * (0.6 + r.nextDouble() * 0.8);
            Vec3 dirv = side.scale(lat).add(heading.scale(-0.3 + r.nextDouble() * 0.5)).add(0, 0.7 + r.nextDouble() * 0.8, 0);
            Vec3 gp = new Vec3(p.x, target.y, p.z);
            // Shards follow a parabola from the ground under the comet: with power 1 and u = 0.5 a
            // shard is 15 units along dirv and has dropped 6 units.
            Vec3 q = gp.add(dirv.scale(u * 30 * power)).add(0, -24.0F * power * u * u, 0);
            double s = (0.5 + r.nextDouble() * 0.9) * power;
            Vec3 spin = new Vec3(Math.cos(time * 0.3 + i), Math.sin(time * 0.2 + i),
                    Math.sin(time * 0.25 + i * 0.5)).normalize();
            Vec3[] ab = Draw.basis(spin);
            Vec3 a = ab[0], b = ab[1], cc = spin;
            // Every fourth shard, indices 3, 7, 11 and so on, is ice: 15 of the 60; the rest are
            // earth.
            BlockLook kind = i % 4 == 3 ? blocks(BlockDebris.Kind.ICE).pick(i) : earth().pick(i);
            BlockDebris.cube(kind, q, a.scale(s), b.scale(s), cc.scale(s), light);
        }
    }

    @Override public void render(Draw d, float time) {
        boolean airborne = time < impact, worming = time >= impact && time < stop;
        int c = type.color;
        Vec3 p = at(time);

        /* the comet itself — the box model rolls along its flight path */
        Vec3 heading = airborne ? p.subtract(at(time - 1)).normalize() : dh;
        // Before impact, heading is the normalised one-tick difference of at(); while ploughing it
        // is the flat direction dh. The model and its shadow stop drawing at stop, when the comet
        // detonates.
        if (time < stop) {
            double spin = time * 0.11;
            // The roll axis swings between up and side at 0.11 radians per tick, one full turn
            // about every 57 ticks.
            Vec3 roll = Draw.UP.scale(Math.cos(spin)).add(side.scale(Math.sin(spin)));
            model.render(d, new BoxModel.Placement(p, heading, roll, K * power),
                    light, BoxModel.Pose.REST);
            // The shadow appears only in the last 30 ticks of flight and after, its alpha ramping
            // from 0 to 0.4 as the comet descends.
            if (!airborne || time > impact - 30) {
                d.shadow(new Vec3(p.x, target.y, p.z), 9 * power, 0.4F * ramp(time, impact - 30, impact));
            }
        }

        /* shards thrown up while ploughing */
        d.begin(Draw.Mode.SOLID, true);
        if (worming) debris(d, time, p, heading);

        /* plough contact — earth thrown outward */
        Sky.rubble(d, start, time - impact, 40, 24, 40 * power, 0.9 * power, earth(), light, seed + 1);
        /* ignition fall back */
        Sky.rubble(d, end.add(0, 2, 0), time - stop, 70, 60, 52 * power, 1.1 * power,
                blocks(BlockDebris.Kind.ICE), light, seed + 2);
        d.end();

        /* — additive lights: trail glow, ploughing — */
        d.begin(Draw.Mode.ADD, true);
        if (time < stop) {
            // A long, nearly flat trail while flying (170 units per power); a short, steeper one
            // (40) while ploughing, so it reads as a spray from the trench.
            double len = (airborne ? 170 : 40) * power;
            Vec3 trail = heading.scale(-1).add(0, airborne ? 0.05 : 0.25, 0);
            // Three nested tubes, each shorter, narrower and brighter, build a hot white core
            // inside the coloured trail.
            d.tube(p, p.add(trail.scale(len)), 9 * power, 30 * power, 14, c, 0.34F, 0.0F);
            d.tube(p, p.add(trail.scale(len * 0.7)), 6 * power, 10 * power, 12, 0xD8F4FF, 0.4F, 0.0F);
            d.tube(p, p.add(trail.scale(len * 0.3)), 4 * power, 3 * power, 10, 0xFFFFFF, 0.6F, 0.0F);
            d.glow(p, 16 * power, 0xFFFFFF, 0.8F);
            d.glow(p, 34 * power, c, 0.5F);
        }
        if (airborne) {
            /* ground trace — the line of fire raking the target before impact */
            float pulse = 0.5F + 0.5F * (float) Math.sin(time * 0.5);
            // The ground trace and the ring at the far end pulse together, alpha between 0.25 and
            // 0.7, marking the run before the comet lands.
            d.tube(start.add(0, 0.8, 0), end.add(0, 0.8, 0), 0.5, 0.5, 6, c, 0.25F + 0.45F * pulse, 0.25F + 0.45F * pulse);
            d.disc(end.add(0, 0.5, 0), Draw.UP, 33 * power, 34 * power, c, 0.0F, 0.2F + 0.3F * pulse);
        }
        if (worming) {
            /* heat hazing rising along the trench */
            Random r = new Random(seed + 7);
            // Thirty haze glows drift back up to 50 units behind the comet and rise as their phase
            // u grows, fading to nothing as u reaches 1.
            for (int i = 0; i < 30; i++) {
                double u = (time * 0.05 + r.nextDouble()) % 1.0;
                Vec3 q = new Vec3(p.x, target.y, p.z).add(dh.scale(-u * 50)).add(side.scale((r.nextDouble() - 0.5) * 14))
                        .add(0, 2 + u * 16 * r.nextDouble(), 0);
                d.glow(q, (3 + 5 * u) * power, 0xDCF2FF, 0.25F * (float) (1 - u));
            }
            // The glowing trench runs from the start point to the ground under the comet, so it
            // lengthens as the comet ploughs.
            d.tube(start.add(0, 0.6, 0), new Vec3(p.x, target.y, p.z).add(0, 0.6, 0),
                    3 * power, 5 * power, 8, c, 0.05F, 0.4F);
        }

        /* plough boom — it hits, the earth answers */
        fireball(d, start, time - impact, 20, 22 * power, 0xCFEFFF);
        shockwave(d, start, time - impact, 30, 60 * power, 0xFFFFFF);
        /* actual blast — ignition crater */
        float bt = time - stop;
        // The blast effects begin only once the stop tick is reached; bt counts ticks since
        // detonation.
        if (bt >= 0) {
            Vec3 bc = end.add(0, 4, 0);
            fireball(d, bc, bt, 34, 50 * power, 0xBFE8FF);
            fireball(d, bc, bt, 22, 30 * power, 0xFFFFFF);
            shockwave(d, end, bt, 44, 130 * power, 0xFFFFFF);
            shockwave(d, end, bt - 8, 48, 100 * power, c);
            // The crater glow widens over the first 40 ticks and fades out between ticks 70 and
            // 120 after detonation.
            float lip = ramp(bt, 0, 40);
            float fade = 1 - ramp(bt, 70, 120);
            d.disc(end.add(0, 0.6, 0), Draw.UP, 0, 34 * power * lip, 0xBFE8FF, 0.12F * fade, 0.5F * fade);   // crater glow
            float plow = 1 - ramp(bt, 0, 50);
            // The trench line stays after detonation and fades out over 50 ticks.
            d.tube(start.add(0, 0.6, 0), end.add(0, .6, 0), 3 * power, 3 * power, 8, c, 0.3F * plow, 0.3F * plow);
        }
        d.end();
    }
}
