package com.obbevio.astral.client.fx;

import com.obbevio.astral.AstralSounds;
import com.obbevio.astral.MultiverseLayouts;
import com.obbevio.astral.PhoenixLayouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.Quality;
import com.obbevio.astral.client.StrikeFx;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

public class PhoenixFx extends StrikeFx {

    // palette
    private static final int CORE = 0xFFF6C8;
    private static final int YEL = 0xFFD23C;
    private static final int ORANGE = 0xFF8A1E;
    private static final int RED = 0xE0341A;
    private static final int DEEP = 0x9A1A0C;
    private static final int BEAK = 0xE0901E;
    private static final int ASH = 0x3C3634;
    private static final int SKY = 0x5A1406;

    /**
     * Ordered hot to cool. Indexing with % 4 never reaches DEEP.
     */
    private static final int[] FIRE = {CORE, YEL, ORANGE, RED, DEEP};

    // beat ticks
    private static final int BIRDTH = 38;             // the bird starts to grow
    private static final int BLOW0 = 324;             // apotheosis blast
    private static final int PHOENIX0 = BLOW0 + 60;   // rebirth

    /**
     * Base size of the bird boxes, multiplied by power and the current scale.
     */
    private static final double U = 2.5;   // bird unit

    private final Vec3 dh, side, light, birth;
    private final int n0 = PhoenixLayouts.blasts(0), n1 = PhoenixLayouts.blasts(1);
    /** Ground bases of the two strafe passes, computed on first use. */
    private final Vec3[][] blastAt = {new Vec3[n0], new Vec3[n1]};
    private final Vec3[] novaCols = new Vec3[12];
    /** Wing tips and tail end relative to the bird centre at the last render — embers are born there. */
    private Vec3 tipL = Vec3.ZERO, tipR = Vec3.ZERO, tailEnd = Vec3.ZERO;

    public PhoenixFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.PHOENIX, target, dir, seed, power, caster);
        this.dh = dirH();
        this.side = PhoenixLayouts.side(dh);
        this.light = keyLight();
        this.birth = PhoenixLayouts.birth(target, dh, power);
    }

    private Vec3 blast(int pass, int k) {
        // Lazy cache; k must be below blasts(pass), the array length fixed at construction.
        if (blastAt[pass][k] == null) {
            Vec3 g = PhoenixLayouts.blast(target, dh, power, pass, k);
            // Only x and z come from the layout. The height is replaced by the ground height and
            // cached, so the blast point stays fixed for the rest of the reel even if the terrain
            // changes.
            blastAt[pass][k] = new Vec3(g.x, ground(g.x, g.z, target.y), g.z);
        }
        return blastAt[pass][k];
    }

    private Vec3 novaCol(int i) {
        if (novaCols[i] == null) {
            // 12 columns at 30° spacing, offset 0.3 rad. Example: hash 0.5 at power 1 puts a
            // column 31 blocks out.
            double a = Math.PI * 2 * i / novaCols.length + 0.3;
            double r = (26 + 10 * MultiverseLayouts.hash(seed, 50, i)) * power;
            double x = target.x + Math.cos(a) * r, z = target.z + Math.sin(a) * r;
            novaCols[i] = new Vec3(x, ground(x, z, target.y), z);
        }
        return novaCols[i];
    }

    private Vec3 bird(float t) {
        return PhoenixLayouts.bird(target, dh, power, t);
    }

    /**
     * Flight direction, finite-differenced over a short window of the planned path;
     * fixed headings while rising out of the ignition and during the rebirth climb.
     */
    private Vec3 heading(float t) {
        // Fixed heading while rising: away from the target direction, slightly toward -side.
        if (t < 96) return dh.scale(-1).subtract(side.scale(0.35)).normalize();
        if (t >= PHOENIX0 && t < PHOENIX0 + 40)
            return new Vec3(0, 1, 0).add(dh.scale(-0.2)).normalize();   // climbing out of the ashes
        Vec3 a = bird(t - 0.6f), b = bird(t + 0.6f);
        // Falls back to dh when either path sample is null or the two samples nearly coincide, so
        // normalize is never called on a zero-length vector.
        if (a == null || b == null || b.subtract(a).lengthSqr() < 1e-6) return dh;
        return b.subtract(a).normalize();
    }

    /**
     * Bird scale over the reel: grows out of the ignition, gone at the blast,
     * regrows at the rebirth and shrinks away at the end.
     */
    private double scale(float t) {
        if (t < BIRDTH) return 0;
        if (t < BLOW0) return smooth(ramp(t, BIRDTH, 70))
                * (1 + 0.08 * Math.sin(Math.min(1f, ramp(t, 60, 80)) * Math.PI));  // one overshoot
        // Between the blast (324) and the rebirth (384) the scale is 0, so render skips both the
        // bird and its aura.
        if (t < PHOENIX0) return 0;            // the blast ends it
        return smooth(ramp(t, PHOENIX0, PHOENIX0 + 30))
                * (1f - smooth(ramp(t, PHOENIX0 + 84, PHOENIX0 + 96)));
    }

    /**
     * Wing fold: 0 = open, 1 = swept back along the body.
     */
    private double fold(float t) {
        // Wings open over ticks 50..80; before 50 they stay fully folded.
        if (t < 80) return 1f - smooth(ramp(t, 50, 80));          // unfolds after the ignition
        if (t > 294 && t < BLOW0)                                 // tucks for the final dive
            return 0.85 * smooth(ramp(t, 294, 302));
        if (t >= PHOENIX0) return 1f - smooth(ramp(t, PHOENIX0 + 8, PHOENIX0 + 36)); // rebirth opens
        return pass(t) ? 0.15 : 0.0;                              // slight tuck on strafing passes
    }

    private static boolean pass(float t) {
        return (t > 124 && t < 162) || (t > 202 && t < 240);
    }

    /**
     * One wing-beat, amplitude by phase: shallow on strafing passes, deepest
     * at the start and after the rebirth.
     */
    private double flap(float t) {
        double amp = pass(t) ? 0.22 : (t < 96) || (t > PHOENIX0) ? 0.75 : 0.6;
        // Beat period 2π/0.26 ≈ 24 ticks.
        return amp * Math.sin(t * 0.26);
    }

    @Override protected void onTick(int age) {
        if (age == 10) FxManager.flash(0.15f, YEL, birth);                 // the ignition catches

        // ignition burst
        if (age == 42) {
            FxManager.flash(0.6f, CORE, birth);
            FxManager.shake(5f, null);
            filmSound(SoundEvents.BLAZE_SHOOT, 0.5f, 1.0f);
        }
        // the bird's cry
        if (age == 82) {
            FxManager.shake(6f, null);
            filmSound(SoundEvents.PHANTOM_AMBIENT, 0.5f, 1.0f);
        }
        for (int pass = 0; pass < 2; pass++) {
            int n = PhoenixLayouts.blasts(pass);
            for (int k = 0; k < n; k++) {
                // Each blast fires only on the exact tick, so onTick must see every integer age.
                if (age == PhoenixLayouts.blastTick(pass, k)) {
                    FxManager.shake(3.5f, blast(pass, k));
                    // Only every third blast in a pass flashes.
                    if (k % 3 == 0) FxManager.flash(0.18f, ORANGE, blast(pass, k));
                }
            }
        }

        // rising shake during the final dive
        if (age > BLOW0 - 26 && age < BLOW0) {
            // Every third tick from 299 to 321 the shake grows toward 6 as the blast nears.
            if (age % 3 == 0) FxManager.shake(1f + 5f * ramp(age, BLOW0 - 26, BLOW0), null);
        }
        if (age == BLOW0) {
            FxManager.flash(1f, 0xFFF4D8, target);
            FxManager.shake(20f, target);
            filmSound(AstralSounds.HEAVY_BLAST, 0.45f, 1.0f);
        }
        if (age > BLOW0 && age < BLOW0 + 16)
            FxManager.flash(1f - (age - BLOW0) / 16f, ORANGE, target);
        // rebirth
        if (age == PHOENIX0) {
            FxManager.flash(0.5f, YEL, target);
            FxManager.shake(5f, target);
            filmSound(SoundEvents.TOTEM_USE, 0.6f, 0.8f);
        }
    }

    @Override public String caption(float time) {
        if (time < BIRDTH + 4) return "caption.astralordnance.phoenix_ignite";
        if (time < 100) return "caption.astralordnance.phoenix_rise";
        if (time < 288) return "caption.astralordnance.phoenix_strafe";
        if (time < BLOW0) return "caption.astralordnance.phoenix_dive";
        // The impact caption shows from the blast until 10 ticks before the rebirth, at 374.
        if (time < PHOENIX0 - 10) return "caption.astralordnance.impact";
        return "caption.astralordnance.phoenix_reborn";
    }

    /** Target-relative point: f blocks along the strike direction, u up, s to the side (scaled by power). */
    private Vec3 rel(double f, double u, double s) {
        return target.add(dh.scale(f * power))
                .add(side.scale(s * power)).add(0, u * power, 0);
    }

    @Override public CameraShot camera(float time) {
        // No shot during the first 6 ticks.
        if (time < 6) return null;
        float blend = filmBlend(time, 6, 14, 20);

        // IGNITION — low and behind, tilting down as the bird grows
        if (time < 62) {
            float f = smooth(ramp(time, 6, 62));
            Vec3 c = clearOfGround(rel(-95 + 25 * f, 5 + 10 * f, -30), 3.0);
            return CameraShot.look(c, birth.add(0, -12f * power * f, 0), blend);
        }
        // FOLLOW — chasing the climbing bird from below
        if (time < 104) {
            float f = ramp(time, 62, 104);
            Vec3 b = bird(time);
            Vec3 c = birth.add(dh.scale(-(130 - 25 * f) * power))
                    .add(side.scale((-30 + 40 * f) * power)).add(0, -22 * power, 0);
            return CameraShot.look(c, b.add(0, 2f * power, 0), blend);            // tracker
        }
        // FIRST PASS — rear quarter, the aim drifting from the bird toward the target
        if (time < 170) {
            float f = ramp(time, 104, 170);
            Vec3 c = clearOfGround(rel(-112 + 10 * f, 40 - 8 * f, -20 + 30 * f), 4.0);
            return CameraShot.look(c,
                    Sky.lerp(bird(time), target.add(0, 10f * power, 0),
                            0.1 + 0.35 * f), blend);
        }
        // HOLD — low fixed shot tracking the bird
        if (time < 202) {
            Vec3 c = clearOfGround(rel(-70, 6, 30), 4.0);
            return CameraShot.look(c, bird(time), blend);
        }
        // SECOND PASS — wide from the far side
        if (time < 246) {
            float f = ramp(time, 202, 246);
            Vec3 c = clearOfGround(rel(72 + 14 * f, 28 + 6 * f, 66), 4.0);
            return CameraShot.look(c, Sky.lerp(bird(time), rel(0, 8, 0), 0.3), blend);
        }
        // DIVE SETUP — high overhead, climbing further
        if (time < 298) {
            float f = ramp(time, 246, 298);
            Vec3 c = rel(-40 - 20 * f, 95 + 40 * f, 75);
            return CameraShot.look(c, Sky.lerp(bird(time), target, 0.15), blend);
        }
        // DIVE — the camera height follows the bird down
        if (time < 323) {
            Vec3 b = bird(time);
            Vec3 c = rel(-55, 25, 95);
            // Lifts the camera by 35% of the bird's height above the target. A bird 40 blocks up
            // raises it 14.
            c = new Vec3(c.x, c.y + (b.y - target.y) * 0.35, c.z);  // rides the dive
            return CameraShot.look(c, Sky.lerp(b, target, 0.18), blend);
        }

        // APOTHEOSIS — pull back and up from the blast, then ease back in
        if (time < 378) {
            float f = ramp(time, BLOW0, PHOENIX0);
            float g = smooth(ramp(time, BLOW0, BLOW0 + 30));
            Vec3 c = clearOfGround(rel(-120 - 80 * g + 20 * f,
                    25 + 40 * g - 15 * f, 45 + 20 * g), 8.0);
            return CameraShot.look(c, target.add(0, (15 + 25 * g - 10 * f) * power, 0), blend);
        }

        // REBIRTH — slow push in, watching the new bird climb
        Vec3 b = bird(time);
        float f = ramp(time, 378, 480);
        Vec3 c = clearOfGround(rel(-150 + 20 * f, 30 + 10 * f, 40), 4.0);
        return CameraShot.look(c, b == null ? target.add(0, 10f * power, 0)
                : Sky.lerp(b, target.add(0, 25f * power, 0), time < PHOENIX0 + 40 ? 0.15 : 0.3), blend);
    }

    @Override public void render(Draw d, float time) {
        // The tint fades in over ticks 10..42 and out over 424..495.
        float tint = smooth(ramp(time, 10, 42))
                * (1f - smooth(ramp(time, PHOENIX0 + 40, 495)));
        Toon.sky(d, SKY, 0.32f * tint);                                  // sky tint
        // tn is negative before the blast, which keeps the blast effects idle.
        float tn = time - BLOW0;                                         // post-blast clock

        Toon.plume(d, target, tn, 120, 40 * power, Toon.FIRE_RAMP, Toon.DUST_RAMP, 0.7, light,
                seed + 3);

        // ====== solid pass: the bird, rubble and ashes
        Vec3 b = bird(time);
        double sc = scale(time);
        // Solid geometry first, then the additive fire, which brightens over it. Every draw call
        // must sit inside a begin/end pair.
        d.begin(Draw.Mode.SOLID, true);
        // firebird must run before aura in the same frame: it refreshes tipL, tipR and tailEnd,
        // which aura reads. Both are gated on the same condition, so aura never sees tips from a
        // frame where the bird was not drawn. Before the first draw they are Vec3.ZERO.
        if (b != null && sc > 0.01)
            firebird(d, b, heading(time), time, sc, fold(time), flap(time));

        // apotheosis rubble thrown up by the blast
        Sky.rubble(d, target, tn, 90, Quality.count(70), 200 * power, 2 * power,
                earth(), light, seed + 7);
        ashes(d, time);
        d.end();

        // ====== additive pass: all the fire
        d.begin(Draw.Mode.ADD, true);
        ignition(d, time);
        if (b != null && sc > 0.01) aura(d, b, time, sc);
        for (int pass = 0; pass < 2; pass++) {
            int n = pass == 0 ? n0 : n1;
            for (int k = 0; k < n; k++)
                strafeBlast(d, pass, k, time - PhoenixLayouts.blastTick(pass, k), time);
        }
        nova(d, tn, time);
        rebirth(d, time);
        d.end();
    }

    // ======== IGNITION: the fireball swells at the birth point, then bursts
    private void ignition(Draw d, float time) {
        float ti = time - 10;
        // Active only from tick 10 to 110.
        if (ti < 0 || time > 110) return;
        float swell = smooth(ramp(time, 10, 42));
        float gone = 1f - smooth(ramp(time, 42, 66));
        double r = (2 + 16 * swell) * power;
        MultiverseFx.glow(d, birth, r * 2.6, ORANGE, 0.55f * gone);      // halo
        MultiverseFx.glow(d, birth, r * 1.2, CORE, 0.8f * gone);

        int n = Quality.count(26);                                        // swirling cubes
        for (int k = 0; k < n; k++) {
            // A golden-angle step (≈2.4 rad) keeps successive cubes from lining up.
            double a = k * 2.39996 + time * 0.07;
            double e = (MultiverseLayouts.hash(seed, 10, k) - 0.5) * 2;
            double rr = r * (0.4 + 0.6 * MultiverseLayouts.hash(seed, 11, k));
            MultiverseFx.cube(d, birth.x + Math.cos(a) * rr, birth.y + e * rr,
                    birth.z + Math.sin(a) * rr, (0.6 + 1.2 * swell) * power,
                    FIRE[k % 4], 0.8f * gone);
        }
        for (int k = 0; k < 3; k++)                                       // spinning rings facing the camera
            MultiverseFx.ringTurned(d, birth,
                    d.cam.subtract(birth).normalize(), r * (1.3 + k * 0.35),
                    r * (1.42 + k * 0.35),
                    k == 0 ? YEL : ORANGE, 0.6f * gone * swell,
                    time * 0.04 * (k % 2 == 0 ? 1 : -1) + k);

        // the burst: two cube sprays and three expanding rings
        float tb = time - 42;
        // The spray runs from tick 42 to 76, and the second bloom from 46 to 76.
        cubeBurst(d, birth, tb, 34, 46 * power, 0, 80);          // big outward spray
        cubeBurst(d, birth, tb - 4, 30, 30 * power, 1, 40);      // tighter second bloom
        for (int k = 0; k < 3; k++) {
            // Three rings, 4 ticks apart, each expanding for 24 ticks.
            float tk = tb - k * 4;
            if (tk < 0 || tk > 24) continue;
            double rr = (10 + tk * 1.6) * power;
            MultiverseFx.ringTurned(d, birth, d.cam.subtract(birth).normalize(),
                    rr, rr + 2.5 * power, k == 0 ? CORE : ORANGE, 0.8f * (1f - tk / 24f), k * 0.5);
        }
    }

    // ======== THE FIREBIRD: boxes laid out in the bird's own frame (fwd, banked up, banked right)
    private void firebird(Draw d, Vec3 c, Vec3 fwd, float time, double sc, double fold, double flap) {
        double u = U * power * sc;
        Vec3 right = fwd.cross(Draw.UP);
        // A heading parallel to UP gives a zero cross product, so the strike's side vector is used
        // instead.
        if (right.lengthSqr() < 1e-4) right = side;
        right = right.normalize();
        // BANK: lean into the turn, read from the heading a little ahead
        Vec3 ahead = heading(time + 4);
        // The bank is clamped to ±0.7 rad; 2.5 is the gain on the sideways change of heading 4
        // ticks ahead.
        double bank = Math.max(-0.7, Math.min(0.7, ahead.subtract(fwd).dot(right) * 2.5));
        // The new up is built from the unbanked right before right is overwritten on the next
        // line, so both rotate by the same bank angle about fwd and stay perpendicular. Swapping
        // these two lines would skew the frame.
        Vec3 up0 = right.cross(fwd).normalize();
        Vec3 upv = up0.scale(Math.cos(bank)).add(right.scale(Math.sin(bank)));
        right = right.scale(Math.cos(bank)).subtract(up0.scale(Math.sin(bank)));

        // ---- body, neck and head
        box(d, c, right, upv, fwd, 2.6 * u, 2.4 * u, 4.2 * u, ORANGE);      // body
        box(d, c.add(upv.scale(-1.1 * u)).add(fwd.scale(1.2 * u)),          // belly, forward
                right, upv, fwd, 2.1 * u, 1.8 * u, 3.2 * u, YEL);           //   and below the body
        box(d, c.add(upv.scale(1.6 * u)).add(fwd.scale(-0.5 * u)),         // back
                right, upv, fwd, 1.8 * u, 1.0 * u, 3.4 * u, RED);
        Vec3 neck = c.add(fwd.scale(5.2 * u)).add(upv.scale(1.5 * u));
        box(d, neck, right, upv, fwd, 1.4 * u, 1.5 * u, 1.9 * u, YEL);      // neck
        Vec3 head = c.add(fwd.scale(8.0 * u)).add(upv.scale(2.6 * u));
        box(d, head, right, upv, fwd, 1.8 * u, 1.8 * u, 2.0 * u, CORE);     // head
        box(d, head.add(fwd.scale(2.8 * u)).add(upv.scale(-0.3 * u)),       // beak
                right, upv, fwd, 0.85 * u, 0.7 * u, 1.1 * u, BEAK);
        box(d, head.add(fwd.scale(4.1 * u)).add(upv.scale(-0.8 * u)),
                right, upv, fwd, 0.5 * u, 0.6 * u, 0.45 * u, DEEP);         // beak tip
        for (int s = -1; s <= 1; s += 2)                                   // white marks on both sides of the head
            box(d, head.add(right.scale(s * 1.75 * u)).add(fwd.scale(0.7 * u)).add(upv.scale(0.5 * u)),
                    right, upv, fwd, 0.35 * u, 0.35 * u * 0 + 0.45 * u, 0.55 * u, 0xFFFFFF);
        for (int k = 0; k < 3; k++) {                                      // three crest plumes streaming back
            double wave = Math.sin(time * 0.3 + k) * 0.4 * u;
            Vec3 at = head.add(upv.scale((2.2 + k * 0.5) * u + wave))
                    .add(fwd.scale((-1.6 - k * 1.8) * u));
            box(d, at, right, upv, fwd, 0.35 * u, 0.35 * u, 1.4 * u,
                    k == 0 ? YEL : k == 1 ? ORANGE : RED);
        }

        // ---- tail: a fan of five waving feather ribbons, the centre one longest,
        // colours cooling toward the tips
        Vec3 root = c.add(fwd.scale(-4.2 * u));
        for (int p = 0; p < 5; p++) {
            double fan = (p - 2) * 0.28;
            int segs = p == 2 ? 6 : 5;
            Vec3 at = root;
            Vec3 back = fwd.scale(-1).add(right.scale(fan)).normalize();
            for (int s = 0; s < segs; s++) {
                double len = 2.4 * u * (1 - s * 0.04), w = (1 - s * 0.12) * u;
                double wave = Math.sin(time * 0.22 - s * 0.7 + p) * 0.18 * (s + 1);
                Vec3 dirS = back.add(upv.scale(wave * 0.4 - 0.08)).normalize();  // slight droop
                Vec3 mid = at.add(dirS.scale(len));
                Vec3[] fr = frame(dirS, upv);
                fbox(d, mid, fr[0].scale(w), fr[1].scale(0.3 * u), dirS.scale(len),
                        FIRE[Math.min(4, s * 4 / segs + (s == segs - 1 ? 1 : 0))]);
                // mid is one half-length out and the box spans ±len along dirS, so the next
                // segment starts exactly where this one ends.
                at = mid.add(dirS.scale(len));
            }
            if (p == 2) tailEnd = at.subtract(c);
        }

        // ---- wings: three segments per side, each a bone slab with three rows of
        // feathers trailing back; flap raises the segments, fold sweeps them back
        double[] segLen = {6.0 * u, 7.0 * u, 7.5 * u};
        for (int sg = -1; sg <= 1; sg += 2) {
            Vec3 joint = c.add(right.scale(sg * 2.4 * u)).add(upv.scale(1.0 * u))
                    .add(fwd.scale(1.2 * u));                  // forward shoulder
            for (int i = 0; i < 3; i++) {
                // Outer segments rise more with the flap (factors 0.55, 1.0, 1.45). Past half fold
                // they also drop progressively, by 0.25·i·(fold − 0.5).
                double th = flap * (0.55 + 0.45 * i) + 0.08 - (fold > 0.5 ? 0.25 * i * (fold - 0.5) : 0);
                Vec3 out = right.scale(sg * Math.cos(th)).add(upv.scale(Math.sin(th)))
                        .subtract(fwd.scale(0.12 * i));
                // Blends the wing direction toward -fwd as fold goes to 1. Full fold leaves 28% of
                // the spread direction plus 0.95 backward, then renormalizes.
                out = out.normalize().scale(1 - fold * 0.72).subtract(fwd.scale(fold * 0.95)).normalize();
                Vec3 next = joint.add(out.scale(segLen[i]));
                Vec3 nrm = out.cross(fwd).normalize();
                Vec3 mid = joint.add(next).scale(0.5);
                fbox(d, mid, out.scale(segLen[i] * 0.5), fwd.scale(1.0 * u * (1 - i * 0.2)),
                        nrm.scale(0.55 * u), CORE);
                int m = 4;
                for (int j = 0; j < m; j++) {
                    double along = (j + 0.5) / m;
                    Vec3 base = joint.add(next.subtract(joint).scale(along));
                    for (int l = 0; l < 3; l++) {
                        double lf = (2.6 + 2.6 * l) * u * (1 + 0.3 * i + 0.12 * j * (i == 2 ? 1 : 0.3));
                        Vec3 fd = fwd.scale(-1).add(out.scale(0.08 + 0.22 * i * along + 0.05 * l)).normalize();
                        Vec3 fn = fd.cross(out).normalize();
                        // Orients each feather's normal toward the bird's up on both wings, so the
                        // -0.22·u·l offset below always moves the outer rows down whatever the
                        // sign of sg.
                        if (fn.dot(upv) < 0) fn = fn.scale(-1);
                        Vec3 ctr = base.add(fd.scale(lf * 0.5 + 0.6 * u * l))
                                .add(fn.scale(-0.22 * u * l));   // outer rows sit lower and further back
                        double wd = segLen[i] / m * 0.62;
                        fbox(d, ctr, out.scale(wd), fd.scale(lf * 0.5),
                                fn.scale(0.24 * u), l == 0 ? YEL : l == 1 ? ORANGE : RED);
                        // dark tips on the longest feathers of the outer segment
                        if (l == 2 && i == 2)
                            fbox(d, ctr.add(fd.scale(lf * 0.5 + 0.8 * u)),
                                    out.scale(wd * 0.7), fd.scale(0.8 * u), fn.scale(0.2 * u), DEEP);
                    }
                }
                joint = next;
            }
            // wing tip relative to the bird centre, for the embers
            Vec3 tip = joint.subtract(fwd.scale(4.0 * u)).subtract(c);
            if (sg < 0) tipL = tip;
            else tipR = tip;
        }
    }

    /**
     * Two unit axes perpendicular to along, the first also perpendicular to upHint.
     */
    private static Vec3[] frame(Vec3 along, Vec3 upHint) {
        Vec3 x = along.cross(upHint);
        // If along is parallel to upHint, the x axis is used instead. That is only wrong when
        // along is itself along x, a case the callers here do not pass.
        if (x.lengthSqr() < 1e-6) x = along.cross(new Vec3(1, 0, 0));
        x = x.normalize();
        return new Vec3[]{x, x.cross(along).normalize()};
    }

    /**
     * Shaded box from unit axes and half-extents.
     */
    private static void box(Draw d, Vec3 c, Vec3 right, Vec3 up, Vec3 fwd,
                            double hx, double hy, double hz, int rgb) {
        fbox(d, c, right.scale(hx), up.scale(hy), fwd.scale(hz), rgb);
    }

    /**
     * Oriented box from half-axis vectors, each face shaded by its normal.
     */
    private static void fbox(Draw d, Vec3 c, Vec3 hx, Vec3 hy, Vec3 hz, int rgb) {
        Vec3[] ax = {hx, hy, hz};
        for (int f = 0; f < 3; f++) {
            Vec3 a = ax[f], u = ax[(f + 1) % 3], w = ax[(f + 2) % 3];
            double len = a.length();
            // Skips a zero-length half-axis, which would otherwise divide by zero in the normal
            // below.
            if (len < 1e-9) continue;
            for (int s = -1; s <= 1; s += 2) {
                double ny = a.y * s / len, nx = Math.abs(a.x / len);   // upward faces brighter, x-facing faces darker
                // The shade stays within 0.78..1.0, so colour channels can only darken. The
                // min(255) clamp is never reached.
                double shade = 0.84 + 0.16 * ny - 0.06 * nx;
                int r = (int) Math.min(255, ((rgb >> 16) & 0xFF) * shade);
                int g = (int) Math.min(255, ((rgb >> 8) & 0xFF) * shade);
                int b = (int) Math.min(255, (rgb & 0xFF) * shade);
                Vec3 m = c.add(a.scale(s));
                d.quad(m.add(u).add(w), m.subtract(u).add(w),
                        m.subtract(u).subtract(w), m.add(u).subtract(w), r << 16 | g << 8 | b, 1, 1, 1, 1);
            }
        }
    }

    // ======== AURA: glow around the bird, embers off the wing tips and tail, and a trail
    private void aura(Draw d, Vec3 c, float time, double sc) {
        double u = U * power * sc;
        MultiverseFx.glow(d, c, 34 * u, ORANGE, 0.28f);
        MultiverseFx.glow(d, c, 14 * u, YEL, 0.35f);
        Vec3 fwd = heading(time);
        Vec3 head = c.add(fwd.scale(8 * u)).add(0, 2.6 * u, 0);
        MultiverseFx.cube(d, head.x, head.y, head.z, 2.6 * u, RED, 0.35f);

        // rising embers along the wings and tail, using the tips from the last render
        int n = Quality.count(36);
        for (int k = 0; k < n; k++) {
            double h1 = MultiverseLayouts.hash(seed, 20, k);
            double h2 = MultiverseLayouts.hash(seed, 21, k);
            Vec3 from = k % 3 == 0 ? tipL : k % 3 == 1 ? tipR : tailEnd;
            Vec3 at = c.add(from.scale(h1));
            // Each ember loops on a period of 1/0.09 ≈ 11 ticks, with h2 offsetting its phase.
            // life stays below 1, so FIRE indices are 0..3.
            double life = (time * 0.09 + h2) % 1.0;
            MultiverseFx.cube(d, at.x + (h2 - 0.5) * 3 * u, at.y + life * 5 * u,
                    at.z + (h1 - 0.5) * 3 * u, (0.9 - 0.6 * life) * u,
                    FIRE[(int) (life * 4)], 0.7f * (float) (1 - life));
        }
        // trail: cubes along the recent flight path
        int m = Quality.count(14);
        for (int k = 1; k <= m; k++) {
            Vec3 past = bird(time - k * 0.9f);
            // The trail stops at the first tick where the path is undefined, and everything
            // earlier is skipped too.
            if (past == null) break;
            for (int s = 0; s < 3; s++) {
                Vec3 o = s == 0 ? tipL : s == 1 ? tipR : tailEnd;
                double j = MultiverseLayouts.hash(seed, 30 + s, k);
                Vec3 p = past.add(o).add(0, k * 0.35 * u, 0);
                // Alpha fades linearly with age, reaching 0.75/(m+1) at the oldest sample.
                float a = 0.75f * (1f - (float) k / (m + 1));
                MultiverseFx.cube(d, p.x + (j - 0.5) * 2 * u, p.y, p.z + (0.5 - j) * 2 * u,
                        (1.1 - k * 0.04) * u, FIRE[Math.min(4, k * 5 / (m + 1))], a);
            }
        }
    }

    /**
     * Expanding sphere of fire cubes around c with a fading glow, over dur ticks.
     */
    private void cubeBurst(Draw d, Vec3 c, float t, float dur, double maxR, int salt, int count) {
        if (t < 0 || t > dur) return;
        double f = t / dur;
        // sqrt growth: half the radius is reached after a quarter of dur.
        double r = maxR * Math.sqrt(f);                  // fast out, slow settle
        float a = (float) (1 - f);
        MultiverseFx.glow(d, c, r * 0.9, ORANGE, a * 0.5f);
        MultiverseFx.glow(d, c, r * 0.35, CORE, a * 0.7f);
        int n = Quality.count(count);
        for (int k = 0; k < n; k++) {
            double h1 = MultiverseLayouts.hash(seed, 60 + salt, k);
            double h2 = MultiverseLayouts.hash(seed, 70 + salt, k);
            // asin(2h − 1) maps h in [0,1] onto elevations from −90° to +90°. A uniform h gives
            // even coverage over the sphere rather than bunching at the poles.
            double ang = k * 2.39996, el = Math.asin(h1 * 2 - 1);
            double rr = r * (0.55 + 0.45 * h2);
            double x = c.x + Math.cos(ang) * Math.cos(el) * rr;
            double y = c.y + Math.sin(el) * rr;
            double z = c.z + Math.sin(ang) * Math.cos(el) * rr;
            // colour shifts along the palette as the burst ages
            MultiverseFx.cube(d, x, y, z, Math.max(0.4, maxR * 0.035 * (1 - f * 0.6)),
                    FIRE[(k + (int) (f * 4)) % 4], 0.75f * a);
        }
    }

    /**
     * Ground shockwave: a ring of grid-snapped cubes sitting on the terrain,
     * sweeping out to maxR and fading.
     */
    private void shock(Draw d, Vec3 c, float t, float dur, double maxR, int rgb) {
        if (t < 0 || t > dur) return;
        double f = t / dur;
        // Ease-out radius: at f = 0.5 the ring is already at 75% of maxR.
        double r = maxR * (1 - (1 - f) * (1 - f));       // sweeps out: fast, settling
        double s = Math.max(1.2, maxR * 0.012);
        // About one cube per 2.4 cube-widths of circumference, at least 12, capped by quality.
        // Example: maxR 170 gives s ≈ 2.04; at r = 100 that is ≈ 128 cubes, cut to the cap.
        int n = (int) Math.min(Quality.count(110), Math.max(12, 2 * Math.PI * r / (s * 2.4)));
        for (int i = 0; i < n; i++) {
            double a = Math.PI * 2 * i / n;
            // Snapping to a 2s grid makes neighbouring cubes land on whole cells. Two ring samples
            // can fall into the same cell.
            double x = Math.round((c.x + Math.cos(a) * r) / (s * 2)) * s * 2;
            double z = Math.round((c.z + Math.sin(a) * r) / (s * 2)) * s * 2;
            MultiverseFx.cube(d, x, ground(x, z, c.y) + s, z, s, rgb, (float) (1 - f) * 0.8f);
        }
    }

    /**
     * A flickering column of fire: a stack of shrinking cubes that grows up fast,
     * holds, and fades out over the last 30 ticks of its life.
     */
    private void fireColumn(Draw d, Vec3 g, float t, float life, double height, int salt, float time) {
        if (t < 0 || t > life) return;
        // Fades in over 4 ticks and out over the last 30. A life under 30 starts fading
        // immediately.
        float a = smooth(ramp(t, 0, 4)) * (1f - smooth(ramp(t, life - 30, life)));
        double h = height * (0.5 + 0.5 * smooth(ramp(t, 0, 10))) * (0.85 + 0.15 * Math.sin(time * 0.5 + salt));
        int n = 7;
        for (int j = 0; j < n; j++) {
            double f = (double) j / n;
            double s = height * 0.12 * (1 - 0.6 * f);                       // tapers up
            double jx = Math.sin(time * 0.37 + j * 1.7 + salt) * s * 0.6;  // flicker
            double jz = Math.cos(time * 0.31 + j * 2.1 + salt) * s * 0.6;
            MultiverseFx.cube(d, g.x + jx, g.y + s + f * h, g.z + jz, s,
                    FIRE[Math.min(4, 1 + (int) (f * 4))], 0.5f * a * (float) (1 - f * 0.5));
        }
    }

    /**
     * One strafe strike: burst + ground ring + a fire column that burns until tick 394,
     * then lingering ground flames.
     */
    private void strafeBlast(Draw d, int pass, int k, float t, float time) {
        if (t < 0) return;
        Vec3 g = blast(pass, k);
        cubeBurst(d, g.add(
                0, 3f * power, 0), t, 28, 22 * power, k % 2, 30);
        if (t < 16) MultiverseFx.ringTurned(d, g.add(
                        0, 0.6, 0), Draw.UP, (3 + t * 1.6) * power,
                (4.2 + t * 1.6) * power, YEL, 0.8f * (1 - t / 16), k * 0.3);
        // life is measured from this blast's own tick, so every column ends at absolute tick 394
        // (PHOENIX0 + 10) however late its blast came. fireColumn fades each one over ticks
        // 364..394, and the ground fire below lingers 60 ticks more, until 454.
        float life = 394 - PhoenixLayouts.blastTick(pass, k);
        fireColumn(d, g, t, life, (k % 2 == 0 ? 26 : 16) * (1 + 0.4 * MultiverseLayouts.hash(seed, 80 + pass, k)) * power, k * 7 + pass, time);

        // lingering ground fire: flickering licks that outlast the column
        float ga = smooth(ramp(t, 2, 8)) * (1f - smooth(ramp(t, life, life + 60)));
        if (ga < 0.02) return;
        for (int q = 0; q < 4; q++) {
            double h1 = MultiverseLayouts.hash(seed, 90 + pass, k * 4 + q);
            double h2 = MultiverseLayouts.hash(seed, 92 + pass, k * 4 + q);
            double x = g.x + (h1 - 0.5) * 12 * power, z = g.z + (h2 - 0.5) * 12 * power;
            double s = (0.9 + 0.5 * h1) * power;
            double flick = 0.6 + 0.4 * Math.sin(time * 0.6 + q * 2 + k);
            MultiverseFx.cube(d, x, g.y + s * flick, z, s * flick, q % 2 == 0 ? ORANGE : RED,
                    0.65f * ga);
        }
    }

    // ======== APOTHEOSIS: the blast at the target
    private void nova(Draw d, float tn, float time) {
        if (tn < 0) return;
        Vec3 c = target.add(0, 3, 0);
        // three stacked, staggered cube bursts
        cubeBurst(d, c, tn, 44, 95 * power, 2, 180);
        cubeBurst(d, c.add(0, 10 * power, 0), tn - 5, 36, 52 * power, 3, 90);
        cubeBurst(d, c.add(0, 20 * power, 0), tn - 10, 40, 40 * power, 4, 60);
        // four staggered ground shockwaves
        for (int k = 0; k < 4; k++)
            shock(d, target, tn - k * 5, 60, (170 + k * 30) * power,
                    k == 0 ? CORE : k % 2 == 1 ? ORANGE : RED);
        // a ring of fire columns around the target
        for (int i = 0; i < novaCols.length; i++)
            fireColumn(d, novaCol(i), tn - 3 - i % 3, 150,
                    (28 + 10 * MultiverseLayouts.hash(seed, 51, i)) * power, i * 5, time);
        // a field of ground fire around the target
        float ga = smooth(ramp(tn, 6, 20)) * (1f - smooth(ramp(time, 465, 515)));
        int n = Quality.count(60);
        for (int k = 0; k < n; k++) {
            double a = k * 2.39996;
            // The sqrt of the hash spreads flames evenly by area over the 42·power disc instead of
            // crowding the centre.
            double r = Math.sqrt(MultiverseLayouts.hash(seed, 55, k)) * 42 * power;
            double x = target.x + Math.cos(a) * r, z = target.z + Math.sin(a) * r;
            double s = (0.8 + MultiverseLayouts.hash(seed, 56, k)) * power;
            double flick = 0.55 + 0.45 * Math.sin(time * 0.4 + k);
            MultiverseFx.cube(d, x, ground(x, z, target.y) + s * 0.5, z, s,
                    k % 3 == 0 ? YEL : k % 3 == 1 ? ORANGE : RED, 0.6f * ga * (float) flick);
        }
        // a brief pillar of fire over the target
        float pillar = ramp(tn, 0, 4) * (1 - ramp(tn, 20, 60));
        if (pillar > 0.01) {
            d.tube(target,
                    target.add(0, 160 * power, 0),
                    18 * power, 6 * power, 4, ORANGE, 0.6f * pillar, 0);
            d.tube(target,
                    target.add(0, 120 * power, 0),
                    8 * power, 2 * power, 4, CORE, 0.8f * pillar, 0);
        }
    }

    /**
     * A small mound of ash blocks at the target between the blast and the rebirth.
     */
    private void ashes(Draw d, float time) {
        // Ticks 354..384 fade the mound in and 384..404 fade it out, so it overlaps the rebirth
        // burst.
        float a = smooth(ramp(time, BLOW0 - 26 + 56, BLOW0 - 26 + 86))
                * (1f - smooth(ramp(time, BLOW0 - 26 + 86, BLOW0 - 26 + 106)));
        if (a < 0.02) return;
        for (int k = 0; k < 18; k++) {
            double h1 = MultiverseLayouts.hash(seed, 40, k);
            double h2   = MultiverseLayouts.hash(seed, 41, k);
            double ang = k * 2.39996;
            double r   = Math.sqrt(h1) * 7 * power;
            double s   = (1.0 + 0.9 * h2) * power * a;
            // higher towards the centre of the mound
            double y = target.y + s + (1.0 - r / (7f * power)) * 3 * power;
            d.box(new Vec3(target.x + Math.cos(ang) * r, y, target.z + Math.sin(ang) * r),
                    new Vec3(s, 0, 0), new Vec3(0, s, 0), new Vec3(0, 0, s),
                    k % 3 == 0 ? 0x5A524E : ASH, light);
        }
    }

    // ======== REBIRTH: embers in the ashes, then a burst, a pillar and climbing rings
    private void rebirth(Draw d, float time) {
        // glowing embers just before the rebirth
        float wake = smooth(ramp(time, PHOENIX0 - 10, PHOENIX0))
                * (1f - smooth(ramp(time, PHOENIX0, PHOENIX0 + 20)));
        if (wake > 0.02) {
            double pulse = 0.6 + 0.4 * Math.sin(time * 0.45);
            MultiverseFx.glow(d, target.add(
                    0, 3f * power, 0), 14f * power * pulse, ORANGE, 0.5f * wake);
            for (int k = 0; k < 10; k++) {
                double ang = k * 2.39996;
                double r   = MultiverseLayouts.hash(seed, 45, k) * 6 * power;
                MultiverseFx.cube(d, target.x + Math.cos(ang) * r, target.y + 2.5 * power,
                        target.z + Math.sin(ang) * r, 0.8 * power,
                        k % 2 == 0 ? YEL : ORANGE, 0.8f * wake * (float) pulse);
            }
        }

        float tr = time - PHOENIX0;
        if (tr < 0) return;
        cubeBurst(d, target.add(0, 4f * power, 0), tr, 30, 26 * power, 5, 50);
        float pillar = ramp(tr, 0, 5) * (1 - ramp(tr, 25, 60));
        if (pillar > 0.01) {
            d.tube(target, target.add(0, 90 * power, 0),
                    7 * power, 3 * power, 4, 0xFFD23C, 0.7f * pillar, 0);
            // three climbing rings
            for (int k = 0; k < 3; k++) {
                float tk = tr - k * 6;
                if (tk < 0 || tk > 30) continue;
                double rr = (4 + tk * 1.4) * power;
                MultiverseFx.ringTurned(d, target.add(
                        0, (6 + tk * 1.8) * power, 0), Draw.UP, rr,
                        rr + 1.5 * power, k == 0 ? CORE : ORANGE, 0.8f * (1f - tk / 30), tk * 0.05);
            }
        }
    }
}
