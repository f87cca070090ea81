package com.obbevio.astral.client.fx;

import com.obbevio.astral.AstralSounds;
import com.obbevio.astral.MultiverseLayouts;
import com.obbevio.astral.SerpentLayouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.BlockDebris;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.Quality;
import com.obbevio.astral.client.StrikeFx;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

/**
 * World Serpent strike, in four beats (ticks):
 *
 * <ul>
 *   <li><b>Tremor (0-60)</b> — the ground cracks open in a ring around the
 *       target and a mound heaves up at the eruption point.</li>
 *   <li><b>Rise (60-150)</b> — the head bursts out of the mound, gapes,
 *       clamps shut and roars.</li>
 *   <li><b>Coil (150-330)</b> — the body works around the target with
 *       periodic strike-outs; ground blasts fire along its path and the
 *       mound subsides.</li>
 *   <li><b>Crush (330-400)</b> — the final gape, then the impact at the
 *       target.</li>
 * </ul>
 *
 * Every part is a box built off a head frame or a per-segment body frame.
 */
public class SerpentFx extends StrikeFx {
    private static final int SCALE_DARK = 0x1C4636, SCALE = 0x2A7258, SCALE_LIT = 0x3C9C7A;
    private static final int BELLY = 0xD6CFA0, SPINE = 0x123228;
    private static final int BONE = 0xDCD4B4, MOUTH = 0x8E1C2C;
    private static final int EYE = 0xFFD83A, MAGMA = 0xFF6A1A, FIRE = 0xFFB040;
    private static final int SKY = 0x16241C;
    private static final int FANG = 0xF4F0E2, HORN_TIP = 0x9C9278;
    private static final int MOUTH_DEEP = 0x22060A, NOSTRIL = 0x060A08;
    private static final int TONGUE = 0xB02A40, TONGUE_TIP = 0x6E1022;
    private static final int PIT = 0x1A120A;

    private final SerpentLayouts.Path path;
    private final Vec3 light;
    /** Horizontal direction the head turns toward as it rises: out along the
     *  path's start angle, tipped slightly up. */
    private final Vec3 face;
    /** Horizontal right-hand of the path. */
    private final Vec3 across;
    private final double power;
    private final double groundY;

    /** Head size multiplier. */
    private final double headScale;

    /** Body rings: rig point 0 is the head, 1..31 the spine down the tail. */
    private final Vec3[] seg = new Vec3[32];
    /** Cached ground positions of the blasts along the path. */
    private final Vec3[] blastAt = new Vec3[14];
    /**
     * NaN never compares equal to any float, so the first call to body() or pose() always rigs
     * instead of returning a stale or unset pose.
     */
    private float segTime = Float.NaN;
    private float headTime = Float.NaN;

    // Head frame + jaw state for the last computed head time.
    private Vec3 headO, headF, headU, headR, jawO, jawF, jawU;
    private double jawA;

    public SerpentFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.WORLD_SERPENT, target, dir, seed, power, caster);
        path = new SerpentLayouts.Path(target, dir, power);
        light = keyLight();
        this.power = power;
        // Every head offset in head units is multiplied by this, so the head grows with power
        // faster than the body does.
        headScale = 1.3 * power;
        groundY = target.y;
        // The 0.12 upward tip is added before normalizing, so the turned head noses slightly above
        // level.
        face = path.out(path.a0).add(0, 0.12, 0).normalize();
        across = path.out(path.a0 + Math.PI / 2);
    }

    // =======================================================================
    // Body
    // =======================================================================

    /** Rigs the body rings for this instant, once per frame time. */
    private void body(float t) {
        // Every part drawn in one frame reads the same rig. Recomputing only when the frame time
        // changes keeps the body, head, neck and eyes in step, and avoids re-sampling the path for
        // each caller.
        if (t == segTime) return;
        segTime = t;
        double h = path.head(t);
        seg[0] = path.at(h, t);
        // Rings sit 8*power apart, centred half a step behind a 8*power gap from the head. With
        // power 1, ring 1 is 12 blocks back along the path and ring 31 is 252 back. seg needs all
        // 32 slots because segment() reads seg[k + 2] up to seg[31].
        for (int k = 0; k <= 30; k++)
            seg[k + 1] = path.at(h - (8 + 8.0 * (k + 0.5)) * power, t);
    }

    /** Head frame + jaw hinge, computed once per frame time. */
    private void pose(float t) {
        // body(t) must run before headTime is set and before seg[0] and seg[1] are read. headDir()
        // and frame() both depend on this frame's rig.
        if (t == headTime) return;
        body(t);
        headTime = t;
        Vec3[] f = frame(seg[0], headDir(t));
        headF = f[0];
        headU = f[1];
        headR = f[2];
        // The skull origin is 2 head units ahead of the rig point. All head offsets below are
        // measured from headO, not from seg[0].
        headO = seg[0].add(headF.scale(2.0 * headScale));
        // Jaw: a hinge behind the mouth, rotated `jawA` about the right axis.
        jawA = jaw(t);
        // This rotates the head frame about the right axis. At jawA = 0, jawF and jawU equal headF
        // and headU. A positive angle swings jawF toward -headU, which drops the jaw open. Near
        // 0.9 rad it is about 52 degrees open.
        double ca = Math.cos(jawA), sa = Math.sin(jawA);
        jawF = headF.scale(ca).subtract(headU.scale(sa));
        jawU = headU.scale(ca).add(headF.scale(sa));
        // The hinge sits 2.5 head units behind headO and 0.9 below it. The jaw parts are placed
        // from here, so moving this shifts the whole lower jaw against the skull.
        jawO = headO.add(headF.scale(-2.5 * headScale)).add(headU.scale(-0.9 * headScale));
    }

    /** Head position on the path. */
    private Vec3 head(float t) {
        return path.at(path.head(t), t);
    }

    /** Point midway along the skull. */
    private Vec3 headMid(float t) {
        pose(t);
        return headO.add(headF.scale(6.0 * headScale));
    }

    /** Ground position of blast k, computed once. */
    private Vec3 blast(int k) {
        if (blastAt[k] == null) {
            // The ground height is sampled once per blast and cached, so the shake, flash, dust
            // and shock for a blast all share one point.
            Vec3 b = path.segment(SerpentLayouts.blastTime(k), SerpentLayouts.blastSegment(k));
            blastAt[k] = new Vec3(b.x, ground(b.x, b.z, groundY), b.z);
        }
        return blastAt[k];
    }

    // =======================================================================
    // Timeline
    // =======================================================================

    @Override
    protected void onTick(int age) {
        // Ground tremor, building toward the eruption.
        if (age < 36 && age % 3 == 0) FxManager.shake(1.0f + 4 * age / 36f, null);
        if (age >= 36 && age < 60 && age % 2 == 0)
            FxManager.shake(4 + 8 * ramp(age, 36, 60), path.erupt);
        if (age == 0) filmSound(SoundEvents.WARDEN_EMERGE, 0.5f, 1.0f);
        if (age > 0 && age < 60 && age % 12 == 0) filmSound(SoundEvents.WARDEN_DIG, 0.4f + age / 200f, 1.0f);
        if (age == 36) filmSound(SoundEvents.WARDEN_EMERGE, 0.6f, 1.0f);
        // Eruption.
        if (age == 60) {
            FxManager.flash(0.85f, 0xFFE0B0, path.erupt);
            FxManager.shake(26, path.erupt);
            filmSound(SoundEvents.GENERIC_EXPLODE.value(), 0.5f, 1.0f);
            filmSound(AstralSounds.HEAVY_BLAST, 0.6f, 0.8f);
            filmSound(SoundEvents.RAVAGER_ROAR, 0.5f, 1.0f);
        }
        if (age == 66) { FxManager.shake(12, path.erupt); filmSound(SoundEvents.RAVAGER_ROAR, 0.45f, 0.9f); }
        // The jaw snaps shut.
        if (age == 81) { FxManager.shake(7, null); filmSound(SoundEvents.EVOKER_FANGS_ATTACK, 0.5f, 1.0f); }
        // The roar.
        if (age == 104) {
            filmSound(SoundEvents.ENDER_DRAGON_GROWL, 0.55f, 1.0f);
            filmSound(SoundEvents.RAVAGER_ROAR, 0.4f, 1.0f);
        }
        if (age > 100 && age < 140 && age % 4 == 0) FxManager.shake(5, null);
        // Coiling: digging rumble and periodic strike-outs.
        if (age == 150) filmSound(SoundEvents.ENDER_DRAGON_GROWL, 0.45f, 0.8f);
        if (age > 150 && age < 330) {
            if (age % 6 == 0) FxManager.shake(2.5f, null);
            if (age % 14 == 0) filmSound(SoundEvents.WARDEN_DIG, 0.5f, 0.9f);
            // Fires at ticks 161, 201, 241, 281 and 321. Offset 11 is where jaw() finishes
            // snapping a strike-out shut, since the phase opens over 0..8 and closes over 8..11.
            if ((age - 150) % 40 == 11) filmSound(SoundEvents.EVOKER_FANGS_ATTACK, 0.55f, 0.6f);
        }
        if (age == 330) {
            filmSound(SoundEvents.ENDER_DRAGON_GROWL, 0.4f, 1.0f);
            filmSound(SoundEvents.WARDEN_ROAR, 0.45f, 1.0f);
        }
        // Ground blasts along the path.
        for (int k = 0; k < 14; k++) {
            if (age == SerpentLayouts.blastTime(k)) {
                FxManager.shake(7, blast(k));
                FxManager.flash(0.22f, FIRE, blast(k));
                // Only even blasts are heard, each slightly louder than the last.
                if (k % 2 == 0)
                    filmSound(SoundEvents.GENERIC_EXPLODE.value(), 0.6f + k * 0.02f, 0.9f);
            }
        }
        // Crush: rear, gather, fall.
        if (age == 372) filmSound(SoundEvents.RAVAGER_ROAR, 0.6f, 1.0f);
        if (age > 372 && age < 400 && age % 3 == 0)
            FxManager.shake(2 + 6 * ramp(age, 372, 400), null);
        if (age == 397) filmSound(SoundEvents.EVOKER_FANGS_ATTACK, 0.45f, 1.0f);
        if (age == 400) {
            FxManager.flash(1.0f, 0xFFF2D8, target);
            FxManager.shake(22, target);
            filmSound(AstralSounds.HEAVY_BLAST, 0.45f, 1.0f);
            filmSound(SoundEvents.GENERIC_EXPLODE.value(), 0.35f, 1.0f);
        }
        // The fire flash fades linearly from 0.6 just after the impact to 0.05 at tick 411.
        if (age > 400 && age < 412) FxManager.flash(0.6f * (1 - (age - 400) / 12f), FIRE, target);
    }

    @Override
    public String caption(float t) {
        if (t < 60) return "caption.astralordnance.world_serpent_tremor";
        if (t < 150) return "caption.astralordnance.world_serpent_rise";
        if (t < 330) return "caption.astralordnance.world_serpent_coil";
        if (t < 400) return "caption.astralordnance.world_serpent_crush";
        return "caption.astralordnance.impact";
    }

    @Override
    public CameraShot camera(float t) {
        // Before tick 8 no shot is returned.
        if (t < 8) return null;
        float f = filmBlend(t, 8, 14, 20);
        Vec3 tgt = target;
        Vec3 out = path.out(path.a0);

        if (t < 36) {
            // Watch the eruption point from the side while the ground splits.
            float g = ramp(t, 8, 36);
            Vec3 eye = path.erupt.add(out.scale((38 - 8 * g) * power))
                    .add(across.scale(-16 * power)).add(0, (16 - 4 * g) * power, 0);
            eye = clearOfGround(eye, 3);
            return CameraShot.look(eye, Sky.lerp(target, path.erupt, 0.55 + 0.2 * g).add(0, 2, 0), f);
        }
        if (t < 96) {
            // Low over the mound, then a climb to a high perch looking down
            // on the risen head.
            float g = ramp(t, 36, 60), up = smooth(ramp(t, 66, 96));
            double dist = (28 - 6 * g + 14 * up) * power;
            double lat = (9 + 11 * g - 4 * up) * power;
            // The squared term makes the climb slow at first: at up = 0.5 only 12.5*power of the
            // 50*power extra height is added.
            double height = (1.6 + 1.4 * g + 50 * up * up) * power;
            Vec3 fwd2 = path.erupt.add(out.scale(dist)).add(across.scale(-lat));
            Vec3 eye = clearOfGround(new Vec3(fwd2.x, ground(fwd2.x, fwd2.z, groundY) + height,
                    fwd2.z), 1.2);
            // The look point follows the head once it is out.
            Vec3 cres = path.erupt.add(0, (3 + 3 * g) * power, 0);
            float w = smooth(ramp(t, 60, 72));
            // The look point moves 88% of the way from above the eruption toward the skull
            // midpoint as the head clears.
            if (w > 0) cres = Sky.lerp(cres, Sky.lerp(path.erupt.add(0, 12 * power, 0), headMid(t), 0.88), w);
            return CameraShot.look(eye, cres, f);
        }
        if (t < 150) {
            // Close on the head, looking into the mouth.
            float g = ramp(t, 96, 150);
            Vec3 h = head(t);
            Vec3 eye = h.add(out.scale((46 - 12 * g) * power)).add(across.scale((13 - 4 * g) * power))
                    .add(0, (1 + 2 * g) * power, 0);
            // Needed before reading headO and headF, since camera() can run without render().
            pose(t);
            Vec3 mouth = headO.add(headF.scale(8.0 * headScale)).add(headU.scale(-1.5 * headScale));
            return CameraShot.look(eye, mouth, f);
        }
        if (t < 330) {
            // A slow high arc around the target while the body coils.
            float g = ramp(t, 150, 330);
            double ang = path.a0 + 2.3 + 0.7 * g;
            Vec3 eye = tgt.add(path.out(ang).scale((108 - 14 * g) * power)).add(0, (70 - 22 * g) * power, 0);
            eye = clearOfGround(eye, 6);
            return CameraShot.look(eye, tgt.add(0, (24 - 20 * g) * power, 0), f);
        }
        if (t < 372) {
            // The crush gathers: pull in on the target.
            float g = ramp(t, 330, 372);
            Vec3 eye = clearOfGround(tgt.add(path.out(path.a0 - 0.35).scale((82 - 10 * g) * power))
                    .add(0, 26 * power, 0), 4);
            return CameraShot.look(eye, tgt.add(0, 6 * power, 0), f);
        }
        if (t < 403) {
            // The drop onto the target.
            Vec3 eye = clearOfGround(tgt.add(path.out(path.a0 + 0.4).scale(78 * power))
                    .add(0, 34 * power, 0), 4);
            return CameraShot.look(eye, Sky.lerp(head(t), tgt, 0.35), f);
        }
        // Finale: glide up and out.
        float g = ramp(t, 400, 500);
        Vec3 eye = clearOfGround(tgt.add(path.out(path.a0 + 0.25).scale((150 + 40 * g) * power))
                .add(0, (55 + 20 * g) * power, 0), 8);
        return CameraShot.look(eye, tgt.add(0, 30 * power, 0), f);
    }

    // =======================================================================
    // Rendering
    // =======================================================================

    @Override
    public void render(Draw d, float t) {
        // Fades in over the first 40 ticks and out from 440 to 500.
        float birth = smooth(ramp(t, 0, 40)) * (1 - smooth(ramp(t, 440, 500)));
        Toon.sky(d, SKY, 0.45f * birth);

        // pose() and the head fields are valid only inside this window. segment(), head(), dirt()
        // and eyes() run only when under is true and read the cached rig.
        boolean under = t >= 36 && t < 455;
        if (under) pose(t);
        // These are times since the eruption (60) and since the impact (400). They are negative
        // beforehand, and the effects given them return early on negative time.
        float up = t - 60, dn = t - 400;

        d.begin(Draw.Mode.SOLID, true);
        if (under) {
            // Drawn from the tail toward the head. Ring 31 is never drawn; it only supplies the
            // direction for ring 30.
            for (int k = 29; k >= 0; k--) segment(d, k, t);
            head(d, t);
            dirt(d, t);
        }
        mound(d, t);
        geyser(d, up);
        Sky.rubble(d, path.erupt, up, 90, Quality.count(130), 190 * power, 1.6 * power,
                earth(), light, seed + 3);
        for (int k = 0; k < 14; k++) {
            float tb = t - SerpentLayouts.blastTime(k);
            if (k % 2 == 0)
                Sky.rubble(d, blast(k), tb, 60, Quality.count(16), 70 * power, 1.2 * power,
                        earth(), light, seed + 40 + k);
        }
        Sky.rubble(d, target, dn, 100, Quality.count(140), 260 * power, 2.0 * power,
                earth(), light, seed + 9);
        d.end();
        if (dn >= 0)
            Toon.plume(d, target, dn, 100, 34 * power, Toon.FIRE_RAMP, Toon.DUST, 0.55, light, seed + 11);

        d.begin(Draw.Mode.ALPHA, true);
        ringDust(d, t);
        dustColumn(d, up);
        dust(d, path.erupt, up, 70, 20 * power, 0.9);
        for (int k = 0; k < 14; k += 2)
            dust(d, blast(k), t - SerpentLayouts.blastTime(k), 50, 12 * power, 0.6);
        dust(d, target, dn, 100, 60 * power, 1.6);
        d.end();

        d.begin(Draw.Mode.ADD, true);
        cracks(d, t);
        moundCracks(d, t);
        if (under) eyes(d, t);
        // The eruption's shock ring.
        cubeShock(d, path.erupt, up, 26, 24 * power, MAGMA);
        for (int k = 0; k < 14; k++) {
            float tb = t - SerpentLayouts.blastTime(k);
            burst(d, blast(k), tb, 2.2, k);
            cubeShock(d, blast(k), tb, 24, 34 * power, (k % 2 == 0) ? FIRE : MAGMA);
        }
        // Scaling by 1.6 and 2.0 stretches these bursts to 64 and 80 ticks. The second starts 5
        // ticks later.
        burst(d, target.add(0, 4 * power, 0), dn / 1.6f, 7.0, 1);
        burst(d, target.add(0, 2 * power, 0), (dn - 5) / 2.0f, 9.0, 2);
        // Four rings start 6 ticks apart in FIRE, MAGMA, FIRE, then pale.
        for (int k = 0; k < 4; k++)
            cubeShock(d, target, dn - k * 6, 70, (210 + k * 35) * power,
                    (k % 2 == 0) ? FIRE : (k == 1) ? MAGMA : 0xFFF2D8);
        d.end();
    }

    // =======================================================================
    // The beast
    // =======================================================================

    /**
     * A frame for a body point from its position and flow direction only.
     *
     * @param forward body flow direction
     * @return {forward, up, side}
     */
    private Vec3[] frame(Vec3 at, Vec3 forward) {
        // Roll reference: the level direction from the target out to the point.
        Vec3 out = new Vec3(at.x - target.x, 0, at.z - target.z);
        // Within one block of the target the level offset is too short to give a stable direction,
        // so the path's start direction stands in.
        out = out.lengthSqr() < 1 ? path.out(path.a0) : out.normalize();
        // The steeper the flow, the more the reference leans outward.
        double e = Math.abs(forward.y);
        // e is 0 for level flow and 1 for vertical flow. At e = 0 the roll reference is plain up.
        // At e = 1 it is -1.2*out, pointing level toward the target. This keeps up defined when
        // the body rears straight up, where world up would be parallel to forward.
        Vec3 ref = new Vec3(0, 1, 0).scale(1 - e).add(out.scale(-e * 1.2));
        // Removing the forward component leaves up perpendicular to forward. This assumes forward
        // is unit length, which every caller ensures by normalizing first.
        Vec3 up = ref.subtract(forward.scale(forward.dot(ref)));
        // Falls back when the reference is almost parallel to forward and the projection
        // collapses.
        if (up.lengthSqr() < 1e-6) up = out;
        up = up.normalize();
        // The side axis is forward × up, which gives a right-handed frame. head() uses it as headR
        // and mirrors parts across it.
        return new Vec3[]{forward, up, forward.cross(up).normalize()};
    }

    private boolean buried(Vec3 centre, double half) {
        // A part is hidden only once its centre sits more than 1.2 half-widths below the ground,
        // so rings crossing the surface still draw.
        return centre.y < groundY - half * 1.2;
    }

    /** One body segment: scaled body, lighter back band, belly underneath,
     *  a dorsal spine and side ridges. */
    private void segment(Draw d, int k, float t) {
        Vec3 c = seg[k + 1];
        // Full width up to segment 19, then a linear taper. Segment 25 is at 0.7 and segment 29,
        // the last drawn, at 0.46.
        double taper = k < 20 ? 1.0 : 1.0 - 0.6 * (k - 20) / 10.0;
        double half = 6.0 * power * taper;
        if (buried(c, half)) return;
        // The long direction comes from the neighbouring rig points.
        Vec3 fwd = seg[k].subtract(seg[k + 2]);
        if (fwd.lengthSqr() < 1e-6) fwd = new Vec3(0, 1, 0);
        Vec3[] f = frame(c, fwd.normalize());
        // The half-length is 4.96*power, so each box is 9.92*power long against an 8*power ring
        // spacing. Neighbours overlap by about 1.9*power and bends show no gaps.
        double len = 8.0 * power * 0.62;

        Vec3 F = f[0], U = f[1], R = f[2];
        // Body: alternating scale box, lighter back band, belly underneath.
        d.box(c, R.scale(half), U.scale(half), F.scale(len), (k % 2 == 0) ? SCALE_DARK : SCALE, light);
        d.box(c.add(U.scale(half * 0.62)), R.scale(half * 1.1), U.scale(half * 0.42),
                F.scale(len * 0.8), (k % 2 == 0) ? SCALE : SCALE_LIT, light);
        d.box(c.add(U.scale(-half * 0.72)), R.scale(half * 0.78), U.scale(half * 0.36),
                F.scale(len * 0.9), BELLY, light);

        // Dorsal spine: tall bone on even segments, short dark on odd.
        double ch = (k % 2 == 0 ? 2.6 : 1.6) * power * taper;
        d.box(c.add(U.scale(half * 1.04 + ch)), R.scale(0.55 * power), U.scale(ch), F.scale(0.9 * power),
                (k % 2 == 0) ? BONE : SPINE, light);
        // Side ridges, one each flank.
        d.box(c.add(R.scale(half * 1.02)).add(U.scale(half * 0.1)), R.scale(0.3 * power),
                U.scale(half * 0.45), F.scale(len * 0.6), SCALE_LIT, light);
        d.box(c.add(R.scale(-half * 1.02)).add(U.scale(half * 0.1)), R.scale(0.3 * power),
                U.scale(half * 0.45), F.scale(len * 0.6), SCALE_LIT, light);
    }

    /**
     * A half-sine that is 0 outside [start, start + dur] and peaks at 1 in the middle.
     */
    private static double bell(float t, float start, float dur) {
        if (t < start || t > start + dur) return 0;
        return Math.sin(Math.PI * (t - start) / dur);
    }

    /** Roar weight in [0..1]: head a little higher, jaw wide and shaking. */
    private float roar(float t) {
        // Rises over ticks 96 to 104 and falls over 138 to 150. It is the weight shared by the
        // jaw, head lift, sway and eye glow.
        return smooth(ramp(t, 96, 104)) * (1 - smooth(ramp(t, 138, 150)));
    }

    /** Head orientation: the body line, turned toward `face` while risen,
     *  lifted and swaying during the roar. */
    private Vec3 headDir(float t) {
        Vec3 from = seg[0].subtract(seg[1]);
        from = from.lengthSqr() < 1e-6 ? new Vec3(0, 1, 0) : from.normalize();
        // The clamp weight holds the head on face from tick 100 to 150. The rise weight is capped
        // at 0.85. Both release together over 150 to 162, so the head drops back onto the body
        // line as the coil begins.
        float clamp = smooth(ramp(t, 86, 100)) * (1 - smooth(ramp(t, 150, 162)));
        float roar = roar(t);
        // The rise: nose turned toward `face` until the coil begins.
        float rise = 0.85f * smooth(ramp(t, 63, 76)) * (1 - smooth(ramp(t, 150, 162)));
        // The roar lifts the nose by up to 0.3 and sways it sideways along across. normalize()
        // keeps the result a unit vector for frame().
        return Sky.lerp(from, face, Math.max(clamp, rise))
                .add(0, 0.3 * roar, 0)
                .add(across.scale(0.07 * Math.sin(t * 0.21) * roar))
                .normalize();
    }

    /** Jaw opening angle in radians. */
    private double jaw(float t) {
        if (t < 60) return 0.02;
        // Opens wide after the eruption, then snaps shut.
        if (t < 80) {
            double g = 0.05 + 0.85 * smooth(ramp(t, 62, 70))
                    + 0.04 * Math.sin(t * 2.2) * ramp(t, 70, 72);
            return g;
        }
        // Starts at 0.9, matching the end of the gape above (0.05 + 0.85), so the snap has no
        // jump. It reaches 0.02 at 83, around the bite sound at tick 81.
        if (t < 83) return 0.02 + 0.88 * (1 - ramp(t, 80, 83));
        // Idle chatter, mostly shut.
        double a = 0.1 + 0.05 * Math.sin(t * 0.3);
        // Replaces the idle chatter from 83 to 100 with a half-open jaw that reaches 0.32 rad by
        // 94.
        if (t < 100) a = 0.02 + 0.3 * smooth(ramp(t, 84, 94)) + 0.03 * Math.sin(t * 1.7);
        // The roar: open wide, shaking.
        float roar = roar(t);
        // max() lets the roar only widen the jaw, never close it below the chatter.
        if (roar > 0) a = Math.max(a, roar * (0.95 + 0.06 * Math.sin(t * 2.3)));
        // Coiling: a strike-out every 40 ticks.
        if (t > 150 && t < 330) {
            // The phase repeats every 40 ticks. The jaw opens to 0.62 rad over 8 ticks, shuts over
            // the next 3, then idles for the rest of the cycle.
            float ph = (t - 150) % 40;
            if (ph < 8) a = Math.max(a, 0.62 * smooth(ph / 8f));
            else if (ph < 11) a = Math.max(a, 0.62 * (1 - (ph - 8) / 3f));
        }
        // The final gape, snapping shut just before the crush lands.
        float gape = smooth(ramp(t, 330, 378));
        if (gape > 0) {
            // Up to 395 the gape holds near 0.98 rad with a shake. Over 395 to 398 it snaps to
            // 0.02, ahead of the bite sound at 397 and the impact at 400.
            if (t < 395) a = Math.max(a, 0.98 * gape + 0.04 * Math.sin(t * 2.6));
            else a = 0.02 + 0.96 * (1 - ramp(t, 395, 398));
        }
        return a;
    }

    /** Tongue extension [0..1]. */
    private double tongue(float t) {
        // Two flicks after the eruption, peaking at ticks 75.5 and 94.
        double f = Math.max(bell(t, 71, 9), bell(t, 90, 8));
        if (t > 150 && t < 330) {
            float ph = (t - 150) % 40;
            // During the coil each flick spans phase 18 to 28, starting after the strike-out has
            // shut at 11.
            f = Math.max(f, bell(ph, 18, 10));
        }
        return f;
    }

    // ---- local head builder ----------------------------------------------
    // Parts are placed in a local frame: F forward, U up, S sideways.
    // Offsets are in head units, scaled to world by `headScale`.
    private Vec3 hO, hF, hU, hS;

    /**
     * This sets the frame that part(), sym(), pair() and spike() read. Call it before each group
     * of parts, because the jaw swaps in jawO, jawF and jawU.
     */
    private void use(Vec3 o, Vec3 f, Vec3 u, Vec3 s) { hO = o; hF = f; hU = u; hS = s; }

    /** A box from two corner offsets in the local frame. */
    private void part(Draw d, double f0, double f1, double u0, double u1,
                      double s0, double s1, int color) {
        // A box is centred on the midpoint of its two corner offsets, with half-extents equal to
        // half of each span. For example, f0 = -4 and f1 = 3 give centre -0.5 and half-length 3.5,
        // in head units times headScale.
        Vec3 c = hO.add(hF.scale((f0 + f1) * 0.5 * headScale))
                .add(hU.scale((u0 + u1) * 0.5 * headScale))
                .add(hS.scale((s0 + s1) * 0.5 * headScale));
        d.box(c, hS.scale((s1 - s0) * 0.5 * headScale), hU.scale((u1 - u0) * 0.5 * headScale),
                hF.scale((f1 - f0) * 0.5 * headScale), color, light);
    }

    /** One box centred on the midline. */
    private void sym(Draw d, double f0, double f1, double u0, double u1,
                     double inner, int color) {
        part(d, f0, f1, u0, u1, -inner, inner, color);
    }

    /** Two boxes, mirrored one each side. */
    private void pair(Draw d, double f0, double f1, double u0, double u1,
                      double near, double far, int color) {
        part(d, f0, f1, u0, u1, near, far, color);
        part(d, f0, f1, u0, u1, -far, -near, color);
    }

    /** A spike from (f, u, s) along a local axis; returns its tip in world space. */
    private Vec3 spike(Draw d, double f, double u, double s,
                       double af, double au, double as, double len, double w,
                       int base, int tip) {
        Vec3 root = hO.add(hF.scale(f * headScale))
                .add(hU.scale(u * headScale)).add(hS.scale(s * headScale));
        Vec3 ax = hF.scale(af).add(hU.scale(au)).add(hS.scale(as)).normalize();
        Vec3[] b = Draw.basis(ax);
        // The base box covers about 0 to 0.66 of the length along the axis and the tip box covers
        // 0.6 to 1.0, so the two overlap slightly.
        d.box(root.add(ax.scale(len * 0.32 * headScale)), b[0].scale(w * headScale), b[1].scale(w * headScale),
                ax.scale(len * 0.34 * headScale), base, light);
        d.box(root.add(ax.scale(len * 0.8 * headScale)), b[0].scale(w * 0.5 * headScale), b[1].scale(w * 0.5 * headScale),
                ax.scale(len * 0.2 * headScale), tip, light);
        // The horns attach their upturned ends at this point.
        return root.add(ax.scale(len * headScale));
    }

    /**
     * The head: neck joint, skull and muzzle, crest spikes and horns, upper
     * teeth, the hinged jaw with its teeth, the dark throat and the tongue.
     */
    private void head(Draw d, float t) {
        Vec3 O = headO, F = headF, U = headU, S = headR;
        Vec3 muzzle = O.add(F.scale(16.0 * headScale));
        // Skipped while both the back of the skull and the tip of the muzzle are more than 2*power
        // underground. eyes() uses the same test so the glows never show without the head.
        if (Math.max(O.y, muzzle.y) < groundY - 2.0 * power) return;   // still underground

        // ---- neck: bridges the back of the skull to the first ring ---------
        Vec3 b0 = O.add(F.scale(-3.0 * headScale));
        Vec3 n1 = seg[1];
        Vec3 ax = b0.subtract(n1);
        // A zero-length axis would break frame(). The half-extent of 0.55 times the gap makes the
        // neck overrun both ends slightly.
        if (ax.lengthSqr() > 1e-4) {
            Vec3 mid = b0.add(n1).scale(0.5);
            Vec3[] nf = frame(mid, ax.normalize());
            d.box(mid, nf[2].scale(4.6 * headScale), nf[1].scale(3.9 * headScale),
                    ax.scale(0.55), SCALE_DARK, light);
            d.box(mid.add(nf[1].scale(-3.2 * headScale)), nf[2].scale(3.3 * headScale),
                    nf[1].scale(1.2 * headScale), ax.scale(0.5), BELLY, light);
        }

        use(O, F, U, S);
        // Skull.
        sym(d, -4, 3, -0.5, 4.4, 5.4, SCALE);
        sym(d, -3.6, 2.6, 4.4, 5.2, 4.4, SCALE_DARK);      // crown
        pair(d, -3.5, 2.5, 1.0, 1.8, 5.4, 5.6, SCALE_LIT);   // cheek ridges
        pair(d, -4.2, 1.2, -1.4, 2.6, 5.4, 6.4, SCALE_DARK);   // cheeks
        // Muzzle.
        sym(d, 3, 8.5, -0.5, 3.4, 4.3, SCALE);
        sym(d, 3.4, 8.6, 3.4, 4.0, 3.0, SCALE_DARK);
        sym(d, 8.5, 13.5, -0.5, 2.6, 3.3, SCALE);
        sym(d, 8.5, 13.6, 2.6, 3.1, 2.0, SCALE_DARK);
        sym(d, 13.5, 15.6, -0.3, 2.2, 2.6, SCALE_LIT);
        // Lip ridges down the muzzle sides.
        pair(d, -1.0, 8.5, -1.0, -0.5, 3.9, 4.6, SCALE_DARK);
        pair(d, 8.5, 15.2, -0.9, -0.5, 2.5, 3.2, SCALE_DARK);
        sym(d, 14.4, 15.4, -0.9, -0.5, 2.5, SCALE_DARK);
        // Palate lining under the skull.
        sym(d, -1.5, 8.5, -0.85, -0.5, 3.9, MOUTH);
        sym(d, 8.5, 14.4, -0.8, -0.5, 2.5, MOUTH);

        // ---- dark ridges across the palate --------------------------------
        for (int i = 0; i < 5; i++)
            sym(d, 0.5 + i * 2.6, 1.2 + i * 2.6, -0.98, -0.85, (i < 3) ? 2.6 : 1.6, MOUTH_DEEP);
        // Brow plates.
        pair(d, 0.5, 5.4, 3.2, 4.7, 3.4, 6.0, SPINE);
        pair(d, 4.0, 6.6, 2.9, 3.9, 1.6, 3.8, SPINE);
        pair(d, -1.5, 1.0, 4.2, 5.6, 4.6, 5.8, SPINE);
        // Eye sockets and slit pupils.
        pair(d, 2.6, 3.15, 1.0, 3.3, 4.0, 5.8, MOUTH_DEEP);
        pair(d, 4.25, 4.36, 1.45, 2.95, 4.72, 5.08, NOSTRIL);
        pair(d, 3.0, 3.8, 1.45, 2.95, 5.75, 5.86, NOSTRIL);

        // ---- nostrils -----------------------------------------------------
        pair(d, 12.6, 15.0, 2.2, 2.9, 0.6, 1.9, SCALE_DARK);
        pair(d, 15.0, 15.12, 2.3, 2.8, 0.9, 1.6, NOSTRIL);

        // ---- crest spikes and horns ---------------------------------------
        spike(d, 2.0, 5.0, 0, -0.5, 1.0, 0.0, 2.2, 0.5, SPINE, BONE);
        spike(d, -0.8, 5.0, 0, -0.6, 1.0, 0.0, 3.0, 0.55, SPINE, BONE);
        spike(d, -3.4, 5.0, 0, -0.7, 1.0, 0.0, 3.6, 0.6, SPINE, BONE);
        // Swept-back horns that curve upward at the end, plus side spines.
        for (int s = -1; s <= 1; s += 2) {
            use(O, F, U, S);
            Vec3 tip = spike(d, -2.6, 4.6, s * 3.6, -0.85, 0.45, s * 0.30,
                    5.4, 1.1, BONE, BONE);
            Vec3 ax2 = F.scale(-0.4).add(U.scale(0.9)).add(S.scale(s * 0.15)).normalize();
            Vec3[] hb = Draw.basis(ax2);
            d.box(tip.add(ax2.scale(1.6 * headScale)), hb[0].scale(0.62 * headScale),
                    hb[1].scale(0.62 * headScale), ax2.scale(1.7 * headScale), BONE, light);
            d.box(tip.add(ax2.scale(3.9 * headScale)), hb[0].scale(0.32 * headScale),
                    hb[1].scale(0.32 * headScale), ax2.scale(0.7 * headScale), HORN_TIP, light);
            spike(d, -3.0, 0.6, s * 6, -0.75, 0.15, s * 0.6, 3.4, 0.6, SPINE, BONE);
            spike(d, -1.4, -0.8, s * 5.8, -0.7, -0.2, s * 0.6, 2.4, 0.45, SPINE, BONE);
        }

        // ---- upper teeth --------------------------------------------------
        // Side rows, with a gap where the fangs sit.
        for (int i = 0; i < 8; i++) {
            double f = 0.6 + i * 1.75;
            // Teeth fall at f = 0.6, 2.35 ... 12.85 in steps of 1.75. Only 11.1 lands in the gap,
            // leaving room for the upper fang at 11.3 to 12.3.
            if (f > 10.6 && f < 12.8) continue;
            double edge = f < 8.5 ? 4.1 : 2.9;   // follow the narrowing muzzle
            double len = 0.9 + 0.35 * (i % 2);
            pair(d, f - 0.32, f + 0.32, -0.5 - len, -0.5, edge - 0.64, edge, BONE);
        }
        // Front row.
        for (int j = -2; j <= 2; j++)
            part(d, 14.4, 15.0, -1.4, -0.5, j * 0.85 - 0.3, j * 0.85 + 0.3, BONE);
        // Upper fangs.
        pair(d, 11.3, 12.3, -2.7, -0.5, 2.3, 3.2, FANG);
        pair(d, 11.5, 12.1, -4.1, -2.7, 2.5, 3.0, FANG);   // long tips

        // ---- jaw --------------------------------------------------------
        use(jawO, jawF, jawU, S);
        sym(d, 0, 9, -2.6, 0, 4.5, SCALE_DARK);
        sym(d, 9, 15, -2.2, 0, 2.5, SCALE_DARK);
        sym(d, 15, 17.4, -2.0, 0, 2.2, SCALE);
        sym(d, 1, 9, -3, -2.6, 3.2, BELLY);
        sym(d, 9, 16.6, -2.6, -2.2, 1.8, BELLY);
        // Side band and the mouth floor.
        pair(d, 0.5, 9, -1.6, -0.6, 4.5, 4.7, SCALE_LIT);
        sym(d, 0.4, 9, 0, 0.25, 3.8, MOUTH);
        sym(d, 9, 17.0, 0, 0.22, 1.9, MOUTH);
        // Lower teeth along the jaw line.
        for (int i = 0; i < 8; i++) {
            double f = 2.2 + i * 1.75;
            // With this spacing the last tooth sits at 14.45, so all eight are drawn. Only a wider
            // step or more teeth would reach the cut.
            if (f > 14.6) continue;
            double edge = f < 9 ? 3.9 : 2.1;
            double len = 0.8 + 0.3 * (i % 2);
            pair(d, f - 0.30, f + 0.30, 0.2, 0.2 + len, edge - 0.6, edge, BONE);
        }
        // Lower front teeth and fangs.
        for (int j = -1; j <= 1; j++)
            part(d, 16.4, 16.9, 0.2, 1.0, j * 0.7 - 0.25, j * 0.7 + 0.25, BONE);
        pair(d, 15.2, 16.0, 0.2, 2.3, 1.1, 1.9, FANG);
        pair(d, 15.35, 15.85, 2.3, 3.1, 1.3, 1.7, FANG);   // long tips

        // ---- jaw spines ---------------------------------------------------
        for (int s = -1; s <= 1; s += 2)
            spike(d, 1.5, -2.6, s * 4, -0.7, -0.55, s * 0.35, 2.8, 0.55, SPINE, BONE);
        spike(d, 16, -2.0, 0, 0.4, -0.85, 0, 1.8, 0.5, SPINE, BONE);

        // ---- dark throat between palate and jaw floor ---------------------
        Vec3 palate = O.add(F.scale(1.6 * headScale)).add(U.scale(-0.7 * headScale));
        Vec3 floor = jawO.add(jawF.scale(4.2 * headScale)).add(jawU.scale(0.25 * headScale));
        // This is half the vector from the jaw floor to the palate. The throat box is dropped when
        // the gap is under 0.2, which is when the jaw is shut.
        Vec3 mFwd = palate.subtract(floor).scale(0.5);
        if (mFwd.lengthSqr() > 0.01)
            d.box(floor.add(mFwd), S.scale(3.6 * headScale), mFwd, F.scale(0.35 * headScale), MOUTH_DEEP, light);

        // ---- tongue: five wiggling links out of the mouth ------------------
        double flick = tongue(t);
        Vec3 at = jawO.add(jawF.scale(3.0 * headScale)).add(jawU.scale(0.45 * headScale));
        // Each of the five links is 1.5 head units long at rest and 3.2 when fully flicked.
        double len = headScale * (1.5 + 1.7 * flick);
        Vec3 dir = jawF;
        for (int i = 0; i < 5; i++) {
            double bob = Math.sin(t * 1.9 + i * 0.9);
            dir = jawF.add(jawU.scale(0.06 * bob + 0.05 * flick))
                    .add(S.scale(0.16 * Math.sin(t * 2.7 + i * 1.1) * (0.3 + flick)))
                    .normalize();
            d.box(at.add(dir.scale(len * 0.5)), S.scale((0.72 - 0.08 * i) * headScale), jawU.scale(0.2 * headScale),
                    dir.scale(len * 0.5), TONGUE, light);
            // Each link starts where the previous one ended. After the loop, dir holds the last
            // link's direction, which aims the fork.
            at = at.add(dir.scale(len));
        }
        // Forked tip.
        double fl = headScale * (1.0 + 1.4 * flick);
        double spread = 0.40 + 0.15 * Math.sin(t * 7) * flick;
        for (int s = -1; s <= 1; s += 2) {
            Vec3 fd = dir.add(S.scale(spread * s)).add(jawU.scale(0.1)).normalize();
            d.box(at.add(fd.scale(fl * 0.5)), S.scale(0.22 * headScale), jawU.scale(0.18 * headScale),
                    fd.scale(fl * 0.5), TONGUE_TIP, light);
        }
    }

    /**
     * Additive glows: the eyes, pulsing brighter during the roar, and the
     * fire in the throat once the jaw is open.
     */
    private void eyes(Draw d, float t) {
        Vec3 muzzle = headO.add(headF.scale(16.0 * headScale));
        if (Math.max(headO.y, muzzle.y) < groundY - 2.0 * power) return;   // still underground
        float roar = roar(t);
        float pulse = 0.85f + 0.15f * (float) Math.sin(t * 0.5);
        for (int s = -1; s <= 1; s += 2) {
            Vec3 e = headO.add(headR.scale(s * 4.9 * headScale)).add(headU.scale(2.2 * headScale))
                    .add(headF.scale(3.4 * headScale));
            MultiverseFx.cube(d, e.x, e.y, e.z, 0.85 * headScale, EYE, pulse);
            MultiverseFx.glow(d, e, (3.6 + 2.0f * roar) * headScale, EYE, (0.35f + 0.2f * roar) * pulse);
        }
        // The throat glows once the jaw opens past a small angle.
        float open = (float) Math.max(0, Math.min(1, (jawA - 0.2) / 0.8));
        if (open <= 0) return;
        Vec3 palate = headO.add(headF.scale(1.6 * headScale)).add(headU.scale(-0.7 * headScale));
        Vec3 floor = jawO.add(jawF.scale(4.2 * headScale)).add(jawU.scale(0.25 * headScale));
        // Core between palate and jaw floor, sized to the gap.
        Vec3 th = palate.add(floor).scale(0.5).add(headF.scale(0.6 * headScale));
        double gap = palate.distanceTo(floor);
        float glow = 0.85f + 0.15f * (float) Math.sin(t * 1.3);
        // The core cubes are capped at a fraction of the palate-to-floor gap, so they stay inside
        // a mouth that is only partly open.
        MultiverseFx.cube(d, th.x, th.y, th.z, Math.min(2.6 * headScale, gap * 0.42), MAGMA, (0.45f + 0.45f * open) * glow);
        MultiverseFx.cube(d, th.x, th.y, th.z, Math.min(1.4 * headScale, gap * 0.22), 0xFFE6A0, 0.70f * open * glow);
        MultiverseFx.glow(d, th, 7.0 * headScale, MAGMA, 0.40f * open * glow);
        Vec3 mouth = headO.add(headF.scale(7.0 * headScale)).add(headU.scale(-1.2 * headScale))
                .add(jawF.scale(0.0)).add(jawU.scale(-1.4 * headScale * open));
        MultiverseFx.glow(d, mouth, 9.0 * headScale, FIRE, 0.16f * open);
    }

    /** Height of the mound at horizontal radius `r` for growth `g`: a
     *  parabolic dome. Shared by the mound blocks, cracks and tumbling debris. */
    private double moundH(double r, double g) {
        double R = 13 * power;
        double q = r / R;
        // The dome has radius 13*power and peak 7*power*g. With power 1 and g = 1, r = 6.5 gives
        // 5.25.
        return q >= 1 ? 0 : 7 * power * g * (1 - q * q);
    }

    /** The mound of earth blocks heaving up at the eruption point, then, after
     *  the eruption, a broken rim around a dark pit that sinks away. */
    private void mound(Draw d, float t) {
        if (t < 36) return;
        boolean under = t >= 60;
        float sink = under ? smooth(ramp(t, 290, 330)) : 0;
        // The rim has fully sunk by tick 330, and nothing is drawn after that.
        if (sink >= 1) return;
        float g = smooth(ramp(t, 36, 60));
        BlockDebris.Palette pal = earth();
        Vec3 c = path.erupt;
        double R = 13 * power, sp = 2.3 * power, half = 1.15 * power;
        // With power 1 the cell spacing is 2.3 and n = 6, giving a 13 by 13 grid clipped to the
        // disc.
        int n = (int) Math.ceil(R / sp);
        int idx = 0;
        Vec3 o0 = path.out(path.a0);
        for (int ix = -n; ix <= n; ix++) {
            for (int iz = -n; iz <= n; iz++) {
                double x = ix * sp + (MultiverseLayouts.hash(seed, 900 + ix, iz) - 0.5) * 0.6 * power;
                double z = iz * sp + (MultiverseLayouts.hash(seed, 901 + ix, iz) - 0.5) * 0.6 * power;
                double r = Math.sqrt(x * x + z * z);
                if (r > R) continue;
                // idx counts only cells inside the disc, so Quality.keep() thins the same cells
                // every frame. idx also picks each block's palette entry.
                idx++;
                if (!Quality.keep(idx)) continue;
                double hh = MultiverseLayouts.hash(seed, 902 + ix, iz);
                // The centre cell has no radial direction, so the path's start direction is used
                // instead.
                Vec3 o = r < 0.5 ? o0 : new Vec3(x / r, 0, z / r);
                double px = c.x + x, pz = c.z + z, py, tilt;
                int m = idx;
                if (!under) {
                    // Rising: blocks follow the dome, tilted to its slope and trembling.
                    double slope = 14 * power * g * (r / R) / R;
                    py = groundY - half + moundH(r, g) + hh * 1.2 * power * g
                            + 0.25 * power * g * Math.sin(t * 3.1 + m);
                    // The slope is the dome's gradient, 14*power*g*r/R², so blocks lean with the
                    // surface. The jitter comes from the seeded hash rather than from t.
                    tilt = Math.atan(slope) + (hh - 0.5) * 0.5 * g;   // seeded: never flickers
                } else {
                    // Broken: the inner half is gone, the rim pushed outward and sinking.
                    if (r < 0.5 * R) continue;
                    double push = 2.5 * power * hh;
                    px += o.x * push;
                    pz += o.z * push;
                    tilt = 0.5 + 0.6 * hh;
                    py = groundY - half * 0.2 + 1.6 * power * (1 - r / R)
                            + 0.8 * power * hh - sink * 3.0f * power;
                }
                // The block's up axis is tilted outward by tilt, turning about the ring tangent.
                Vec3 up = new Vec3(o.x * Math.sin(tilt), Math.cos(tilt), o.z * Math.sin(tilt));
                Vec3 tan = new Vec3(-o.z, 0, o.x);
                Vec3 side = up.cross(tan);
                BlockDebris.cube(hh < 0.7 ? pal.surface(m) : pal.under(m),
                        new Vec3(px, py, pz), tan.scale(half), up.scale(half),
                        side.scale(half), light);
            }
        }
        if (!under) {
            // Loose blocks hopping on the rising mound.
            for (int i = 0; i < 14; i++) {
                if (!Quality.keep(i)) continue;
                double ang = MultiverseLayouts.hash(seed, 910, i) * Math.PI * 2;
                double rr = MultiverseLayouts.hash(seed, 911, i) * R * 0.85;
                double px = c.x + Math.cos(ang) * rr, pz = c.z + Math.sin(ang) * rr;
                double hop = Math.abs(Math.sin(t * (0.45 + 0.2 * MultiverseLayouts.hash(seed, 912, i)) + i))
                        * 2.6 * power * g;
                BlockDebris.tumble(pal, i + 50, px, groundY + moundH(rr, g) + 0.6 * power + hop,
                        pz, 0.5 * power, t * 0.3 + i, light);
            }
        } else {
            // A dark pit plate over the cleared centre, sinking with the rim.
            double ph = 0.55 * R;
            d.box(new Vec3(c.x, groundY + 0.05 - sink * 2.0f, c.z), new Vec3(ph, 0, 0),
                    new Vec3(0, 0.12, 0), new Vec3(0, 0, ph), PIT, light);
        }
    }

    /** Glowing cracks radiating over the mound while it heaves, fading out
     *  just after the eruption. */
    private void moundCracks(Draw d, float t) {
        if (t < 36 || t > 66) return;
        float g = smooth(ramp(t, 36, 60)), fade = 1 - ramp(t, 60, 66);
        double R = 13 * power;
        // Cracks grow with the mound to 1.4R, reaching past its edge, where moundH is 0.
        double len = R * 1.4 * g;
        Vec3 c = path.erupt;
        float flick = 0.8f + 0.2f * (float) Math.sin(t * 1.7);
        for (int k = 0; k < 7; k++) {
            double a0 = k * Math.PI * 2 / 7 + MultiverseLayouts.hash(seed, 920, k);
            for (int j = 0; j * 1.5 * power < len; j++) {
                double r = j * 1.5 * power;
                double a = a0 + 0.18 * Math.sin(j * 1.3 + k);
                double x = c.x + Math.cos(a) * r, z = c.z + Math.sin(a) * r;
                // Pieces shrink from 0.75*power at the centre to 0.33*power at the full 1.4R.
                double s = 0.6 * power * (1.25 - r / (2 * R));
                MultiverseFx.cube(d, x, groundY + moundH(r, g) + 0.25 * power, z, s,
                        (j % 4 == 0) ? FIRE : MAGMA, 0.9f * g * fade * flick);
            }
        }
        MultiverseFx.glow(d, c.add(0, moundH(0, g) + 1, 0), 9 * power * g, FIRE, 0.4f * g * fade);
    }

    /** Earth blocks thrown up and out from the eruption point on ballistic
     *  arcs, dropped once they fall back below ground. */
    private void geyser(Draw d, float t) {
        if (t < 0 || t > 55) return;
        BlockDebris.Palette pal = earth();
        int n = Quality.count(70);
        Vec3 c = path.erupt;
        for (int i = 0; i < n; i++) {
            double ang = MultiverseLayouts.hash(seed, 930, i) * Math.PI * 2;
            double start = MultiverseLayouts.hash(seed, 931, i);
            double spread = MultiverseLayouts.hash(seed, 932, i);
            double range0 = (1 + 6 * start) * power;
            double vOut = (0.25 + 0.7 * spread) * power;
            double vUp = (1.4 + 2.8 * MultiverseLayouts.hash(seed, 933, i)) * power;
            double rr = range0 + vOut * t;
            // The arc is vUp*t - 0.085*power*t². vUp ranges from 1.4 to 4.2 times power, so blocks
            // peak between about 8 and 25 ticks and return to ground between about 16 and 49,
            // inside the 55-tick window.
            double py = groundY + vUp * t - 0.085 * power * t * t;
            if (py < groundY - 1) continue;   // fallen back through
            BlockDebris.tumble(pal, i + 200, c.x + Math.cos(ang) * rr,
                    py, c.z + Math.sin(ang) * rr,
                    (0.5 + 0.9 * start) * power, t * 0.25 + i, light);
        }
    }

    /** The dust column over the eruption point, and an early ground ring of
     *  dust spreading out from it. */
    private void dustColumn(Draw d, float t) {
        if (t < 0 || t > 80) return;
        int[] cols = {0x8A7458, 0x6E5C46, 0x9A9A92, 0x7A6A58};
        Vec3 c = path.erupt;
        float f = t / 80f;
        int n = Quality.count(46);
        for (int i = 0; i < n; i++) {
            double ang = MultiverseLayouts.hash(seed, 940, i) * Math.PI * 2;
            double a = MultiverseLayouts.hash(seed, 941, i);
            double h = MultiverseLayouts.hash(seed, 942, i);
            double reach = (10 + 10 * a) * power * (0.7 + f);
            // Height rises as the square root of time and stops growing after 30 ticks.
            double y = groundY + (2 + 30 * h * h) * power * Math.sqrt(Math.min(1, t / 30.0));
            double r = (1.5 + 3 * f) * power * (0.6 + 0.6 * a);
            MultiverseFx.cube(d, c.x + Math.cos(ang) * reach, y, c.z + Math.sin(ang) * reach,
                    r, cols[i % cols.length], 0.38f * (1 - f));
        }
        // Ground ring, only for the first 45 ticks.
        if (t > 45) return;
        float cg = t / 45f;
        // The ring eases out from 6*power to 50*power over 45 ticks.
        double crad = 6 * power + 44 * power * (1 - (1 - cg) * (1 - cg));
        int cn = Quality.count(44);
        for (int i = 0; i < cn; i++) {
            double a = i * Math.PI * 2 / cn + MultiverseLayouts.hash(seed, 943, i) * 0.1;
            double r = 2.4 * power * (1 - 0.4 * cg) * (0.7 + 0.6 * MultiverseLayouts.hash(seed, 944, i));
            double x = c.x + Math.cos(a) * crad, z = c.z + Math.sin(a) * crad;
            MultiverseFx.cube(d, x, ground(x, z, groundY) + r, z,
                    r, cols[(i + 1) % cols.length], 0.45f * (1 - cg));
        }
    }

    /** Dirt clods kicked up around rig points that sit near ground level. */
    private void dirt(Draw d, float t) {
        int[] cols = {0x6B4A2E, 0x5A3E26, 0x4E7A2E, 0x7A7A70};
        for (int k = 0; k <= 30; k++) {
            Vec3 c = seg[k];
            double half = 6 * power;
            // Clods appear only around rig points within 1.3 half-widths of ground level, where
            // the body breaks the surface.
            if (Math.abs(c.y - groundY) > half * 1.3) continue;
            for (int i = 0; i < 4; i++) {
                if (!Quality.keep(i)) continue;
                // Each clod cycles about every 14.3 ticks (1/0.07). The seeded offset keeps them
                // out of step.
                double ph = (t * 0.07 + MultiverseLayouts.hash(seed, 500 + k, i)) % 1.0;
                double ang = MultiverseLayouts.hash(seed, 510 + k, i) * Math.PI * 2;
                double rr = half * (1.1 + 1.4 * ph);
                // The hop is a parabola over the phase, peaking at ph = 0.5 at 1.4 half-widths,
                // which is 8.4*power.
                Vec3 at = new Vec3(c.x + Math.cos(ang) * rr,
                        groundY + 0.5 + ph * (1 - ph) * 4.0 * half * 1.4, c.z + Math.sin(ang) * rr);
                Vec3 n = new Vec3(Math.cos(t * 0.2 + i), Math.sin(t * 0.17 + k),
                        Math.sin(t * 0.23 + i * 2)).normalize();
                Vec3[] uv = Draw.basis(n);
                double sz = (0.7 + 0.5 * (1 - ph)) * power;
                d.box(at, uv[0].scale(sz), uv[1].scale(sz), n.scale(sz), cols[(i + k) % cols.length], light);
            }
        }
    }

    // ---- ground -----------------------------------------------------------

    /** Glowing fissures on a ring around the target, opening outward both
     *  ways from the path's start angle, with side forks; fades out during
     *  the coil. */
    private void cracks(Draw d, float t) {
        float grow = ramp(t, 4, 54);
        float age = 1 - smooth(ramp(t, 150, 230));
        if (grow <= 0 || age <= 0) return;
        int n = Quality.count(150);
        double r = 46 * power;
        double size = 1.3 * power;
        float flick = 0.75f + 0.25f * (float) Math.sin(t * 0.9);
        for (int i = 0; i < n; i++) {
            double a = i * Math.PI * 2 / n;
            // IEEEremainder wraps the angle difference into [-π, π]. Once grow reaches dd, pieces
            // light both ways from a0. At tick 29, grow = 0.5 and a quarter turn is open on each
            // side. The two ends meet opposite a0 at tick 54.
            double dd = Math.abs(Math.IEEEremainder(a - path.a0, Math.PI * 2)) / Math.PI; // 0 at a0, 1 opposite
            if (dd > grow) continue;
            // Ragged cracks: each piece jitters in radius.
            double rr = r + (MultiverseLayouts.hash(seed, 600, i) - 0.5) * 3.0 * power;
            Vec3 o = path.out(a);
            double x = target.x + o.x * rr, z = target.z + o.z * rr;
            float a0 = (0.9f - 0.3f * (float) dd) * age * flick;
            MultiverseFx.cube(d, x, ground(x, z, groundY) + 0.2, z, size, (i % 5 == 0) ? FIRE : MAGMA, a0);
            // Forks branching off inward or outward.
            if (i % 9 == 0) {
                double sgn = MultiverseLayouts.hash(seed, 601, i) < 0.5 ? 1 : -1;
                for (int j = 1; j <= 4; j++) {
                    double fr = rr + sgn * j * 2.2 * power;
                    double fa = a + (MultiverseLayouts.hash(seed, 602 + j, i) - 0.5) * 0.04 * j;
                    Vec3 fo = path.out(fa);
                    double fx = target.x + fo.x * fr, fz = target.z + fo.z * fr;
                    MultiverseFx.cube(d, fx, ground(fx, fz, groundY) + 0.2, fz, size * (1 - j * 0.15), MAGMA, a0 * (1 - j * 0.2f));
                }
            }
        }
        // Glow over the eruption point.
        if (t < 70) MultiverseFx.glow(d, path.erupt.add(0, 2, 0), 16 * power * grow, MAGMA, 0.4f * grow * flick);
    }

    /** Dust puffs rising along the crack ring as it opens. */
    private void ringDust(Draw d, float t) {
        float grow = ramp(t, 4, 54), fade = 1 - ramp(t, 70, 110);
        if (grow <= 0 || fade <= 0) return;
        int n = Quality.count(40);
        double r = 46 * power;
        for (int i = 0; i < n; i++) {
            // Alternating signs spread the pieces symmetrically out from a0: 0, +1, -1, +2 steps,
            // and so on. This lets the grow test reveal both sides evenly.
            double a = path.a0 + (i % 2 == 0 ? 1 : -1) * (i / 2) * Math.PI * 2 / n;
            double dd = Math.abs(Math.IEEEremainder(a - path.a0, Math.PI * 2)) / Math.PI;
            if (dd > grow) continue;
            double ph = (t * 0.035 + MultiverseLayouts.hash(seed, 800, i)) % 1.0;
            Vec3 o = path.out(a);
            double x = target.x + o.x * r, z = target.z + o.z * r;
            double s = (1 + 2.2 * ph) * power;
            MultiverseFx.cube(d, x + o.x * ph * 3 * power, ground(x, z, groundY) + s + ph * 7 * power,
                    z + o.z * ph * 3 * power, s, (i % 3 == 0) ? 0x9A9A92 : 0x8A7458, 0.5f * (float) (1 - ph) * fade);
        }
    }

    private void dust(Draw d, Vec3 at, float dt, float life, double spread, double mass) {
        if (dt < 0 || dt > life) return;
        int n = Quality.count((int) (36 * mass));
        float f = dt / life;
        int[] cols = {0x8A7458, 0x6E5C46, 0x9A9A92, 0x7A6A58};
        for (int i = 0; i < n; i++) {
            double ang = MultiverseLayouts.hash(seed, 700, i) * Math.PI * 2;
            double a = MultiverseLayouts.hash(seed, 701, i), b = MultiverseLayouts.hash(seed, 702, i);
            double r = spread * Math.sqrt(f) * (0.3 + 0.8 * a);
            double y = spread * 0.6 * b * Math.sqrt(f) + 1.0;
            double s = (1.2 + 2.6 * f) * power * Math.sqrt(mass) * (0.6 + 0.6 * b);
            MultiverseFx.cube(d, at.x + Math.cos(ang) * r, at.y + y, at.z + Math.sin(ang) * r,
                    s, cols[i % cols.length], 0.55f * (1 - f));
        }
    }

    private void burst(Draw d, Vec3 at, float d0, double r0, int seedMix) {
        if (d0 < 0 || d0 > 40) return;
        // The radius grows as the square root of time, fast at first. It reaches 9*power*r0 at 40
        // ticks.
        double r = 9 * power * r0 * Math.sqrt(d0 / 40.0);
        float fade = 1 - d0 / 40f;
        // Glow, plus a bright core for the first few ticks.
        MultiverseFx.glow(d, at.add(0, r * 0.4, 0), r * 1.4, FIRE, 0.55f * fade);
        if (d0 < 8) MultiverseFx.cube(d, at.x, at.y + r * 0.3, at.z, r * 0.45, 0xFFF6D8, 0.8f * (1 - d0 / 8f));
        // At least six pieces are drawn even at the lowest quality.
        int n = Math.max(6, Quality.count(r0 > 4 ? 110 : 30));
        for (int k = 0; k < n; k++) {
            // 2.39996 rad is close to the golden angle, so consecutive pieces never line up into
            // spokes.
            double ang = k * 2.39996 + seedMix;
            double up = MultiverseLayouts.hash(seed, 300 + seedMix, k);
            double rr = r * (0.45 + 0.55 * MultiverseLayouts.hash(seed, 301 + seedMix, k));
            int col = (k % 5 == 0) ? 0xFFF6D8 : ((k % 3 == 0) ? MAGMA : FIRE);
            MultiverseFx.cube(d, at.x + Math.cos(ang) * rr, at.y + up * r * 1.1 + 0.5,
                    at.z + Math.sin(ang) * rr, (0.9 + 1.4 * (1 - d0 / 40.0)) * power * Math.sqrt(r0), col, 0.75f * fade);
        }
    }

    /** Expanding shockwave ring made of grid-snapped cubes on the ground. */
    private void cubeShock(Draw d, Vec3 c, float dt, float duration, double rMax, int color) {
        if (dt < 0 || dt > duration) return;
        double f = dt / duration;
        // The ring eases out, so most of its growth happens early. At half time it has covered 75%
        // of rMax.
        double r = rMax * (1 - (1 - f) * (1 - f));
        double s = Math.max(1.2, rMax * 0.012);
        // There are enough cubes to fill the circumference at 2.4 half-sizes apart, with at least
        // 12 and no more than the quality cap.
        int n = (int) Math.min(Quality.count(170), Math.max(12, 2 * Math.PI * r / (s * 2.4)));
        for (int i = 0; i < n; i++) {
            double ang = i * Math.PI * 2 / n;
            double x = c.x + Math.cos(ang) * r, z = c.z + Math.sin(ang) * r;
            // Snapping to a grid of 2s gives the blocky ring. On small rings, neighbours can snap
            // to the same cell and draw over each other.
            x = Math.round(x / (s * 2)) * s * 2;
            z = Math.round(z / (s * 2)) * s * 2;
            MultiverseFx.cube(d, x, ground(x, z, c.y) + s, z, s, color, (float) (1 - f) * 0.8f);
        }
    }
}
