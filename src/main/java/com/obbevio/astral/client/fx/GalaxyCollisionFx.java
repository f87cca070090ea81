package com.obbevio.astral.client.fx;

import com.obbevio.astral.AstralSounds;
import com.obbevio.astral.CosmicLayouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.BoxModel;
import com.obbevio.astral.client.BoxModels;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.Quality;
import com.obbevio.astral.client.StrikeFx;

import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

/**
 * GALAXY COLLISION.
 * <p>
 * Two galaxy discs drift together and merge high above the target. The merge is driven by
 * {@link GalaxyDisc#warp}: each disc is carried with its own centre, twisted about its pole
 * and stretched toward the other galaxy as the tide rises. After the merge flash the sky
 * turns alien, worlds fall onto the realm one after another, and a final world strikes the
 * target itself.
 */
public class GalaxyCollisionFx extends StrikeFx {

    /** Quality levels used once the impacts begin. */
    private static final double HEAVY_MEDIUM = 0.36;
    private static final double HEAVY_LOW = 0.34;

    /** Altitude of the collision above the target. */
    private static final double SPACE = 3200;

    private static final int FIRE = 0xFF8A3C;
    private static final int HOT = 0xFFE0A0;
    private static final int MERGE = 0xFFF0D8;
    private static final int[] BOOM = {0xFFFFFF, 0xFFD27A, FIRE, 0xFFB060, 0xCFE4FF, 0xFF6A2A};

    private static final int[] EARTH = {0x8A5A3C, 0x7D7D7D, 0x5E9D34, 0x4A4A4A, 0x3A2A2A};

    /** Models of the worlds in the sky. */
    private static final String[] WORLD = {"alien_red", "alien_ice", "alien_lava", "alien_crystal",
            "alien_banded", "alien_ocean", "alien_desert", "alien_pale"};

    /** Each world's place in the sky: {forward, side, height, radius}. */
    private static final double[][] SKY = {
            {70, -210, 270, 28}, {40, 200, 300, 24}, {200, 150, 220, 32}, {-20, -80, 400, 27},
            {160, 40, 360, 72}, {240, -110, 130, 32}, {220, 300, 160, 26}, {300, 110, 450, 36}};

    private static final int[] TRAIL = {0xFF5A3C, 0x9FE0FF, 0xFF8A1E, 0xD07CFF, 0xFFB060};

    /** Planets thrown off in the collision, flying past the camera. */
    private static final String[] FLUNG = {"alien_red", "planet_ice", "alien_ocean", "planet_lava",
            "alien_desert", "planet_rock", "alien_crystal"};

    private static final int STREAKS = 90;

    /**
     * Field initialisers run after super(...) returns and before the constructor body, so heading
     * and side are ready for the lines below.
     */
    private final Vec3 heading = dirH();
    private final Vec3 side = CosmicLayouts.side(heading);
    private final Vec3 light = keyLight();
    /** The collision site, SPACE above the target. */
    private final Vec3 space;
    /** Where the two centres will meet. */
    private final Vec3 meet;
    private final GalaxyDisc milky, andro;
    /** Where each galaxy's centre is pinned this frame (recomputed from the timeline). */
    private Vec3 milkyAt, androAt;
    /** Tidal strength, 0 to 1. */
    private float tide;

    public GalaxyCollisionFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.GALAXY_COLLISION, target, dir, seed, power, caster);
        space = target.add(0, SPACE, 0);
        meet = space.add(heading.scale(230));

        Vec3 nm = heading.scale(-0.62).add(0, 0.72, 0).add(side.scale(0.30)).normalize();
        Vec3 na = heading.scale(-0.16).add(0, 0.82, 0).add(side.scale(-0.55)).normalize();
        milky = new GalaxyDisc(seed + 5, meet, nm, 115, 1, 1);
        andro = new GalaxyDisc(seed + 9, meet, na, 125, 1, 2);
        milkyAt = meet;
        androAt = meet;
        // The lambdas read milkyAt and androAt through the instance at call time, so they see
        // whatever place() last pinned. Both start at meet, so a draw before place() only carries
        // samples.
        milky.warp = p -> tidal(p, milky, milkyAt, androAt, 1);
        andro.warp = p -> tidal(p, andro, androAt, milkyAt, 2);
    }

    /** Rotate about a unit vector by {@code a} radians (Rodrigues). */
    private static Vec3 turn(Vec3 v, Vec3 k, double a) {
        double c = Math.cos(a), s = Math.sin(a);
        // v cos a + (k × v) sin a + k (k·v)(1 − cos a). k must be unit length, or the result is
        // scaled as well as turned.
        return v.scale(c).add(k.cross(v).scale(s)).add(k.scale(k.dot(v) * (1 - c)));
    }

    /** Stateless hash noise in [0,1) - the same fling every view. */
    private static double hash(long x) {
        // Each xor-shift-multiply round spreads every input bit over the word, so neighbouring
        // inputs give unrelated outputs.
        x = (x ^ (x >>> 33)) * 0xff51afd7ed558ccdL;
        x = (x ^ (x >>> 33)) * -4265273911188972973L;
        // The low 24 bits divided by 2^24 give at most (2^24 − 1)/2^24, so the result stays below
        // 1.
        return (((x ^ (x >>> 33)) & 0xFFFFFF) / (double) 0x1000000);
    }

    /**
     * The merge, painted onto each disc as a warp: the sample is carried with its galaxy's
     * centre, twisted about the disc pole (more toward the edge), stretched along the line to
     * the other galaxy, and a few samples are flung outward. All of it scales with
     * {@code tide}.
     */
    private Vec3 tidal(Vec3 p, GalaxyDisc g, Vec3 at, Vec3 other, int salt) {
        // The discs are built around meet, so rel is the sample's offset from its own galaxy's
        // rest centre.
        Vec3 rel = p.subtract(meet);
        if (tide < 0.001f) return at.add(rel); //no tide yet: just carry the sample with its centre
        double len = rel.length();
        double r = len / g.radius; //1 at the disc edge
        Vec3 axis = other.subtract(at);
        // The fallback axis only matters when the two centres coincide, as when both still sit at
        // meet.
        axis = axis.lengthSqr() < 1.0e-6 ? side : axis.normalize();
        //offset along the line between the two centres
        double x = rel.dot(axis) / g.radius;
        //spiral twist, stronger toward the edge
        rel = turn(rel, g.n, tide * 1.5 * r * r);
        // Example: an edge sample (r = 1) lying on the axis (x = 1) at full tide on a radius-115
        // disc is stretched 1.1 × 115 ≈ 126 along the axis.
        Vec3 out = axis.scale(x * tide * 1.10 * r * g.radius);
        //a few samples are flung outward and off the disc plane
        double h = hash((long) (len * 4096) * 31 + salt);
        // About a fifth of the samples (h below 0.2) are flung; the length guard keeps the
        // division by len below finite.
        if (h < 0.2 && len > 1.0e-3) {
            // With h under 0.2, the factor 0.6 + 4h runs from 0.6 to 1.4. The floor of 0.2 on r
            // still moves samples near the core. The tide is squared, so flinging starts late.
            double fling = tide * tide * (0.6 + 4 * h) * g.radius * Math.max(0.2, r);
            // The sample is pushed outward by the fling distance. Since h - 0.1 lies in [-0.1,
            // 0.1), flung samples leave the plane on both sides.
            out = out.add(rel.scale(fling / len)).add(g.n.scale((h - 0.1) * 8 * tide * g.radius * r));
        }
        return at.add(rel).add(out);
    }

    // --- timeline -------------------------------------------------------------------------

    private static final int RISE_T = 26;    // the camera reaches space

    private static final int MERGED_T = 104;
    /** The merge flash, and the final impact. */
    private static final int DUST_T = 196, STAR_T = DUST_T + 160;

    /** How far apart the two galaxies are, 1 at the start down to 0.05. */
    private float apart(float time) {
        float b = time - RISE_T;
        // The galaxies close over 144 ticks after RISE_T, that is ticks 26 to 170. The floor of
        // 0.05 keeps the centres from ever fully coinciding.
        return 1 - 0.95f * smooth(ramp(b, 0, 144));
    }

    /** Pins both galaxy centres and the tide for this frame. */
    private void place(float time) {
        float s = apart(time);
        // At s = 1 the centres are 300 apart sideways. At s = 0.05 the gap is 15, so both still
        // sit close to meet at the merge.
        milkyAt = meet.add(side.scale(-150 * s)).add(0, 22 * s, 0).add(heading.scale(-15 * s));
        androAt = meet.add(side.scale(150 * s)).add(0, -16 * s, 0).add(heading.scale(25 * s));
        // The tide has its own timeline, ticks 74 to 190, independent of how far apart the
        // galaxies are.
        tide = smooth(ramp(time, 74, 190));
    }

    private float merge(float time) {
        return smooth(ramp(time, 156, DUST_T));
    }

    /** World i's place in the sky, with a slow sway. */
    private Vec3 skyAt(int i, float time) {
        double[] s = SKY[i];
        Vec3 p = target.add(heading.scale(s[0] * power))
                .add(side.scale(s[1] * power))
                .add(0, s[2] * power, 0);
        return p.add(side.scale(3 * Math.sin(time * 0.013 + i)))
                .add(0, 2.5 * Math.sin(time * 0.017 + i * 2), 0);
    }

    private static int touch(int i) {
        // Only the first four entries of GC_HITS are read. Every other index, including the worlds
        // that never fall, maps to STAR_T.
        return i < 4 ? CosmicLayouts.GC_HITS[i] : STAR_T;
    }

    /** The impact point on the ground: spread over the realm for the first four worlds, the
     *  target itself for the last. */
    private Vec3 touchdown(int i) {
        Vec3 xz = i < 4 ? CosmicLayouts.gcHit(target, heading, i, power) : target;
        return new Vec3(xz.x, ground(xz.x, xz.z, target.y), xz.z);
    }

    /** The fall progress: slow start, fast finish. */
    private float descent(int i, float time) {
        int hit = touch(i);
        int drop = i < 4 ? 46 : 80;
        float f = ramp(time, hit - drop, hit);
        // f²(1.6 − 0.6f) runs 0 → 1. At f = 0.5 it gives 0.325, and its slope at f = 1 is 1.4, so
        // the fall speeds up into the ground.
        return f * f * (1.6f - 0.6f * f);
    }

    /** World i at this frame: the first five fall on a curve to their impact point, the
     *  rest stay in the sky. */
    private Vec3 pathAt(int i, float time) {
        // The sky position is frozen at the tick the fall begins, so the fall starts where the
        // sway left off. The drop lengths here must match those in descent.
        Vec3 s = skyAt(i, Math.min(time, touch(i) - (i < 4 ? 46 : 80)));
        if (i > 4) return skyAt(i, time); //these never fall
        float f = descent(i, time);
        if (f <= 0) return s;
        Vec3 h = touchdown(i);
        //arc the fall upward and back
        Vec3 mid = s.add(h.subtract(s).scale(0.5)).add(0, 40 * power, 0).add(heading.scale(-20 * power));
        // The end point sits 0.4 of the world's radius above the ground; worlds() then shrinks the
        // world and sinks it the rest of the way.
        return Realm.curve(s, mid, h.add(0, SKY[i][3] * power * 0.4, 0), Math.min(1, f));
    }

    /** 0 = normal sky, 1 = alien sky. */
    private float alien(float time) {
        // Fades in over ticks 195 to 197, around the flash at DUST_T, and out over the last 50
        // ticks of the effect.
        return smooth(ramp(time, 195, 197))
                * (1 - smooth(ramp(time, type.endTick - 50, type.endTick)));
    }

    @Override
    protected void onTick(int age) {
        if (age == 10) filmSound(AstralSounds.COSMIC_COLLIDE, 1, 1);
        if (age == RISE_T) {
            FxManager.flash(0.8f, 0xFFFFFF, target);
            filmSound(SoundEvents.BEACON_ACTIVATE, 0.5f, 1);
        }
        if (age == 46) filmSound(AstralSounds.COSMIC_COLLIDE, 0.9f, 1);
        if (age == MERGED_T) {
            filmSound(SoundEvents.WARDEN_HEARTBEAT, 0.5f, 1);
            filmSound(AstralSounds.GALAXY_CRASH, 0.7f, 1);
            filmSound(AstralSounds.COSMIC_COLLIDE, 0.8f, 1);
        }
        // Shakes every 6 ticks, growing from 0.6 to 3.1 as the merge completes.
        if (age > MERGED_T && age < DUST_T && age % 6 == 0)
            FxManager.shake(0.6f + 2.5f * merge(age), target);
        if (age == 166) filmSound(SoundEvents.WARDEN_SONIC_CHARGE, 0.5f, 1);
        if (age == DUST_T) {
            FxManager.flash(1, MERGE, target);
            filmShot();
            filmSound(AstralSounds.GALAXY_CRASH, 1, 1);
        }
        for (int i = 0; i < 5; i++) {
            int hit = touch(i);
            // Warns 26 ticks before each impact. Volume rises 0.8 to 1.1 over the first four; the
            // last is quieter.
            if (age == hit - 26)
                filmSound(AstralSounds.COMET_PASS, i == 4 ? 0.5f : 0.8f + i * 0.1f, 1);
            if (age == hit) {
                FxManager.flash(i == 4 ? 1 : 0.5f, i == 4 ? 0xFFFFFF : HOT, touchdown(i));
                FxManager.shake(i == 4 ? 16 : 6, touchdown(i));
                if (i == 4) {
                    filmShot();
                    filmSound(AstralSounds.GALAXY_CRASH, 0.85f, 1);
                }
            }
        }
        int fin = STAR_T;
        if (age == fin + 6) FxManager.flash(0.6f, FIRE, target);
        // Shakes every 4 ticks, decaying from 5 to zero over the 60 ticks after the final impact.
        if (age > fin && age < fin + 60 && age % 4 == 0)
            FxManager.shake(5 * (1 - ramp(age, fin, fin + 60)), target);
    }

    @Override
    public String caption(float time) {
        if (time < RISE_T) return "caption.astralordnance.overhead";
        if (time < MERGED_T) return "caption.astralordnance.arriving";
        if (time < DUST_T) return "caption.astralordnance.breaking";
        // If GC_HITS[0] is not later than DUST_T, this caption is skipped.
        if (time < CosmicLayouts.GC_HITS[0]) return "caption.astralordnance.inbound";
        return "caption.astralordnance.impact";
    }

    @Override
    public CameraShot camera(float time) {
        // Returns null for the first six ticks.
        if (time < 6) return null;
        float blend = filmBlend(time, 6, 12, 24);
        if (time < RISE_T) {
            Vec3 pos = clearOfGround(target.add(heading.scale(-120 * power)).add(side.scale(30)).add(0, 12, 0), 6);
            float up = smooth(ramp(time, 6, RISE_T));
            return CameraShot.look(pos, target.add(heading.scale(40)).add(0, 30 + 220 * up, 0), blend);
        }
        if (time < DUST_T) {
            float a = ramp(time, RISE_T, DUST_T);
            // The camera pins the centres itself, because it can run before the render of the same
            // frame. place depends only on time, so repeated calls agree.
            place(time); //the camera reads the pinned centres
            Vec3 pos = space.add(heading.scale(-20 + 70 * smooth(a)))
                    .add(side.scale(-25 + 40 * a))
                    .add(0, 10 + 10 * a, 0);
            Vec3 look = milkyAt.add(androAt).scale(0.5);
            return CameraShot.look(pos, look, blend);
        }
        //back on the ground, looking up at the alien sky
        float t = time - DUST_T;
        Vec3 pos = target.add(heading.scale(-320 * power)).add(side.scale((70 - 20 * ramp(t, 0, 60)) * power)).add(0, 30, 0);
        Vec3 look = target.add(heading.scale(120 * power)).add(0, (260 - 25 * smooth(ramp(t, 0, 60))) * power, 0);
        //lower the view toward the first impact
        float down = smooth(ramp(time, 224, CosmicLayouts.GC_HITS[0]));
        // The blends are layered, and each later lerp pulls away from the result of the earlier
        // ones, so their order sets the shot.
        look = Sky.lerp(look, target.add(heading.scale(60 * power)).add(0, 120 * power, 0), down);
        //pull back and follow the last world down
        float back = smooth(ramp(time, 286, 336));
        pos = Sky.lerp(pos, target.add(heading.scale(-560 * power)).add(side.scale(-200 * power)).add(0, 90, 0), back);
        // The weight drops back to zero over ticks 348 to 366, handing the look over to the
        // final-impact rise.
        look = Sky.lerp(look, pathAt(4, time).add(0, -30 * power, 0), back * (1 - smooth(ramp(time, 348, 366))));
        //then watch the final impact rise over the target from far away
        float after = smooth(ramp(time, 348, 396));
        look = Sky.lerp(look, target.add(0, (90 + 80 * ramp(time, STAR_T, filmEnd())) * power, 0), after);
        float wide = smooth(ramp(time, 366, 476));
        pos = Sky.lerp(pos, target.add(heading.scale(-900 * power)).add(side.scale(-320 * power)).add(0, 320 * power, 0), wide);
        return CameraShot.look(clearOfGround(pos, 8), look, blend);
    }

    @Override
    public void render(Draw d, float time) {
        //lower quality from the first impact on
        if (time >= CosmicLayouts.GC_HITS[0]) {
            Quality.heavy(HEAVY_MEDIUM, HEAVY_LOW);
        }
        // The finally restores light quality even if drawing throws, so the heavy level set above
        // never leaks into later draws.
        try { draw(d, time); } finally { Quality.light(); }
    }

    private void draw(Draw d, float time) {
        // The scene is picked by camera distance, not by time. The space shots stay within about
        // 90 of the site, and the ground shots sit 3200 below it.
        boolean close = d.cam.distanceTo(space) < 400;
        if (close) { space(d, time); return; }

        if (time < DUST_T) {
            float dark = smooth(ramp(time, 6, RISE_T));
            if (dark > 0.01f) { //the sky darkens as the camera rises
                Toon.sky(d, 0, 0.9f * dark);
                GalaxyDisc.starrySky(d, seed, time, dark, 400);
            }
            return;
        }

        float a = alien(time);
        if (a > 0.01f) {
            Toon.sky(d, 0x0A0618, 0.93f * a);
            GalaxyDisc.starrySky(d, seed + 1, time, a, 400);
            stars(d, time, a);
        }
        worlds(d, time, a);
        for (int i = 0; i < 4; i++)
            hit(d, time - touch(i), touchdown(i), CosmicLayouts.GC_HIT_R[i] * power, i);
        finale(d, time - STAR_T);
    }

    // --- the collision in space -----------------------------------------------------------

    private void space(Draw d, float time) {
        place(time);
        float b = time - RISE_T;
        Toon.sky(d, 0x02030A, 1);
        GalaxyDisc.starrySky(d, seed, time, 1, 400);

        float m = merge(time);
        //the discs fade but stay visible as they merge
        milky.draw(d, b + 120, b * 0.004, 0, 1, 1 - 0.6f * m);
        andro.draw(d, b + 120, 1.3 + b * 0.003, 0, 1, 1 - 0.6f * m);

        Vec3 mid = milkyAt.add(androAt).scale(0.5);
        d.begin(Draw.Mode.ADD, true);
        if (tide > 0.05f) {
            //the tidal bridge between the two centres
            d.tube(milkyAt, androAt, 6 + 20 * tide, 6 + 20 * tide, 8, 0xCFE0FF, 0.12f * tide, 0.12f * tide);
            d.glow(mid, 60 + 60 * tide, 0xFFE8C8, 0.25f * tide);
        }
        streaks(d, b);
        if (m > 0.01f) {
            d.glow(mid, 30 + 220 * m, MERGE, 0.9f * m);
            d.glow(mid, 10 + 90 * m, 0xFFFFFF, m);
            //light spikes across the merging core, facing the camera
            Vec3[] b2 = Draw.basis(mid.subtract(d.cam).normalize());
            // Six spike pairs, 30° apart and each drawn both ways, make twelve rays; odd ones are
            // half length.
            for (int k = 0; k < 6; k++) {
                double ang = k * Math.PI / 6 + 0.3;
                Vec3 r = b2[0].scale(Math.cos(ang)).add(b2[1].scale(Math.sin(ang)));
                double len = (60 + 260 * m) * (k % 2 == 0 ? 1 : 0.5);
                d.tube(mid, mid.add(r.scale(len)), 3 + 4 * m, 0.1, 4, 0xFFFFFF, 0.8f * m, 0);
                d.tube(mid, mid.subtract(r.scale(len)), 3 + 4 * m, 0.1, 4, 0xFFFFFF, 0.8f * m, 0);
            }
        }
        d.end();
        flung(d, b);
    }

    /**
     * Star streaks thrown out of the merging core, each with its own birth tick, speed and
     * direction. Positions are computed from the time alone, so every view agrees; a third
     * of them head toward the camera.
     */
    private void streaks(Draw d, float b) {
        final float t0 = 78, life = 90;
        if (b < t0) return;
        // Re-seeded every frame with the same seed, so the streaks are rebuilt identically from
        // the time alone and need no stored state.
        Random rnd = new Random(seed + 61);
        int count = Quality.count(STREAKS);
        Vec3 mid = milkyAt.add(androAt).scale(0.5);
        for (int i = 0; i < STREAKS; i++) {
            double born = t0 + rnd.nextDouble() * 70;
            double speed = 2.5 + rnd.nextDouble() * 4.0;
            Vec3 v = new Vec3(rnd.nextGaussian(), rnd.nextGaussian() * 0.6, rnd.nextGaussian()).normalize();
            // These directions are rebuilt each frame from the current camera position.
            if (i % 3 == 0) v = d.cam.subtract(mid).normalize().add(v.scale(0.45)).normalize(); // head-on tracers
            int rgb = i % 4 == 0 ? HOT : i % 4 == 1 ? 0xCFE4FF : 0xFFFFFF;
            // Every random draw for this streak happens above this skip, so the sequence stays
            // aligned and each streak keeps its birth, speed and direction when Quality.count
            // lowers the count.
            if (i >= count) continue;
            double t = b - born;
            if (t < 0 || t > life) continue;
            Vec3 head = mid.add(v.scale(20 + t * speed));
            // The tail never exceeds the distance travelled and is capped at 18 + 4 × speed.
            Vec3 tail = head.subtract(v.scale(Math.min(t * speed, 18 + speed * 4)));
            // Fades in over the first 8 ticks, then fades linearly to zero at the end of its life.
            float a = (float) Math.min(1, t / 8) * (1f - (float) t / life);
            d.tube(tail, head, 0.15, 0.6, 4, rgb, 0, 0.9f * a);
            GalaxyDisc.star(d, head, 0.9, 0xFFFFFF, a);
        }
    }

    /**
     * Planets thrown out of the merge, flying from near the core past the camera, spinning
     * and growing as they approach. Stateless.
     */
    private void flung(Draw d, float b) {
        final float t0 = 84;
        if (b < t0) return;
        // Same scheme as the streaks: a fixed seed per frame, with all five draws taken before the
        // skip below, so each planet keeps its path.
        Random rnd = new Random(seed + 71);
        Vec3 mid = milkyAt.add(androAt).scale(0.5);
        // Both terms point from the core toward the camera, so the planets are lit from the camera
        // side and from above.
        Vec3 lit = mid.subtract(d.cam).normalize().scale(-0.3)
                .add(mid.subtract(d.cam).normalize().scale(-1.0)).add(0, 0.5, 0).normalize();
        d.begin(Draw.Mode.SOLID, true);
        for (int i = 0; i < FLUNG.length; i++) {
            double start = t0 + i * 10 + rnd.nextDouble() * 6;
            double dur = 46 + rnd.nextDouble() * 20;
            double sx = (rnd.nextDouble() - 0.5) * 2;
            double sy = (rnd.nextDouble() - 0.5) * 2;
            double r = 5 + rnd.nextDouble() * 5;
            double f = (b - start) / dur;
            if (f < 0 || f > 1) continue;
            Vec3 from = mid.add(side.scale(sx * 40)).add(0, sy * 25, 0);
            // The planet passes the camera on the side matching the sign of sx, 35 to 65 out and
            // 30 back along the heading.
            Vec3 to = d.cam.add(side.scale((sx < 0 ? -1 : 1) * (35 + 30 * Math.abs(sx)))).add(0, sy * 30, 0)
                    .add(heading.scale(-30));
            // Squaring f makes the planet accelerate toward the camera.
            Vec3 p = Sky.lerp(from, to, f * f);
            Vec3 fwd = new Vec3(Math.cos(b * 0.07 + i), 0.3, Math.sin(b * 0.07 + i)).normalize();
            Vec3 up = new Vec3(Math.sin(b * 0.05 + i), 1, Math.cos(b * 0.04 + i * 2)).normalize();
            // The planet grows from 0.4 of its radius to full size by a quarter of its flight.
            Planets.body(d, FLUNG[i], p, r * (0.4 + 0.6 * Math.min(1, f * 4)), fwd, up, lit);
        }
        d.end();
    }

    /**
     * The alien sky's named stars: Stephenson's giant with its glow and corona, a flickering
     * Proxima, and Sirius and Rigel with their glare.
     */
    private void stars(Draw d, float time, float a) {
        Vec3 steph = target.add(heading.scale(170 * power)).add(side.scale(-190 * power)).add(0, 100 * power, 0);
        Vec3 rigel = target.add(heading.scale(140 * power)).add(side.scale(190 * power)).add(0, 190 * power, 0);
        Vec3 sirius = target.add(heading.scale(120 * power)).add(side.scale(-30 * power)).add(0, 280 * power, 0);
        Vec3 proxima = target.add(heading.scale(90 * power)).add(side.scale(230 * power)).add(0, 180 * power, 0);

        //Stephenson's outer glow
        d.begin(Draw.Mode.ADD, true);
        d.glow(steph, 150 * power, 0x8A1408, 0.45f * a);
        d.glow(steph, 95 * power, 0xC02810, 0.4f * a);
        d.end();

        Vec3 face = d.cam.subtract(steph).normalize();
        d.begin(Draw.Mode.SOLID, true);
        //lit from the camera side, so the giant always shows bright
        Vec3 sf = face.add(side.scale(0.6)).normalize();
        Planets.body(d, "star_stephenson", steph, 48 * power, sf, new Vec3(0.3, 1, 0.2).normalize(),
                face.add(0, 0.4, 0).normalize());
        Planets.body(d, "star_proxima", proxima, 5 * power, Draw.basis(d.cam.subtract(proxima).normalize())[0],
                Draw.UP, d.cam.subtract(proxima).normalize());
        Planets.body(d, "star_sirius", sirius, 3.5 * power, Draw.basis(d.cam.subtract(sirius).normalize())[0],
                Draw.UP, d.cam.subtract(sirius).normalize());
        Planets.body(d, "star_rigel", rigel, 4 * power, Draw.basis(d.cam.subtract(rigel).normalize())[0],
                Draw.UP, d.cam.subtract(rigel).normalize());
        d.end();
        d.begin(Draw.Mode.ADD, true);
        d.disc(steph, face, 58 * power, 80 * power, 0xFF5020, 0.35f * a, 0);
        //Proxima flickers
        float boil = 0.85f + 0.15f * (float) Math.sin(time * 0.4);
        d.glow(proxima, 16 * power, 0xFF5A2A, 0.6f * a * boil);
        glare(d, sirius, 10 * power, 0xE8F2FF, a, time, 0.6); //shorter spikes
        glare(d, rigel, 16 * power, 0x9FC8FF, a, time, 1);
        d.end();
    }

    /** A star's glare: a twinkling halo, a hot core, and four fixed pairs of thin spikes
     *  facing the camera. */
    private static void glare(Draw d, Vec3 c, double r, int rgb, float a, float time, double spikes) {
        // The phase is offset by x, so stars at different places do not twinkle in step.
        float tw = 0.85f + 0.15f * (float) Math.sin(time * 0.31 + c.x);
        d.glow(c, r * 3, rgb, 0.35f * a * tw);
        d.glow(c, r * 1.2, 0xFFFFFF, 0.9f * a);
        Vec3[] b = Draw.basis(c.subtract(d.cam).normalize());
        for (int k = 0; k < 4; k++) {
            double ang = k * Math.PI / 4 + 0.4;
            Vec3 dirv = b[0].scale(Math.cos(ang)).add(b[1].scale(Math.sin(ang)));
            // Even spikes are twice as long as odd ones. The four pairs, 45° apart, give eight
            // rays.
            double len = r * (k % 2 == 0 ? 6 : 3) * spikes;
            d.tube(c, c.add(dirv.scale(len)), r * 0.12, 0.02, 4, rgb, 0.8f * a, 0);
            d.tube(c, c.subtract(dirv.scale(len)), r * 0.12, 0.02, 4, rgb, 0.8f * a, 0);
        }
    }

    // --- the worlds -----------------------------------------------------------------------

    private void worlds(Draw d, float time, float a) {
        // Once the final impact has passed and the alien sky has faded, no world is left to draw.
        if (a < 0.01f && time > STAR_T) return;
        float show = smooth(ramp(time, 195, 197));
        if (show < 0.01f) return;
        d.begin(Draw.Mode.SOLID, true);
        for (int i = 0; i < WORLD.length; i++) {
            //falling worlds vanish just after their impact
            if (i <= 4 && time >= touch(i) + (i == 4 ? 6 : 2)) continue;
            if (i > 4 && a < 0.05f) continue; //the others leave with the alien sky
            Vec3 c = pathAt(i, time);
            double r = SKY[i][3] * power;
            if (i <= 4) { //shrink and sink into the ground on impact
                float in = ramp(time, touch(i), touch(i) + (i == 4 ? 6 : 2));
                // By the end of the impact the radius is halved and the centre has dropped by that
                // radius.
                r *= (1 - 0.5 * in);
                c = c.add(0, -r * in, 0);
            }
            double spin = time * (0.012 + 0.004 * i) + i; //each world spins at its own rate
            Vec3 pole = new Vec3(Math.sin(i * 1.7) * 0.35, 1, Math.cos(i * 2.3) * 0.35).normalize();
            Vec3 sun = Planets.sun(d, c, side);
            // The solid batch is closed around each model render and reopened afterwards. The
            // continue statements above sit while a batch is open, and the end after the loop
            // closes the last one.
            d.end();
            BoxModels.get(WORLD[i]).render(d, Sky.world(c, pole, spin, r * 0.8), sun, BoxModel.Pose.REST);
            if (i == 7) BoxModels.get("alien_ring")
                    .render(d, Sky.world(c, new Vec3(0.3, 1, -0.2).normalize(), 0.4, r * 0.8), sun, BoxModel.Pose.REST);
            d.begin(Draw.Mode.SOLID, true);
        }
        d.end();
        //atmosphere glows, plus trails behind the falling worlds
        d.begin(Draw.Mode.ADD, true);
        int[] air = {0xFF6A4A, 0xB0C8FF, 0xFF8A2A, 0xD07CFF, 0xFFC890, 0x5ADCD0, 0xFFC070, 0xC8E0F0};
        for (int i = 0; i < WORLD.length; i++) {
            if (i <= 4 && time >= touch(i)) continue; //already hit
            if (i > 4 && a < 0.05f) continue;
            Vec3 c = pathAt(i, time);
            double r = SKY[i][3] * power;
            d.glow(c, r * 1.9, air[i], 0.22f * (i > 4 ? a : 1));
            if (i > 4) continue;
            float f = descent(i, time);
            if (f <= 0.02f) continue;
            // The trail points from the world back toward where its sway would have it now, that
            // is, up the fall.
            Vec3 back = skyAt(i, time).subtract(c);
            Sky.trail(d, c, back, r * 1.2, r * (3 + 5 * f), TRAIL[i], Math.min(1, f * 3));
            d.glow(c, r * 2.6, 0xFFF0C8, 0.4f * f);
        }
        d.end();
    }

    // --- the four touchdowns --------------------------------------------------------------

    /** One world's impact: rubble, fire, dust, fireballs and shockwaves. */
    private void hit(Draw d, float t, Vec3 c, double r, int i) {
        if (t < 0 || t > 160) return;
        d.begin(Draw.Mode.SOLID, true);
        Sky.rubble(d, c, t, 70, 30, r * 6, r * 0.18, earth(), light, seed + 20 + i);
        d.end();
        Toon.burst(d, c, t, 70, r * 1.4, 12, Toon.FIRE, light, seed + 30 + i);
        Toon.plume(d, c, t, 100, r * 1.3, Toon.FIRE_RAMP, Toon.DUST_RAMP, 0.2, light, seed + 40 + i);
        Ruin.dustWall(d, c, t - 2, 110, r * 4, r * 1.1, Toon.DUST, light, seed + 50 + i, 0.35);
        d.begin(Draw.Mode.ADD, true);
        Ruin.fires(d, c, t - 6, 160, r * 0.9, r * 2.2, r * 0.2, seed + 60 + i, 0.2);
        fireball(d, c.add(0, r * 0.4, 0), t, 26, r * 2.2, FIRE);
        fireball(d, c.add(0, r * 0.6, 0), t - 3, 34, r * 2.8, TRAIL[i]);
        shockwave(d, c, t, 40, r * 6, 0xFFFFFF);
        shockwave(d, c, t - 5, 50, r * 5, FIRE);
        d.glow(c.add(0, 1, 0), r * 1.5, 0xFF6A1E, 0.5f * (1 - ramp(t, 20, 160)));
        d.end();
    }

    /** The final impact at the target: rubble, plume, dust, smoke, fire, rays, fireballs,
     *  shockwaves and a rising white ring. */
    private void finale(Draw d, float t) {
        if (t < 0) return;
        double r = 110 * power;
        d.begin(Draw.Mode.SOLID, true);
        Sky.rubble(d, target, t, 110, 70, r * 6, r * 0.12, earth(), light, seed + 90);
        d.end();
        Toon.plume(d, target, t, 240, r * 1.5, Toon.FIRE_RAMP, Toon.DUST_RAMP, 0.8, light, seed + 11);
        Toon.burst(d, target, t, 100, r * 1.1, 18, Toon.DUST, light, seed + 12);
        Ruin.dustWall(d, target, t - 4, 200, 280 * power * 1.15, 120 * power, Toon.DUST, light, seed + 13, 0.7);
        d.begin(Draw.Mode.ALPHA, true);
        // Smoke and fires are sized to run until the effect's end tick.
        Ruin.smoke(d, target, t - 20, type.endTick - STAR_T + 10, 280 * power * 0.8,
                50 * power, 420 * power, seed + 14);
        d.end();
        d.begin(Draw.Mode.ADD, true);
        Ruin.fires(d, target, t - 10, type.endTick - STAR_T, r * 0.9, 280 * power, 16 * power, seed + 15);
        Ruin.shock(d, target, t, 70, 250 * power * 1.3, 0xFFE0B0);
        // The burn scar fades over the last 60 ticks of the effect.
        float burn = 1 - ramp(t, type.endTick - STAR_T - 60, type.endTick - STAR_T);
        d.disc(target.add(0, 0.6, 0), Draw.UP, 0, r, 0xFF3A08, 0.4f * burn, 0.2f * burn);
        Random rnd = new Random(seed + 99);
        float rays = 1 - ramp(t, 10, 70);
        for (int k = 0; k < 40; k++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            double up = 0.2 + rnd.nextDouble() * 1.0;
            Vec3 dirv = new Vec3(Math.cos(a), up, Math.sin(a)).normalize();
            // Each ray reaches full length within 14 to 19 ticks, while all rays fade between
            // ticks 10 and 70.
            double len = (130 + rnd.nextDouble() * 200) * power * smooth(ramp(t, 0, 14 + k % 6));
            d.tube(target.add(0, 2, 0), target.add(0, 2, 0).add(dirv.scale(len)),
                    2.6 * power, 0.1, 6, BOOM[k % BOOM.length], 0.7f * rays, 0);
        }
        fireball(d, target.add(0, 6, 0), t, 30, r * 1.6, 0xFFFFFF);
        fireball(d, target.add(0, 12, 0), t - 3, 46, r * 2.3, 0xFFB060);
        fireball(d, target.add(0, 18, 0), t - 8, 56, r * 2.7, FIRE);
        for (int k = 0; k < 5; k++)
            shockwave(d, target, t - k * 6, 60 + k * 6, 280 * power * (0.7 + k * 0.12), BOOM[k]);
        //a white ring that rises and widens as it fades
        float halo = ramp(t, 6, 80);
        // The ring climbs 60 and widens from about 2r to 7.9r while it fades over ticks 6 to 80.
        d.disc(target.add(0, r * 2 + 60 * halo, 0), Draw.UP, r * (2 + 5 * halo), r * (2.3 + 5.6 * halo),
                0xFFFFFF, 0.6f * (1 - halo), 0);
        d.glow(target.add(0, 2, 0), r * 1.4, 0xFF6A1E, 0.5f * (1 - ramp(t, 40, 200)));
        d.end();
    }
}
