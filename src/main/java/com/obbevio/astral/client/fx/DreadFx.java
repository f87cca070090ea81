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
 * The dreadnought: a capital ship (the {@code dreadnought} box model) flies in and hovers
 * over the target. Its turrets fire a stream of drop shots at points around the target
 * ({@link Layouts#dreadShotTick}), then it charges at the keel and fires a final beam onto
 * the target (DREAD_FINAL).
 */
public class DreadFx extends StrikeFx {

    private static final int ARRIVE = 20;       // engines come on this tick
    private static final int PARKED = 60;       // settled over the target
    private static final int LEAVE = 316;       // departure starts
    private static final int ENGINE = 0x6FB8FF; // ion engine blue
    private static final double K = 9.0;        // hull scale (model units -> blocks)

    // Turret positions in model space, one entry per mirrored pair; x is negated for the
    // other side.
    private static final double[] TURRET_X = {20, 18, 16, 13};
    private static final double[] TURRET_Y = {-22, -19, -17, -15};
    private static final double[] TURRET_Z = {112, 54, -4, -62};

    private final BoxModel model = BoxModels.get("dreadnought");
    private static final Vec3 LIGHT = new Vec3(0.35, 0.8, 0.45).normalize();

    private final Vec3 axis;       // the ship's long axis, sideways to the heading
    private final Vec3 across;     // the heading, across the ship (used by the charge bolts)

    // The drop shots' splashdowns, computed once so the streaks and the blasts agree
    private final Vec3[] hits = new Vec3[60];

    public DreadFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.DREADNOUGHT, target, dir, seed, power, caster);
        this.axis = Layouts.side(dirH());
        this.across = dirH();
    }

    /**
     * Position follows the timeline: 1100 blocks back along -axis before ARRIVE, sliding in on an
     * eased curve that reaches the hover point at PARKED, then leaving along +axis with a cubic
     * ease to 1400 blocks by LEAVE + 34.
     */
    private Vec3 ship(float t) {
        Vec3 parked = Layouts.dreadHover(target, dirH());
        // in is 1 before ARRIVE and 0 from PARKED on; squaring it makes the approach decelerate
        // into the hover.
        float in = 1f - smooth(ramp(t, ARRIVE, PARKED));
        float out = ramp(t, LEAVE, LEAVE + 34);
        return parked.add(axis.scale(-1100f * in * in + 1400f * out * out * out));
    }

    // Splashdown of drop shot k, computed once and dropped to the ground under that point.
    private Vec3 hit(int k) {
        // Cached so the streak drawn before splashdown and the blast and shake after it all use
        // one point; the array holds 60 entries, so k must stay below 60.
        if (hits[k] == null) {
            Vec3 h = Layouts.dreadImpact(target, seed, k, power);
            // Height comes from ground() under the impact's x and z, with target.y as the fallback
            // passed in, so blasts sit on terrain rather than at the layout's height.
            hits[k] = new Vec3(h.x, ground(h.x, h.z, target.y), h.z);
        }
        return hits[k];
    }

    // The hull's placement this frame: model space -> world
    private BoxModel.Placement placement(Vec3 pos) {
        // The hull is shifted 5.625 blocks back along axis before scaling by K, so model space is
        // centred on the hover point rather than on the model origin.
        return new BoxModel.Placement(pos.subtract(axis.scale(5.625)),
                axis, Draw.UP, K);
    }

    // Muzzle of the turret that fires drop shot k, world space this frame
    private Vec3 gun(int k, Vec3 pos) {
        // the turret for a given shot is derived from seed and index alone
        int t = (int) Math.floorMod(seed * 37L + k * 5L, 8L);
        // t runs 0..7: t / 2 picks one of the four turret pairs and the low bit picks the side.
        // For example seed 1 and k 0 give 37 mod 8 = 5, so pair 2 on the negated-x side.
        int i = t / 2;
        double s = t % 2 == 0 ? 1 : -1;
        // The muzzle sits 21.5 units below and 1.5 units aft of the turret's listed position.
        return placement(pos).point(new Vec3(s * TURRET_X[i], TURRET_Y[i] - 21.5, TURRET_Z[i] - 1.5));
    }

    @Override
    protected void onTick(int age) {
        // the ship's arrival shock
        if (age == ARRIVE + 26) FxManager.shake(2.5f, target);
        // a drop shot striking, shaken at the struck spot
        for (int k = 0; k < 60; k++) {
            // Fires on the tick the bolt reaches the ground, which is 12 ticks after the shot
            // starts, matching the lance phase in render.
            if (age == Layouts.dreadShotTick(k) + 12) FxManager.shake(1.1f, hit(k));
        }
        if (age == Layouts.DREAD_FINAL) { // the final beam lands
            FxManager.flash(1f, 0xD8ECFF, target);
            FxManager.shake(6f, target);
        }
    }

    @Override
    public String caption(float t) {
        // Caption thresholds: firing lasts until 20 ticks before the final shot, which is inside
        // the 34-tick charge window that begins at DREAD_FINAL - 34.
        if (t < PARKED) return "caption.astralordnance.arriving";
        if (t < Layouts.DREAD_FINAL - 20) return "caption.astralordnance.firing";
        if (t < Layouts.DREAD_FINAL) return "caption.astralordnance.charging";
        return "caption.astralordnance.impact";
    }

    @Override
    public CameraShot camera(float t) {
        // No camera until 8 ticks before arrival, then filmBlend cuts over between ARRIVE - 8 and
        // ARRIVE - 5.
        if (t < ARRIVE - 8) return null;
        Vec3 h = dirH();
        // behind the target and off to the side, far enough out that the whole ship fits the shot
        Vec3 from = target.add(h.scale(-150)).add(axis.scale(-60)).add(0, 24, 0);
        float cut = filmBlend(t, ARRIVE - 8, ARRIVE - 6, ARRIVE - 5);
        return CameraShot.look(clearOfGround(from, 8), target.add(0, 74, 0), cut);
    }

    @Override
    public void render(Draw d, float t) {
        int m = type.color;
        Vec3 at = ship(t);
        // drawn from arrival until the departure has carried it off
        boolean airborne = t >= ARRIVE && t < LEAVE + 34;

        // — the ship —————————————————————————————————————————————
        if (airborne) {
            BoxModel.Placement place = placement(at);
            float settle = 1f - smooth(ramp(t, PARKED, PARKED + 40));
            BoxModel.Pose pose = bone -> {
                // the skirt turrets sweep, each at its own pace
                if (bone.startsWith("turret_")) {
                    // Takes a single digit after the "turret_" prefix, so only bones turret_0 to
                    // turret_9 get distinct phases.
                    int i = bone.charAt(7) - '0';
                    return new Vec3(10 * Math.sin(t * 0.11 + i * 1.7),
                            30 * Math.sin(t * 0.07 + i * 2.3), 0);
                }
                // the wings flutter on arrival and still once parked
                if (bone.equals("wing_l")) {
                    return new Vec3(0, 0, 4 * settle * Math.sin(t * 0.5));
                }
                if (bone.equals("wing_r")) {
                    return new Vec3(0, 0, -4 * settle * Math.sin(t * 0.5));
                }
                return null;
            };
            model.render(d, place, LIGHT, pose);
            d.shadow(new Vec3(at.x, ground(at.x, at.z, target.y), at.z), 70, 0.3f);
        }

        // — the engines and glows ————————————————————————————————————
        d.begin(Draw.Mode.ADD, true);

        // a pulsing ring marks the target until the final strike
        if (t < Layouts.DREAD_FINAL) {
            float swell = 0.5f + 0.5f * (float) Math.sin(t * 0.5);
            // The ring's radius grows with power, with a floor of 4 blocks at power 0.
            double hole = 48f * power + 4;
            d.disc(target.add(0, 0.5, 0), Draw.UP, hole - 1, hole,
                    m, 0, 0.25f + 0.4f * swell);
        }

        if (airborne) {
            BoxModel.Placement place = placement(at);
            // ion plumes at the six nozzles + the tail they leave
            for (int i = 0; i < 6; i++) {
                // i % 3 gives 0, 1, 2, so the side offsets are -23, 0 and +23; i < 3 chooses the
                // upper or lower row of nozzles.
                double side = (i % 3 - 1) * 23.0; // 0, ±23 hull units
                Vec3 bell = place.point(new Vec3(side, i < 3 ? 12 : -12, 214.5));
                d.disc(bell, axis.scale(-1), 0, 5, ENGINE, 1f, 0.5f);
                d.glow(bell, 12, ENGINE, 0.7f);
                // the tail is long on arrival and shortens as the ship settles
                float dash = 1f - smooth(ramp(t, ARRIVE, ARRIVE + 40));
                d.tube(bell, bell.add(axis.scale(-(70 + 300 * dash))), 4.6, 0.4, 16, ENGINE, 0.5f, 0);
            }
            // running lights along the keel, every fourth one lit, chasing
            for (int i = 0; i < 12; i++) {
                // Changes every 6 ticks, so the lit light steps one place forward every 6 ticks
                // and the pattern repeats every 24.
                boolean lit = ((int) (t / 6) + i) % 4 == 0;
                d.glow(place.point(new Vec3(0, -24, 170 - i * 28)),
                        lit ? 3.2 : 1.4, 0xFF4040, lit ? 0.9f : 0.4f);
            }
            // arrival shockwave: a pale ring off the hull, widening and fading
            float vent = 1f - ramp(t, ARRIVE + 26, ARRIVE + 54);
            // Starts on the tick after the arrival shake in onTick and fades out over 28 ticks.
            if (t > ARRIVE + 26 && vent > 0) {
                d.disc(at, axis, 20 + 160 * (1 - vent), 30 + 190 * (1 - vent),
                        0xFFFFFF, 0, vent);
            }
        }

        // — the drop-shot battery ————————————————————————————————————
        for (int k = 0; k < 60; k++) {
            float sk = t - Layouts.dreadShotTick(k);
            // Each shot lives 34 ticks: 12 for the flight and 22 for the blast.
            if (sk < 0 || sk > 34) continue;
            // Muzzles and the keel use the parked hover point rather than ship(t), so shots stay
            // put while the hull is still settling.
            Vec3 gun = gun(k, Layouts.dreadHover(target, dirH()));
            Vec3 hit = hit(k);
            if (sk < 12) {
                // the lance: a bolt streaking gun → splashdown, the muzzle flaring on discharge
                float f = sk / 12;
                Vec3 to = hit.subtract(gun).normalize();
                Vec3 tip = gun.add(hit.subtract(gun).scale(f));
                d.tube(tip, tip.subtract(to.scale(18)), 0.9, 0.1, 8, m, 0.9f, 0);
                d.tube(tip, tip.subtract(to.scale(9)), 0.45, 0.05, 6, 0xFFFFFF, 1f, 0);
                d.glow(tip, 3, 0xFFFFFF, 0.9f);
                if (sk < 3) d.glow(gun, 7, m, 1 - sk / 3);
            } else {
                // the strike: a fireball and shockwave at the splashdown
                float life = sk - 12;
                double f = Layouts.dreadSize(seed, k) * power;
                fireball(d, hit, life, 16, 2.3 * f, m);
                fireball(d, hit, life, 10, 1.2 * f, 0xFFFFFF);
                shockwave(d, hit, life, 18, 4.0 * f, m);
            }
        }

        // — the final shot: charge at the keel, the beam, the blast ——————
        Vec3 keel = placement(Layouts.dreadHover(target, dirH())).point(new Vec3(0, -27.5, -10));
        // The charge glow builds over the 34 ticks before DREAD_FINAL; the beam itself appears
        // from DREAD_FINAL on.
        float charge = ramp(t, Layouts.DREAD_FINAL - 34, Layouts.DREAD_FINAL);
        if (charge > 0 && t < Layouts.DREAD_FINAL) {
            d.glow(keel, 4 + 16 * charge, m, charge);
            d.glow(keel, 2 + 6 * charge, 0xFFFFFF, charge);
            for (int i = 0; i < 5; i++) {
                double a = t * 0.4 + i * 1.26;
                Vec3 from = keel.add(axis.scale(Math.cos(a) * 26)).add(across.scale(Math.sin(a) * 10));
                d.bolt(from, keel, 7, 1.6, 0.2, m, charge, seed + (long) (t / 2) * 23 + i);
            }
        }
        if (t >= Layouts.DREAD_FINAL) {
            float s = t - Layouts.DREAD_FINAL;
            float flash = 1f - ramp(s, 10, 24);
            double w = 16f * power;
            if (flash > 0) {
                d.beam(keel, target, 5.5 * flash, m, 1f);
            }
            fireball(d, target, s, 44, 2.4 * w, m);
            fireball(d, target, s, 28, 1.3 * w, 0xFFFFFF);
            shockwave(d, target, s, 50, 8.0 * w, m);
            // The white shockwave lags 9 ticks behind the coloured one.
            shockwave(d, target, s - 9, 50, 6.5 * w, 0xFFFFFF);
        }

        d.end();
    }
}
