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

/** Gunship strike: a gunship orbits the target and fires tracer rounds at it;
 *  every 40th round is a heavy shot. */
public class GunshipFx extends StrikeFx {

    /** Gunship model scale. */
    private static final double K = 4.5;
    private static final int IMPACT = 262;
    private static final int LAST_SHOT = 242;
    private static final int TRACER_TICKS = 14;

    private final BoxModel model = BoxModels.get("gunship");
    /**
     * Tick from which rounds are fired; shooting() covers impact through LAST_SHOT inclusive, so
     * if impactTick is above 242 no round is ever fired.
     */
    private final int impact = type.impactTick;
    private final Vec3 dh;
    private final Vec3 side;
    private final Vec3 light;
    private final double s;

    public GunshipFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.GUNSHIP, target, dir, seed, power, caster);
        this.dh = dirH();
        this.side = Layouts.side(dh);
        this.s = Math.max(0.8, power);
        this.light = keyLight();
    }

    /** Plane position. Up to tick 262 it follows the orbit, afterwards it
     *  leaves on a straight, climbing line along its last heading. */
    private Vec3 plane(float L) {
        // Inclusive bound matches the derivative clamp in heading(), so position and direction
        // hand off at the same tick without a jump.
        if (L <= IMPACT) return Layouts.gunshipPos(target, dh, L);
        Vec3 edge = Layouts.gunshipPos(target, dh, IMPACT);
        Vec3 hd = heading(IMPACT);
        float dt = L - IMPACT;
        // Straight exit at 1.8 blocks per tick along the heading plus 0.35 up, e.g. 10 ticks after
        // 262 the plane is 18 blocks ahead and 3.5 higher.
        return edge.add(hd.scale(1.8 * dt)).add(0, 0.35 * dt, 0);
    }

    /** Heading from the numeric derivative of the orbit (continuous at the
     *  hand-off). */
    private Vec3 heading(float L) {
        // Central difference over two ticks; clamping L to IMPACT freezes the heading after the
        // hand-off so the exit line stays straight.
        Vec3 a = Layouts.gunshipPos(target, dh, Math.min(L, IMPACT) - 1);
        Vec3 b = Layouts.gunshipPos(target, dh, Math.min(L, IMPACT) + 1);
        return b.subtract(a).normalize();
    }

    /** Impact point of gun shot {@code n}: {@link Layouts#gunshipHit} on the
     *  x/z plane, dropped onto the terrain. */
    private Vec3 gunImpact(int n) {
        Vec3 c = Layouts.gunshipHit(target, seed, n, power);
        // Only x and z of the seeded hit are kept; height comes from the terrain, falling back to
        // target.y as passed to ground().
        return new Vec3(c.x, ground(c.x, c.z, target.y), c.z);
    }

    /** Whether a round is fired on tick {@code n}. */
    private boolean shooting(int n) {
        return n >= impact && n <= LAST_SHOT;
    }

    @Override
    protected void onTick(int tick) {
        // Effects trail the render by TRACER_TICKS: the round fired on tick n lands 14 ticks
        // later, so flash and shake fire at landing, e.g. tick 54 handles round 40.
        int n = tick - TRACER_TICKS;
        // Heavy rounds are every n divisible by 40; the else branch shakes lightly on every third
        // tick for the other rounds in flight-landing range.
        if (shooting(n) && n % 40 == 0) {
            FxManager.flash(0.3F, 0xFFE0A0, gunImpact(n));
            FxManager.shake(2.0F, gunImpact(n));
        } else if (shooting(n) && tick % 3 == 0) {
            FxManager.shake(0.5F, gunImpact(n));
        }
    }

    @Override public String caption(float L) {
        if (L < impact) return "caption.astralordnance.arriving";
        if (L < LAST_SHOT) return "caption.astralordnance.firing";
        return "caption.astralordnance.impact";
    }

    @Override public CameraShot camera(float L) {
        if (L < 10) return null;                    // no camera shot in the first ticks
        // Fixed position back from and beside the target, 46 blocks up.
        Vec3 view = clearOfGround(target.add(dh.scale(-96)).add(side.scale(-58))
                .add(0, 46, 0), 8);
        // Aim at a point part of the way from the target towards the plane.
        Vec3 a = plane(L);
        // Aim 42% of the way from target to plane plus 6 up, so both stay in frame as the plane
        // orbits and leaves.
        Vec3 lead = target.add(a.subtract(target).scale(0.42)).add(0, 6, 0);
        return CameraShot.look(view, lead, filmBlend(L, 10, 14, 15));
    }

    private BoxModel.Placement placement(float L) {
        Vec3 p = plane(L);
        Vec3 h = heading(L);
        // Bank towards the target while orbiting; after leaving the orbit the
        // wings level out over 30 ticks.
        Vec3 toT = target.subtract(p);
        // Flattened to horizontal so the plane's height does not tilt the bank direction.
        toT = new Vec3(toT.x, 0, toT.z).normalize();
        // Bank angle in radians; after IMPACT it falls linearly, e.g. 15 ticks later it is 0.18,
        // and reaches 0 at 30 ticks.
        double bank = L <= IMPACT ? 0.36 : 0.36 * Math.max(0, 1 - (L - IMPACT) / 30.0);
        Vec3 up = Draw.UP.scale(Math.cos(bank)).add(toT.scale(Math.sin(bank)));
        return new BoxModel.Placement(p, h, up, K * s).mirrored();
    }

    /** World position of a gun's muzzle (gun 0 or 1). */
    private static Vec3 muzzle(BoxModel.Placement pl, int gun) {
        return pl.point(gun == 0 ? new Vec3(28.6, -5.8, -20.6)
                                 : new Vec3(30.5, -7.6, 2.8));
    }

    @Override
    public void render(Draw d, float L) {
        int trim = type.color;
        Vec3 p = plane(L);
        BoxModel.Placement pl = placement(L);

        // Propellers spin, each offset by its index.
        double rot = L * 97;
        // Propeller parts are named prop_ followed by a digit; charAt(5) reads that digit and
        // offsets the spin by 40 per index.
        BoxModel.Pose spin = id -> id.startsWith("prop_")
                ? new Vec3(0, 0, rot + (id.charAt(5) - '0') * 40)
                : null;
        model.render(d, pl, light, spin);
        d.shadow(new Vec3(p.x, ground(p.x, p.z, target.y), p.z), 26 * s, 0.28F); // ground shadow

        d.begin(Draw.Mode.ADD, true);
        // Pulsing target ring until the last shot.
        if (L < LAST_SHOT) {
            float ring = 0.5F + 0.5F * (float) Math.sin(L * 0.5);
            d.disc(target.add(0, 0.5, 0), Draw.UP, 30 * power, 31 * power, trim,
                    0.0F, 0.25F + 0.4F * ring);
        }
        // Engine glows.
        for (int i = 0; i < 4; i++)
            d.glow(pl.point(new Vec3((i < 2 ? 1 : -1) * (i % 2 == 0 ? 30.5 : 60.5),
                    4.5, -15)), 1.4 * s, 0xFFB060, 0.7F);
        // Blinking wingtip navigation lights.
        float strobe = ((int) (L / 6F) % 3 == 0) ? 1F : 0.2F;
        d.glow(pl.point(new Vec3(95, 13, -12)), 1.2 * s, 0xFF4040, strobe);
        d.glow(pl.point(new Vec3(-95, 13, -12)), 1.2 * s, 0x40FF60, strobe);

        // Rounds in flight: tracers travel from the muzzle (guns alternate
        // each tick) to the impact point; heavy rounds are wider.
        for (int k = (int) L - TRACER_TICKS; k <= (int) L; k++) {
            if (!shooting(k)) continue;
            // Each round uses the plane pose of its own firing tick, not the current one, so
            // tracers start where the gun was when fired; k & 1 alternates the two guns.
            Vec3 m = muzzle(placement(k), k & 1);
            Vec3 impact = gunImpact(k);
            float age = L - k;
            // Flight fraction 0 to 1 over TRACER_TICKS; rounds with f of 1 or more have landed and
            // are drawn by the explosion loop instead.
            float f = age / TRACER_TICKS;
            boolean cannon = k % 40 == 0;
            if (f < 1) {
                Vec3 head = m.add(impact.subtract(m).scale(f));
                // Tail points back towards the muzzle, 10 blocks for heavy rounds and 7 for light
                // ones.
                Vec3 tail = head.add(m.subtract(impact).normalize().scale(cannon ? 10 : 7));
                d.tube(head, tail, cannon ? 0.6 : 0.26, 0.04, 6,
                        cannon ? 0xFFFFFF : 0xFFE08A, 1F, 0F);
                d.glow(head, cannon ? 1.8 : 0.8, 0xFFFFFF, 0.9F);
            }
        }
        // Muzzle flashes on the active gun.
        if (shooting((int) L))
            d.glow(muzzle(pl, (int) L & 1), 3.2 * s, 0xFFF0C0, 1F);

        // Explosions of rounds that have already landed.
        for (int k = (int) L - TRACER_TICKS - 22; k <= (int) L - TRACER_TICKS; k++) {
            if (!shooting(k)) continue;
            float age = L - k - TRACER_TICKS;
            boolean cannon = k % 40 == 0;
            fireball(d, gunImpact(k), age, cannon ? 16 : 7, (cannon ? 10 : 3) * power,
                    cannon ? trim : 0xFFC878);
            if (cannon) shockwave(d, gunImpact(k), age, 18, 24 * power, 0xFFFFFF);
        }
        d.end();
    }
}
