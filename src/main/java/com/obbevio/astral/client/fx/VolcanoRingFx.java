/*
 * Drives a scripted volcano-ring strike effect that runs from tick 0 to type.endTick. onTick fires
 * shakes, flashes and sounds at fixed ages, and camera chooses one of seven shots by time. caption
 * chooses a text key by time, and render draws a solid pass followed by an additive glow pass. All
 * placements are computed once, on the first call to prepare(), from seeded layout functions and
 * cached in the arrays below; after that, each frame only animates the cached geometry by time.
 * The sequence runs: cracks open from 12 to 42, cones rise and erupt at layout-given ticks, rivers
 * flow, the caldera collapses from 345, the super-eruption fires at 365, magma rain falls, and
 * everything fades over the last 40 ticks.
 */
package com.obbevio.astral.client.fx;

import com.obbevio.astral.AstralSounds;
import com.obbevio.astral.MultiverseLayouts;
import com.obbevio.astral.VolcanoRingLayouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.Quality;
import com.obbevio.astral.client.StrikeFx;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

/**
 * A ring of seven volcanoes. Cracks open between them, each cone rises from the
 * ground and erupts a blocky fire column with lava bombs, ash and lava rivers.
 * The centre then sinks into a caldera, fills with a lava lake and blows out in
 * a super-eruption whose magma rains back down as bombs.
 *
 * All shapes come from {@link VolcanoRingLayouts}.
 */
public class VolcanoRingFx extends StrikeFx {
    // ----- sizes --------------------------------------------------------------------------
    private static final int N = 7;
    /**
     * Stacked discs per cone. Step height is coneH / LAYERS, and the top layer belongs to the cap
     * blocks, so the shell loop draws only LAYERS - 1 discs.
     */
    private static final int LAYERS = 12;
    /**
     * Each river holds RIVER_STEPS + 1 samples, for progress 0 to 1 inclusive. The same count also
     * sets how many magma-rain bombs there are (rainHit).
     */
    private static final int RIVER_STEPS = 36;
    /**
     * Segments per crack between neighbouring cones. Points s = 0 and s = CRACK_SEGS sit exactly
     * on the two cone feet.
     */
    private static final int CRACK_SEGS = 12;

    // ----- palette ------------------------------------------------------------------------
    private static final int STONE = 0x7A7774;
    private static final int BASALT = 0x4E4B52;
    private static final int BLACK = 0x2E2830;
    private static final int GREY = 0x5E5A5C;
    private static final int CRUST = 0x3A2A26;
    private static final int MAGMA = 0xC8501E;
    private static final int LAVA = 0xFF6A1E;
    private static final int HOT = 0xFFC23A;
    private static final int WHITE_HOT = 0xFFF4C0;
    private static final int EMBER = 0xB83A14;

    /**
     * Per-disc band colours. The pick comes from a seeded hash, so bands differ between cones but
     * stay the same on every frame.
     */
    private static final int[] LAYER_COL = {BASALT, BLACK, STONE, BASALT, GREY, BLACK};
    /**
     * Ash colours, one picked per ash piece by hash. Pieces in their first 15% of travel use EMBER
     * instead.
     */
    private static final int[] ASH = {0x3A3A40, 0x4C4C54, 0x62626A, 0x7A7A82, 0x5A4A48};
    private static final int[] DIRT = {0x6A5A3A, 0x5E6A3A, 0x6E6A66, 0x5A5450};
    /**
     * Used for caldera columns once time passes 365; before that the columns use DIRT.
     */
    private static final int[] SCORCHED = {0x2A2428, 0x1E1A22, 0x3A3036, 0x4A2A22};

    // ----- cached geometry ----------------------------------------------------------------
    private final Vec3 dh, side, light;
    /**
     * pw is power as a double, and almost every size and distance is scaled by it. With power 1.5,
     * coneH = 24 * 1.5 = 36 blocks.
     */
    private final double pw, coneH;

    /**
     * Stays false until the first prepare(). Until then the cached arrays below hold nulls and
     * cols is null.
     */
    private boolean ready;
    private final Vec3[] cone = new Vec3[N];          // cone foot, on the ground
    private final Vec3[] top = new Vec3[N];           // crater
    /**
     * For each cone, RIVER_STEPS + 1 block-centred ground points along its lava river.
     */
    private final Vec3[][] river = new Vec3[N][RIVER_STEPS + 1];
    private final Vec3[][] crack = new Vec3[N][CRACK_SEGS + 1];
    /**
     * Five landing points per cone, matched by index k to the bomb timings bombLaunch(i, k) and
     * bombLand(i, k).
     */
    private final Vec3[][] bombHit = new Vec3[N][5];
    /**
     * Landing point for each of the RIVER_STEPS magma-rain bombs from the super-eruption.
     */
    private final Vec3[] rainHit = new Vec3[RIVER_STEPS];
    /**
     * Column index 3 (the distance fraction) delays that column's sinking by up to 8 ticks, and
     * index 5 (the grid step) becomes the column width.
     */
    private double[][] cols;                          // caldera (x, z, depth, delay, color, size)
    /**
     * Launch point of the magma rain, 16 * pw above the target.
     */
    private Vec3 superTop;

    public VolcanoRingFx(Vec3 target, Vec3 dir, long seed, float power, boolean playerCaster) {
        super(WeaponType.VOLCANO_RING, target, dir, seed, power, playerCaster);
        dh = dirH();
        // The horizontal direction rotated a quarter turn, (x, z) -> (-z, x). The last camera shot
        // uses it as a sideways offset, and ashSolid uses it as the main wind direction.
        side = new Vec3(-dh.z, 0, dh.x);
        light = keyLight();
        pw = power;
        coneH = 24.0 * power;
    }

    /**
     * Deterministic per (seed, salt, i), so every frame repeats the same random choices. Salts
     * such as 660 + i keep separate value streams for each cone and purpose.
     */
    private double hash(int salt, int i) {
        return MultiverseLayouts.hash(seed, salt, i);
    }

    /**
     * Keeps x and z, and sets y to the ground height at that column plus lift. target.y is passed
     * to ground() as the reference height.
     */
    private Vec3 onGround(Vec3 xz, double lift) {
        return new Vec3(xz.x, ground(xz.x, xz.z, target.y) + lift, xz.z);
    }

    /**
     * Builds all cached geometry the first time it is called; camera, onTick and render each call
     * it before reading the caches.
     */
    private void prepare() {
        if (ready) {
            return;
        }
        // Setting the flag here makes every later call return at once.
        ready = true;
        for (int i = 0; i < N; i++) {
            cone[i] = onGround(VolcanoRingLayouts.cone(target, dir, i, pw), 0);
            top[i] = cone[i].add(0, coneH, 0);
            for (int s = 0; s <= RIVER_STEPS; s++) {
                Vec3 p = VolcanoRingLayouts.river(target, dir, seed, i, s / (double) RIVER_STEPS, pw);
                // Snaps to block centres, so x = 12.7 becomes 12.5, and the river blocks line up
                // on the block grid. Height is sampled at the unsnapped point.
                river[i][s] = new Vec3(Math.floor(p.x) + 0.5, ground(p.x, p.z, target.y), Math.floor(p.z) + 0.5);
            }
            for (int k = 0; k < 5; k++) {
                bombHit[i][k] = onGround(VolcanoRingLayouts.bomb(target, dir, seed, i, k, pw), 0);
            }
        }
        // the cracks, zigzagging from each cone to the next
        for (int i = 0; i < N; i++) {
            Vec3 a = cone[i];
            // The modulo closes the ring: for i = 6, the crack runs from cone 6 back to cone 0.
            Vec3 b = cone[(i + 1) % N];
            Vec3 along = b.subtract(a);
            // A unit vector perpendicular to the segment in the horizontal plane, used to push
            // interior points sideways.
            Vec3 across = new Vec3(-along.z, 0, along.x).normalize();
            for (int s = 0; s <= CRACK_SEGS; s++) {
                double f = s / (double) CRACK_SEGS;
                // Offsets are zero at both ends so each crack meets the cones exactly. Interior
                // offsets span ±3.5 * pw, because (hash - 0.5) * 7 lies within ±3.5.
                double off = s == 0 || s == CRACK_SEGS ? 0
                        : (hash(660 + i, s) - 0.5) * 7.0 * pw;
                Vec3 p = a.add(along.scale(f)).add(across.scale(off));
                // Lifted 0.25 above the ground so the glowing tubes sit just over the terrain.
                crack[i][s] = onGround(p, 0.25);
            }
        }
        for (int k = 0; k < RIVER_STEPS; k++) {
            rainHit[k] = onGround(VolcanoRingLayouts.rain(target, seed, k, pw), 0);
        }
        // the caldera — a grid of blocky columns that sink into the ground
        double cal = 26.0 * pw;
        // Grid step of the caldera, with a minimum of 2. pw = 1 gives 3, and pw = 0.5 gives
        // round(1.5) = 2.
        double g = Math.max(2, Math.round(3 * pw));
        double depth = 12 * pw;
        List<double[]> list = new ArrayList<>();
        // Grid half-size. With cal = 26 and g = 3, n = ceil(8.67) = 9, so indices run from -9 to 9
        // on each axis, and points beyond radius cal are skipped.
        int n = (int) Math.ceil(cal / g);
        for (int ix = -n; ix <= n; ix++) {
            for (int iz = -n; iz <= n; iz++) {
                double x = ix * g;
                double z = iz * g;
                double dist = Math.sqrt(x * x + z * z);
                if (dist > cal) {
                    continue;
                }
                // Depth profile: 12 * pw + 1 at the centre and 1 at the rim. For pw = 1 and dist =
                // 13: 12 * 0.5^1.25 ≈ 5.05, plus 1 gives ≈ 6.05.
                double sink = depth * Math.pow(1.0 - dist / cal, 1.25) + 1.0;
                // list.size() serves as the hash index, so each kept column gets its own colour
                // value.
                list.add(new double[]{target.x + x, target.z + z, sink, dist / cal,
                        hash(670, list.size()), g});
            }
        }
        cols = list.toArray(new double[0][]);
        superTop = target.add(0, 16 * pw, 0);
    }

    // ----- chapters ----------------------------------------------------------------------

    /** How far one cone has risen, 0 below ground .. 1 fully formed. */
    private float riseOf(int i, float time) {
        // Ramps over the 36 ticks that start at rise(i), then smooths. The camera's rise shot and
        // the ground-ring glow in cracksAdd use the same value.
        return smooth(ramp(time, VolcanoRingLayouts.rise(i), VolcanoRingLayouts.rise(i) + 36));
    }

    /** The cone's foot in this instant — risen along with it. */
    private Vec3 foot(int i, float time) {
        float s = riseOf(i, time);
        // Jitters only while the cone is partly risen (0 < s < 1). x follows a sine, and z uses a
        // cosine scaled by the same amplitude of 0.35 * pw.
        double shake = s > 0 && s < 1 ? Math.sin(time * 2.7 + i) * 0.35 * pw : 0;
        // Lowers the foot by the unrisen part of the height: at s = 0 the whole cone is buried,
        // and at s = 0.5 half of coneH is below ground.
        return cone[i].add(shake, -coneH * (1 - s), Math.cos(time * 3.1 + i) * shake);
    }

    /** Fades everything out over the last 40 ticks. */
    private float alive(float time) {
        // Stays 1 until endTick - 40, then falls to 0 at endTick. Sky tint, ash, fire columns,
        // eruption glow and river glow are multiplied by it.
        return 1 - smooth(ramp(time, type.endTick - 40, type.endTick));
    }

    // ----- sound --------------------------------------------------------------------------

    /** At most two non-key sounds per tick; key cues always play. */
    private int cueTick = -1;
    /**
     * Counts the sounds played during tick cueTick, and resets when the age changes.
     */
    private int cues;

    /**
     * Key cues also increase the count. At age 365 the two key cues bring cues to 2, so any
     * non-key cue in that same tick would be dropped.
     */
    private void cue(int age, SoundEvent event, float pitch, float volume, boolean key) {
        if (cueTick != age) {
            cueTick = age;
            cues = 0;
        }
        if (key || cues < 2) {
            cues++;
            filmSound(event, pitch, volume);
        }
    }

    // ----- sound + shake ------------------------------------------------------------------

    @Override
    protected void onTick(int age) {
        // onTick reads cone, top, bombHit and rainHit, so the caches must exist first.
        prepare();
        // Tick 12 is also when cracksAdd starts opening the cracks.
        if (age == 12) {
            FxManager.shake(4f, target);
            FxManager.flash(0.2f, LAVA, target);
            cue(age, AstralSounds.VR_QUAKE, 1f, 1f, true);
        }
        // A light rumble every third tick until the last cone has finished rising at rise(N - 1) +
        // 36.
        if (age > 12 && age < VolcanoRingLayouts.rise(N - 1) + 36 && age % 3 == 0) {
            FxManager.shake(1.4f, null);
        }
        for (int i = 0; i < N; i++) {
            // Exact equality tests, so each event fires only on the single tick that matches its
            // layout time.
            if (age == VolcanoRingLayouts.rise(i)) {
                FxManager.shake(4f, cone[i]);
                cue(age, AstralSounds.VR_RISE, 0.95f + 0.04f * (i % 3), 0.75f, true);
            }
            if (age == VolcanoRingLayouts.erupt(i)) {
                FxManager.flash(0.35f, HOT, top[i]);
                FxManager.shake(7f, top[i]);
                cue(age, AstralSounds.VR_ERUPT, 0.92f + 0.04f * (i % 4), 0.9f, true);
            }
            int e = VolcanoRingLayouts.erupt(i);
            // A rumble every 6 ticks for the 72 ticks after each eruption, the same window in
            // which the fire column is fully on in render.
            if (age > e && age < e + 72 && age % 6 == 0) {
                FxManager.shake(1.2f, top[i]);
            }
            for (int k = 0; k < 5; k++) {
                // Of the five bombs per cone, only k == 1 plays a launch sound, which gives one
                // sound per cone.
                if (age == VolcanoRingLayouts.bombLaunch(i, k) && k == 1) {
                    cue(age, AstralSounds.VR_BOMB, 1f, 0.45f, false);
                }
                if (age == VolcanoRingLayouts.bombLand(i, k)) {
                    FxManager.shake(1.6f, bombHit[i][k]);
                    // All five landings shake, but only bombs 1 and 3 thud, which keeps within the
                    // two-non-key-cues-per-tick budget.
                    if (k == 1 || k == 3) {
                        cue(age, AstralSounds.VR_THUD, 0.9f + 0.05f * (i % 3), 0.6f, false);
                    }
                }
            }
            if (age == VolcanoRingLayouts.riverStart(i)) {
                // Only cones 0, 3 and 6 play the lava sound when their river starts.
                if (i % 3 == 0) {
                    cue(age, AstralSounds.VR_LAVA, 0.9f, 0.5f, false);
                }
            }
        }
        // the collapse before the super
        if (age == 345) {
            // Tick 345 is when calderaSolid starts sinking the ground.
            cue(age, AstralSounds.VR_COLLAPSE, 1f, 1f, true);
        }
        // Every second tick, the shake grows linearly from 2 to 8 by tick 365. At age 356 the ramp
        // is 0.55, giving about 5.3.
        if (age > 345 && age < 365 && age % 2 == 0) {
            FxManager.shake(2f + 6f * ramp(age, 345f, 365f), target);
        }
        // the super
        if (age == 365) {
            // The super-eruption: the same tick at which render starts the super column and shock
            // squares (time - 365).
            FxManager.flash(1f, 0xFFE8C0, target);
            FxManager.shake(22f, target);
            cue(age, AstralSounds.VR_SUPER, 1f, 1f, true);
            cue(age, SoundEvents.GENERIC_EXPLODE.value(), 0.5f, 0.6f, true);
        }
        if (age == 405) {
            cue(age, AstralSounds.VR_ERUPT, 0.75f, 0.7f, true);
        }
        if (age == 437) {
            cue(age, AstralSounds.VR_QUAKE, 0.8f, 0.6f, true);
        }
        if (age == 395) {
            cue(age, AstralSounds.VR_LAVA, 0.8f, 0.6f, true);
        }
        if (age > 365 && age < 379) {
            // A lava flash fading linearly: age 366 gives 13/14, and age 378 gives 1/14.
            FxManager.flash(1f - (age - 365) / 14f, LAVA, target);
        }
        // Aftershock rumble every 6 ticks for 100 ticks after the super.
        if (age > 365 && age < 465 && age % 6 == 0) {
            FxManager.shake(2.5f, target);
        }
        for (int k = 0; k < RIVER_STEPS; k++) {
            // Each rain bomb shakes where it lands; only every fourth one (k = 0, 4, 8 …) thuds.
            if (age == VolcanoRingLayouts.rainLand(k)) {
                FxManager.shake(2f, rainHit[k]);
                if (k % 4 == 0) {
                    cue(age, AstralSounds.VR_THUD, 0.85f + 0.05f * (k % 3), 0.5f, false);
                }
            }
            // A whistle 34 ticks before landing, only for k = 0, 9, 18 and 27, so four rain launch
            // sounds in total.
            if (age == VolcanoRingLayouts.rainLand(k) - 34 && k % 9 == 0) {
                cue(age, AstralSounds.VR_BOMB, 1f, 0.4f, false);
            }
        }
    }

    @Override
    public String caption(float time) {
        // 42 is when the cracks finish opening in cracksAdd.
        if (time < 42) {
            return "caption.astralordnance.volcano_ring_crack";
        }
        if (time < 168) {
            return "caption.astralordnance.volcano_ring_rise";
        }
        // The eruption caption lasts until 24 ticks after the last cone erupts.
        if (time < VolcanoRingLayouts.erupt(N - 1) + 24) {
            return "caption.astralordnance.volcano_ring_erupt";
        }
        if (time < 345) {
            return "caption.astralordnance.volcano_ring_rivers";
        }
        return "caption.astralordnance.volcano_ring_super";
    }

    // ----- camera -------------------------------------------------------------------------

    @Override
    public CameraShot camera(float time) {
        // The first 8 ticks have no camera shot.
        if (time < 8) {
            return null;
        }
        prepare();
        float blend = filmBlend(time, 8, 14, 20);

        // 1: looking across the cracks toward the first cone
        if (time < VolcanoRingLayouts.rise(0)) {
            // Direction from the centre toward cone 0, and t, its horizontal tangent.
            double a = VolcanoRingLayouts.angle(dir, 0);
            Vec3 o = VolcanoRingLayouts.out(a);
            Vec3 t = new Vec3(-o.z, 0, o.x);
            float drift = ramp(time, 8, VolcanoRingLayouts.rise(0));
            // As drift goes from 0 to 1, the camera moves in from 46 to 36 * pw and down from 34
            // to 26 * pw, standing off to one side.
            Vec3 pos = clearOfGround(
                    cone[0].add(o.scale((46 - 10 * drift) * pw)).add(t.scale(-20 * pw))
                            .add(0, (34 - 8 * drift) * pw, 0), 3);
            // Aims 55% of the way from cone 0 toward the centre.
            return CameraShot.look(pos, Sky.lerp(cone[0], target, 0.55), blend);
        }
        // 2: the first cone rising
        if (time < VolcanoRingLayouts.rise(0) + 34) {
            double a = VolcanoRingLayouts.angle(dir, 0);
            Vec3 o = VolcanoRingLayouts.out(a);
            Vec3 t = new Vec3(-o.z, 0, o.x);
            // The height drops from 4 + 9 * pw to 4 as cone 0 rises, keeping the camera low beside
            // it.
            Vec3 pos = clearOfGround(
                    cone[0].add(o.scale(44 * pw)).add(t.scale(-26 * pw))
                            .add(0, (4 + 9 * pw * (1 - riseOf(0, time))), 0), 2.5);
            // The aim moves from a point pulled toward the centre onto the cone, and rises from
            // 0.2 to 0.55 of coneH as the cone comes up.
            return CameraShot.look(pos, Sky.lerp(cone[0], target, 0.25 * (1 - riseOf(0, time)))
                    .add(0, coneH * (0.2 + 0.35 * riseOf(0, time)), 0), blend);
        }
        // 3: the ring rising around the center
        if (time < 168) {
            // Sweeps the viewing angle from 0.25 rad past cone 0 to 0.25 rad before it.
            float drift = ramp(time, VolcanoRingLayouts.rise(0) + 34, 168f);
            double a = VolcanoRingLayouts.angle(dir, 0) + 0.25 - drift * 0.5;
            Vec3 pos = clearOfGround(target.add(VolcanoRingLayouts.out(a).scale(104 * pw))
                    .add(0, 16 * pw, 0), 4);
            return CameraShot.look(pos, target.add(0, 4 * pw, 0), blend);
        }
        // 4: all seven erupting, orbiting the ring
        if (time < VolcanoRingLayouts.erupt(N - 1) + 26) {
            // Counts 18-tick steps after tick 172, clamped at 0. Each step turns the camera by
            // 2π/N, one cone spacing, so time 208 gives c = 2, two cones along.
            double c = Math.max(0, (time - 168f - 4f) / 18.0);
            double a = VolcanoRingLayouts.angle(dir, 0) + c * Math.PI * 2.0 / N;
            Vec3 o = VolcanoRingLayouts.out(a);
            Vec3 t = new Vec3(-o.z, 0, o.x);
            // The camera orbits a point 58 * pw out and stands a further 62 * pw out, offset
            // sideways.
            Vec3 at = target.add(o.scale(58 * pw));
            Vec3 pos = clearOfGround(at.add(o.scale(62 * pw)).add(t.scale(-34 * pw))
                    .add(0, 20 * pw, 0), 4);
            // The aim height is measured from cone 0's foot, not from the target.
            return CameraShot.look(pos, new Vec3(at.x, cone[0].y + 34 * pw, at.z), blend);
        }
        // 5: following the last cone's lava river
        if (time < 355) {
            // Follows only the last cone's river, whose front is read from the layout by time.
            int i = N - 1;
            double f = VolcanoRingLayouts.riverFront(i, time);
            Vec3 front = riverAt(i, f);
            Vec3 o = front.subtract(target);
            // The horizontal unit direction from the centre to the river front, used to place the
            // camera outward and sideways.
            o = new Vec3(o.x, 0, o.z).normalize();
            Vec3 pos = clearOfGround(front.add(o.scale(12 * pw)).add(new Vec3(-o.z, 0, o.x).scale(-30 * pw))
                    .add(0, 20 * pw, 0), 3);
            return CameraShot.look(pos, Sky.lerp(front, target, 0.5).add(0, 2, 0), blend);
        }
        // 6: from a gap in the ring, tilting up with the super column
        if (time < 401) {
            // up eases from 0 to 1 over 361 to 395. The camera backs off from 120 to 170 * pw
            // while the aim climbs from 4 to 84 * pw with the column.
            float up = smooth(ramp(time, 361f, 395f));
            // Half a cone spacing (π/N) before cone 0, so the view passes between two cones.
            Vec3 gap = VolcanoRingLayouts.out(VolcanoRingLayouts.angle(dir, 0)
                    - Math.PI / N);
            Vec3 pos = clearOfGround(target.add(gap.scale((120 + 50 * up) * pw))
                    .add(0, 10 * pw, 0), 4);
            return CameraShot.look(pos, target.add(0, (4 + 80 * up) * pw, 0), blend);
        }
        // 7: pulling back to take in the super eruption and the rain
        float back = ramp(time, 401f, type.endTick);
        // The final shot sits behind the target along -dh, from 190 to 230 * pw, with a side
        // offset that shrinks from 70 to 20 * pw.
        Vec3 pos = clearOfGround(target.add(dh.scale(-(190 + 40 * back) * pw))
                .add(side.scale((70 - 50 * back) * pw)).add(0, (115 + 15 * back) * pw, 0), 8);
        return CameraShot.look(pos, target.add(0, 68 * pw, 0), blend);
    }

    /** The point along a river at a fractional progress. */
    private Vec3 riverAt(int i, double f) {
        // Clamps progress to 0..1 before indexing. f = 0.5 gives s = 18 (points 18 and 19, weight
        // 0). f = 1 gives a = 36 and b = min(36, 37) = 36, so the index never passes the end.
        double s = Math.max(0, Math.min(1, f)) * RIVER_STEPS;
        int a = (int) Math.floor(s);
        int b = Math.min(RIVER_STEPS, a + 1);
        return Sky.lerp(river[i][a], river[i][b], s - a);
    }

    // ----- render -------------------------------------------------------------------------

    @Override
    public void render(Draw d, float time) {
        prepare();
        float alive = alive(time);
        // The red sky tint builds to 0.22 during the eruptions, then adds 0.28 after the super,
        // reaching 0.5 in total before alive fades it.
        float tint = 0.22f * smooth(ramp(time, 168f, 248f))
                + 0.28f * smooth(ramp(time, 365f, 385f));
        Toon.sky(d, 0x3A0C04, tint * alive);

        // The solid pass comes first; the additive glow pass is drawn afterwards over it.
        d.begin(Draw.Mode.SOLID, true);
        for (int i = 0; i < N; i++) {
            coneSolid(d, i, time);
            ashSolid(d, i, time, alive);
            riverSolid(d, i, time);
            for (int k = 0; k < 5; k++) {
                // Bombs fly for 34 ticks, and the tumbling crust is drawn only during flight. time
                // + k gives each bomb a different spin.
                float f = (time - VolcanoRingLayouts.bombLaunch(i, k)) / 34f;
                if (f > 0 && f < 1) {
                    crust(d, bombPos(top[i], bombHit[i][k], f, 26 * pw), 1.0, time + k);
                }
            }
            // Rubble for each cone is timed from that cone's own rise tick.
            Sky.rubble(d, cone[i], time - VolcanoRingLayouts.rise(i), 46,
                    22, 34 * pw, 1.3 * pw, earth(), light, seed + 30 + i);
        }
        // ----- the caldera --------------------------------------------------------
        calderaSolid(d, time);
        // the seven mountains — each erupts once, in its own time
        for (int i = 0; i < N; i++) {
            // A column appears only after its cone has erupted and while the cone is above ground.
            float t = time - VolcanoRingLayouts.erupt(i);
            if (t <= 0 || riseOf(i, time) <= 0) {
                continue;
            }
            // Envelope: fades in over about 6 ticks, starts fading 72 ticks after the eruption
            // over about 40 ticks, and is scaled by alive.
            float on = smooth(t / 6f) * (1 - smooth((t - 72) / 40f)) * alive;
            // Column height grows from 35% to 100% of 70 * pw over about 18 ticks.
            double colH = 70 * pw * (0.35 + 0.65 * smooth(t / 18f));
            // The base follows foot(), so the column moves with the cone's shake and rise.
            fireColumn(d, foot(i, time).add(0, coneH - 0.5, 0), colH, 60, 1.5, 7, 1.6, 3.2, on,
                    t / 30.0, 700 + i * 10);
        }
        // the super blast
        float ts = time - 365f;
        // The same envelope and height as superAdd, so the solid blocks match the glow tubes.
        if (ts > 0) {
            float on = smooth(ts / 5f) * (1 - smooth((ts - 90) / 50f)) * alive;
            double colH = 230 * pw * (0.25 + 0.75 * smooth(ts / 30f));
            fireColumn(d, target.add(0, 1, 0), colH, 120, 5, 20, 3, 7, on, ts / 46.0, 900);
        }
        // magma rain
        for (int k = 0; k < RIVER_STEPS; k++) {
            // Rain bombs fly for 40 ticks in an arc from superTop with a 75 * pw peak.
            float f = (time - VolcanoRingLayouts.rainLaunch(k)) / 40f;
            if (f > 0 && f < 1) {
                crust(d, bombPos(superTop, rainHit[k], f, 75 * pw), 1.5, time + k);
            }
        }
        // rubble and a dust plume
        Sky.rubble(d, target, ts, 90, 90, 220 * pw, 2 * pw, earth(), light, seed + 9);
        // The solid batch is closed before the plume, which is drawn outside this begin/end pair.
        d.end();
        if (ts >= 0) {
            // The plume lives from 365 to 10 ticks past endTick.
            Toon.plume(d, target.add(0, 6 * pw, 0), ts, type.endTick - 365 + 10,
                    44 * pw, Toon.FIRE_RAMP, Toon.DUST_RAMP, 0.5, light, seed + 77);
        }

        // Additive pass: glows, cubes and tubes are drawn over the solids.
        d.begin(Draw.Mode.ADD, true);
        cracksAdd(d, time);
        for (int i = 0; i < N; i++) {
            eruptAdd(d, i, time, alive);
            riverAdd(d, i, time, alive);
            for (int k = 0; k < 5; k++) {
                float bt = time - VolcanoRingLayouts.bombLaunch(i, k);
                // bombAdd covers both the flight glow and the landing splash, based on the time
                // since launch.
                bombAdd(d, top[i], bombHit[i][k], bt, 34, 26 * pw, 1.0, k);
            }
        }
        superAdd(d, time, alive);
        for (int k = 0; k < RIVER_STEPS; k++) {
            // Rain bombs use 1.5 times the size and a 40-tick flight, matching their crust in the
            // solid pass.
            bombAdd(d, superTop, rainHit[k], time - VolcanoRingLayouts.rainLaunch(k), 40, 75 * pw, 1.5, k);
        }
        d.end();
    }

    // ----- solid: pixel terrain -----------------------------------------------------------

    /** A flat pixel disc, its top face facing up — the top surface of rock or lava. */
    private void pixDisc(Draw d, double x, double y, double z, double r, double halfH, int rgb, Vec3 lit) {
        // Approximates a disc with three overlapping boxes: long along x, long along z, and a
        // square at 0.86r that fills the corners.
        Vec3 c = new Vec3(x, y, z);
        Vec3 up = new Vec3(0, halfH, 0);
        d.box(c, new Vec3(r, 0, 0), up, new Vec3(0, 0, r * 0.56), rgb, lit);
        d.box(c, new Vec3(r * 0.56, 0, 0), up, new Vec3(0, 0, r), rgb, lit);
        d.box(c, new Vec3(r * 0.86, 0, 0), up, new Vec3(0, 0, r * 0.86), rgb, lit);
    }

    /**
     * An axis-aligned box at (x, y, z) with extents hx, hy and hz.
     */
    private void block(Draw d, double x, double y, double z, double hx, double hy, double hz,
                       int rgb, Vec3 lit) {
        d.box(new Vec3(x, y, z), new Vec3(hx, 0, 0), new Vec3(0, hy, 0), new Vec3(0, 0, hz), rgb, lit);
    }

    private void coneSolid(Draw d, int i, float time) {
        float s = riseOf(i, time);
        if (s <= 0) {
            return; // still below ground
        }
        Vec3 f = foot(i, time);
        // The vertical gap between disc centres. Each disc gets step * 0.5 + 0.02 as halfH, so
        // neighbouring discs touch with a slight overlap.
        double step = coneH / LAYERS;
        // the shell — concentric pixel discs, black volcanic rock and bands of basalt
        for (int j = 0; j < LAYERS - 1; j++) {
            // Radius at the middle of layer j, given as a height fraction of (j + 0.5) / LAYERS,
            // padded by 0.3.
            double r = VolcanoRingLayouts.coneRadius((j + 0.5) / LAYERS, pw) + 0.3;
            int col = LAYER_COL[(int) (hash(800 + i, j) * LAYER_COL.length)];
            pixDisc(d, f.x, f.y + (j + 0.5) * step, f.z, r, step * 0.5 + 0.02, col, light);
        }
        // pixel rocks on the slope
        for (int k = 0; k < 8; k++) {
            // Picks a layer from 0 to LAYERS - 3, keeping the rocks below the cap.
            int j = (int) (hash(805 + i, k) * (LAYERS - 2));
            double r = VolcanoRingLayouts.coneRadius((j + 0.5) / LAYERS, pw) + 0.35;
            // A sideways shift along the slope of up to ±r/2.
            double along = (hash(806 + i, k) - 0.5) * r;
            // the four compass directions alternate
            double ox = k % 4 == 0 ? 1 : k % 4 == 2 ? -1 : 0;
            // k % 4 selects +x, +z, -x or -z in turn; the along shift is applied perpendicular to
            // that direction.
            double oz = k % 4 == 1 ? 1 : k % 4 == 3 ? -1 : 0;
            block(d, f.x + ox * r - oz * along, f.y + (j + 0.5) * step, f.z + oz * r + ox * along,
                    0.6 * pw, step * 0.4, 0.6 * pw, k % 3 == 0 ? HOT : MAGMA, Draw.UP);
        }
        // the cap, the crater rim, and the lava well in the crater
        double cr = 3.5 * pw;
        // Outer rim radius at the very top of the cone.
        double rr = VolcanoRingLayouts.coneRadius(1.0, pw) + 0.3;
        double y = f.y + (LAYERS - 0.5) * step;
        // w is half the width of the rim wall between crater radius cr and rim rr, and m is the
        // distance from the centre to the wall's middle. The x walls span rr in z, while the z
        // walls span only cr in x, so they fit between the x walls.
        double w = (rr - cr) * 0.5;
        double m = cr + w;
        block(d, f.x + m, y, f.z, w, step * 0.5, rr, BLACK, light);
        block(d, f.x - m, y, f.z, w, step * 0.5, rr, BLACK, light);
        block(d, f.x, y, f.z + m, cr, step * 0.5, w, BASALT, light);
        block(d, f.x, y, f.z - m, cr, step * 0.5, w, BASALT, light);
        float e = time - VolcanoRingLayouts.erupt(i);
        // The well glows white-hot for 72 ticks after the eruption, and otherwise flickers between
        // HOT and LAVA every 5 ticks.
        int lava = e > 0 && e < 72
                ? WHITE_HOT : (time % 10 < 5 ? HOT : LAVA);
        block(d, f.x, f.y + (LAYERS - 0.8) * step, f.z, cr, 0.3, cr, lava, Draw.UP);
        // the outer lava flow — a thick, chunky tongue that creeps down from the rim
        float flow = smooth(ramp(time, VolcanoRingLayouts.erupt(i) + 4, VolcanoRingLayouts.erupt(i) + 44));
        // No flow until 4 ticks after the eruption; it reaches full length 44 ticks after.
        if (flow <= 0) {
            return;
        }
        // The number of layers the tongue has crept down. flow 0.5 gives round(5.5) = 6.
        int down = Math.round(flow * (LAYERS - 1));
        for (int k = 0; k < 3; k++) {
            // Three tongues a quarter turn apart, with the starting angle shifted by the cone
            // index.
            double ang = (k + i) * Math.PI / 2.0;
            double ox = Math.cos(ang);
            double oz = Math.sin(ang);
            double offs = (hash(810 + i, k) - 0.5) * 3 * pw;
            // Places a block on every second layer from the top, stopping at the reach limit or at
            // layer 1. Each block's vertical extent of step * 1.05 covers the skipped layer.
            for (int j = LAYERS - 1; j >= LAYERS - 1 - down && j >= 1; j -= 2) {
                double r = VolcanoRingLayouts.coneRadius((j - 0.5) / LAYERS, pw) + 0.3;
                double x = f.x + ox * r - oz * offs;
                double z = f.z + oz * r + ox * offs;
                // The lowest blocks glow HOT as the leading edge. With down = 6, j runs 11, 9, 7,
                // 5, and only j = 5 satisfies j <= 6; the rest flicker.
                int col = j <= LAYERS - down ? HOT
                        : ((j + (int) (time / 4f)) % 3 == 0 ? HOT : LAVA);
                block(d, x, f.y + j * step, z, 0.9 * pw, step * 1.05, 0.9 * pw, col, Draw.UP);
            }
        }
    }

    private void ashSolid(Draw d, int i, float time, float alive) {
        float t = time - VolcanoRingLayouts.erupt(i);
        if (t <= 0 || alive <= 0) {
            return;
        }
        // n depends on the quality level, and the drawn index p is rescaled by the count factor
        // into q before hashing. The seeded choices therefore depend on q rather than on how many
        // pieces are drawn.
        int n = Quality.count(48);
        double k = Quality.pieceScale();
        double colH = 70 * pw;
        // The ash is cleared from 357 to 387, as the caldera collapses and the super fires.
        double blown = 1 - smooth(ramp(time, 357f, 387f));
        if (blown <= 0) {
            return;
        }
        // A wind mostly along side, with a little along dh.
        Vec3 wind = side.scale(0.35).add(dh.scale(0.15));
        for (int p = 0; p < n; p++) {
            int q = (int) (p / Quality.countFactor());
            // Pieces are emitted 1.3 ticks apart.
            double age = t - q * 1.3;
            if (age <= 0) {
                continue;
            }
            // Final height between 0.47 and 1.05 times colH.
            double hf = (0.45 + 0.55 * hash(820 + i, q)) * colH * 1.05;
            // The sqrt spreads pieces evenly over the area, and the radius grows with height, so
            // higher ash spreads wider.
            double ro = Math.sqrt(hash(830 + i, q)) * 22 * pw * (hf / colH);
            double a = hash(840 + i, q) * Math.PI * 2;
            // Each piece reaches its place over 55 ticks.
            double g = smooth((float) (age / 55.0));
            // Radial spread uses g², so it widens late, while the wind drift grows linearly with g
            // and height.
            double x = top[i].x + Math.cos(a) * ro * g * g + wind.x * hf * g * 0.5;
            double z = top[i].z + Math.sin(a) * ro * g * g + wind.z * hf * g * 0.5;
            double y = top[i].y + hf * g;
            // Grows from 1.5 to 7 * pw along the way and shrinks to nothing as alive or blown
            // fall.
            double sz = (1.5 + 5.5 * g) * pw * (0.7 + 0.6 * hash(850 + i, q)) * k * alive * blown;
            int col = g < 0.15 ? EMBER : ASH[(int) (hash(860 + i, q) * ASH.length)];
            block(d, x, y, z, sz, sz, sz, col, light);
        }
    }

    // ----- solid: lava rivers -------------------------------------------------------------

    private void riverSolid(Draw d, int i, float time) {
        // The fraction of the river flowed so far, from the layout; no river before it turns
        // positive.
        double front = VolcanoRingLayouts.riverFront(i, time);
        if (front <= 0) {
            return;
        }
        // The last cached point reached by the front.
        int upTo = (int) Math.floor(front * RIVER_STEPS);
        for (int s = 0; s <= upTo; s++) {
            Vec3 p = river[i][s];
            // The dark bed is laid under every second point, alternating BLACK and CRUST every two
            // points.
            if (s % 2 == 0) {
                // the cooled black rock bed under the stream
                block(d, p.x, p.y + 0.12, p.z, 2.6 * pw, 0.2, 2.6 * pw,
                        (s / 2 % 2 == 0) ? BLACK : CRUST, light);
            }
            // the head of the stream glows white-hot, the rest flickers
            int col = s >= upTo - 2 ? (WHITE_HOT)
                    : ((s + (int) (time / 5f)) % 4 == 0 ? HOT : LAVA);
            // The last three points reached (s >= upTo - 2) glow white-hot as the head; the others
            // flicker on a 5-tick cycle.
            block(d, p.x, p.y + 0.3, p.z, 1.6 * pw, 0.18, 1.6 * pw, col, Draw.UP);
        }
    }

    // ----- solid: the caldera and its lake ------------------------------------------------

    private void calderaSolid(Draw d, float time) {
        // The ground is untouched before the collapse at 345.
        if (time < 345) {
            return;
        }
        double depth = 12 * pw;
        double base = target.y;
        // Columns switch from dirt to scorched colours after the super.
        boolean burnt = time > 365;
        // the ground sinks column by column, deepest at the centre and starting there
        for (double[] c : cols) {
            // Start delay is c[3] * 8 ticks: the centre (c[3] = 0) sinks first and the rim 8 ticks
            // later, each over 18 ticks.
            float start = 345f + (float) (c[3] * 8);
            float sink = smooth(ramp(time, start, start + 20 - 2));
            if (sink <= 0.01) {
                continue;
            }
            // The top drops by the column's own depth while the bottom stays at base - depth - 3,
            // so each column fills from its top down below the deepest point. At the centre with
            // full sink, the column is 2 tall.
            double topY = base - c[2] * sink;
            double bottom = base - depth - 3;
            // A half width of half the grid step, so neighbouring columns tile without gaps.
            double hg = c[5] * 0.5;
            int col = burnt ? SCORCHED[(int) (c[4] * SCORCHED.length)]
                    : DIRT[(int) (c[4] * DIRT.length)];
            block(d, c[0], (topY + bottom) * 0.5, c[1], hg, (topY - bottom) * 0.5, hg, col, light);
        }
        // the flood — starts at the lowest point and fills up
        float lake = smooth(ramp(time, 395f, 455f));
        // The lake fills from 395 to 455.
        if (lake <= 0) {
            return;
        }
        double cal = 26.0 * pw;
        // The surface rises from base - 12pw - 1 at lake 0 to base - 3 at lake 1.
        double level = base - depth - 1 + (depth - 2) * lake;
        // under is 1 when the lake is empty and 2 / depth when it is full.
        double under = (base - level - 1) / depth; // how deep the surface still lies
        // The radius widens as the surface rises. For pw = 1, full lake: under = 2/12 ≈ 0.167,
        // 0.167^0.8 ≈ 0.24, so r ≈ 26 * 0.76 + 1.5 ≈ 21.3.
        double r = cal * (1 - Math.pow(Math.max(0, under), 0.8)) + 1.5;
        // The lake colour alternates every 6 ticks.
        pixDisc(d, target.x, level, target.z, r, 0.3, (int) (time / 6f) % 2 == 0 ? LAVA : 0xFF7A26, Draw.UP);
        // crust blocks drifting on the lake
        for (int k = 0; k < 10; k++) {
            // Ten crust plates orbit slowly, even-numbered ones one way and odd-numbered ones the
            // other.
            double a = hash(880, k) * Math.PI * 2 + time * 0.004 * (k % 2 == 0 ? 1 : -1);
            double rr = r * 0.8 * Math.sqrt(hash(881, k));
            double hs = (0.8 + 1.4 * hash(882, k)) * pw;
            block(d, target.x + Math.cos(a) * rr, level + 0.35, target.z + Math.sin(a) * rr,
                    hs, 0.25, hs, k % 3 == 0 ? CRUST : BLACK, light);
        }
    }

    // ----- add: bombs, crust, cracks ------------------------------------------------------

    private static Vec3 bombPos(Vec3 a, Vec3 b, double f, double peak) {
        // A parabolic arc: extra height peak * 4f(1 - f) is 0 at both ends and equals peak at f =
        // 0.5.
        return Sky.lerp(a, b, f).add(0, peak * 4.0 * f * (1 - f), 0);
    }

    private void crust(Draw d, Vec3 p, double size, float spin) {
        // The orientation tumbles with spin, since three different frequencies drive the normal.
        Vec3 n = new Vec3(Math.cos(spin * 0.3), Math.sin(spin * 0.21), Math.sin(spin * 0.37)).normalize();
        Vec3[] uv = Draw.basis(n);
        // Box extent of 0.9 * pw, scaled by size.
        double h = 0.9 * pw * size;
        d.box(p, uv[0].scale(h), uv[1].scale(h), n.scale(h), CRUST, light);
    }

    private void bombAdd(Draw d, Vec3 from, Vec3 to, float bt, float flight, double peak, double size, int k) {
        if (bt <= 0) {
            return;
        }
        // f is the fraction of the flight completed; below 1 the bomb is still in the air.
        float f = bt / flight;
        if (f < 1) {
            Vec3 p = bombPos(from, to, f, peak);
            MultiverseFx.cube(d, p.x, p.y, p.z, 1.1 * pw * size, HOT, 0.8f);
            MultiverseFx.glow(d, p, 4 * pw * size, LAVA, 0.6f);
            // A trail of up to five earlier positions, 0.035 of the flight apart; it stops before
            // reaching the launch point.
            for (int j = 1; j <= 5; j++) {
                double b = f - j * 0.035;
                if (b <= 0) {
                    break;
                }
                Vec3 q = bombPos(from, to, b, peak);
                MultiverseFx.cube(d, q.x, q.y, q.z, (0.7 + j * 0.3) * pw * size,
                        j < 3 ? LAVA : EMBER, 0.55f * (1 - j / 6f));
            }
            return;
        }
        // The impact splash lasts 26 ticks after landing.
        float t = bt - flight;
        if (t > 26) {
            return;
        }
        float a = 1 - t / 26f;
        // The splash radius grows with the square root of time: fast at first, then slowing.
        double r = 7 * pw * size * Math.sqrt(t / 26.0);
        MultiverseFx.glow(d, to.add(0, 2, 0), r * 1.4, LAVA, 0.7f * a);
        // At least 4 splash cubes, even at the lowest quality.
        int n = Math.max(4, Quality.count(12));
        for (int j = 0; j < n; j++) {
            // A fixed angular step spreads the cubes around the circle; adding k rotates the
            // pattern for each bomb.
            double ang = j * 2.39996 + k;
            double up = hash(890, j + k * 13);
            double rr = r * (0.4 + 0.6 * hash(891, j + k * 13));
            MultiverseFx.cube(d, to.x + Math.cos(ang) * rr, to.y + 0.6 + up * r * 1.2 * (1 - t / 40.0),
                    to.z + Math.sin(ang) * rr, 0.7 * pw * size, j % 3 == 0 ? WHITE_HOT : HOT, 0.7f * a);
        }
        MultiverseFx.ringTurned(d, to.add(0, 0.4, 0), Draw.UP, r * 1.3, r * 1.3 + 1.2 * pw, HOT, 0.8f * a, 0);
    }

    private void cracksAdd(Draw d, float time) {
        // The cracks open over 12 to 42.
        float open = ramp(time, 12f, 42f);
        if (open <= 0) {
            return;
        }
        // The cracks fade from 365 to 405, after the super.
        float fade = 1 - smooth(ramp(time, 365f, 405f));
        if (fade <= 0) {
            return;
        }
        float pulse = 0.75f + 0.25f * (float) Math.sin(time * 0.4);
        double w = 0.8 * pw;
        for (int i = 0; i < N; i++) {
            // how much of the crack has been blown open so far
            double shown = open * CRACK_SEGS;
            // shown counts the segments opened so far. open 0.5 gives shown = 6, so segments 0 to
            // 5 are drawn whole.
            for (int s = 0; s < CRACK_SEGS && s < shown; s++) {
                Vec3 a = crack[i][s];
                Vec3 b = crack[i][s + 1];
                // A partly opened segment is cut short: shown = 6.4 draws segment 6 to 40% of its
                // length.
                if (s + 1 > shown) {
                    b = Sky.lerp(a, b, shown - s);
                }
                // A wide, faint pulsing tube under a thin, bright core.
                d.tube(a, b, w * 2.4, w * 2.4, 4, LAVA, 0.3f * fade * pulse, 0.3f * fade * pulse);
                d.tube(a, b, w, w, 4, HOT, 0.75f * fade, 0.75f * fade);
                if (s % 2 == 0) {
                    MultiverseFx.glow(d, a.add(0, 1, 0), 3.5 * pw, LAVA, 0.35f * fade * pulse);
                }
            }
            // a glowing ring where each cone rises, fading as it comes up
            float s = riseOf(i, time);
            // The ground ring shows until the cone has fully risen, dimming as s approaches 1.
            if (s < 1) {
                double r = 13 * pw * (0.4 + 0.6 * open);
                MultiverseFx.ringTurned(d, cone[i].add(0, 0.3, 0), Draw.UP, r * 0.9, r,
                        LAVA, 0.4f * (1 - s) * pulse, 0);
                MultiverseFx.glow(d, cone[i].add(0, 2, 0), r * 0.7, LAVA, 0.25f * (1 - s));
            }
        }
        // seven glowing seams spreading out from the centre
        float c = ramp(time, 325f, 351f);
        // Seven seams grow from the centre to 39 * pw between 325 and 351, each 0.45 rad past its
        // cone's angle.
        if (c > 0) {
            for (int i = 0; i < N; i++) {
                Vec3 o = VolcanoRingLayouts.out(VolcanoRingLayouts.angle(dir, i) + 0.45);
                Vec3 a = target.add(0, 0.3, 0);
                Vec3 b = a.add(o.scale(39 * pw * c));
                d.tube(a, b, w * 3, w, 4, LAVA, 0.6f * fade, 0.2f * fade);
                d.tube(a, b, w * 1.2, w * 0.4, 4, WHITE_HOT, 0.9f * fade, 0.3f * fade);
            }
            MultiverseFx.glow(d, target.add(0, 3, 0), 26 * pw * c, LAVA, 0.5f * fade);
        }
    }

    // ----- add: the mountains -------------------------------------------------------------

    private void eruptAdd(Draw d, int i, float time, float alive) {
        // Nothing is drawn while the cone is still fully buried.
        float s = riseOf(i, time);
        if (s <= 0) {
            return;
        }
        // The crater follows foot(), matching the fire column's base in render.
        Vec3 crater = foot(i, time).add(0, coneH - 0.5, 0);
        float t = time - VolcanoRingLayouts.erupt(i);
        // Before eruption, the mouth pulses between 0.1 and 0.6.
        float pre = 0.35f + 0.25f * (float) Math.sin(time * 0.5 + i);
        if (t < 0) {
            // a mouth still holding in lava
            MultiverseFx.glow(d, crater.add(0, 1, 0), 7 * pw * s, LAVA, pre * s);
            return;
        }
        // The same envelope as the fire column in render, so the glow and the blocks fade
        // together.
        float on = smooth(t / 6f) * (1 - smooth((t - 72) / 40f)) * alive;
        MultiverseFx.glow(d, crater.add(0, 2, 0), (8 + 10 * on) * pw, LAVA, 0.3f + 0.25f * on);
        if (on <= 0.01) {
            return;
        }
        for (int j = 0; j < 8; j++) {
            // Each of 8 spatters repeats every 24 ticks, staggered by 3 ticks. The cycle number
            // enters the hash, so each repeat flies in a new direction and height.
            float ph = (t + j * 3) / 24f;
            int cycle = (int) ph;
            float f = ph - cycle;
            double a = hash(730 + i, cycle * 8 + j) * Math.PI * 2;
            double reach = (4 + 9 * hash(740 + i, cycle * 8 + j)) * pw;
            double h = (10 + 16 * hash(750 + i, cycle * 8 + j)) * pw;
            for (int b = 0; b < 3; b++) {
                // Two trailing cubes follow 0.05 behind the lead, and are skipped before the
                // spatter starts.
                double g = f - b * 0.05;
                if (g < 0) {
                    break;
                }
                // A parabolic hop reaching height h at g = 0.5.
                MultiverseFx.cube(d, crater.x + Math.cos(a) * reach * g,
                        crater.y + h * 4.0 * g * (1 - g),
                        crater.z + Math.sin(a) * reach * g,
                        (0.8 - b * 0.15) * pw, b == 0 ? HOT : LAVA, on * 0.85f * (1 - b * 0.3f));
            }
        }
        // the crown of white-hot blocks
        if (t < 20) {
            // The crown expands for 20 ticks after the eruption, with a sqrt-eased radius up to 14
            // * pw.
            float a = 1 - t / 20f;
            double r = 14 * pw * Math.sqrt(t / 20.0);
            MultiverseFx.glow(d, crater.add(0, 4, 0), r * 1.4, HOT, 0.55f * a);
            for (int k = 0; k < Quality.count(20); k++) {
                double ang = k * 2.39996;
                MultiverseFx.cube(d, crater.x + Math.cos(ang) * r, crater.y + 2 + hash(760, k) * r,
                        crater.z + Math.sin(ang) * r, 1.2 * pw, k % 3 == 0 ? WHITE_HOT : HOT, 0.8f * a);
            }
        }
        // and a square shockwave rolling out from its foot
        shockSquare(d, cone[i], t, 30, 34 * pw, LAVA);
    }

    // ----- add: columns, rivers, super ----------------------------------------------------

    private void fireColumn(Draw d, Vec3 base, double colH, int count, double spread0, double spread1,
                            double size0, double size1, float on, double phase, int salt) {
        // Skips nearly invisible columns.
        if (on <= 0.02) {
            return;
        }
        // The light direction points toward the camera from 40% up the column, tilted upward, so
        // the camera-facing sides are lit.
        Vec3 lit = d.cam.subtract(base.add(0, colH * 0.4, 0)).normalize().add(0, 0.6, 0).normalize();
        int n = Quality.count(count);
        double k = Quality.pieceScale();
        for (int j = 0; j < n; j++) {
            int q = (int) (j / Quality.countFactor());
            // u is a piece's height fraction, wrapping from 1 back to 0 as phase grows. Cones pass
            // t/30, so each piece climbs its column in 30 ticks; the super passes ts/46.
            double u = (phase + hash(salt, q)) % 1.0;
            double jx = (hash(salt + 1, q) - 0.5) * 2;
            double jz = (hash(salt + 2, q) - 0.5) * 2;
            double spread = (spread0 + spread1 * u) * pw;
            // Colour cools with height, from white-hot near the base to dark red at the top.
            int col = u < 0.08 ? WHITE_HOT : u < 0.25 ? HOT : u < 0.55 ? LAVA : u < 0.8 ? EMBER : 0x6A2A1E;
            // Size swells on a sine that peaks near u ≈ 0.36 and is zero from u ≈ 0.71 on,
            // shrinking overall by 1 - 0.6u. At u = 0.8 only size0 remains, scaled by 0.52.
            double h = (size0 + size1 * Math.sin(Math.PI * Math.min(1, u * 1.4))) * pw * k * on * (1 - 0.6 * u);
            if (h < 0.05) {
                continue;
            }
            block(d, base.x + jx * spread, base.y + u * colH, base.z + jz * spread, h, h, h, col, lit);
        }
    }

    private void riverAdd(Draw d, int i, float time, float alive) {
        double front = VolcanoRingLayouts.riverFront(i, time);
        if (front <= 0) {
            return;
        }
        int upTo = (int) Math.floor(front * RIVER_STEPS);
        // A glow on every third river point reached so far.
        for (int s = 0; s <= upTo; s += 3) {
            MultiverseFx.glow(d, river[i][s].add(0, 1.2, 0), 3.5 * pw, LAVA, 0.3f * alive);
        }
        // While the river is still advancing, its moving head gets a bright glow and a white-hot
        // cube.
        if (front < 1) {
            Vec3 head = riverAt(i, front).add(0, 0.8, 0);
            MultiverseFx.glow(d, head.add(0, 1, 0), 6 * pw, HOT, 0.7f);
            MultiverseFx.cube(d, head.x, head.y, head.z, 1.2 * pw, WHITE_HOT, 0.7f);
        }
    }

    private void superAdd(Draw d, float time, float alive) {
        float t = time - 365f;
        if (t < 0) {
            return;
        }
        // The same envelope as the super fireColumn in render.
        float on = smooth(t / 5f) * (1 - smooth((t - 90) / 50f)) * alive;
        double colH = 230 * pw * (0.25 + 0.75 * smooth(t / 30f));
        Vec3 c = target.add(0, 1, 0);
        if (on > 0.01) {
            // An outer HOT tube and an inner WHITE_HOT core, each narrowing to 0 at the top.
            d.tube(c, c.add(0, colH * 0.8, 0), 9 * pw, 16 * pw, 4, HOT, 0.55f * on, 0);
            d.tube(c, c.add(0, colH * 0.6, 0), 4 * pw, 8 * pw, 4, WHITE_HOT, 0.7f * on, 0);
            MultiverseFx.glow(d, c.add(0, 10 * pw, 0), 60 * pw, LAVA, 0.5f * on);
        }
        // A burst of cubes for 40 ticks, with the radius growing as a square root up to 70 * pw.
        if (t < 40) {
            float a = 1 - t / 40f;
            double r = 70 * pw * Math.sqrt(t / 40.0);
            MultiverseFx.glow(d, c.add(0, r * 0.4, 0), r * 1.5, WHITE_HOT, 0.8f * a);
            int n = Quality.count(90);
            for (int k = 0; k < n; k++) {
                double ang = k * 2.39996;
                double up = hash(930, k);
                double rr = r * (0.5 + 0.5 * hash(931, k));
                MultiverseFx.cube(d, c.x + Math.cos(ang) * rr, c.y + up * r * 1.3,
                        c.z + Math.sin(ang) * rr, (1.5 + 2.5 * a) * pw,
                        k % 4 == 0 ? WHITE_HOT : (k % 2 == 0 ? HOT : LAVA), 0.75f * a);
            }
        }
        // Three shock squares 8 ticks apart, reaching 230, 270 and 310 * pw, each paired with a
        // round ring of the same radius.
        for (int k = 0; k < 3; k++) {
            shockSquare(d, target, t - k * 8, 60, (230 + 40 * k) * pw, k == 1 ? WHITE_HOT : HOT);
            float tk = t - k * 8;
            if (tk >= 0 && tk < 60) {
                double f = tk / 60.0;
                // Ease-out: f = 0.5 already gives 75% of the final radius.
                double r = (230 + 40 * k) * pw * (1 - (1 - f) * (1 - f));
                MultiverseFx.ringTurned(d, target.add(0, 0.6, 0), Draw.UP, r * 0.9, r, LAVA,
                        (float) (1 - f) * 0.45f, 0);
            }
        }
    }

    /** A square shockwave rolling out along the ground. */
    private void shockSquare(Draw d, Vec3 c, float t, float dur, double maxR, int rgb) {
        if (t < 0 || t > dur) {
            return;
        }
        double f = t / dur;
        // Ease-out: the square covers 75% of maxR by half its duration.
        double r = maxR * (1 - (1 - f) * (1 - f));
        // Cube half size is 1.2% of maxR, at least 1; for maxR = 230 it is 2.76.
        double s = Math.max(1, maxR * 0.012);
        // Enough cubes to cover the perimeter 8r at a spacing of 2.4s, at least 16 and capped by
        // the quality count. For maxR = 230 and r = 172.5: 1380 / 6.62 ≈ 208, which is then
        // capped.
        int n = (int) Math.min(Quality.count(100), Math.max(16, 8 * r / (s * 2.4)));
        for (int i = 0; i < n; i++) {
            // p runs over [0, 4): its integer part picks a side, and e runs from -1 to 1 along
            // that side.
            double p = i * 4.0 / n;
            double e = (p % 1) * 2 - 1;
            int sideNo = (int) p;
            // The sides run +x, +z, -x, -z, and each one ends at the corner where the next begins,
            // e.g. side 0 ends at (r, r) and side 1 starts there.
            double x = sideNo == 0 ? r : sideNo == 2 ? -r : e * r * (sideNo == 1 ? -1 : 1);
            double z = sideNo == 1 ? r : sideNo == 3 ? -r : e * r * (sideNo == 0 ? 1 : -1);
            // Snaps each cube to a grid of size 2s, so cubes land on fixed squares as the square
            // expands.
            x = Math.round((c.x + x) / (s * 2)) * s * 2;
            z = Math.round((c.z + z) / (s * 2)) * s * 2;
            // Rests on the ground at its column, raised by its half size, and fades out as it
            // rolls.
            MultiverseFx.cube(d, x, ground(x, z, c.y) + s, z, s, rgb, (float) (1 - f) * 0.8f);
        }
    }
}
