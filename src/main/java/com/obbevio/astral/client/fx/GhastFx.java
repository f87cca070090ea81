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

/**
 * Ghast barrage ({@link com.obbevio.astral.WeaponType#GHAST_BARRAGE}). A ghast drifts out of
 * a nether portal, fires six fireballs one at a time, then goes back through.
 */
public class GhastFx extends StrikeFx {

    /** Ticks for the nether portal to open, spit the ghast, and take it back. */
    private static final int OPEN = 14;
    /**
     * The portal shrinks from this tick over 30 ticks; GONE is when it finishes closing again.
     */
    private static final int OUT = 52;
    private static final int GONE = 286;

    /** Worldspace scale of the ghast model. */
    private static final double K = 30;

    private final Vec3 dh;
    private final Vec3 side;
    private final Vec3 light;
    /**
     * Ground-snapped landing points, filled on first use by hit().
     */
    private final Vec3[] hits = new Vec3[6];

    public GhastFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.GHAST_BARRAGE, target, dir, seed, power, caster);
        this.dh = dirH();
        this.side = Layouts.side(dh);
        // The ghast is a creature, not a weapon — light it as a thing hovering in the sky.
        this.light = dh.scale(-0.5).add(side.scale(-0.35)).add(0, 0.75, 0).normalize();
    }

    private Vec3 hit(int shot) {
        if (hits[shot] == null) {
            Vec3 g = Layouts.ghastShot(target, seed, shot, power);
            hits[shot] = new Vec3(g.x, ground(g.x, g.z, target.y), g.z);
        }
        return hits[shot];
    }

    /** The fireball's origin: the ghast's mouth. */
    private Vec3 mouth(float t) {
        Vec3 g = Layouts.ghastPos(target, dh, t);
        // Offset from the ghast's centre toward the target and down to the mouth.
        return g.add(target.subtract(g).normalize().scale(15.9375 * power)).add(0, -5.625 * power, 0);
    }

    @Override
    protected void onTick(int t) {
        for (int s = 0; s < 6; s++)
            if (t == Layouts.ghastShotTick(s) + 24) {
                // The sixth shot is the finale: bigger flash, shake, ball and blast.
                boolean finale = s == 6 - 1;
                FxManager.flash(finale ? 0.8f : 0.3f, 0xFFD8A0, hit(s));
                FxManager.shake(finale ? 6f : 2.4f, hit(s));
            }
    }

    @Override
    public String caption(float t) {
        if (t < OPEN) return "caption.astralordnance.rift_opening";
        if (t < type.impactTick) return "caption.astralordnance.arriving";
        if (t < Layouts.ghastShotTick(6 - 1) + 24)
            return "caption.astralordnance.firing";
        return "caption.astralordnance.gone";
    }

    @Override
    public CameraShot camera(float t) {
        if (t < 10) return null;
        Vec3 cam = clearOfGround(target.add(dh.scale(-86)).add(side.scale(-42)).add(0, 30, 0), 8);
        Vec3 g = Layouts.ghastPos(target, dh, t);
        return CameraShot.look(cam, target.add(g.subtract(target).scale(0.48)), filmBlend(t, 10, 14, 15));
    }

    @Override
    public void render(Draw d, float t) {
        int c = type.color;
        Vec3 g = Layouts.ghastPos(target, dh, t);

        // --- The portal: a rift in the air behind the ghast, opening to let it out and again to take it back.
        float open = smooth(ramp(t, 0, OPEN)) * (1 - smooth(ramp(t, OUT, OUT + 30)));
        // The reopening pulse runs from GONE-36 to GONE+12, so the rift is open while the ghast
        // fades out between GONE-30 and GONE-4.
        float close = smooth(ramp(t, GONE - 36, GONE - 24)) * (1 - smooth(ramp(t, GONE, GONE + 12)));
        Vec3 rift = g.add(dh.scale(34));
        d.portal(rift, dh.scale(-1), 26 * power * Math.max(open, close), t, 0xB45CFF);

        // --- The ghast itself.
        float vis = smooth(ramp(t, OPEN + 4, OUT)) * (1 - smooth(ramp(t, GONE - 30, GONE - 4)));
        if (vis > 0.02f) {
            // It shows its angry face around each shot.
            boolean firing = false;
            for (int s = 0; s < 6; s++) {
                float since = t - Layouts.ghastShotTick(s);
                // The angry model covers 12 ticks before to 9 ticks after any shot.
                if (since >= -12 && since < 9) firing = true;
            }

            // The tentacles sway on their own.
            // They key off the name, so they find their arms whatever model is loaded.
            final float tt = t;
            BoxModel.Pose sway = name -> {
                if (!name.startsWith("tentacle_")) return null;
                // Takes the digit right after "tentacle_", so only names with a single digit 0-9
                // there give the intended index.
                int i = name.charAt(9) - '0';
                return new Vec3(14 * Math.sin(tt * 0.14 + i * 1.1) - 12, 0,
                        11 * Math.cos(tt * 0.11 + i * 1.7));
            };
            // Emerge from the rift toward its flight position.
            Vec3 p = rift.add(g.subtract(rift).scale(vis));
            Vec3 fwd = target.subtract(g).normalize();
            d.pushScale(p, vis);
            BoxModels.get(firing ? "ghast_angry" : "ghast")
                    .render(d, new BoxModel.Placement(p, fwd, Draw.UP, K * power), light, sway);
            d.popScale();
            d.shadow(new Vec3(g.x, ground(g.x, g.z, target.y), g.z), 14 * power * vis, 0.3f * vis);
        }

        // --- The fireballs, one at a time, each its own projectile.
        for (int s = 0; s < 6; s++) {
            float since = t - Layouts.ghastShotTick(s);
            if (since < 0 || since >= 24) continue;
            boolean finale = s == 6 - 1;
            double r = (finale ? 3.4 : 2.1) * power;
            Vec3 ball = ball(s, since);
            // The bolt is solid and tumbles.
            Vec3 spin = new Vec3(Math.cos(since * 0.5 + s), Math.sin(since * 0.4), Math.sin(since * 0.5 + s)).normalize();
            Vec3[] uv = Draw.basis(spin);
            // Each fireball gets its own solid pass, since the additive pass below is opened only
            // after the loop.
            d.begin(Draw.Mode.SOLID, true);
            d.box(ball, uv[0].scale(r), uv[1].scale(r), spin.scale(r), 0x3A1408, light);
            d.end();
        }

        d.begin(Draw.Mode.ADD, true);
        // A pulsing ring marks the target until the last fireball lands.
        if (t < Layouts.ghastShotTick(6 - 1) + 24) {
            float charge = 0.5f + 0.5f * (float) Math.sin(t * 0.5);
            d.disc(target.add(0, 0.5, 0), Draw.UP, 29 * power, 30 * power, c, 0, 0.25f + 0.4f * charge);
        }

        for (int s = 0; s < 6; s++) {
            float since = t - Layouts.ghastShotTick(s);
            boolean finale = s == 6 - 1;
            double r = (finale ? 3.4 : 2.1) * power;
            // Charging at the mouth.
            if (since >= -10 && since < 0)
                d.glow(mouth(t), (2 + (since + 10) * 0.5) * power, c, (since + 10) / 10);
            // The bolt in flight.
            if (since >= 0 && since < 24) {
                Vec3 q = ball(s, since);
                // Tail point 2.5 ticks back, clamped to launch; the streak then extends 1.5 times
                // that gap further behind.
                Vec3 tail = ball(s, Math.max(0, since - 2.5f));
                d.glow(q, r * 2.6, c, 0.9f);
                d.glow(q, r * 1.5, 0xFFE2A0, 0.8f);
                d.tube(q, tail.add(tail.subtract(q).scale(1.5)), r * 1.2, 0.1, 10, c, 0.7f, 0);
            }
            // The impact.
            float since2 = since - 24;
            // Impact effects last 60 ticks after landing.
            if (since2 < 0 || since2 >= 60) continue;
            double br = (finale ? 15 : 9) * power;
            fireball(d, hit(s), since2, finale ? 30 : 20, br * 2.6, c);
            fireball(d, hit(s), since2, finale ? 18 : 12, br * 1.3, 0xFFFFFF);
            shockwave(d, hit(s), since2, finale ? 40 : 22, br * (finale ? 7 : 4), 0xFFE2A0);
            // Fire climbs out of the impact and burns itself out.
            float fire = ramp(since2, 4, 14) * (1 - ramp(since2, 30, 60));
            if (fire > 0)
                d.tube(hit(s), hit(s).add(0, 14 + since2 * 0.4, 0), br * 0.7, br * 1.1, 12, 0xFF7A2A, 0.3f * fire, 0);
        }
        d.end();
    }

    private Vec3 ball(int s, float since) {
        float f = since / 24f;
        // Starts from the mouth at the shot tick, so a ball already in flight ignores the ghast's
        // later drift.
        Vec3 from = mouth(Layouts.ghastShotTick(s));
        Vec3 to = hit(s);
        // Straight line plus a parabolic arc peaking 2.5 blocks up at mid-flight (10·0.5·0.5).
        return from.add(to.subtract(from).scale(f)).add(0, 10 * f * (1 - f), 0);
    }
}
