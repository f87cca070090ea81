/*
 * Schedules thirty beam shots by Layouts.swarmShotTick, each aimed at a hit spot computed once and
 * cached. Shakes, rubble, beams and explosions are all timed from those shot ticks. Seven ships
 * follow Layouts.swarmShip, and shots are dealt to them in turn, each beam leaving from where its
 * ship was at the moment of firing. The last shot's tick bounds the caption, the ships' climb-out
 * and the fleet's fade.
 */
package com.obbevio.astral.client.fx;

import com.obbevio.astral.Layouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.BoxModel;
import com.obbevio.astral.client.BoxModels;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.StrikeFx;

import net.minecraft.world.phys.Vec3;

/** Saucer swarm: seven ships pass over the target and fire thirty beams at
spots around it, one after another. */
public class FleetFx extends StrikeFx {

    private static final int[] EARTH = {0x8A5A3C, 0x7D7D7D, 0x3A3A3A};

    private final int impact, lastShot;
    private final double k;
    private final Vec3 dh, side, light;
    /**
     * Filled lazily by spot(). Each entry keeps the ground height sampled on first use, so every
     * later call returns the same point.
     */
    private final Vec3[] spots = new Vec3[30];
    private final BoxModel model = BoxModels.get("saucer");

    public FleetFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.SAUCER_SWARM, target, dir, seed, power, caster);
        impact = type.impactTick;
        // Shot index 29 is the last, so its tick ends the firing phase.
        lastShot = Layouts.swarmShotTick(impact, 29);
        dh = dirH();
        side = Layouts.side(dh);
        light = keyLight();
        k = 9 * power;
    }

    private Vec3 spot(int i) {
        if (spots[i] == null) {
            Vec3 xz = Layouts.swarmHit(target, dh, seed, i, power);
            spots[i] = new Vec3(xz.x, ground(xz.x, xz.z, target.y), xz.z);
        }
        return spots[i];
    }

    /** A ship's position along its pass; it climbs away once the last shot
    is done. */
    private Vec3 ship(int i, float t) {
        // The climb starts 6 ticks after the last shot and grows with the square of the elapsed
        // ticks: 20 ticks in, it adds 20 units.
        float up = Math.max(0, t - lastShot - 6);
        return Layouts.swarmShip(target, dh, impact, i, t).add(0, up * up * 0.05, 0);
    }

    @Override protected void onTick(int age) {
        for (int i = 0; i < 30; i++) {
            if (age == Layouts.swarmShotTick(impact, i)) FxManager.shake(2.5f, spot(i));
        }
    }

    @Override public String caption(float t) {
        if (t < impact - 8) return "caption.astralordnance.inbound";
        if (t < lastShot) return "caption.astralordnance.firing";
        return "caption.astralordnance.gone";
    }

    @Override public CameraShot camera(float t) {
        if (t < 10) return null;
        Vec3 pos = clearOfGround(target.add(side.scale(112)).add(dh.scale(-34)).add(0, 32, 0), 8);
        // Follows the lead ship, then settles on the target as the last shots land.
        Vec3 lead = ship(0, t);
        float settle = smooth(ramp(t, impact + 30, lastShot));
        Vec3 at = Sky.lerp(new Vec3(lead.x, target.y + 16, lead.z), target.add(0, 8, 0), settle);
        return CameraShot.look(pos, at, filmBlend(t, 10, 14, 15));
    }

    @Override public void render(Draw d, float t) {
        int c = type.color;
        // here fades the ships from 1 to 0 between 40 and 60 ticks after the last shot; below 0.02
        // neither ships nor glows are drawn.
        float here = 1f - smooth(ramp(t, lastShot + 40, lastShot + 60));

        Vec3[] ships = new Vec3[7];
        for (int i = 0; i < ships.length; i++) {
            ships[i] = ship(i, t);
            if (here < 0.02f) continue;
            // Each ship's up axis rocks sideways on its own sine phase, 1.3 radians apart per
            // ship, and leans slightly back along the flight direction.
            Vec3 up = Draw.UP.add(side.scale(0.18 * Math.sin(t * 0.11 + i * 1.3)))
                    .add(dh.scale(-0.12)).normalize();
            d.pushScale(ships[i], here);
            Sky.saucer(d, model, ships[i], dh, up, k, t + i * 7, light);
            d.popScale();
            if (t < lastShot + 10) d.shadow(new Vec3(ships[i].x, target.y, ships[i].z), 6 * power, 0.25f);
        }

        // Rubble at each hit spot.
        d.begin(Draw.Mode.SOLID, true);
        for (int i = 0; i < 30; i++) {
            Sky.rubble(d, spot(i), t - Layouts.swarmShotTick(impact, i), 30, 6,
                    22f * power, 0.6 * power, earth(), light, seed + i);
        }
        d.end();

        d.begin(Draw.Mode.ADD, true);
        // Glow under each ship.
        if (here > 0.02f) for (Vec3 s : ships) Sky.saucerGlow(d, s.add(0, -5 * k / 16, 0), k, c, here);

        // Before impact, two pulsing lines mark the flight path.
        if (t < impact) {
            float p = 0.5f + 0.5f * (float) Math.sin(t * 0.5);
            // The guide lines run 56 units either side of the target along the flight direction
            // and sit 20 units per power to each side.
            Vec3 a = target.add(dh.scale(-56)).add(0, 0.8, 0), b = target.add(dh.scale(56)).add(0, 0.8, 0);
            for (int s = -1; s <= 1; s += 2) {
                Vec3 o = side.scale(s * 20 * power);
                d.tube(a.add(o), b.add(o), 0.4, 0.4, 5, c, 0.2f + 0.35f * p, 0.2f + 0.35f * p);
            }
        }

        // The beams, from a ship down to each hit spot.
        for (int i = 0; i < 30; i++) {
            int hit = Layouts.swarmShotTick(impact, i);
            int fire = hit - 8;
            if (t >= fire && t < hit) {
                // Shot i comes from ship i % 7, so ship 0 fires shots 0, 7, 14, 21 and 28. The
                // ship's position is taken at the fire tick, so the beam origin stays put while
                // the ship moves on.
                Vec3 from = ship(i % 7, fire).add(0, -5 * k / 16, 0);
                float f = ramp(t, fire, hit);
                Vec3 head = Sky.lerp(from, spot(i), f);
                // The tail lags the head by a quarter of the path, so the streak is a quarter of
                // the ship-to-spot distance long; until f reaches 0.25 the tail stays at the ship.
                Vec3 tail = Sky.lerp(from, spot(i), Math.max(0, f - 0.25));
                d.tube(tail, head, 0.3 * power, 0.9 * power, 6, c, 0.2f, 0.9f);
                d.tube(tail, head, 0.15 * power, 0.45 * power, 6, 0xFFFFFF, 0.3f, 1f);
                d.glow(head, 3 * power, c, 0.9f);
                d.glow(from, 5 * power, 0xFFFFFF, 0.8f * (1 - f));
            }
            float tb = t - hit;
            if (tb < 0) continue;
            // Explosion at the hit spot.
            fireball(d, spot(i), tb, 16, 12 * power, c);
            fireball(d, spot(i), tb, 10, 7 * power, 0xFFFFFF);
            // Each explosion starts on its own shot's tick, so the thirty blasts follow the shot
            // schedule one by one.
            shockwave(d, spot(i), tb, 18, 22 * power, 0xEAFFF4);
            // A glowing scorch mark that fades.
            d.disc(spot(i).add(0, 0.5, 0), Draw.UP, 0, 4.6 * power, 0xFF8A2A, 0.5f * (1 - ramp(tb, 20, 70)), 0);
        }

        d.end();

    }
}
