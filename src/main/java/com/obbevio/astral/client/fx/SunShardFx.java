/*
 * Drives a scripted sky-strike effect: a cube-shaped sun flares, one corner of it cracks, tears
 * loose and falls along paths supplied by SunShardLayouts, and the landing draws a blast,
 * shockwaves, chunk impacts and a molten lake. The constructor builds a per-seed voxel template of
 * the shard and a table of dome directions once. After that, every visual is a pure function of
 * time. onTick fires flashes, shakes and sounds at fixed ages, caption and camera choose by time
 * band, and render draws solid, alpha and additive passes in that order. All methods share the
 * landmarks crack 40, tear 70, fall 104, heating 160 and landing 280.
 */
package com.obbevio.astral.client.fx;

import com.obbevio.astral.AstralSounds;
import com.obbevio.astral.Layouts;
import com.obbevio.astral.MultiverseLayouts;
import com.obbevio.astral.SunShardLayouts;
import com.obbevio.astral.WarLayouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.BlockDebris;
import com.obbevio.astral.client.BoxModel;
import com.obbevio.astral.client.BoxModels;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.Quality;
import com.obbevio.astral.client.StrikeFx;

import java.util.Arrays;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

/// Sun Shard: a voxel shard tears out of the sun, falls, and lands.
///
/// The sun flares, a corner of it cracks loose and falls toward the target
/// with a burning tail, chunks break off and strike on their own, and the
/// landing leaves a blast dome, shockwaves and a molten lake.
public class SunShardFx extends StrikeFx {

    /**
     * Plain 24-bit RGB values. Tail, drips, domes and the lake pick from them as a heat scale,
     * with earlier, higher or hotter values taking the colors nearer WHITE.
     */
    private static final int WHITE = 0xFFFFFF;
    private static final int HOT = 0xFFF6C8;
    private static final int YELLOW = 0xFFD23C;
    private static final int AMBER = 0xFFB02A;
    private static final int ORANGE = 0xFF8A1E;
    private static final int RED = 0xD0481A;
    private static final int EMBER = 0x7A2A14;
    private static final int SMOKE = 0x3A302C;

    /// Crust colors of the shard's outer cells
    private static final int[] CRUST = {YELLOW, AMBER, ORANGE, 0xFFC040, 0xE06A1A, 0xFFE070};

    /// Lattice cells per axis
    private static final int SHARD_GRID = 7, LOOPS = 9, STRANDS = 7,
            DOME = 200, PLUME = 155;

    /// Hash spaces of the per-element random streams
    private static final int H_LOOP0 = 720;
    /**
     * Each hash key keeps one element family on its own stream. H_LOOP0 also uses +1 and +2,
     * H_STRAND0 uses +1, and literal keys 700–706, 740–742, 770, 780, 820, 830–831, 840, 850–859
     * and 860–864 are taken as well, so a new key must avoid all of these.
     */
    private static final int H_STRAND0 = 730;
    private static final int H_DRIP = 750;
    private static final int H_CRUST = 760;
    private static final int H_SEAM = 790;
    private static final int H_KINDLE = 810;

    /// Voxel template: cell centers relative to the template middle
    private final double[] vox;
    /**
     * Parallel to vox: entry q belongs to the cell whose centered coordinates are vox[3q..3q+2].
     * voxCol, voxSeam and voxBroken all have length voxCount.
     */
    private final int[] voxCol;
    private final boolean[] voxSeam;   // face cells on the outer planes, the fissure net
    private final boolean[] voxBroken; // face cells off the outer planes, revealed by the break
    /**
     * At least one, because cell (0,0,0) has index sum 0 and lies on the outer planes, so it
     * always passes both filters and voxMid never divides by zero.
     */
    private final int voxCount;
    /**
     * Average of all kept cell-center coordinates over all three axes. Subtracting it from every
     * coordinate moves the template's mean point to the origin.
     */
    private final double voxMid;       // template center, cells

    /**
     * Fixed at construction from target and dir. toSun is the flattened target-to-sun vector,
     * normalized, and the camera uses it as the ground axis pointing toward the sun.
     */
    private final Vec3 dh, side, light, sun, aim, corner, toSun;
    /// Ground fire points, resolved lazily on first use
    private final Vec3[] kindles = new Vec3[56];
    /**
     * Ten entries, matching the ten-iteration chunk loops in onTick and render.
     */
    private final Vec3[] chunks = new Vec3[10];
    /**
     * DOME unit vectors stored as x,y,z triples. They are filled once here and reused by blast and
     * chunkFire.
     */
    private final double[] domeDir = new double[DOME * 3];

    public SunShardFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.SUN_SHARD, target, dir, seed, power, caster);
        dh = dirH();
        side = Layouts.side(dh);
        light = keyLight();
        sun = SunShardLayouts.sun(target, dir);
        aim = SunShardLayouts.aim(target, dir);
        corner = SunShardLayouts.corner(target, dir);
        toSun = WarLayouts.flat(sun.subtract(target)).normalize();

        // Voxel template: the filled corner of the grid in center-relative
        // cells, hashed per cell for break and crust color
        double[] tmp = new double[SHARD_GRID * SHARD_GRID * SHARD_GRID * 3];
        int[] col = new int[SHARD_GRID * SHARD_GRID * SHARD_GRID];
        boolean[] seam = new boolean[col.length], broken = new boolean[col.length];
        int n = 0;
        double mean = 0;
        for (int i = 0; i < SHARD_GRID; i++)
            for (int j = 0; j < SHARD_GRID; j++)
                for (int k = 0; k < SHARD_GRID; k++) {
                    // s is the cell's index sum, its distance from the corner cell along the main
                    // diagonal. id flattens (i,j,k) into one index for the crust hash.
                    int s = i + j + k, id = (i * SHARD_GRID + j) * SHARD_GRID + k;
                    double h = MultiverseLayouts.hash(seed, 700 + i, j * SHARD_GRID + k);
                    // Since && binds tighter than ||, the rule keeps every cell with s ≤ 5, keeps
                    // s == 6 cells unless h < 0.35, and adds s == 7 cells when h < 0.28. For
                    // example, (2,2,2) is kept when h ≥ 0.35 and (3,2,2) when h < 0.28, which
                    // gives the corner a ragged diagonal cut.
                    boolean in = s <= 6 && !(s == 6 && h < 0.35) || s == 7 && h < 0.28;
                    if (!in) continue;
                    // outer means the cell lies on one of the three coordinate planes through the
                    // corner. face means it lies near the diagonal cut.
                    boolean outer = i == 0 || j == 0 || k == 0;
                    boolean face = s >= 5;
                    // Cells that are neither are dropped, so the template is a hollow shell of the
                    // three outer planes and the cut face.
                    if (!outer && !face) continue;
                    // Cell centers sit at index + 0.5.
                    tmp[n * 3] = i + 0.5;
                    tmp[n * 3 + 1] = j + 0.5;
                    tmp[n * 3 + 2] = k + 0.5;
                    // Cut-face cells off the outer planes are the broken interior. Cut-face cells
                    // on the outer planes form the seam. Outer cells with s < 5 are neither and
                    // get crust colors.
                    broken[n] = face && !outer;
                    seam[n] = face && outer;
                    // Broken cells glow WHITE or HOT by their keep hash. Crust cells index CRUST
                    // with a second hash taken from the H_CRUST stream and keyed by id.
                    col[n] = broken[n]
                            ? h < 0.5 ? WHITE : HOT
                            : CRUST[(int) (MultiverseLayouts.hash(seed, H_CRUST, id) * CRUST.length)];
                    // Adds (i+0.5)+(j+0.5)+(k+0.5), the sum of the cell center's three
                    // coordinates.
                    mean += i + j + k + 1.5;
                    n++;
                }
        voxCount = n;
        // Divides by 3n to average over every coordinate. A template holding only cell (0,0,0)
        // would give mean 1.5 and voxMid 0.5.
        voxMid = mean / (3.0 * n);
        vox = new double[n * 3];
        // The same scalar is subtracted from each axis, so every centered coordinate ranges from
        // 0.5 − voxMid up to 6.5 − voxMid.
        for (int q = 0; q < n * 3; q++) vox[q] = tmp[q] - voxMid;
        voxCol = Arrays.copyOf(col, n);
        voxSeam = Arrays.copyOf(seam, n);
        voxBroken = Arrays.copyOf(broken, n);

        // Fibonacci-sphere directions for the blast dome
        for (int q = 0; q < DOME; q++) {
            // y steps evenly from 0.9975 (q = 0) down to −0.9975, and r is the ring radius at that
            // height. a grows by the golden angle in radians, so successive points spiral around
            // and cover the sphere evenly.
            double y = 1 - (q + 0.5) / DOME, r = Math.sqrt(1 - y * y), a = q * 2.39996;
            domeDir[q * 3] = Math.cos(a) * r;
            domeDir[q * 3 + 1] = y;
            domeDir[q * 3 + 2] = Math.sin(a) * r;
        }
    }

    /// Three cube axes placed symmetrically about the aim direction, rolled by spin
    private Vec3[] axes(double spin) {
        // Each axis is aim/√3 plus √(2/3) of a direction in the basis plane, with the three
        // directions 120° apart. Their cosines and sines cancel, so the three axes add up to
        // √3·aim and the cube's main diagonal lies along aim.
        Vec3[] uv = Draw.basis(aim);
        Vec3[] e = new Vec3[3];
        double tilt = Math.sqrt(2.0 / 3.0);
        for (int i = 0; i < 3; i++) {
            double a = spin + i * Math.PI * 2.0 / 3.0;
            e[i] = aim.scale(1.0 / Math.sqrt(3)).add(uv[0].scale(tilt * Math.cos(a)))
                    .add(uv[1].scale(tilt * Math.sin(a)));
        }
        return e;
    }

    /// Slow roll of the sun and the shard over time
    private static double spin(float time) {
        // Starts at 0.35 radians and gains 0.0012 per tick, reaching 0.434 at the tear at time 70.
        return 0.35 + 0.0012 * time;
    }

    /// The shard's frame: it rolls with the sun until the tear, then tumbles
    private Vec3[] shardAxes(float time) {
        // Spin freezes at the tear, so the shard leaves in the sun's frame at that moment. From
        // then on it tumbles at 0.0026 radians per tick, for example 0.26 radians at time 170.
        Vec3[] e = axes(spin(Math.min(time, 70f)));
        double s = 0.0026 * Math.max(0f, time - 70f);
        // Up to the tear the shard frame equals the sun frame, which seams and strands rely on to
        // line up with the wound.
        if (s == 0) return e;
        // The tumble axis is the normalized difference of the first two axes, which lies across
        // the aim direction.
        Vec3 ax = e[0].subtract(e[1]).normalize();
        return new Vec3[]{rotate(e[0], ax, s), rotate(e[1], ax, s), rotate(e[2], ax, s)};
    }

    /// Rodrigues rotation of v about unit k by a
    private static Vec3 rotate(Vec3 v, Vec3 k, double a) {
        double c = Math.cos(a), s = Math.sin(a);
        return v.scale(c).add(k.cross(v).scale(s)).add(k.scale(k.dot(v) * (1 - c)));
    }

    /// Cell pitch that makes the template span the shard's current size
    private double step(float time) {
        // The pitch is chosen so that √3·voxMid cells, the diagonal distance from the grid origin
        // to the template middle, span 0.95 of the shard's size. For example, voxMid 2 divides the
        // size·0.95 by about 3.46.
        return 0.95 * SunShardLayouts.size(time, power) / (voxMid * Math.sqrt(3));
    }

    private Vec3 shardAt(float time) {
        return SunShardLayouts.shard(target, dir, power, time).add(aim.scale(1.5));
    }

    /// Unit vector pointing back along the fall path
    private Vec3 back(float time) {
        // Compares the position 2 ticks earlier. If the shard moved less than 0.001 in that span,
        // it falls back to −aim so a near-zero vector is never normalized.
        Vec3 v = SunShardLayouts.shard(target, dir, power, time - 2)
                .subtract(SunShardLayouts.shard(target, dir, power, time));
        return v.lengthSqr() < 1e-6 ? aim.scale(-1) : v.normalize();
    }

    private Vec3 onGround(Vec3 flat) {
        // Keeps the horizontal position and takes the height from ground() at that column,
        // searching from the target's height.
        return new Vec3(flat.x, ground(flat.x, flat.z, target.y), flat.z);
    }

    private Vec3 kindle(int k) {
        // The ground position is computed on first use and cached, so later frames skip both the
        // layout call and the ground lookup.
        if (kindles[k] == null) kindles[k] = onGround(SunShardLayouts.kindle(target, dir, seed, k, power));
        return kindles[k];
    }

    private Vec3 chunk(int i) {
        if (chunks[i] == null) chunks[i] = onGround(SunShardLayouts.chunk(target, seed, i, power));
        return chunks[i];
    }

    private float landT(float time) {
        // Negative before the landing, zero at tick 280 (the impact tick in onTick) and positive
        // afterward.
        return time - 280f;
    }

    /// The gathering flare with its flicker, the crack and tear pulses, and a
    /// slow dimming during the fall
    private float flare(float time) {
        // At time 40 the crack pulse is 1 and the tear pulse is exp(−9), about 0.0001. At time 70
        // the tear pulse adds 0.9 and the crack pulse has decayed to exp(−14). The base term
        // flickers between 70% and 100% and loses up to 40% between 104 and 160.
        float up = smooth(ramp(time, 0, 30));
        float crack = (float) Math.exp(-Math.pow((time - 40) / 8.0, 2));
        float tear = (float) Math.exp(-Math.pow((time - 70) / 10.0, 2));
        return up * (0.7f + 0.3f * (float) Math.sin(time * 0.31))
                * (1 - 0.4f * smooth(ramp(time, 104, 160))) + 0.6f * crack + 0.9f * tear;
    }

    /// How much of the sun is still there: fades in, then out late in the strike
    private float sunLeft(float time) {
        // Reaches full from 0 to 18 and fades to nothing from 350 to 450. Callers skip sun visuals
        // once the value drops to 0.01 or below.
        return smooth(ramp(time, 0, 18)) * (1 - smooth(ramp(time, 350, 450)));
    }

    @Override
    protected void onTick(int age) {
        // Must equal the 280 offset in landT and the caption band boundary, or the sounds and the
        // visuals would split apart.
        int impact = 280;

        // ── flare: the sun gathers ───────────────────────────────────────────
        if (age == 4) filmSound(AstralSounds.COSMIC_DRONE, 0.5f, 1.0f);
        // Crack at 40, tear at 70 and fall at 104 line up with the flare pulses and the caption
        // bands.
        if (age == 40) {
            FxManager.flash(0.3f, AMBER, sun);
            FxManager.shake(2.5f, null);
            filmSound(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.45f, 0.8f);
        }

        // ── tear: the crack opens until the shard breaks loose ───────────────
        if (age > 40 && age < 70 && age % 6 == 0)
            FxManager.shake(1.2f, null);
        if (age == 70) {
            FxManager.flash(0.55f, HOT, corner);
            FxManager.shake(6.0f, null);
            filmSound(AstralSounds.HEAVY_BLAST, 0.6f, 1.0f);
        }

        // ── fall: the rumble builds toward the ground ────────────────────────
        if (age == 104) {
            FxManager.shake(3.0f, null);
            filmSound(SoundEvents.BLAZE_SHOOT, 0.4f, 1.0f);
        }
        // Shakes every 4 ticks from 164 to 276, with amplitude growing from 1 toward 7; at 220 the
        // ramp is 0.5, giving 4.0.
        if (age > 160 && age < impact && age % 4 == 0)
            FxManager.shake(1.0f + 6.0f * ramp(age, 160, impact), null);
        // A whoosh plays at 180, 200, 220, 240 and 260, getting louder toward the landing.
        if (age > 160 && age < impact && age % 20 == 0)
            filmSound(SoundEvents.BLAZE_SHOOT, 0.3f + 0.3f * ramp(age, 160, impact), 0.8f);

        // ── impact ───────────────────────────────────────────────────────────
        if (age == impact) {
            FxManager.flash(1.0f, WHITE, target);
            FxManager.shake(22.0f, target);
            filmSound(AstralSounds.HEAVY_BLAST, 0.4f, 1.0f);
            filmSound(SoundEvents.GENERIC_EXPLODE.value(), 0.3f, 1.0f);
        }
        // The after-flash fades linearly over 18 ticks, for example to 0.5 at tick 289.
        if (age > impact && age < impact + 18)
            FxManager.flash(1.0f - (age - impact) / 18f, 0xFFE8B0, target);
        // Aftershocks every 4 ticks for 100 ticks, falling from 9 toward 0.
        if (age > impact && age < impact + 100 && age % 4 == 0)
            FxManager.shake(9.0f * (1 - (age - impact) / 100.0f), target);

        // ── chunks: each landing is its own small crater ─────────────────────
        for (int i = 0; i < 10; i++) {
            // Each chunk fires once, at its own landing tick. Only chunks 0, 3, 6 and 9 play a
            // sound, at volumes 0.7, 0.91, 0.84 and 0.77.
            if (age == SunShardLayouts.chunkTick(i)) {
                FxManager.flash(0.25f, AMBER, chunk(i));
                FxManager.shake(4.5f, chunk(i));
                if (i % 3 == 0)
                    filmSound(SoundEvents.GENERIC_EXPLODE.value(),
                            0.7f + (i % 4) * 0.07f, 0.8f);
            }
        }

        // ── the lake bubbles ─────────────────────────────────────────────────
        if (age > 324 && age % 30 == 0)
            filmSound(SoundEvents.LAVA_POP, 0.6f + (age % 7) * 0.05f, 0.8f);
    }

    @Override
    public String caption(float time) {
        // Bands follow the same landmarks: flare, tear, fall, heating, impact until 364, then the
        // lake.
        if (time < 40) return "caption.astralordnance.sun_shard_flare";
        if (time < 104) return "caption.astralordnance.sun_shard_tear";
        if (time < 160) return "caption.astralordnance.inbound";
        if (time < 280) return "caption.astralordnance.sun_shard_heat";
        if (time < 364) return "caption.astralordnance.impact";
        return "caption.astralordnance.sun_shard_lake";
    }

    @Override
    public CameraShot camera(float time) {
        // No scripted shot for the first 4 ticks; filmBlend starts at 4.
        if (time < 4) return null;
        float blend = filmBlend(time, 4, 12, 20);
        // Horizontal side axis of the aim direction, used by every shot below.
        Vec3 perp = aim.cross(Draw.UP).normalize();

        // ── flare: from below and beside the sun ─────────────────────────────
        if (time < 48) {
            float in = smooth(ramp(time, 4, 48));
            // Sits 42 to 50% of the way from target to sun, 120 off to the side and 60 below,
            // looking past the sun.
            Vec3 pos = Sky.lerp(target, sun, 0.42 + 0.08 * in).add(perp.scale(-120)).add(0, -60, 0);
            return CameraShot.look(pos, sun.add(aim.scale(40)).add(0, 70, 0), blend).away();
        }

        // ── tear: beside the breaking corner, following the shard ────────────
        if (time < 122) {
            float f = ramp(time, 48, 122);
            // Moves 330 to 290 sideways and 170 to 230 along aim from the corner while the look
            // point trails 60% of the way toward the shard.
            Vec3 pos = corner.add(perp.scale(330 - 40 * f)).add(aim.scale(170 + 60 * f)).add(0, -30, 0);
            Vec3 at = Sky.lerp(corner, shardAt(time), 0.6).add(aim.scale(-60)).add(0, 90, 0);
            return CameraShot.look(pos, at, blend).away();
        }

        // ── the long fall, seen from far to the side ─────────────────────────
        if (time < 215) {
            float f = ramp(time, 122, 215);
            Vec3 mid = Sky.lerp(target, sun, 0.45);
            // Height is fixed at target.y + 90. The camera pulls in from 430 to 390 sideways and
            // drifts up to 90 away from the sun.
            Vec3 pos = new Vec3(mid.x, target.y + 90, mid.z).add(perp.scale(-(430 - 40 * f)))
                    .add(toSun.scale(-90 * f));
            Vec3 at = Sky.lerp(Sky.lerp(sun, target, 0.4), shardAt(time), 0.6).add(0, 40, 0);
            return CameraShot.look(pos, at, blend).away();
        }

        // ── approach: low on the ground, looking up at the incoming shard ────
        if (time < 283) {
            // Placed low beside the impact and scaled by power. clearOfGround keeps it above
            // terrain by the given margin.
            Vec3 pos = clearOfGround(target.add(toSun.scale(-60 * power))
                    .add(perp.scale(110 * power)).add(0, 3, 0), 3);
            // Looks almost straight at the shard, pulled 8% of the way toward a point 20 above the
            // target.
            return CameraShot.look(pos, Sky.lerp(shardAt(time), target.add(0, 20, 0), 0.08), blend);
        }

        // ── the crater rim: look up at the plume ─────────────────────────────
        if (time < 440) {
            // Over the rim shot the camera backs off and rises as the look point climbs from 45 to
            // 120·power above the target, following the plume.
            float f = smooth(ramp(time, 280, 440));
            Vec3 pos = clearOfGround(target.add(toSun.scale(-(185 + 20 * f) * power))
                    .add(perp.scale((80 - 20 * f) * power)).add(0, (30 + 40 * f) * power, 0), 8);
            return CameraShot.look(pos, target.add(0, (45 + 75 * f) * power, 0), blend);
        }

        // ── settling over the lake ───────────────────────────────────────────
        float f = smooth(ramp(time, 440, 520));
        // Final shot: eased from 440 to 520, the camera rises from 16 to 66·power while the look
        // point lifts onto the lake.
        Vec3 pos = clearOfGround(target.add(toSun.scale(-(46 + 24 * f) * power))
                .add(perp.scale((34 - 14 * f) * power)).add(0, (16 + 50 * f) * power, 0), 8);
        return CameraShot.look(pos, target.add(toSun.scale(10 * power))
                .add(0, -6 * power * (1 - f), 0), blend);
    }

    @Override
    public void render(Draw d, float time) {
        // Landing-relative time, shared by rubble, plumes, the blast and the lake test below.
        float t = landT(time);
        // Darkens the sky from 2 to 40 and lifts it by up to 35% from 420 to 520.
        float dusk = smooth(ramp(time, 2, 40))
                * (1 - 0.35f * smooth(ramp(time, 420, 520)));
        Toon.sky(d, 0x2A0C08, 0.62f * dusk);
        // A burn glow grows during heating, plus a spike after landing that decays as exp(−t/40),
        // for example 0.25·e⁻¹ ≈ 0.092 at t = 40.
        float burnSky = 0.18f * smooth(ramp(time, 160, 280))
                + 0.25f * (t >= 0 ? (float) Math.exp(-t / 40.0) : 0);
        Toon.sky(d, 0xFF6A1E, burnSky);

        // The sun, while it is still there
        float left = sunLeft(time), fl = flare(time);
        Vec3[] e = axes(spin(time));
        // The sun's size is 120·left, swelling up to 5% with the flare, and it uses the live spin
        // frame that the wound, loops and corona also use.
        if (left > 0.01f)
            BoxModels.get("sun").render(d, new BoxModel.Placement(sun, e[0], e[1], 120 * left * (1 + 0.05 * fl)),
                    d.cam.subtract(sun).normalize(), BoxModel.Pose.REST);

        // ── solid: falling shard, wound, chunks, rubble ──────────────────────
        d.begin(Draw.Mode.SOLID, true);
        // The shard body is drawn from the crack until the landing; before 70 it sits in place
        // inside the sun's corner.
        boolean falling = time >= 40 && t < 0;
        if (falling) shardBody(d, time);
        // wound only draws while the sun remains.
        if (time >= 70 && left > 0.01f) wound(d, time, e, left);
        for (int i = 0; i < 10; i++) chunkBody(d, i, time);
        // Two debris bursts keyed to landing time, the second starting 3 ticks later with smaller
        // counts and reach.
        Sky.rubble(d, target, t, 120, 90, 320 * power, 2.6 * power, blocks(BlockDebris.Kind.NETHER), light, seed + 11);
        Sky.rubble(d, target, t - 3, 100, 70, 220 * power, 2.0 * power, earth(), light, seed + 12);
        d.end();

        // Plumes start 4 and 14 ticks after landing.
        if (t >= 0) {
            Toon.plume(d, target, t - 4, PLUME, 78 * power, Toon.FIRE_RAMP, Toon.DUST_RAMP, 0.42, light, seed + 20);
            Toon.plume(d, target, t - 14, 145, 46 * power, Toon.GOLD_RAMP, Toon.DUST_RAMP, 0.2, light, seed + 21);
        }

        // ── translucent: smoke, prominence loops, tail, drips ────────────────
        d.begin(Draw.Mode.ALPHA, true);
        // Translucent pass: the smoke, loops, tail and drips are drawn together.
        smoke(d, time);
        if (left > 0.01f) loops(d, time, e, left, fl);
        if (falling) {
            tail(d, time);
            drips(d, time);
        }
        d.end();

        // ── additive: corona, strands, seams, glow, heat, blast, lake ────────
        d.begin(Draw.Mode.ADD, true);
        if (left > 0.01f) corona(d, time, e, left, fl);
        // Matches the strands' own fade window from 66 to 112.
        if (time >= 66 && time < 112) strands(d, time, e);
        if (falling) {
            // Seams stop a few ticks after the tear, once the shard has moved off.
            if (time < 76) seams(d, time);
            shardGlow(d, time);
        }
        heat(d, time);
        if (t >= 0) blast(d, t);
        for (int i = 0; i < 10; i++) chunkFire(d, i, time);
        // Starts where the lake's fill ramp begins, so the lake never draws at zero fill.
        if (t > 14) lake(d, time);
        d.end();
    }

    /// Template cell -> world, through the given frame
    private Vec3 local(Vec3 c, Vec3[] e, double v, double a, double b, double cc) {
        // Subtracts each centered coordinate times the pitch along its axis. The corner cell has
        // the most negative coordinates and so lands furthest along the axes, the leading tip of
        // the shard along aim.
        return c.subtract(e[0].scale(a * v)).subtract(e[1].scale(b * v)).subtract(e[2].scale(cc * v));
    }

    /// The falling shard: one box per template cell; as it heats up, a growing
    /// share of the crust cells turns hot
    private void shardBody(Draw d, float time) {
        Vec3[] e = shardAxes(time);
        Vec3 c = shardAt(time);
        // Half-extent 0.52 of the pitch, a little over the 0.5 the wound uses.
        double v = step(time), h = v * 0.52;
        double burn = ramp(time, 160, 280);
        // Lighting direction toward the camera, tilted upward.
        Vec3 glowLit = d.cam.subtract(c).normalize().add(0, 0.4, 0).normalize();
        for (int q = 0; q < voxCount; q++) {
            Vec3 p = local(c, e, v, vox[q * 3], vox[q * 3 + 1], vox[q * 3 + 2]);
            int rgb = voxCol[q];
            // Crust cells whose key-770 hash falls below 0.6·burn turn hot, so the threshold is
            // 0.3 at time 220 and 0.6 at landing. Broken cells keep their white-hot colors.
            if (!voxBroken[q] && burn > 0
                    && MultiverseLayouts.hash(seed, 770, q) < burn * 0.6)
                rgb = q % 2 == 0 ? HOT : YELLOW;
            d.box(p, e[0].scale(h), e[1].scale(h), e[2].scale(h), rgb, glowLit);
        }
    }

    /// The hole left in the sun: the break and seam cells at the shard's start,
    /// shrinking with the sun and cooling over time
    private void wound(Draw d, float time, Vec3[] e, float left) {
        // The wound is scaled by left and placed between the sun center and the shard's start, so
        // it shrinks into the sun as the sun fades.
        double v = step(0) * left;
        Vec3 c = sun.add(SunShardLayouts.start(target, dir, power).subtract(sun).scale(left))
                .add(aim.scale(0.4));
        float cool = ramp(time, 70, 340);
        for (int q = 0; q < voxCount; q++) {
            // Draws only the cut-face and seam cells, the surfaces that were exposed when the
            // shard broke away.
            if (!voxBroken[q] && !voxSeam[q]) continue;
            Vec3 p = local(c, e, v, vox[q * 3], vox[q * 3 + 1], vox[q * 3 + 2]);
            // The WHITE threshold cools from 0.6 at time 70 to 0.2 at 340. After the halfway point
            // (time 205), every third remaining cell turns ORANGE.
            int rgb = MultiverseLayouts.hash(seed, 780, q) < 0.6 - cool * 0.4 ? WHITE
                    : cool > 0.5 && q % 3 == 0 ? ORANGE : YELLOW;
            d.box(p, e[0].scale(v * 0.5), e[1].scale(v * 0.5), e[2].scale(v * 0.5), rgb,
                    d.cam.subtract(p).normalize());
        }
    }

    /// The sun's glow and camera-facing rings, plus the light at the torn corner
    private void corona(Draw d, float time, Vec3[] e, float left, float fl) {
        // Same half-size as the sun's placement, so the glow and rings track it as it fades.
        double half = 120 * left;
        Vec3 toCam = d.cam.subtract(sun).normalize();
        MultiverseFx.glow(d, sun, half * (2.4 + 0.4 * fl), AMBER, 0.32f * left);
        MultiverseFx.glow(d, sun, half * 1.5, YELLOW, 0.30f * left);
        for (int k = 0; k < 3; k++) {
            double rr = half * (1.5 + 0.3 * k + 0.12 * fl);
            // The three rings alternate color and spin direction, and their alpha is cut while the
            // flare is below 0.5.
            MultiverseFx.ringTurned(d, sun, toCam, rr, rr * 1.09, k % 2 == 0 ? AMBER : RED,
                    (0.35f - 0.08f * k) * left * Math.min(1f, 0.5f + fl),
                    time * 0.01 * (k % 2 == 0 ? 1 : -1) + k * 0.4);
        }
        // The crack glow builds from 40 to 70, then fades out by 160.
        float crack = ramp(time, 40, 70) * (1 - ramp(time, 70, 160));
        if (crack > 0) MultiverseFx.glow(d, corner, half * 0.9, WHITE, 0.6f * crack);
        if (time >= 70) {
            // The hot spot left behind at the torn corner
            MultiverseFx.glow(d, corner.add(aim.scale(-20)), half * 0.6, HOT,
                    0.5f * left * (1 - ramp(time, 70, 360) * 0.7f));
        }
    }

    /// Prominence arcs rising off the sun's faces
    private void loops(Draw d, float time, Vec3[] e, float left, float fl) {
        double half = 120 * left;
        // At least 6 segments per arc whatever the quality setting.
        int m = Math.max(6, Quality.count(22));
        for (int k = 0; k < LOOPS; k++) {
            double h1 = MultiverseLayouts.hash(seed, H_LOOP0, k),
                    h2 = MultiverseLayouts.hash(seed, H_LOOP0 + 1, k),
                    h3 = MultiverseLayouts.hash(seed, H_LOOP0 + 2, k);
            // Faces cycle 0,1,2. Loops 0–5 sit on positive faces and loops 6–8 on negative faces.
            int f = k % 3;
            double sgn = k < 6 ? 1 : -1;
            Vec3 a = e[(f + 1) % 3], b = e[(f + 2) % 3];
            // Base point on a face center, offset up to ±0.7·half along the two in-face axes.
            Vec3 base = sun.add(e[f].scale(sgn * half)).add(a.scale((h1 - 0.5) * 1.4 * half))
                    .add(b.scale((h2 - 0.5) * 1.4 * half));
            // Arc direction within the face plane, at a hashed angle.
            Vec3 tan = a.scale(Math.cos(h3 * 6.28)).add(b.scale(Math.sin(h3 * 6.28)));
            double w = half * (0.22 + 0.2 * h2);
            double life = 0.5 + 0.5 * Math.sin(time * 0.045 + k * 1.7);
            // Height varies per loop by hash, breathes with a slow sine and grows with the flare.
            double hgt = half * (0.35 + 0.5 * h1) * (0.5 + 0.8 * life) * (0.7 + 0.5 * fl);
            for (int j = 0; j <= m; j++) {
                double u = (double) j / m, ph = u * Math.PI;
                // The arc runs from base − w·tan to base + w·tan and bulges out of the face as a
                // half-sine, peaking at the middle sample.
                Vec3 p = base.add(tan.scale(-w * Math.cos(ph))).add(e[f].scale(sgn * hgt * Math.sin(ph)));
                double s = half * (0.035 + 0.025 * Math.sin(ph)) * left;
                MultiverseFx.cube(d, p.x, p.y, p.z, s, j % 4 == 0 ? HOT : u > 0.3 && u < 0.7 ? YELLOW : ORANGE,
                        0.9f * left);
            }
        }
    }

    /// The white-hot fissure net spreading over the shard before it breaks free
    private void seams(Draw d, float time) {
        Vec3[] e = shardAxes(time);
        Vec3 c = shardAt(time).add(aim.scale(0.6));
        double v = step(time);
        float grow = ramp(time, 40, 60);
        for (int q = 0; q < voxCount; q++) {
            // A seam cell appears once its hash drops to or below grow, which ramps from 40 to 60,
            // so the fissure net spreads cell by cell.
            if (!voxSeam[q] || MultiverseLayouts.hash(seed, H_SEAM, q) > grow) continue;
            Vec3 p = local(c, e, v, vox[q * 3], vox[q * 3 + 1], vox[q * 3 + 2]);
            float fl = 0.6f + 0.4f * (float) Math.sin(time * 0.9 + q);
            MultiverseFx.cube(d, p.x, p.y, p.z, v * 0.56, WHITE, 0.8f * fl);
        }
        // Glow radius is 1.2 times the full 7-cell span at the current pitch.
        MultiverseFx.glow(d, c, v * SHARD_GRID * 1.2, HOT, 0.4f * grow);
    }

    /// Glowing strands stretching from the sun's wound to the departing shard,
    /// each snapping back from its end over time
    private void strands(Draw d, float time, Vec3[] e) {
        float a = smooth(ramp(time, 66, 74))
                * (1 - smooth(ramp(time, 94, 112)));
        if (a < 0.02f) return;
        Vec3[] se = shardAxes(time);
        // Each strand's start uses the wound's frame and pitch at time 0, and its end uses the
        // shard's current frame, so both ends sit on the same template point.
        Vec3 sc = shardAt(time), wc = SunShardLayouts.start(target, dir, power);
        double v = step(time), v0 = step(0);
        int m = Math.max(5, Quality.count(16));
        for (int s = 0; s < STRANDS; s++) {
            // Hashed anchor point on the template's diagonal face, in cells
            double w0 = MultiverseLayouts.hash(seed, H_STRAND0, s);
            // w0, w1 and w2 are non-negative and sum to 1, so 6w + 0.5 per axis gives a point
            // whose coordinates sum to 7.5, the plane of the s = 6 cell centers.
            double w1 = MultiverseLayouts.hash(seed, H_STRAND0 + 1, s) * (1 - w0);
            double w2 = 1 - w0 - w1;
            double li = 6 * w0 + 0.5 - voxMid, lj = 6 * w1 + 0.5 - voxMid,
                    lk = 6 * w2 + 0.5 - voxMid;
            Vec3 from = local(wc, e, v0, li, lj, lk), to = local(sc, se, v, li, lj, lk);
            // Strand s snaps over its own window, for example 90–106 for s = 0 and 102–112 for s =
            // 6, so they do not all break at once.
            double snap = ramp(time, 90 + s * 2, 106 + s);
            // Sideways sag, up to 12, that bows each strand and peaks at its midpoint.
            Vec3 sag = Draw.basis(aim)[0].scale(Math.sin(s * 2.1) * 12);
            for (int j = 0; j <= m; j++) {
                double u = (double) j / m;
                // The snapped part of the strand is no longer drawn
                if (u > 1 - snap) break;
                Vec3 p = Sky.lerp(from, to, u).add(sag.scale(Math.sin(u * Math.PI)));
                // Strands are thinner in the middle and thin further while they snap.
                double sz = v0 * (0.55 - 0.35 * Math.sin(u * Math.PI)) * (1 - 0.5 * snap);
                MultiverseFx.cube(d, p.x, p.y, p.z, sz, j % 3 == 0 ? HOT : YELLOW, 0.8f * a);
            }
        }
    }

    /// Glow around the falling shard and the fire tubes trailing behind it
    private void shardGlow(Draw d, float time) {
        Vec3 c = shardAt(time);
        double size = SunShardLayouts.size(time, power);
        // Fade-in from 70 to 134 for the trailing glow; the tail uses the same curve.
        float go = smooth(ramp(time, 70, 134));
        MultiverseFx.glow(d, c, size * 1.3, WHITE, 0.55f);
        MultiverseFx.glow(d, c, size * 3.2, AMBER, 0.4f * (0.4f + 0.6f * go));
        if (go <= 0.01f) return;
        Vec3 back = back(time);
        Draw.basis(back);
        // Trail length grows with go and power, plus three shard sizes.
        double len = (90 + 560 * go) * power + size * 3.0;
        d.tube(c, c.add(back.scale(len * 0.45)), size * 1.05, size * 0.35, 4, ORANGE, 0.4f * go, 0);
        d.tube(c, c.add(back.scale(len * 0.22)), size * 0.6, size * 0.15, 4, HOT, 0.5f * go, 0);
    }

    /// The fire tail: hot cubes streaming back along the fall path, swirling and
    /// cooling with distance, never longer than the way back to the torn corner
    private void tail(Draw d, float time) {
        float go = smooth(ramp(time, 70, 134));
        if (go <= 0.01f) return;
        Vec3 c = shardAt(time), back = back(time);
        Vec3[] uv = Draw.basis(back);
        double size = SunShardLayouts.size(time, power);
        // Capped at the distance back to the torn corner plus 30, so the tail never reaches past
        // the sun early in the fall.
        double len = Math.min((90 + 560 * go) * power + size * 3.0,
                c.distanceTo(corner) + 30);
        int n = Quality.count(120);
        for (int j = 0; j < n; j++) {
            double h1 = MultiverseLayouts.hash(seed, 740, j),
                    h2 = MultiverseLayouts.hash(seed, 741, j),
                    h3 = MultiverseLayouts.hash(seed, 742, j);
            // Each cube advances 0.45/n of the tail per tick and wraps at 1, which makes the cubes
            // flow backward continuously; h3 adds up to 2% jitter.
            double u = ((j + time * 0.45) / n + h3 * 0.02) % 1.0;
            // The 1.25 power packs cubes closer to the shard than to the far end.
            double dist = len * Math.pow(u, 1.25);
            double spread = size * 0.55 + dist * 0.11;
            double ang = h1 * 6.283 + dist * 0.004 + time * 0.02;
            Vec3 p = c.add(back.scale(dist)).add(uv[0].scale(Math.cos(ang) * spread * h2))
                    .add(uv[1].scale(Math.sin(ang) * spread * h2));
            double s = size * (0.16 + 0.34 * u) * (0.6 + 0.6 * h3);
            // Color cools with distance: WHITE below 6% of the length, then YELLOW, ORANGE, RED,
            // and EMBER past 72%.
            int rgb = u < 0.06 ? WHITE : u < 0.2 ? YELLOW : u < 0.45 ? ORANGE
                    : u < 0.72 ? RED : EMBER;
            MultiverseFx.cube(d, p.x, p.y, p.z, s, rgb, (float) (0.9 * Math.pow(1 - u, 0.6)) * go);
        }
    }

    /// Molten drips shed by the shard at a fixed interval after the tear,
    /// falling away and cooling
    private void drips(Draw d, float time) {
        // No drips before the tear.
        if (time < 70) return;
        int m = Quality.count(40);
        double gap = 2.5, life = m * gap;
        // Drips are born every 2.5 ticks. now indexes the newest slot and the loop walks back
        // toward older ones.
        int now = (int) Math.floor(time / gap);
        for (int j = 0; j < m; j++) {
            int id = now - j;
            float born = (float) (id * gap);
            // Walking from newest to oldest, the first pre-tear birth ends the loop. At time 80,
            // ids 32 down to 28 (born 80 to 70) draw and id 27 (67.5) stops it.
            if (born < 70) return;
            double age = time - born;
            if (age > life) continue;
            double h1 = MultiverseLayouts.hash(seed, H_DRIP, id),
                    h2 = MultiverseLayouts.hash(seed, H_DRIP + 1, id),
                    h3 = MultiverseLayouts.hash(seed, H_DRIP + 2, id);
            // Size, start position and velocity are all taken at birth time, so a drip's path does
            // not change as the shard moves on.
            double size = SunShardLayouts.size(born, power);
            // A drip keeps part of the shard's velocity and falls under gravity
            Vec3 from = shardAt(born);
            // 55% of the shard's per-tick displacement at birth.
            Vec3 vel = shardAt(born + 1).subtract(from).scale(0.55);
            // The vertical offset runs from −0.8 to +0.2 sizes, so drips mostly start below the
            // shard, then fall quadratically by 0.02·power per tick squared.
            Vec3 p = from.add((h1 - 0.5) * size * 1.6, (h2 - 0.8) * size, (h3 - 0.5) * size * 1.6)
                    .add(vel.scale(age)).add(0, -0.02 * power * age * age, 0);
            double f = age / life;
            int rgb = f < 0.15 ? HOT : f < 0.4 ? YELLOW : f < 0.7 ? ORANGE : RED;
            MultiverseFx.cube(d, p.x, p.y, p.z, size * (0.1 + 0.06 * h2) * (1 - 0.5 * f),
                    rgb, 0.85f * (float) (1 - f));
        }
    }

    /// The ground heating under the approaching shard, and the ground fires
    /// kindling until shortly after the landing
    private void heat(Draw d, float time) {
        float t = landT(time);
        // Rises during the approach from 160 to 280, then fades from 60 to 200 ticks after
        // landing.
        float on = smooth(ramp(time, 160, 280))
                * (1 - smooth(ramp(t, 60, 200)));
        if (on > 0.01f) {
            // The heated patch grows from 30 to 100·power as it reaches full strength.
            double r = (30 + 70 * on) * power;
            Vec3 g = new Vec3(target.x, ground(target.x, target.z, target.y) + 0.35, target.z);
            MultiverseFx.ringTurned(d, g, Draw.UP, 0, r, ORANGE, 0.32f * on, 0.2);
            MultiverseFx.ringTurned(d, g.add(0, 0.1, 0), Draw.UP, 0, r * 0.45, YELLOW, 0.3f * on, 0.6);
            int n = Quality.count(DOME);
            double tile = 2.5 * power;
            for (int k = 0; k < n; k++) {
                // A sunflower spiral: sqrt((k+0.5)/n)·r spreads the points evenly over the disk.
                // Snapping to the 2.5·power tile grid aligns the tiles, and several points may
                // land on the same tile.
                double a = k * 2.39996, dd = Math.sqrt((k + 0.5) / n) * r;
                double x = Math.round((target.x + Math.cos(a) * dd) / tile) * tile,
                        z = Math.round((target.z + Math.sin(a) * dd) / tile) * tile,
                        y = g.y + 0.1;
                float fl = (float) (0.5 + 0.5 * Math.sin(time * 0.3 + k * 1.3)) * on;
                int rgb = k % 5 == 0 ? YELLOW : ORANGE;
                d.quad(new Vec3(x - tile * 0.5, y, z - tile * 0.5), new Vec3(x + tile * 0.5, y, z - tile * 0.5),
                        new Vec3(x + tile * 0.5, y, z + tile * 0.5), new Vec3(x - tile * 0.5, y, z + tile * 0.5),
                        rgb, fl * 0.6f, fl * 0.6f, fl * 0.6f, fl * 0.6f);
            }
        }
        // Each ground fire starts at its kindleTick and stops once t passes 70; Quality.keep thins
        // the set.
        for (int k = 0; k < 56; k++) {
            float age = time - SunShardLayouts.kindleTick(k);
            if (age < 0 || t > 70 || !Quality.keep(k)) continue;
            Vec3 p = kindle(k);
            // Fades out from 20 to 70 ticks after landing.
            float out = 1 - ramp(t, 20, 70);
            // Grows in over the first 8 ticks of the fire's life; size varies by hash.
            double s = (0.9 + 0.6 * MultiverseLayouts.hash(seed, H_KINDLE, k))
                    * power * Math.min(1, age / 8.0);
            // Three stacked cubes, yellow to red upward, each smaller than the one below.
            for (int j = 0; j < 3; j++) {
                double fl = 0.7 + 0.3 * Math.sin(time * 0.8 + k + j * 2);
                MultiverseFx.cube(d, p.x + Math.sin(time * 0.3 + j + k) * 0.3 * s, p.y + s * (0.9 + j * 1.5) * fl,
                        p.z, s * (1 - j * 0.28) * fl, j == 0 ? YELLOW : j == 1 ? ORANGE : RED, 0.8f * out);
            }
        }
    }

    /// Smoke rising from the ground fires, then a smoke ring around the crater
    private void smoke(Draw d, float time) {
        float t = landT(time);
        for (int k = 0; k < 56; k++) {
            float age = time - SunShardLayouts.kindleTick(k);
            // Only even-indexed fires smoke, and their smoke stops 40 ticks after landing.
            if (age < 0 || t > 40 || k % 2 == 1 || !Quality.keep(k)) continue;
            Vec3 p = kindle(k);
            for (int j = 0; j < 4; j++) {
                // Each puff cycles every 50 ticks and the four puffs are staggered a quarter cycle
                // apart. A puff grows and fades as it drifts up and sideways.
                double u = (age * 0.02 + j * 0.25) % 1.0, s = (1.2 + 3.0 * u) * power;
                MultiverseFx.cube(d, p.x + u * 4 * power, p.y + 3 + u * 26 * power, p.z + u * 2 * power,
                        s, SMOKE, 0.4f * (float) (1 - u) * Math.min(1f, age / 10f));
            }
        }
        // The crater smoke ring starts 20 ticks after landing and fades in over the next 30.
        if (t > 20) {
            int n = Quality.count(50);
            double r = 36 * power * 1.05;
            for (int k = 0; k < n; k++) {
                double u = (t * 0.006 + MultiverseLayouts.hash(seed, 820, k)) % 1.0, a = k * 2.39996,
                        x = target.x + Math.cos(a) * r * (1 + 0.4 * u), z = target.z + Math.sin(a) * r * (1 + 0.4 * u);
                MultiverseFx.cube(d, x, target.y + 2 + u * 70 * power, z, (2 + 5 * u) * power, k % 3 == 0 ? 0x5A4438 : SMOKE,
                        0.25f * (float) (1 - u) * ramp(t, 20, 50));
            }
        }
    }

    /// The landing blast: flash, two expanding domes, ground shockwaves, the
    /// fire pillar and the outward wall ring
    private void blast(Draw d, float t) {
        Vec3 c = target;
        // White flash over the first 16 ticks.
        float flash = 1 - ramp(t, 0, 16);
        if (flash > 0) MultiverseFx.glow(d, c.add(0, 40 * power, 0), 320 * power, WHITE, 0.9f * flash);
        for (int layer = 0; layer < 2; layer++) {
            // The second dome starts 7 ticks later, lasts 80 ticks instead of 64, and is smaller.
            float lt = t - layer * 7, dur = 64 + layer * 16;
            if (lt < 0 || lt > dur) continue;
            // Ease-out radius: at f = 0.5, 1 − 0.5^2.2 ≈ 0.78, so the first dome is about 78·power
            // wide halfway through.
            double f = lt / dur, r = (layer == 0 ? 100 : 72) * power * (1 - Math.pow(1 - f, 2.2));
            float a = (float) Math.pow(1 - f, 1.2);
            double lift = 24 * power * f;
            for (int q = 0; q < DOME; q++) {
                // The second layer uses only even directions, and both layers are thinned by
                // Quality.keep.
                if (!Quality.keep(q) || layer == 1 && q % 2 == 1) continue;
                double h = MultiverseLayouts.hash(seed, 830 + layer, q),
                        rr = r * (0.82 + 0.18 * h);
                // The dome is squashed vertically to 0.8 and lifted up to 24·power as it expands.
                double x = c.x + domeDir[q * 3] * rr, y = c.y + lift + domeDir[q * 3 + 1] * rr * 0.8,
                        z = c.z + domeDir[q * 3 + 2] * rr;
                double s = (2.5 + 6.0 * f + 2.0 * h) * power;
                // Upper and earlier cubes run hotter. Direction 0 (y ≈ 0.9975) at f = 0 with h = 0
                // gives about 0.999, which is WHITE.
                double heat = domeDir[q * 3 + 1] * 0.4 + (1 - f) * 0.6 + h * 0.2;
                int rgb = heat > 0.85 ? WHITE : heat > 0.6 ? YELLOW : heat > 0.4 ? ORANGE : RED;
                MultiverseFx.cube(d, x, y, z, s, layer == 1 && heat > 0.5 ? HOT : rgb, a * 0.7f);
            }
            MultiverseFx.glow(d, c.add(0, r * 0.35, 0), r * 1.3, layer == 0 ? AMBER : WHITE, a * 0.45f);
        }
        // Four rings staggered by start tick, each longer lived, wider and cooler in color.
        shock(d, c, t, 46, 300 * power, WHITE);
        shock(d, c, t - 5, 60, 420 * power, YELLOW);
        shock(d, c, t - 12, 76, 540 * power, ORANGE);
        shock(d, c, t - 22, 90, 640 * power, RED);
        // The fire pillar rises over 40 ticks and fades from 50 to 120.
        float pillar = ramp(t, 0, 10) * (1 - ramp(t, 50, 120));
        if (pillar > 0.01f) {
            d.tube(c, c.add(0, 260 * power * ramp(t, 0, 40), 0), 34 * power, 54 * power, 4, ORANGE, 0.5f * pillar, 0);
            d.tube(c, c.add(0, 190 * power * ramp(t, 0, 40), 0), 16 * power, 26 * power, 4, HOT, 0.6f * pillar, 0);
        }
        // The outward wall ring grows from 40 to 240·power over 80 ticks and vanishes at full
        // size.
        float wall = ramp(t, 0, 80);
        if (wall < 1) {
            double wr = (40 + 200 * wall) * power;
            MultiverseFx.ringTurned(d, c.add(0, 1, 0), Draw.UP, wr * 0.86, wr, ORANGE, 0.5f * (1 - wall), wall * 0.3);
        }
    }

    /// One ground shockwave ring, cubes snapped to a grid and set on the ground
    private void shock(Draw d, Vec3 c, float t, float dur, double maxR, int rgb) {
        if (t < 0 || t > dur) return;
        // Quadratic ease-out: at f = 0.5 the ring is at 0.75 of maxR.
        double f = t / dur, r = maxR * (1 - (1 - f) * (1 - f));
        // Cube half-size scales with the ring's reach, never below 1.5.
        double s = Math.max(1.5, maxR * 0.0075);
        // Enough cubes to space them about 2.4 sizes apart around the ring, at least 12 and no
        // more than the quality cap. A 300 ring halfway out (r = 225, s = 2.25) would want about
        // 262, so it hits the cap.
        int n = (int) Math.min(Quality.count(110), Math.max(12, 2 * Math.PI * r / (s * 2.4)));
        for (int i = 0; i < n; i++) {
            double a = i * 2 * Math.PI / n;
            // Snapping to a 2·s grid keeps the cubes aligned to blocks of their own size.
            double x = Math.round((c.x + Math.cos(a) * r) / (s * 2)) * s * 2,
                    z = Math.round((c.z + Math.sin(a) * r) / (s * 2)) * s * 2;
            // Raised by s so each cube rests on the ground height at its column.
            MultiverseFx.cube(d, x, ground(x, z, c.y) + s, z, s, rgb, (float) (1 - f) * 0.85f);
        }
    }

    /// A tumbling chunk on its arc: a main box with two smaller boxes attached
    private void chunkBody(Draw d, int i, float time) {
        // Flight progress from tick 282 to the chunk's landing tick. Chunks are only drawn
        // strictly in flight.
        float f = ramp(time, 282, SunShardLayouts.chunkTick(i));
        if (f <= 0 || f >= 1) return;
        Vec3 p = SunShardLayouts.chunkAt(target, chunk(i), i, power, f);
        double s = (2.6 + 1.2 * MultiverseLayouts.hash(seed, 840, i)) * power;
        // A time-varying normal makes each chunk tumble, with a phase offset per index.
        Vec3 n = new Vec3(Math.cos(time * 0.2 + i), Math.sin(time * 0.15 + i * 2), Math.sin(time * 0.23 + i * 0.5)).normalize();
        Vec3[] uv = Draw.basis(n);
        Vec3 lit = d.cam.subtract(p).normalize();
        d.box(p, uv[0].scale(s), uv[1].scale(s), n.scale(s), i % 2 == 0 ? ORANGE : AMBER, lit);
        d.box(p.add(uv[0].scale(s * 1.1)), uv[0].scale(s * 0.6), uv[1].scale(s * 0.6), n.scale(s * 0.6), YELLOW, lit);
        d.box(p.add(n.scale(-s * 1.05)), uv[0].scale(s * 0.5), uv[1].scale(s * 0.5), n.scale(s * 0.5), RED, lit);
    }

    /// A chunk's glow and trail in flight, then its small burst and shockwave
    /// on landing
    private void chunkFire(Draw d, int i, float time) {
        float f = ramp(time, 282, SunShardLayouts.chunkTick(i));
        Vec3 land = chunk(i);
        if (f > 0 && f < 1) {
            Vec3 p = SunShardLayouts.chunkAt(target, land, i, power, f);
            double s = 2.6 * power;
            MultiverseFx.glow(d, p, s * 4.0, AMBER, 0.6f);
            int n = Math.max(4, Quality.count(14));
            for (int j = 1; j <= n; j++) {
                // The trail samples earlier points on the same arc, 0.016 of the flight apart, and
                // stops at the launch point.
                double g = f - j * 0.016;
                if (g <= 0) break;
                Vec3 q = SunShardLayouts.chunkAt(target, land, i, power, g);
                MultiverseFx.cube(d, q.x, q.y, q.z, s * (0.5 + j * 0.09), j < 3 ? HOT : j < 7 ? ORANGE : RED,
                        0.7f * (1 - j / (float) (n + 1)));
            }
        }
        // Ticks since this chunk's landing. The burst lasts 40 ticks, its shockwave 34, and
        // nothing is drawn after 60.
        float lt = time - SunShardLayouts.chunkTick(i);
        if (lt < 0 || lt > 60) return;
        double r = SunShardLayouts.chunkCrater(seed, i) * power;
        float a = 1 - lt / 40f;
        if (a > 0) {
            // Burst radius grows with the square root of time, reaching five crater radii at 40
            // ticks.
            double br = r * 5.0 * Math.sqrt(lt / 40.0);
            MultiverseFx.glow(d, land.add(0, br * 0.4, 0), br * 1.6, AMBER, 0.6f * a);
            int n = Math.max(6, Quality.count(36));
            for (int k = 0; k < n; k++) {
                // Picks spread dome directions by stepping 7 per cube, offset 13 per chunk, modulo
                // DOME.
                int q = (k * 7 + i * 13) % DOME;
                double rr = br * (0.7 + 0.3 * MultiverseLayouts.hash(seed, 850 + i, k));
                MultiverseFx.cube(d, land.x + domeDir[q * 3] * rr, land.y + domeDir[q * 3 + 1] * rr,
                        land.z + domeDir[q * 3 + 2] * rr, (1 + 1.6 * a) * power,
                        k % 4 == 0 ? WHITE : k % 2 == 0 ? YELLOW : ORANGE, 0.75f * a);
            }
        }
        shock(d, land, lt, 34, r * 9.0, i % 2 == 0 ? YELLOW : ORANGE);
    }

    /// The molten lake: tiles colored by a moving wave field, with dark crust
    /// spreading over time, a glowing rim, and bubbles that grow and burst.
    /// The lake widens from the impact point to its full radius
    private void lake(Draw d, float time) {
        float t = landT(time);
        float fill = smooth(ramp(t, 14, 44));
        // The radius widens from 35% to 100% of 26·power as fill goes from 0 to 1.
        double R = 26 * power * (0.35 + 0.65 * fill);
        double y = ground(target.x, target.z, target.y) + 0.2;
        double tile = 2.0f * power;
        // Enough tiles on each side of the center to cover R.
        int cells = (int) Math.ceil(R / tile);
        float crust = ramp(t, 120, 240);
        for (int ix = -cells; ix <= cells; ix++)
            for (int iz = -cells; iz <= cells; iz++) {
                // Tiles snap to a world-aligned grid. The distance test uses each tile's center.
                double x = Math.floor(target.x / tile + ix) * tile,
                        z = Math.floor(target.z / tile + iz) * tile,
                        dx = x + tile * 0.5 - target.x, dz = z + tile * 0.5 - target.z;
                if (dx * dx + dz * dz > R * R) continue;
                // Three moving sine waves plus ±0.6 of per-tile hash noise, giving a field from
                // about −3.6 to 3.6.
                double v = Math.sin(x * 0.21 + time * 0.05) + Math.sin(z * 0.17 - time * 0.04)
                        + Math.sin((x + z) * 0.13 + time * 0.07)
                        + (MultiverseLayouts.hash(seed, ix * 97 + 5000, iz) - 0.5) * 1.2;
                int rgb;
                float a;
                // The crust threshold rises from −1.6 to −0.4 between 120 and 240 ticks after
                // landing, so dark patches spread over the troughs of the field.
                if (v < -1.6 + crust * 1.2) { // cooled crust
                    rgb = EMBER;
                    a = 0.35f;
                } else if (v > 1.4) {
                    rgb = HOT;
                    a = 0.9f;
                } else if (v > 0.4) {
                    rgb = YELLOW;
                    a = 0.8f;
                } else {
                    rgb = ORANGE;
                    a = 0.75f;
                }
                // Every tile fades in with the fill.
                a *= fill;
                d.quad(new Vec3(x, y, z), new Vec3(x + tile, y, z), new Vec3(x + tile, y, z + tile),
                        new Vec3(x, y, z + tile), rgb, a, a, a, a);
            }
        // Lake glow, rim fire and bubbles
        MultiverseFx.glow(d, new Vec3(target.x, y + 6 * power, target.z), R * 1.4, ORANGE, 0.3f * fill);
        // Rim cubes sit on the current radius, so the rim widens along with the lake.
        int rim = Quality.count(70);
        for (int k = 0; k < rim; k++) {
            double a = k * 2 * Math.PI / rim;
            float fl = (float) (0.6 + 0.4 * Math.sin(time * 0.2 + k * 1.7));
            MultiverseFx.cube(d, target.x + Math.cos(a) * R, y + 0.8 * power, target.z + Math.sin(a) * R,
                    1.1 * power, k % 3 == 0 ? YELLOW : ORANGE, 0.55f * fl * fill);
        }
        int n = Quality.count(36);
        for (int k = 0; k < n; k++) {
            // Each bubble has its own 26–40 tick cycle, phase offset and spot. The square root
            // spreads bubbles evenly across the inner 90% of the lake.
            double cyc = 26 + 14 * MultiverseLayouts.hash(seed, 860, k),
                    ph = ((t + MultiverseLayouts.hash(seed, 861, k) * cyc) % cyc) / cyc,
                    a = MultiverseLayouts.hash(seed, 862, k) * Math.PI * 2,
                    dd = Math.sqrt(MultiverseLayouts.hash(seed, 863, k)) * R * 0.9;
            double bx = target.x + Math.cos(a) * dd, bz = target.z + Math.sin(a) * dd;
            // A bubble grows for the first 60% of its cycle and bursts over the remaining 40%.
            if (ph < 0.6) {
                double s = (0.4 + 1.6 * ph / 0.6) * power;
                MultiverseFx.cube(d, bx, y + s * 0.5, bz, s, ph > 0.4 ? YELLOW : ORANGE, 0.8f * fill);
            } else {
                double g = (ph - 0.6) / 0.4;
                for (int j = 0; j < 5; j++) {
                    // Five splashes 72° apart (1.2566 radians) fly out on a parabola, reaching
                    // their peak at g = 0.22·sp/power.
                    double sa = j * 1.2566 + k, sp = (3 + 2 * MultiverseLayouts.hash(seed, 864, k * 5 + j)) * power;
                    MultiverseFx.cube(d, bx + Math.cos(sa) * sp * g, y + sp * 2.2 * g - 5 * power * g * g,
                            bz + Math.sin(sa) * sp * g, 0.45 * power, j % 2 == 0 ? HOT : YELLOW, 0.85f * (float) (1 - g) * fill);
                }
            }
        }
    }
}
