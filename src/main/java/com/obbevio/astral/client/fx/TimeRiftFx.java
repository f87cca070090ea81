/*
 * Plays a scripted, tick-timed strike effect on the client: a clock-faced rift opens, three
 * block-built wrecks fall from it and crash one after another, each crash is rewound, and the rift
 * then collapses into one impact on the ground. The constructor does all time-independent work
 * once: it builds the rift frame vectors, each wreck's crash spot, camera offset, grid origin and
 * list of visible faces, and the ship's burning blocks. onTick fires sounds, flashes and shakes at
 * fixed ages, while caption and camera pick a caption key and a shot from the time alone. render
 * first calls pose for every wreck, which fills the shared per-wreck arrays (shown, px/py/pz, sc,
 * rot, jaw), then draws tints, the rift, solids, textured wreck blocks, plumes and additive glows,
 * all reading those arrays. checkLaid runs every fifth tick and hides wreck blocks once matching
 * blocks stand in the world.
 */
package com.obbevio.astral.client.fx;

import com.obbevio.astral.AstralSounds;
import com.obbevio.astral.Layouts;
import com.obbevio.astral.MultiverseLayouts;
import com.obbevio.astral.TimeRiftLayouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.BlockDebris;
import com.obbevio.astral.client.BlockLook;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.Quality;
import com.obbevio.astral.client.StrikeFx;

import java.util.Arrays;
import java.util.HashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

/**
 * Time Rift: a clock-faced rift opens, three wrecks fall out of it one after another and crash,
 * each crash is rewound, and finally the rift collapses into one impact on the ground.
 */
public class TimeRiftFx extends StrikeFx {

    /**
     * Packed 0xRRGGBB colours: gold tones for the rift and clock, white for highlights.
     */
    private static final int GOLD = 0xE8C46A, DEEP = 0xA87A22, BRIGHT = 0xFFF0B0, WHITE = 0xFFFFFF;
    /**
     * CORE is the near-black rift body, FIRE the crash and muzzle orange, SPARK the colour of the
     * third wreck's electric sparks.
     */
    private static final int CORE = 0x140C06, FIRE = 0xFF8A1E, SPARK = 0x9FE0FF;
    /**
     * Dust colours, light to dark, handed to each Toon.burst call.
     */
    private static final int[] DUST = {0xD8C49A, 0xA88C62, 0x7E6444, 0x4E3C28};
    /**
     * Indexed by wreck number: the plume ramp for each crash, gold for wreck 0 and fire for wrecks
     * 1 and 2.
     */
    private static final int[][] RAMPS = {Toon.GOLD_RAMP, Toon.FIRE_RAMP, Toon.FIRE_RAMP};
    /**
     * Wreck count; every per-wreck array is sized by it, and many branches single out k == 0, 1 or
     * 2, so three entries are expected throughout.
     */
    private static final int N = 3;

    /**
     * dh is the horizontal heading and side its sideways direction; rift is the rift centre; rn is
     * the rift plane's normal and ru/rv are the two in-plane axes; ground0 is the target dropped
     * to ground height gy.
     */
    private final Vec3 dh, side, light, rift, rn, ru, rv, ground0;
    private final double gy;
    /** Crash position of each wreck on the ground. */
    private final Vec3[] spot = new Vec3[N];
    /** Horizontal camera offset direction for each wreck. */
    private final Vec3[] out = new Vec3[N];
    /** World grid origin of each wreck. */
    private final int[] bx = new int[N], by = new int[N], bz = new int[N];
    /**
     * Block layout of each wreck; its block coordinates are local and are added to the grid origin
     * (bx, by, bz) to get world blocks.
     */
    private final TimeRiftLayouts.WreckPlan[] plan = new TimeRiftLayouts.WreckPlan[N];
    /**
     * fBlock[k][e] and fFace[k][e] together name one visible face: a block index into plan[k] and
     * a face index into NRM.
     */
    private final int[][] fBlock = new int[N][];
    private final byte[][] fFace = new byte[N][];
    /**
     * Count of valid entries in fBlock/fFace; the arrays themselves may be longer because faces()
     * grows them by doubling.
     */
    private final int[] nf = new int[N];
    /**
     * Block indices into plan[1], the ship, chosen by burn(); smoke and fires read them.
     */
    private int[] burning;
    /**
     * Built lazily by looks(), one entry per material id 0 to 11.
     */
    private BlockLook[] looks;
    /**
     * Debris palette for each wreck's crash rubble, also filled by looks().
     */
    private final BlockDebris.Palette[] wreckBits = new BlockDebris.Palette[N];

    /**
     * laid[k][i] becomes true once block i of wreck k is found in the world; laid[k] stays null
     * until checkLaid first reaches wreck k, and nLaid[k] counts the true entries so a wreck that
     * is fully found is no longer scanned.
     */
    private final boolean[][] laid = new boolean[N][];
    private final int[] nLaid = new int[N];
    /**
     * Registry block for each material id, resolved once by checkLaid and compared against world
     * block states.
     */
    private Block[] matBlock;
    /**
     * One reused mutable position so checkLaid does not allocate a BlockPos for every block it
     * probes.
     */
    private final BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();

    /**
     * Written by pose: whether wreck k has dropped yet; wreck drawing and fires are gated on it.
     */
    private final boolean[] shown = new boolean[N];
    /**
     * Per-wreck pose: world position of the pivot, uniform scale, jaw angle in radians and a
     * row-major 3x3 rotation.
     */
    private final double[] px = new double[N], py = new double[N], pz = new double[N];
    private final double[] sc = new double[N];
    private final double[] jaw = new double[N];
    private final double[][] rot = new double[N][9];
    /**
     * Scratch storage: mj is the jaw rotation and mp the product rot × mj, both rebuilt per wreck
     * in wreck(); tmp receives place()'s result, so callers must read tmp before the next place
     * call.
     */
    private final double[] mj = new double[9], mp = new double[9], tmp = new double[3];

    /**
     * Face normals by face index: -y, +y, -z, +z, -x, +x; faces(), wreck(), SHADE and CORN all use
     * this order.
     */
    private static final int[][] NRM = {{0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}};
    /**
     * Brightness per face in NRM order: top full, bottom half, z sides 0.8, x sides 0.6.
     */
    private static final float[] SHADE = {0.5f, 1f, 0.8f, 0.8f, 0.6f, 0.6f};
    /**
     * For each face, four corners of the unit cube as 0/1 (x, y, z) triples in vertex order;
     * wreck() shifts them by -0.5 and scales by the drawn block width. Face 1 (+y), for example,
     * lists (0,1,0), (1,1,0), (1,1,1), (0,1,1), all with y = 1.
     */
    private static final int[][] CORN = {
            {0, 0, 1, 1, 0, 1, 1, 0, 0, 0, 0, 0}, {0, 1, 0, 1, 1, 0, 1, 1, 1, 0, 1, 1},
            {1, 1, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0}, {0, 1, 1, 1, 1, 1, 1, 0, 1, 0, 0, 1},
            {0, 1, 0, 0, 1, 1, 0, 0, 1, 0, 0, 0}, {1, 1, 1, 1, 1, 0, 1, 0, 0, 1, 0, 1}};

    /**
     * Resolves the rift frame, then for each wreck its plan, camera direction, grid origin and
     * visible faces, and finally the ship's burning blocks; all of this is fixed for the whole
     * effect.
     */
    public TimeRiftFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.TIME_RIFT, target, dir, seed, power, caster);
        dh = TimeRiftLayouts.dirH(dir);
        side = Layouts.side(dh);
        light = keyLight();
        gy = ground(target.x, target.z, target.y);
        ground0 = new Vec3(target.x, gy, target.z);
        rift = TimeRiftLayouts.rift(target, dh, power);
        rn = TimeRiftLayouts.riftNormal(dh);
        ru = side;
        // rv is the normalized cross product of rn and ru, so it is perpendicular to both and the
        // rift quad is spanned by ru and rv.
        rv = rn.cross(ru).normalize();
        for (int k = 0; k < N; k++) {
            Vec3 s = TimeRiftLayouts.spot(target, dh, k, power);
            plan[k] = TimeRiftLayouts.planCached(k, seed, power, dh);
            // Camera offset directions come from the snapped heading.
            Vec3 sd = TimeRiftLayouts.snapped(dh);
            Vec3 ss = Layouts.side(sd);
            // Wreck 0 is viewed from -(side + heading), wreck 1 from (side - heading), wreck 2
            // from (heading - 0.8·side); each is normalized so that camera() can scale it by a
            // distance.
            out[k] = (k == 0 ? ss.scale(-1).subtract(sd) : k == 1 ? ss.subtract(sd) : sd.subtract(ss.scale(0.8)))
                    .normalize();
            // floor, not an int cast, so negative coordinates round down to the block that
            // contains them, e.g. -0.3 gives -1.
            bx[k] = (int) Math.floor(s.x);
            bz[k] = (int) Math.floor(s.z);
            // Without a loaded level, both the crash height and the grid base fall back to the
            // target's ground height; with one, the grid base comes from restBase, which takes the
            // plan and the world columns into account.
            if (mc.level == null) {
                spot[k] = new Vec3(s.x, gy, s.z);
                by[k] = (int) Math.floor(gy) - 1;
            } else {
                // One block above the top of the ground column.
                spot[k] = new Vec3(s.x, TimeRiftLayouts.groundTop(mc.level, bx[k], bz[k], target.y) + 1, s.z);
                by[k] = TimeRiftLayouts.restBase(mc.level, plan[k], bx[k], bz[k], target.y);
            }
            // Must come after plan[k] is set, since faces reads it.
            faces(k);
        }
        // Runs once after the loop because it needs plan[1].
        burn();
    }

    /** Visible faces of a wreck: one quad per block side facing outward. */
    private void faces(int k) {
        // Sorts out which block faces can be seen: it rasterizes the plan into a dense grid over
        // its bounding box, then for each of a block's six neighbours decides whether the face
        // between them is drawn.
        TimeRiftLayouts.WreckPlan p = plan[k];
        // Inclusive extents of the bounding box, e.g. minX 2 and maxX 4 give sx = 3.
        int sx = p.maxX - p.minX + 1, sy = p.maxY - p.minY + 1, sz = p.maxZ - p.minZ + 1;
        // Cell index is ((x·sy + y)·sz + z) on local coordinates; with sy = 2 and sz = 4, the
        // local cell (1, 0, 2) lands at (1·2 + 0)·4 + 2 = 10. -1 marks an empty cell, and if two
        // blocks share a cell the later one wins.
        int[] grid = new int[sx * sy * sz];
        Arrays.fill(grid, -1);
        for (int i = 0; i < p.n; i++) {
            grid[((p.x[i] - p.minX) * sy + (p.y[i] - p.minY)) * sz + (p.z[i] - p.minZ)] = i;
        }
        // Starts at two faces per block and doubles when full, so nf[k] rather than the array
        // length bounds the valid entries.
        int[] fb = new int[p.n * 2];
        byte[] ff = new byte[fb.length];
        int c = 0;
        for (int i = 0; i < p.n; i++) {
            for (int f = 0; f < 6; f++) {
                int x = p.x[i] + NRM[f][0], y = p.y[i] + NRM[f][1], z = p.z[i] + NRM[f][2];
                // A neighbour outside the bounding box counts as empty, so faces on the box's
                // outer layer are always kept.
                int j = x >= p.minX && x <= p.maxX && y >= p.minY && y <= p.maxY
                        && z >= p.minZ && z <= p.maxZ
                        ? grid[((x - p.minX) * sy + (y - p.minY)) * sz + (z - p.minZ)] : -1;
                // A face stays visible next to empty space, another part, or a material 7 block.
                if (j < 0 || p.part[j] != p.part[i] || p.mat[j] == 7) {
                    if (c == fb.length) {
                        fb = Arrays.copyOf(fb, c * 2);
                        ff = Arrays.copyOf(ff, c * 2);
                    }
                    fb[c] = i;
                    ff[c++] = (byte) f;
                }
            }
        }
        fBlock[k] = fb;
        fFace[k] = ff;
        nf[k] = c;
    }

    /** Picks burnable blocks of the ship with an open top to carry fire and smoke. */
    private void burn() {
        // Only wreck 1, the ship, burns; up to 64 of its blocks are chosen.
        TimeRiftLayouts.WreckPlan p = plan[1];
        // Packed coordinates of every ship block, used to test whether the cell above a candidate
        // is free.
        HashSet<Long> filled = new HashSet<>();
        for (int i = 0; i < p.n; i++) {
            filled.add(key(p.x[i], p.y[i], p.z[i]));
        }
        int[] out = new int[64];
        int c = 0;
        for (int i = 0; i < p.n && c < out.length; i++) {
            byte m = p.mat[i];
            // Only materials 10, 2 and 1 qualify, and only when nothing in the plan sits directly
            // above.
            if ((m == 10 || m == 2 || m == 1)
                    && !filled.contains(key(p.x[i], p.y[i] + 1, p.z[i]))) {
                // A value fixed by seed and block index, so the same blocks burn in every frame
                // and on every client with the same seed.
                double h = MultiverseLayouts.hash(seed, 900, i);
                // Material 10 is kept unless h exceeds 0.8, the other two only unless h exceeds
                // 0.12; h = 0.5 keeps a material 10 block and drops a material 2 block.
                if (m == 10 ? !(h > 0.8) : !(h > 0.12)) out[c++] = i;
            }
        }
        burning = Arrays.copyOf(out, c);
    }

    /**
     * Packs the low 16 bits of each coordinate into one long, x highest; (1, 2, 3) becomes
     * 0x000100020003 and -1 becomes 0xFFFF. Coordinates that differ by a multiple of 65536
     * collide, which plan-local coordinates stay far from.
     */
    private static long key(int x, int y, int z) {
        return ((long) (x & 0xFFFF) << 32) | ((long) (y & 0xFFFF) << 16) | (z & 0xFFFF);
    }

    private void looks() {
        // Built on the first render only; afterwards looks and wreckBits are reused.
        if (looks != null) return;
        looks = new BlockLook[12];
        for (int m = 0; m < looks.length; m++) {
            // Every material's look is fetched with spot[0] as its position, whatever wreck uses
            // it.
            looks[m] = BlockLook.of(TimeRiftLayouts.IDS[m], spot[0].x, spot[0].y, spot[0].z);
        }
        // Debris palettes for each wreck's crash.
        wreckBits[0] = BlockDebris.of(spot[0], "minecraft:bone_block", "minecraft:bone_block",
                "minecraft:quartz_block");
        wreckBits[1] = BlockDebris.of(spot[1], "minecraft:spruce_planks", "minecraft:dark_oak_planks",
                "minecraft:spruce_log", "minecraft:magma_block");
        wreckBits[2] = BlockDebris.of(spot[2], "minecraft:iron_block", "minecraft:lapis_block",
                "minecraft:glass", "minecraft:quartz_block");
    }

    /**
     * Half-width of the rift along ru: grows over ticks 2 to 21.6 up to 21·power, then shrinks
     * with collapse().
     */
    private double riftU(float time) {
        return 21.0 * power * smooth(ramp(time, 2, 21.6f)) * collapse(time);
    }

    /**
     * Half-height along rv: zero before tick 2, then held to at least 0.06 of its full height, so
     * the rift first shows as a thin slit and widens over ticks 10.8 to 36.
     */
    private double riftV(float time) {
        return 21.0 * power * Math.max(0.06, smooth(ramp(time, 10.8f, 36))) * collapse(time)
                * (time < 2 ? 0 : 1);
    }

    /** The rift shrinks away between ticks 396 and 420. */
    private float collapse(float time) {
        // Cubic falloff: halfway through the collapse c = 0.5 gives 1 - 0.125 = 0.875, so most of
        // the shrinking happens in the last few ticks.
        float c = ramp(time, 396, 420);
        return 1 - c * c * c;
    }

    /**
     * Returns the first wreck whose 18-tick rewind window [REW[k], REW[k] + 18) contains time, or
     * -1; onTick's end-of-rewind events at rew + 18 use the same length.
     */
    private int rewinding(float time) {
        for (int k = 0; k < N; k++) {
            if (time >= TimeRiftLayouts.REW[k] && time < TimeRiftLayouts.REW[k] + 18) return k;
        }
        return -1;
    }

    @Override
    protected void onTick(int age) {
        // Opening at age 1: tear and beacon sounds and a gold flash at the rift.
        if (age == 1) {
            filmSound(AstralSounds.TR_TEAR, 1, 1);
            filmSound(SoundEvents.BEACON_ACTIVATE, 0.5f, 1);
            FxManager.flash(0.4f, GOLD, rift);
        }
        // Every fourth tick before 36 the shake grows with age, from 2 at age 0 to about 4.67 at
        // age 32.
        if (age < 36 && age % 4 == 0) FxManager.shake(2 + age / 12f, rift);
        if (age == 36) filmSound(AstralSounds.TR_CLOCK, 1, 0.8f);

        // A clock tick every 10 ticks between 132 and 396; every other one, on multiples of 20,
        // uses 0.8 instead of 1 as its second argument.
        if (age > 132 && age < 396 && age % 10 == 0) {
            filmSound(AstralSounds.TR_TICK, age % 20 == 0 ? 0.8f : 1, 0.5f);
        }
        // World scanning for laid blocks runs only every fifth tick to keep its cost down.
        if (age % 5 == 0) checkLaid(age);
        for (int k = 0; k < N; k++) {
            // Each wreck's schedule: the tick it leaves the rift, the tick it hits the ground and
            // the tick its rewind starts.
            int drop = TimeRiftLayouts.DROP[k], land = TimeRiftLayouts.LAND[k], rew = TimeRiftLayouts.REW[k];
            if (age == drop) {
                FxManager.flash(0.35f, BRIGHT, rift);
                FxManager.shake(5, rift);
                filmSound(AstralSounds.TR_FALL, 1, 1);
                filmSound(SoundEvents.WITHER_SHOOT, 0.5f, 0.7f);
            }
            if (age > drop && age < land) {
                // Each wreck has its own sounds while it falls.
                int t = age - drop;
                // While the ship falls, a cannon sound every 5 ticks from t = 2, its second
                // argument cycling 0.9, 1.0, 1.1 with t % 3.
                if (k == 1 && t % 5 == 2) {
                    filmSound(AstralSounds.TR_CANNON, 0.9f + t % 3 * 0.1f, 0.6f);
                    FxManager.shake(2, null);
                }
                if (k == 2 && t % 6 == 0) filmSound(AstralSounds.RAY_ZAP, 0.8f + t * 0.01f, 0.6f);
                if (k == 0 && t % 8 == 0) filmSound(SoundEvents.SKELETON_AMBIENT, 0.4f, 0.8f);
            }
            if (age == land) {
                FxManager.flash(1, BRIGHT, spot[k]);
                FxManager.shake(18, spot[k]);
                filmSound(AstralSounds.TR_CRASH, 1, 1);
                filmSound(SoundEvents.GENERIC_EXPLODE.value(), 0.5f, 0.6f);
                filmSound(k == 0 ? SoundEvents.BONE_BLOCK_BREAK
                        : k == 1 ? SoundEvents.WOOD_BREAK : SoundEvents.ANVIL_LAND, 0.5f, 1);
                if (k == 2) filmSound(SoundEvents.GLASS_BREAK, 0.6f, 1);
            }
            // An orange flash that fades over the nine ticks after landing, e.g. 0.6 · 0.5 = 0.3
            // at land + 5.
            if (age > land && age < land + 10) FxManager.flash(0.6f * (1 - (age - land) / 10f), FIRE, spot[k]);
            if (age == rew) {
                filmSound(AstralSounds.TR_REWIND, 1, 1);
                FxManager.flash(0.5f, GOLD, spot[k]);
                FxManager.shake(6, spot[k]);
            }
            // End of the rewind window, 18 ticks after it starts.
            if (age == rew + 18) {
                FxManager.shake(8, spot[k]);
                filmSound(SoundEvents.GENERIC_EXPLODE.value(), 0.6f, 0.6f);
                filmSound(AstralSounds.TR_CLOCK, 1, 0.7f);
            }
        }
        // 396 and 420 mark the start and end of the collapse, the same ticks collapse() uses.
        if (age == 396) {
            filmSound(SoundEvents.BEACON_DEACTIVATE, 0.5f, 1);
            filmSound(AstralSounds.TR_IMPLODE, 1, 1);
        }
        if (age > 396 && age < 420) {
            // Every other tick during the collapse the shake grows from 2, reaching 7.5 at age
            // 418.
            if (age % 2 == 0) FxManager.shake(2 + (age - 396) / 4f, rift);
        }
        if (age == 420) {
            FxManager.flash(1, WHITE, ground0);
            FxManager.shake(26, ground0);
            filmSound(SoundEvents.GENERIC_EXPLODE.value(), 0.45f, 1);
            filmSound(AstralSounds.TR_CRASH, 0.8f, 0.8f);
            filmSound(SoundEvents.TRIDENT_THUNDER.value(), 0.6f, 1);
            filmSound(SoundEvents.BELL_RESONATE, 0.6f, 1);
        }
        // Ticks since the final impact at 420.
        int ti = age - 420;
        // A gold flash that fades over 15 ticks after impact.
        if (ti > 0 && ti < 16) FxManager.flash(0.8f * (1 - ti / 16f), GOLD, ground0);
        // Every 6 ticks up to ti = 54, the shake falls from 8 (down to 2.6 at 54) while the tick
        // sound's second argument rises.
        if (ti > 0 && ti < 60 && ti % 6 == 0) {
            FxManager.shake(8 - ti / 10f, ground0);
            filmSound(AstralSounds.TR_TICK, 0.6f + ti * 0.008f, 0.6f);
        }
    }

    /** Marks wreck blocks that already stand in the world, so they are no longer drawn. */
    private void checkLaid(int age) {
        // No world means nothing can be laid, so every wreck keeps being drawn in full.
        if (mc.level == null) return;
        // Materials are resolved from their ids once and then reused.
        if (matBlock == null) {
            matBlock = new Block[12];
            for (int m = 0; m < matBlock.length; m++) {
                matBlock[m] = BuiltInRegistries.BLOCK.getValue(Identifier.parse(TimeRiftLayouts.IDS[m]));
            }
        }
        for (int k = 0; k < N; k++) {
            // A wreck is checked only from 30 ticks after its landing.
            if (age < TimeRiftLayouts.LAND[k] + 30) continue;
            TimeRiftLayouts.WreckPlan p = plan[k];
            // Allocated on the first check; from then on wreck() starts skipping blocks marked
            // here.
            if (laid[k] == null) laid[k] = new boolean[p.n];
            if (nLaid[k] >= p.n) continue;
            boolean[] l = laid[k];
            for (int i = 0; i < p.n; i++) {
                if (l[i]) continue;
                // World position = grid origin + local offset; this is the block the textured cube
                // covers at rest, since pose then puts the pivot at origin + pivot and the block
                // centre at origin + x + 0.5. A mark is never cleared, even if the world block
                // later changes.
                if (mc.level.getBlockState(probe.set(bx[k] + p.x[i], by[k] + p.y[i], bz[k] + p.z[i]))
                        .is(matBlock[p.mat[i]])) {
                    l[i] = true;
                    nLaid[k]++;
                }
            }
        }
    }

    @Override
    public String caption(float time) {
        // Before the first drop, the opening caption.
        if (time < TimeRiftLayouts.DROP[0]) return "caption.astralordnance.time_rift_open";
        // From tick 396 the collapse caption, from 420 the impact caption; these win over all
        // others.
        if (time >= 396) return time < 420
                ? "caption.astralordnance.time_rift_collapse" : "caption.astralordnance.impact";
        // A rewind in progress overrides the wreck caption.
        if (rewinding(time) >= 0) return "caption.astralordnance.time_rift_rewind";
        // Scans backwards so the most recently dropped wreck names the caption; once the first
        // drop has passed, k = 0 always matches.
        for (int k = N - 1; k >= 0; k--) if (time >= TimeRiftLayouts.DROP[k]) {
            return k == 0 ? "caption.astralordnance.time_rift_bones"
                    : k == 1 ? "caption.astralordnance.time_rift_ship" : "caption.astralordnance.time_rift_station";
        }
        return null;
    }

    @Override
    public CameraShot camera(float time) {
        // No camera override for the first three ticks.
        if (time < 3) return null;
        float blend = filmBlend(time, 3, 12, 24);
        double p = power;

        // Opening: push in and rise while the rift tears open.
        if (time < TimeRiftLayouts.DROP[0] + 14) {
            // The push-in runs from tick 3 until 14 ticks after the first drop: the camera moves
            // from 56 to 44 blocks behind (times power) and rises from 5 to 15, while its target
            // climbs from 6 below the rift up to the rift.
            float f = smooth(ramp(time, 3, TimeRiftLayouts.DROP[0] + 14));
            double behind = 56 - 12 * f;
            Vec3 pos = clearOfGround(ground0.add(dh.scale(-behind * p)).add(side.scale(12 * p))
                    .add(0, (5 + 10 * f) * p, 0), 2);
            return CameraShot.look(pos, rift.add(0, -6 * p * (1 - f), 0), blend);
        }

        // Each wreck owns the time from its drop to the next wreck's drop, or to 396 for the last;
        // finished segments are skipped, so the first unfinished one picks the shot.
        for (int k = 0; k < N; k++) {
            int drop = TimeRiftLayouts.DROP[k], land = TimeRiftLayouts.LAND[k], rew = TimeRiftLayouts.REW[k];
            int next = k + 1 < N ? TimeRiftLayouts.DROP[k + 1] : 396;
            if (time >= next) continue;
            Vec3 o = out[k];
            // A wide view on the rift for the first 14 ticks after a drop, the camera set back
            // along -dh and offset against the wreck's direction.
            if (time < drop + 14) {
                Vec3 pos = clearOfGround(ground0.add(dh.scale(-62 * p)).add(o.scale(-12 * p))
                        .add(0, 8 * p, 0), 3);
                return CameraShot.look(pos, rift.add(rn.scale(10 * p)), blend);
            }
            // The fall: follow the wreck, closing in as it nears the ground.
            if (time < land + 3) {
                // pose is clamped to the landing time so the framing holds at rest during the
                // three ticks after landing; render calls pose for every wreck before drawing, so
                // the values written here are overwritten there.
                pose(k, Math.min(time, land));
                Vec3 at = new Vec3(px[k], py[k], pz[k]);
                float f = TimeRiftLayouts.fall(k, time);
                // Distance shrinks from 80·power at the start of the fall (f = 0) to 50·power at
                // landing (f = 1), and height above the wreck from 14 to 3.
                double dist = (50 + 30 * (1 - f) * (1 - f)) * p;
                Vec3 off = o.scale(dist).add(0, (14 - 11 * f) * p, 0);
                Vec3 pos = clearOfGround(at.add(off), 3);
                return CameraShot.look(pos, at.add(0, -3 * p * f, 0), blend);
            }
            // After the crash, hold wide and high over the wreck.
            if (time < rew) {
                // Between land + 3 and rew the camera eases out from 86 to 98 blocks and up from
                // 28 to 36 (times power), looking at a point 18 to 22 above the spot.
                float f = smooth(ramp(time, land + 3, rew));
                Vec3 pos = clearOfGround(spot[k].add(o.scale((86 + 12 * f) * p))
                        .add(0, (28 + 8 * f) * p, 0), 4);
                return CameraShot.look(pos, spot[k].add(0, (18 + 4 * f) * p, 0), blend);
            }
            // During the rewind and 10 ticks after, a closer shot also pushed sideways; sd is o
            // turned 90 degrees about the vertical axis.
            if (time < rew + 18 + 10) {
                float f = smooth(ramp(time, rew, rew + 18 + 10));
                Vec3 sd = new Vec3(-o.z, 0, o.x);
                Vec3 pos = clearOfGround(spot[k].add(o.scale((46 - 6 * f) * p))
                        .add(sd.scale((14 + 8 * f) * p)).add(0, (10 + 4 * f) * p, 0), 3);
                return CameraShot.look(pos, spot[k].add(0, 12 * p, 0), blend);
            }
            // Back out toward the rift until the next drop.
            if (k < N - 1) {
                // Between a rewind and the next drop the camera returns behind the rift, its
                // target rising from 34·power below the rift to 8·power below.
                float f = smooth(ramp(time, rew + 18 + 10, next));
                Vec3 pos = clearOfGround(ground0.add(dh.scale(-(78 - 10 * f) * p)).add(o.scale(-14 * p))
                        .add(0, (12 + 6 * f) * p, 0), 3);
                return CameraShot.look(pos, rift.add(0, -26 * p * (1 - f) - 8 * p, 0), blend);
            }
            // The last wreck's segment ends in a high wide view of the whole area until the
            // collapse at 396.
            float f = smooth(ramp(time, rew + 18 + 10, next));
            Vec3 pos = clearOfGround(ground0.add(dh.scale(-(118 - 12 * f) * p)).add(side.scale((10 + 20 * f) * p))
                    .add(0, (46 + 10 * f) * p, 0), 4);
            return CameraShot.look(pos, ground0.add(dh.scale(10 * p)).add(0, 22 * p, 0), blend);
        }

        // Collapse: low view, turning from the rift toward the ground.
        if (time < 422) {
            // The collapse shot turns its target 45% of the way from the rift toward a point
            // 20·power above the ground.
            float f = smooth(ramp(time, 396, 420));
            Vec3 pos = clearOfGround(ground0.add(dh.scale(-(56 - 10 * f) * p)).add(side.scale(-10 * p))
                    .add(0, 4 * p, 0), 2);
            return CameraShot.look(pos, Sky.lerp(rift, ground0.add(0, 20 * p, 0), f * 0.45), blend);
        }

        // Impact: wide pull back over the ground.
        if (time < 462) {
            // From 422 to 462 the camera pulls back from 96 to 120 blocks and rises from 18 to 40
            // (times power).
            float f = smooth(ramp(time, 422, 462));
            Vec3 pos = clearOfGround(ground0.add(dh.scale(-(96 + 24 * f) * p)).add(side.scale((26 - 14 * f) * p))
                    .add(0, (18 + 22 * f) * p, 0), 4);
            return CameraShot.look(pos, ground0.add(0, (30 + 6 * f) * p, 0), blend);
        }

        // Final shot: rise away from the ship's wreck.
        float f = smooth(ramp(time, 462, 500));
        // The closing shot rises over the ship's crash spot, its target sliding from 25% to 65% of
        // the way toward the impact point.
        Vec3 g = spot[1];
        Vec3 o = out[1];
        Vec3 sd = new Vec3(-o.z, 0, o.x);
        Vec3 pos = clearOfGround(g.add(o.scale((44 + 30 * f) * p)).add(sd.scale((10 - 26 * f) * p))
                .add(0, (12 + 26 * f) * p, 0), 4);
        return CameraShot.look(pos, Sky.lerp(g.add(0, 8 * p, 0), ground0.add(0, 20 * p, 0), 0.25 + 0.4 * f), blend);
    }

    // ────────────────────────────────────────────────────────────────────────────
    // Wreck posture.
    // ────────────────────────────────────────────────────────────────────────────

    /** Row-major rotation matrix for angle {@code a} about the unit axis (x, y, z). */
    private static void axisAngle(double x, double y, double z, double a, double[] m) {
        // Rotation by angle a about axis (x, y, z), which must be of unit length; with axis (0, 1,
        // 0) and a = 0 this gives the identity, which pose uses for a wreck at rest.
        double c = Math.cos(a), s = Math.sin(a), t = 1 - c;
        m[0] = t * x * x + c;     m[1] = t * x * y - s * z; m[2] = t * x * z + s * y;
        m[3] = t * x * y + s * z; m[4] = t * y * y + c;     m[5] = t * y * z - s * x;
        m[6] = t * x * z - s * y; m[7] = t * y * z + s * x; m[8] = t * z * z + c;
    }

    /**
     * out = a × b for row-major 3x3 matrices; out is written while a and b are still read, so it
     * must be a different array from both.
     */
    private static void mul(double[] a, double[] b, double[] out) {
        for (int r = 0; r < 3; r++) for (int c = 0; c < 3; c++) {
            out[r * 3 + c] = a[r * 3] * b[c] + a[r * 3 + 1] * b[3 + c] + a[r * 3 + 2] * b[6 + c];
        }
    }

    /** Pose of wreck {@code k} at {@code time}. Returns false while it has not dropped yet. */
    private boolean pose(int k, float time) {
        // Fills shown, px/py/pz, sc, rot and jaw for wreck k; f is the fall progress, and f >= 1
        // counts as landed.
        float f = TimeRiftLayouts.fall(k, time);
        if (time < TimeRiftLayouts.DROP[k]) {
            shown[k] = false;
            return false;
        }
        TimeRiftLayouts.WreckPlan p = plan[k];
        // Rest position of the pivot: the grid origin plus the plan's pivot.
        double ex = bx[k] + p.pivotX, ey = by[k] + p.pivotY, ez = bz[k] + p.pivotZ;
        shown[k] = true;
        double[] m = rot[k];
        // Landed: at rest, at full scale, unrotated and with its jaw shut.
        if (f >= 1) {
            px[k] = ex; py[k] = ey; pz[k] = ez; sc[k] = 1;
            jaw[k] = 0;
            axisAngle(0, 1, 0, 0, m);
            return true;
        }
        // The fall starts 4·power in front of the rift along its normal, the same start point
        // fallSolids and fallLight use.
        Vec3 from = rift.add(rn.scale(4 * power));
        Vec3 at = TimeRiftLayouts.fallPos(from, new Vec3(ex, ey, ez), f, power);
        px[k] = at.x; py[k] = at.y; pz[k] = at.z;
        // The wreck leaves the rift at a quarter size and grows to full scale early in the fall,
        // the factor 4 compressing the growth into its first part.
        sc[k] = 0.25 + 0.75 * smooth(f * 4);
        // A tilt that dies away as the wreck reaches the ground.
        double left = Math.pow(1 - f, 1.3);
        Vec3 ax;
        double ang;
        // Each wreck tilts about its own axis built from the plan's direction vectors: wreck 0 by
        // -0.9 rad at most, wreck 1 by 0.7 rad plus a small 0.06 sway, wreck 2 by 2.2 rad.
        if (k == 0) {
            ax = new Vec3(p.bx, 0.6, p.bz).normalize();
            ang = -0.9 * left;
        } else if (k == 1) {
            ax = new Vec3(p.ax, 0.25, p.az).normalize();
            ang = 0.7 * left + Math.sin(time * 0.3) * 0.06 * left;
        } else {
            // The third wreck tumbles harder, about a mixed axis.
            ax = new Vec3(p.ax + p.bx * 0.7, 0.8, p.az + p.bz * 0.7).normalize();
            ang = 2.2 * left;
        }
        axisAngle(ax.x, ax.y, ax.z, ang, m);
        // The first wreck's jaw opens and closes while it falls.
        jaw[k] = k == 0 ? 0.30 - 0.42 * Math.abs(Math.sin(time * 0.42)) : 0;
        return true;
    }

    /**
     * Maps a plan-local point through wreck k's current pose into tmp: subtract the pivot, rotate
     * by rot[k], scale by sc[k] and add the pivot's world position. The jaw is not applied. At
     * rest the point lands on origin + local offset.
     */
    private void place(int k, double ox, double oy, double oz) {
        TimeRiftLayouts.WreckPlan p = plan[k];
        double[] m = rot[k];
        double lx = ox - p.pivotX, ly = oy - p.pivotY, lz = oz - p.pivotZ;
        double s = sc[k];
        tmp[0] = px[k] + s * (m[0] * lx + m[1] * ly + m[2] * lz);
        tmp[1] = py[k] + s * (m[3] * lx + m[4] * ly + m[5] * lz);
        tmp[2] = pz[k] + s * (m[6] * lx + m[7] * ly + m[8] * lz);
    }

    // ────────────────────────────────────────────────────────────────────────────
    // Render.
    // ────────────────────────────────────────────────────────────────────────────

    @Override
    public void render(Draw d, float time) {
        // Lazy setup, then all poses before any drawing, because every later step reads the pose
        // arrays.
        looks();
        for (int k = 0; k < N; k++) pose(k, time);
        int rw = rewinding(time);

        // Background darkening that fades in over ticks 0 to 30 and out over 420 to 500.
        float gloom = smooth(ramp(time, 0, 30)) * (1 - smooth(ramp(time, 420, 500)));
        Toon.sky(d, 0x2A1C08, 0.30f * gloom);
        if (rw >= 0) {
            float tr = time - TimeRiftLayouts.REW[rw];
            // A gold tint that peaks halfway through a rewind: tr = 9 gives sin(π/2) = 1, so 0.28.
            Toon.sky(d, GOLD, 0.28f * (float) Math.sin(Math.PI * tr / 18.0));
        }
        float ti = time - 420;
        // A bright tint that fades over the 60 ticks after impact.
        if (ti >= 0 && ti < 60) {
            Toon.sky(d, BRIGHT, 0.45f * (1 - ti / 60f));
        }

        // riftCore opens and closes its own alpha and additive batches, so it must run before the
        // solid batch starts.
        riftCore(d, time);

        // Solid pass: clock frames, ship trail, crash rubble and smoke boxes.
        d.begin(Draw.Mode.SOLID, true);
        clock(d, time);
        for (int k = 0; k < N; k++) {
            fallSolids(d, k, time);
            float tl = TimeRiftLayouts.sinceCrash(k, time);
            // For 100 ticks after each crash, two rubble layers: ground material at the spot and
            // the wreck's own palette from 3 blocks up, each with its own seed.
            if (tl >= 0 && tl < 100) {
                Sky.rubble(d, spot[k], tl, 100, Quality.count(70), 170 * power, 1.5 * power,
                        earth(), light, seed + k * 7L);
                Sky.rubble(d, spot[k].add(0, 3, 0), tl, 100, Quality.count(36), 140 * power, 1.1 * power,
                        wreckBits[k], light, seed + k * 7L + 3);
            }
        }
        // Ground rubble from the final impact.
        float tf = ti;
        // The final impact's rubble lasts 110 ticks and is larger, up to 280·power.
        if (tf >= 0 && tf < 110) {
            Sky.rubble(d, ground0, tf, 110, Quality.count(120), 280 * power, 2 * power,
                    earth(), light, seed + 999L);
        }
        // Smoke starts once the ship has landed.
        if (time >= TimeRiftLayouts.LAND[1]) smoke(d, time);
        d.end();
        // Textured block pass: only wrecks that have dropped are drawn.
        d.beginBlocks();
        for (int k = 0; k < N; k++) if (shown[k]) wreck(d, k);
        d.endBlocks();

        for (int k = 0; k < N; k++) {
            float tl = TimeRiftLayouts.sinceCrash(k, time);
            if (tl >= 0 && tl < 115) {
                Toon.plume(d, spot[k], tl, 115, 18 * power, RAMPS[k], Toon.DUST_RAMP, 0.40, light, seed + k * 11L);
            }
            if (tl >= 0 && tl < 70) {
                Toon.burst(d, spot[k], tl, 70, 12 * power, Quality.count(8), DUST, light, seed + k);
            }
        }
        if (ti >= 0 && ti < 160) {
            Toon.plume(d, ground0, ti, 160, 38 * power, Toon.GOLD_RAMP, Toon.DUST_RAMP, 0.38, light, seed + 77L);
        }
        if (ti >= 0 && ti < 80) Toon.burst(d, ground0, ti, 80, 18 * power, Quality.count(12), DUST, light, seed + 78L);

        // Additive pass last, so glows add on top of everything already drawn.
        d.begin(Draw.Mode.ADD, true);
        riftLight(d, time);
        for (int k = 0; k < N; k++) {
            fallLight(d, k, time);
            crashLight(d, k, time);
        }
        if (time >= TimeRiftLayouts.LAND[1]) fires(d, time);
        if (rw >= 0) rewindLight(d, rw, time);
        implosion(d, time);
        d.end();
    }

    // ────────────────────────────────────────────────────────────────────────────
    // The rift.
    // ────────────────────────────────────────────────────────────────────────────

    private void riftCore(Draw d, float time) {
        // Draws the dark rift quad, six rings drifting back from the aperture, and ten twinkling
        // specks inside it.
        double hu = riftU(time), hv = riftV(time);
        // Nothing is drawn until both half-sizes reach 0.05, so the zero-height rift before tick 2
        // is skipped.
        if (hu < 0.05 || hv < 0.05) return;
        Vec3 a = ru.scale(hu), b = rv.scale(hv), c = rift;
        // Dark, nearly opaque body of the rift.
        d.begin(Draw.Mode.ALPHA, true);
        // The four corners are centre ± a ± b, with a and b the half-extent vectors.
        d.quad(c.add(a).add(b), c.subtract(a).add(b), c.subtract(a).subtract(b), c.add(a).subtract(b),
                CORE, 0.95f, 0.95f, 0.95f, 0.95f);
        d.end();
        d.begin(Draw.Mode.ADD, true);

        // Receding rings behind the aperture.
        float w = TimeRiftLayouts.warped(time);
        // The rings fit inside the smaller half-size.
        double r = Math.min(hu, hv);
        for (int i = 0; i < 6; i++) {
            // Phase in [0, 1), offset by 1/6 per ring; the double modulo keeps it positive. As ph
            // grows a ring shrinks, moves 6·power back along -rn and brightens; for w = 10 and i =
            // 0, ph = 0.2 and the ring radius is 0.76·r.
            double ph = ((w * 0.02 + i / 6.0) % 1 + 1) % 1;
            double rr = r * (1 - ph) * 0.95;
            Vec3 cc = c.add(rn.scale(-ph * 6 * power));
            MultiverseFx.ringTurned(d, cc, rn, rr * 0.9, rr, i % 2 == 0 ? GOLD : DEEP,
                    0.55f * (float) ph, w * 0.03 + i * 0.5);
        }
        // Twinkling specks inside the rift.
        for (int i = 0; i < 10; i++) {
            // Hash values with fixed salts keep each speck in the same place every frame; only its
            // brightness twinkles.
            double u = MultiverseLayouts.hash(seed, 700, i) * 2 - 1;
            double v = MultiverseLayouts.hash(seed, 701, i) * 2 - 1;
            float tw = (float) (0.5 + 0.5 * Math.sin(time * 0.2 + i * 1.7));
            Vec3 p = c.add(ru.scale(u * hu * 0.8)).add(rv.scale(v * hv * 0.8)).add(rn.scale(-3 * power));
            MultiverseFx.cube(d, p.x, p.y, p.z, 0.5 * power, i % 3 == 0 ? WHITE : GOLD, 0.35f * tw);
        }
        d.end();
    }

    /** A point on the rift plane at angle {@code a}, radius {@code r} from the centre. */
    private Vec3 inPlane(double a, double r) {
        // Offset from the rift centre: cos along ru and sin along rv, so a = 0 gives ru·r and a =
        // π/2 gives rv·r.
        return ru.scale(Math.cos(a) * r).add(rv.scale(Math.sin(a) * r));
    }

    /** The rift's clock: three square frames, twelve hour marks and two hands. */
    private void clock(Draw d, float time) {
        // Draws three counter-rotating square frames, twelve hour marks on the outer one, two
        // hands and a hub, all sized from the rift's larger half-size.
        double hu = riftU(time), hv = riftV(time);
        float open = smooth(ramp(time, 6, 42));
        // Hidden until the clock has started opening and again once the collapse has shrunk the
        // rift away.
        if (open <= 0.01 || collapse(time) <= 0.01) return;
        double R = Math.max(hu, hv);
        double p = power;
        float w = TimeRiftLayouts.warped(time);
        // The frames spin faster and faster while the rift collapses.
        float cf = ramp(time, 396, 420);
        // Extra spin in radians, e.g. 0.5 of the way through the collapse gives 0.25 · 18 = 4.5
        // rad.
        double spin = cf * cf * 18;

        // Three concentric square frames around the aperture, counter-rotating.
        double[] speed = {0.018, -0.012, 0.007};
        // Frame radii grow outward: 1.14R, 1.38R + 1.2p and 1.62R + 2.4p for k = 0, 1, 2.
        int[] col = {GOLD, DEEP, GOLD};
        for (int k = 0; k < 3; k++) {
            double r = R * (1.14 + 0.24 * k) + 1.2 * p * k;
            // The base angle is scaled by open, so the frames start square to the rift; the
            // collapse spin alternates direction between frames.
            double th = (w * speed[k] + k * 0.4) * open + spin * (k % 2 == 0 ? 1 : -1);
            double t = (0.9 + 0.25 * k) * p * open;
            square(d, rift.add(rn.scale(-0.3 * k)), r, t, (0.8 + 0.3 * k) * p * open, th, col[k]);
            if (k == 2) {
                // Twelve hour marks on the outer frame, every third one larger.
                for (int i = 0; i < 12; i++) {
                    // Marks every 30 degrees around the frame.
                    double a = i * Math.PI / 6;
                    double ca = Math.cos(a), sa = Math.sin(a);
                    // Dividing by the larger of |cos| and |sin| pushes the point onto a square
                    // rather than a circle: at 45 degrees m ≈ 0.707 and the mark sits at the
                    // corner (1, 1)·(r + 2.4t); at 0 degrees it sits at (r + 2.4t, 0).
                    double m = Math.max(Math.abs(ca), Math.abs(sa));
                    double ux = ca / m * (r + t * 2.4), vy = sa / m * (r + t * 2.4);
                    // The same rotated axes as the outer frame, so the marks turn with it.
                    Vec3 u2 = inPlane(th, 1), v2 = inPlane(th + Math.PI / 2, 1);
                    Vec3 cp = rift.add(u2.scale(ux)).add(v2.scale(vy)).add(rn.scale(-0.6));
                    double s = (i % 3 == 0 ? 1.7 : 1.0) * p * open;
                    d.box(cp, u2.scale(s), rn.scale(s), v2.scale(s),
                            i % 3 == 0 ? BRIGHT : GOLD, light);
                }
            }
        }

        // Hour and minute hands, turning backwards.
        double mh = -w * 0.08, hh = -w * 0.01;
        // Both hands turn backwards, the minute hand eight times faster; the hour hand is shorter
        // and thicker and sits 0.4·power in front of the plane, the minute hand 0.8·power, so the
        // minute hand is drawn over it.
        hand(d, hh, R * 0.55, 1.1 * p * open, 0.4, DEEP);
        hand(d, mh, R * 0.88, 0.75 * p * open, 0.8, GOLD);
        d.box(rift.add(rn.scale(1.2 * p)), ru.scale(1.6 * p * open), rn.scale(0.8 * p * open),
                rv.scale(1.6 * p * open), BRIGHT, light);
    }

    /** A square frame lying in the rift plane: four bars at {@code r + t}. */
    private void square(Draw d, Vec3 c, double r, double t, double depth, double th, int rgb) {
        // The bars at ±u are given an extent of r + 2t along v and those at ±v only r along u, so
        // the first pair covers the corners and the second fits between them.
        Vec3 u = inPlane(th, 1), v = inPlane(th + Math.PI / 2, 1);
        Vec3 dn = rn.scale(depth);
        d.box(c.add(u.scale(r + t)), u.scale(t), dn, v.scale(r + 2 * t), rgb, light);
        d.box(c.subtract(u.scale(r + t)), u.scale(t), dn, v.scale(r + 2 * t), rgb, light);
        d.box(c.add(v.scale(r + t)), v.scale(t), dn, u.scale(r), rgb, light);
        d.box(c.subtract(v.scale(r + t)), v.scale(t), dn, u.scale(r), rgb, light);
    }

    /** A hand: a bar from the rift centre out to {@code len}, with a wider tip. */
    private void hand(Draw d, double a, double len, double w, double front, int rgb) {
        // Hands shorter than 0.1 are skipped.
        if (len < 0.1) return;
        Vec3 along = inPlane(a, 1), across = inPlane(a + Math.PI / 2, 1);
        Vec3 c = rift.add(along.scale(len * 0.45)).add(rn.scale(front * power));
        d.box(c, along.scale(len * 0.55), rn.scale(w * 0.5), across.scale(w), rgb, light);
        Vec3 tip = rift.add(along.scale(len)).add(rn.scale(front * power));
        d.box(tip, along.scale(w * 1.2), rn.scale(w * 0.5), across.scale(w * 1.8), rgb, light);
    }

    /**
     * Draws a flickering glow behind the rift, sparkling cubes along its four edges and a beam
     * around each drop.
     */
    private void riftLight(Draw d, float time) {
        double hu = riftU(time), hv = riftV(time);
        if (hu < 0.05) return;
        float flick = (float) (0.75 + 0.25 * Math.sin(time * 0.9));
        MultiverseFx.glow(d, rift.add(rn.scale(-1)), Math.max(hu, hv) * 2.2, GOLD, 0.35f * flick);
        // Sparkling cubes along the four edges of the rift.
        int per = Math.max(4, Quality.count(14));
        for (int e = 0; e < 4; e++) {
            // Edges 0 and 1 run along ru at ±hv; edges 2 and 3 run along rv at ±hu.
            Vec3 along = e < 2 ? ru : rv, out = e < 2 ? rv : ru;
            double half = e < 2 ? hu : hv, off = e < 2 ? hv : hu;
            double sg = e % 2 == 0 ? 1 : -1;
            for (int i = 0; i <= per; i++) {
                // u runs from -1 to 1 inclusive, so each edge gets per + 1 cubes.
                double u = (double) i / per * 2 - 1;
                double jit = MultiverseLayouts.hash(seed, 710 + e, i) * 1.4 * power;
                Vec3 p = rift.add(along.scale(u * half)).add(out.scale(sg * (off + jit * 0.5)));
                // Bright phases above 0.7 turn a cube white.
                float a = (float) (0.5 + 0.5 * Math.sin(time * 0.6 + i * 1.3 + e));
                MultiverseFx.cube(d, p.x, p.y, p.z, (0.5 + jit * 0.4) * power,
                        a > 0.7 ? WHITE : GOLD, 0.7f * a + 0.2f);
            }
        }
        // A beam out of the rift around each drop.
        for (int k = 0; k < N; k++) {
            // A beam from 6 ticks before a drop to 14 after it; the alpha ramps in, then out, e.g.
            // t = -3 and t = 7 both give 0.5.
            float t = time - TimeRiftLayouts.DROP[k];
            if (t < -6 || t > 14) continue;
            float a = t < 0 ? (t + 6) / 6f : 1 - t / 14f;
            d.tube(rift, rift.add(rn.scale(60 * power)), Math.min(hu, hv) * 0.8, Math.min(hu, hv) * 1.2, 4,
                    BRIGHT, 0.35f * a, 0);
            MultiverseFx.glow(d, rift, Math.max(hu, hv) * 1.6, WHITE, 0.5f * a);
        }
    }

    // ────────────────────────────────────────────────────────────────────────────
    // The wrecks — real block textures.
    // ────────────────────────────────────────────────────────────────────────────

    /** Draws the visible, not yet laid faces of wreck {@code k} in its current pose. */
    private void wreck(Draw d, int k) {
        // Draws each visible face that is not yet laid as a textured quad with up to two layers,
        // transforming block centres, face normals and corners by the wreck's pose, plus the jaw
        // for part 1 blocks.
        TimeRiftLayouts.WreckPlan p = plan[k];
        double[] m = rot[k];
        // h is the half-width of each drawn cube; at 0.512 rather than 0.5, each cube is drawn
        // slightly larger than one block, 1.024·s across.
        double s = sc[k], h = 0.512;
        boolean jawed = jaw[k] != 0;
        if (jawed) {
            // Jaw rotation about the horizontal axis (bx, 0, bz); mp combines it with the body
            // rotation for jaw blocks' normals and corners.
            axisAngle(p.bx, 0, p.bz, jaw[k], mj);
            mul(m, mj, mp);
        }
        Vec3 cam = d.cam;
        int[] fb = fBlock[k];
        byte[] ff = fFace[k];
        for (int e = 0; e < nf[k]; e++) {
            int i = fb[e], f = ff[e];
            // `laid` is null until checked: until then the whole wreck is drawn.
            if (laid[k] != null && laid[k][i]) continue;
            // A material without a look is skipped.
            BlockLook look = looks[p.mat[i]];
            if (look == null) continue;
            double ox = p.x[i] + 0.5, oy = p.y[i] + 0.5, oz = p.z[i] + 0.5;
            double[] q = m;
            // Jaw blocks (part 1) are first swung about the hinge in plan space; after that they
            // go through the same pivot, rotation and scale as every other block.
            if (jawed && p.part[i] == 1) {
                double hx = ox - p.hingeX, hy = oy - p.hingeY, hz = oz - p.hingeZ;
                ox = p.hingeX + mj[0] * hx + mj[1] * hy + mj[2] * hz;
                oy = p.hingeY + mj[3] * hx + mj[4] * hy + mj[5] * hz;
                oz = p.hingeZ + mj[6] * hx + mj[7] * hy + mj[8] * hz;
                q = mp;
            }
            double lx = ox - p.pivotX, ly = oy - p.pivotY, lz = oz - p.pivotZ;
            double cx = px[k] + s * (m[0] * lx + m[1] * ly + m[2] * lz);
            double cy = py[k] + s * (m[3] * lx + m[4] * ly + m[5] * lz);
            double cz = pz[k] + s * (m[6] * lx + m[7] * ly + m[8] * lz);
            int[] nr = NRM[f];
            // Face normal in world space, through the jaw-combined matrix for jaw blocks.
            double nx = q[0] * nr[0] + q[1] * nr[1] + q[2] * nr[2];
            double ny = q[3] * nr[0] + q[4] * nr[1] + q[5] * nr[2];
            double nz = q[6] * nr[0] + q[7] * nr[1] + q[8] * nr[2];
            double fx = cx + nx * s * h, fy = cy + ny * s * h, fz = cz + nz * s * h;
            // Back-face culling: a face is skipped unless the camera lies on its outward side.
            if ((cam.x - fx) * nx + (cam.y - fy) * ny + (cam.z - fz) * nz <= 0) continue;

            float l = SHADE[f];
            byte mat = p.mat[i];
            // Materials 9 and 10 stay almost fully lit on every side.
            if (mat == 9 || mat == 10) l = Math.max(l, 0.95f);
            // Per-face shading times the look's own brightness.
            l *= look.bright;
            // Blocks on another axis take their texture from a different face and turn its UVs.
            int src = f;
            // Axis 1: the ±x faces take face 1's texture and all other faces take face 2's,
            // turned. Axis 2: the ±z faces take face 1's and all others face 4's, turned.
            boolean turn = false;
            if (p.axis[i] == 1) {
                src = f >= 4 ? 1 : 2;
                turn = f < 4;
            } else if (p.axis[i] == 2) {
                src = f != 2 && f != 3 ? 4 : 1;
                turn = f != 2 && f != 3;
            }
            int[] cn = CORN[f];
            double w = 2 * h * s;
            // Each face has up to two layers, stored at index src·2 + layer, each with its own
            // tint and UV rectangle.
            for (int layer = 0; layer < look.layers[src]; layer++) {
                int kk = src * 2 + layer;
                int rgb = look.tint[kk];
                // The tint is unpacked from 0xRRGGBB and multiplied by the shading.
                float r = ((rgb >> 16) & 0xFF) / 255f * l, g = ((rgb >> 8) & 0xFF) / 255f * l, b = (rgb & 0xFF) / 255f * l;
                float u0 = look.uv[kk * 4], v0 = look.uv[kk * 4 + 1], u1 = look.uv[kk * 4 + 2], v1 = look.uv[kk * 4 + 3];
                for (int v = 0; v < 4; v++) {
                    double ax = (cn[v * 3] - 0.5) * w, ay = (cn[v * 3 + 1] - 0.5) * w, az = (cn[v * 3 + 2] - 0.5) * w;
                    double x = cx + q[0] * ax + q[1] * ay + q[2] * az;
                    double y = cy + q[3] * ax + q[4] * ay + q[5] * az;
                    double z = cz + q[6] * ax + q[7] * ay + q[8] * az;
                    // turn shifts the UV corner by one step: vertex 0 takes corner 3's UV, vertex
                    // 1 corner 0's, and so on.
                    int c = turn ? (v + 3) % 4 : v;
                    // UV corner 0 is (u0, v0), 1 is (u1, v0), 2 is (u1, v1), 3 is (u0, v1).
                    float u = c == 0 || c == 3 ? u0 : u1;
                    float vv = c < 2 ? v0 : v1;
                    d.blockVertex(x, y, z, u, vv, r, g, b);
                }
            }
        }
    }

    /** Solid debris trail and cannonballs behind the ship while it falls. */
    private void fallSolids(Draw d, int k, float time) {
        // Only the ship gets a trail, for 42 ticks after its drop.
        float t = time - TimeRiftLayouts.DROP[k];
        if (t < 0 || t > 42 || k != 1) return;
        TimeRiftLayouts.WreckPlan p = plan[k];
        Vec3 from = rift.add(rn.scale(4 * power));
        Vec3 end = new Vec3(bx[k] + p.pivotX, by[k] + p.pivotY, bz[k] + p.pivotZ);
        int n = Quality.count(26);
        for (int i = 0; i < n; i++) {
            // Piece i trails the ship by 1.3·i ticks along the 38-tick fall; at t = 20, piece 5
            // lags 6.5 ticks and sits at ft ≈ 0.355.
            float back = i * 1.3f;
            float ft = (t - back) / 38f;
            // Pieces just leaving the rift or already past the end are skipped.
            if (ft < 0.05 || ft > 1) continue;
            Vec3 c = TimeRiftLayouts.fallPos(from, end, ft, power);
            // Pieces further back are bigger and drawn in lighter greys.
            double sz = (1.1 + back * 0.16) * power;
            double jx = (MultiverseLayouts.hash(seed, 720, i) - 0.5) * 8 * power;
            double jz = (MultiverseLayouts.hash(seed, 721, i) - 0.5) * 8 * power;
            int g = i < 4 ? 0x6A5A50 : i < 12 ? 0x707078 : 0x9A9AA2;
            Vec3 at = c.add(jx, back * 0.4 + 3, jz);
            // Pieces within 20 blocks of the camera (400 = 20²) are skipped.
            if (at.distanceToSqr(d.cam) < 400) continue;
            double sp = back * 0.1 + i;
            Vec3 hx = new Vec3(Math.cos(sp), 0, Math.sin(sp)).scale(sz);
            d.box(at, hx, new Vec3(0, sz, 0), new Vec3(-Math.sin(sp), 0, Math.cos(sp)).scale(sz),
                    g, light);
        }
        // Cannonballs fired from the muzzles on a short arc.
        if (t > 38) return;
        // Each muzzle takes five values: local x, y, z, then a horizontal direction dx, dz.
        double[] mz = p.muzzles;
        int cannons = mz.length / 5;
        for (int c = 0; c < cannons; c++) {
            // Start tick of the latest shot, on a 5-tick cycle staggered by 2 ticks per cannon: at
            // t = 13 cannon 1 fires at 13 (age 0) and cannon 0 fired at 10 (age 3).
            int shot = (int) ((t + c * 2) / 5) * 5 - c * 2;
            float age = t - shot;
            // No shot starts before tick 2, and each ball flies for 10 ticks.
            if (shot < 2 || age < 0 || age > 10) continue;
            place(k, mz[c * 5], mz[c * 5 + 1], mz[c * 5 + 2]);
            double[] m = rot[k];
            // Only the horizontal terms of the rotation turn the muzzle direction, so the ball
            // follows the ship's heading and ignores its pitch.
            double ddx = m[0] * mz[c * 5 + 3] + m[2] * mz[c * 5 + 4];
            double ddz = m[6] * mz[c * 5 + 3] + m[8] * mz[c * 5 + 4];
            double sp = 2.2 * power * age;
            // Height follows 0.2·age - 0.04·age²: highest at age 2.5, back at muzzle height at 5,
            // and 2 below it at 10.
            Vec3 b = new Vec3(tmp[0] + ddx * sp, tmp[1] + 0.2 * age - 0.04 * age * age,
                    tmp[2] + ddz * sp);
            double r = 0.6 * power;
            d.box(b, new Vec3(r, 0, 0), new Vec3(0, r, 0), new Vec3(0, 0, r), 0x202024, light);
        }
    }

    /** Glowing rings along the fall path, and each wreck's own lights while it falls. */
    private void fallLight(Draw d, int k, float time) {
        // Draws seven fading rings along the path behind the falling wreck, a glow around it and
        // wreck-specific lights: muzzle flashes for the ship, sparks for the third wreck, and a
        // glow ahead of the first wreck's jaw hinge.
        float t = time - TimeRiftLayouts.DROP[k];
        if (t < 0 || t > 38) return;
        TimeRiftLayouts.WreckPlan p = plan[k];
        Vec3 from = rift.add(rn.scale(4 * power));
        Vec3 end = new Vec3(bx[k] + p.pivotX, by[k] + p.pivotY, bz[k] + p.pivotZ);
        // Ring i lags 2.2·i ticks; once one lags past the drop, every later one does too, so the
        // loop stops.
        for (int i = 1; i <= 7; i++) {
            float ft = (t - i * 2.2f) / 38f;
            if (ft < 0) break;
            Vec3 c = TimeRiftLayouts.fallPos(from, end, ft, power);
            // The ring faces along the path, found from a point 0.02 further on, capped at the
            // path's end.
            Vec3 c2 = TimeRiftLayouts.fallPos(from, end, Math.min(1.0, ft + 0.02), power);
            Vec3 v = c2.subtract(c);
            // A zero-length step would give no direction, so that ring is skipped.
            if (v.lengthSqr() < 1.0E-6) continue;
            // Rings shrink toward the back and scale with the wreck's current size.
            double r = (9 - i * 0.6) * power * sc[k];
            float a = 0.30f * (1 - i / 8f);
            MultiverseFx.ringTurned(d, c, v.normalize(), r * 0.88, r, i % 2 == 0 ? GOLD : BRIGHT, a,
                    i * 0.3 + time * 0.05);
        }
        Vec3 o = new Vec3(px[k], py[k], pz[k]);
        MultiverseFx.glow(d, o, 26 * power * sc[k], GOLD, 0.18f);
        if (k == 1) {
            // Muzzle flashes.
            double[] mz = p.muzzles;
            int cannons = mz.length / 5;
            double[] m = rot[k];
            for (int c = 0; c < cannons; c++) {
                int shot = (int) ((t + c * 2) / 5) * 5 - c * 2;
                float age = t - shot;
                // The same shot schedule as the cannonballs; each flash lasts 5 ticks.
                if (shot < 2 || age < 0 || age > 5) continue;
                place(k, mz[c * 5], mz[c * 5 + 1], mz[c * 5 + 2]);
                double ddx = m[0] * mz[c * 5 + 3] + m[2] * mz[c * 5 + 4];
                double ddz = m[6] * mz[c * 5 + 3] + m[8] * mz[c * 5 + 4];
                float a = 1 - age / 5f;
                // The flash sits 1.5 blocks out along the muzzle direction, and its cubes spread
                // further out as it ages.
                Vec3 f0 = new Vec3(tmp[0] + ddx * 1.5, tmp[1], tmp[2] + ddz * 1.5);
                MultiverseFx.glow(d, f0, 4.5 * power, FIRE, 0.8f * a);
                for (int j = 0; j < 4; j++) {
                    double s = (1 + j * 1.2) * age * 0.5 * power;
                    MultiverseFx.cube(d, f0.x + ddx * s, f0.y + j * 0.2, f0.z + ddz * s,
                            (0.9 - j * 0.15) * power, j == 0 ? WHITE : FIRE, 0.8f * a);
                }
            }
        } else if (k == 2) {
            // Flickering electric sparks.
            double[] sp = p.sparks;
            // Spark points come as x, y, z triples in plan space.
            for (int j = 0; j < sp.length / 3; j++) {
                place(k, sp[j * 3], sp[j * 3 + 1], sp[j * 3 + 2]);
                // Hashed on the whole tick, so each spark's flicker changes once per tick; below
                // 0.35 it is dark.
                float fl = (float) MultiverseLayouts.hash(seed, (int) time, j);
                if (fl < 0.35) continue;
                MultiverseFx.glow(d, new Vec3(tmp[0], tmp[1], tmp[2]), 3 * power, SPARK, 0.7f * fl);
                for (int q = 0; q < 5; q++) {
                    double a = MultiverseLayouts.hash(seed, 730 + q, (int) time + j) * Math.PI * 2;
                    double u = MultiverseLayouts.hash(seed, 740 + q, (int) time + j);
                    double r = (1 + 3 * u) * power;
                    MultiverseFx.cube(d, tmp[0] + Math.cos(a) * r, tmp[1] + (u - 0.3) * 3 * power,
                            tmp[2] + Math.sin(a) * r, 0.25 * power, q % 2 == 0 ? WHITE : SPARK, 0.9f);
                }
            }
        } else {
            // A glow ahead of the jaw hinge.
            TimeRiftLayouts.WreckPlan sp = p;
            // The glow point is set forward of the hinge along (ax, az) and above it, scaled by
            // planPower, then posed with place.
            double s = sp.hingeY + 2.6 * TimeRiftLayouts.planPower(power) * 1.25;
            double ex = sp.hingeX + 2.5 * TimeRiftLayouts.planPower(power) * 1.25 * sp.ax;
            double ez = sp.hingeZ + 2.5 * TimeRiftLayouts.planPower(power) * 1.25 * sp.az;
            place(k, ex, s, ez);
            MultiverseFx.glow(d, new Vec3(tmp[0], tmp[1], tmp[2]), 3.5 * power, GOLD, 0.8f);
        }
    }

    // ────────────────────────────────────────────────────────────────────────────
    // Smoke, fire and crash light.
    // ────────────────────────────────────────────────────────────────────────────

    /** Smoke columns rising from the burning blocks of the ship. */
    private void smoke(Draw d, float time) {
        // Smoke columns rise from the ship's burning blocks at their resting world positions and
        // fade out between 460 and 500.
        int k = 1;
        float t = time - TimeRiftLayouts.LAND[k];
        float fade = 1 - ramp(time, 460, 500);
        if (fade <= 0) return;
        TimeRiftLayouts.WreckPlan p = plan[k];
        // At most 22 columns, further cut by quality.
        int n = Math.min(burning.length, Quality.count(22));
        for (int j = 0; j < n; j++) {
            int i = burning[j];
            // Each column cycles over 50 to 80 ticks with its own phase offset.
            double period = 50 + 30 * MultiverseLayouts.hash(seed, 750, j);
            double ph = ((t + MultiverseLayouts.hash(seed, 751, j) * period) % period) / period;
            // A puff whose cycle would have begun before landing is not drawn yet; with a 60-tick
            // period, t = 10 and an offset of 0.5, ph ≈ 0.67 and 10 < 40, so it is skipped.
            if (t < ph * period) continue;
            // The puff sways sideways and drifts toward +z as it rises 22·power per cycle,
            // starting 2 above the block.
            double x = bx[k] + p.x[i] + 0.5 + Math.sin(ph * 5 + j) * 1.5;
            double z = bz[k] + p.z[i] + 0.5 + ph * 4 * power;
            double y = by[k] + p.y[i] + 2 + ph * 22 * power;
            double s = (0.5 + 1.6 * ph) * power * fade;
            double cx = x - d.cam.x, cy = y - d.cam.y, cz = z - d.cam.z;
            // Puffs within 20 blocks of the camera are skipped.
            if (cx * cx + cy * cy + cz * cz < 400) continue;
            d.box(new Vec3(x, y, z), new Vec3(s, 0, 0), new Vec3(0, s, 0), new Vec3(0, 0, s),
                    ph < 0.3 ? 0x4A4240 : 0x7A7A80, light);
        }
    }

    /** Flames on the burning blocks of the ship. */
    private void fires(Draw d, float time) {
        // Draws two flame cubes above each burning ship block, placed through the pose so they
        // move with the wreck, plus a glow on every fourth.
        int k = 1;
        if (!shown[k]) return;
        // Dims to 30% between 440 and 500 rather than vanishing.
        float fade = 1 - 0.7f * ramp(time, 440, 500);
        TimeRiftLayouts.WreckPlan p = plan[k];
        // Quality may cut how many burning blocks get flames.
        int n = Math.min(burning.length, Quality.count(burning.length));
        for (int j = 0; j < n; j++) {
            int i = burning[j];
            // Two flickering flame cubes above each burning block.
            for (int f = 0; f < 2; f++) {
                double fl = 0.5 + 0.5 * Math.sin(time * 0.7 + j * 2.1 + f * 1.7);
                place(k, p.x[i] + 0.5, p.y[i] + 1.2 + f * 0.9 + fl * 0.4, p.z[i] + 0.5);
                MultiverseFx.cube(d, tmp[0], tmp[1], tmp[2], (0.5 - f * 0.15) * (0.7 + 0.3 * fl) * sc[k],
                        f == 0 ? FIRE : 0xFFD23C, (0.75f - f * 0.2f) * fade);
            }
            if (j % 4 == 0) {
                place(k, p.x[i] + 0.5, p.y[i] + 1.5, p.z[i] + 0.5);
                MultiverseFx.glow(d, new Vec3(tmp[0], tmp[1], tmp[2]), 3 * sc[k], FIRE, 0.3f * fade);
            }
        }
    }

    /** Each wreck's crash: flash, sparks, beam, shock rings and a clock face. */
    private void crashLight(Draw d, int k, float time) {
        // For 70 ticks after a crash: glows and sparks for 45 ticks, a beam for 16, two shock
        // rings and a clock face.
        float t = TimeRiftLayouts.sinceCrash(k, time);
        if (t < 0 || t > 70) return;
        Vec3 c = spot[k];
        double p = power;
        if (t < 45) {
            // Radius grows with the square root of time: t = 11.25 gives 22·p·0.5 = 11·p.
            double r = 22 * p * Math.sqrt(t / 45);
            float a = 1 - t / 45f;
            MultiverseFx.glow(d, c.add(0, r * 0.5, 0), r * 1.5, k == 0 ? GOLD : FIRE, 0.7f * a);
            MultiverseFx.glow(d, c.add(0, r * 0.3, 0), r * 0.7, WHITE, 0.8f * a * a);
            // Sparks on a golden-angle spiral, thrown upward.
            int n = Math.max(8, Quality.count(34));
            for (int i = 0; i < n; i++) {
                // 2.39996 rad is the golden angle, which spreads the sparks evenly around the
                // spot.
                double ang = i * 2.39996 + k;
                double up = MultiverseLayouts.hash(seed, 760 + k, i);
                double rr = r * (0.4 + 0.7 * MultiverseLayouts.hash(seed, 761 + k, i));
                MultiverseFx.cube(d, c.x + Math.cos(ang) * rr, c.y + up * r * 1.5 + 0.5,
                        c.z + Math.sin(ang) * rr, (1 + 1.6 * a) * p, i % 4 == 0 ? WHITE : i % 2 == 0 ? GOLD : FIRE,
                        0.75f * a);
            }
        }
        if (t < 16) {
            float a = 1 - t / 16f;
            d.tube(c, c.add(0, 90 * p, 0), 6 * p, 2 * p, 4, BRIGHT, 0.6f * a, 0);
        }
        // The fire ring starts 6 ticks after the gold one and reaches further.
        shock(d, c, t, 36, 60 * p, GOLD);
        shock(d, c, t - 6, 40, 80 * p, FIRE);
        clockFace(d, c.add(0, 0.6, 0), Draw.UP, t, 50f, 70 * p, time, 1);
    }

    /** A ring of grid-snapped cubes expanding across the ground. */
    private void shock(Draw d, Vec3 c, float t, float dur, double maxR, int rgb) {
        // Places cubes on a ring that eases out to maxR over dur ticks, snapped to a grid and set
        // on the ground height at each point.
        if (t < 0 || t > dur) return;
        double f = t / dur;
        // Ease-out: halfway (f = 0.5) the ring is at 0.75·maxR.
        double r = maxR * (1 - (1 - f) * (1 - f));
        // Cube half-size is at least 1.1 and grows with the ring's final size.
        double s = Math.max(1.1, maxR * 0.014);
        // About one cube per 2.4 sizes of circumference, at least 12, at most Quality.count(80);
        // for maxR 60 at f = 0.5, r = 45 and 2π·45 / 2.64 ≈ 107, so the cap applies.
        int n = (int) Math.min(Quality.count(80), Math.max(12, 2 * Math.PI * r / (s * 2.4)));
        for (int i = 0; i < n; i++) {
            double a = i * Math.PI * 2 / n;
            // Positions snap to a grid of 2·s.
            double x = Math.round((c.x + Math.cos(a) * r) / (s * 2)) * s * 2;
            double z = Math.round((c.z + Math.sin(a) * r) / (s * 2)) * s * 2;
            double ex = x - d.cam.x, ez = z - d.cam.z;
            // Cubes horizontally closer than sqrt(256·s² + 900) to the camera are skipped; s = 1.1
            // gives about 34.8 blocks.
            if (ex * ex + ez * ez < 256 * s * s + 900) continue;
            MultiverseFx.cube(d, x, ground(x, z, c.y) + s, z, s, rgb, (float) (1 - f) * 0.8f);
        }
    }

    /** A flat clock face that grows and fades: two rims, twelve hour marks and two hands. */
    private void clockFace(Draw d, Vec3 c, Vec3 n, float t, float dur, double maxR, float time, float alpha) {
        // A clock face in the plane normal to n grows with the same ease-out as shock and fades as
        // it grows; its rims, marks and hands all turn by one angle.
        if (t < 0 || t > dur) return;
        double f = t / dur;
        double r = maxR * (1 - (1 - f) * (1 - f));
        float a = (float) (1 - f) * alpha;
        // The face turns as it grows.
        double turn = TimeRiftLayouts.warped(time) * 0.01 + f * 0.6;

        // A solid rim with a thin bright accent just outside it.
        double band = Math.min(r * 0.06, 3 * power);
        // Gold rim inside radius r, with a thin white band just outside; the band is 6% of r but
        // no more than 3·power.
        MultiverseFx.ringTurned(d, c, n, r - band, r, GOLD, 0.7f * a, turn);
        MultiverseFx.ringTurned(d, c, n, r, r + band * 0.4, WHITE, 0.8f * a, turn);

        // In-plane axes from the normal, turned by the face's angle.
        Vec3[] uv = Draw.basis(n);
        double cs = Math.cos(turn), sn = Math.sin(turn);
        Vec3 x = uv[0].scale(cs).add(uv[1].scale(sn));
        Vec3 y = uv[1].scale(cs).subtract(uv[0].scale(sn));
        // Mark size is 2.5% of r, at least 0.8 but capped at 2.4·power; the cap is applied last
        // and wins.
        double s = Math.min(2.4 * power, Math.max(0.8, r * 0.025));
        // Twelve hour marks on a square path, every third one larger.
        for (int i = 0; i < 12; i++) {
            // As in clock(), each mark is pushed onto a square, here at 0.86·r.
            double ang = i * Math.PI / 6;
            double ca = Math.cos(ang), sa = Math.sin(ang);
            double m = Math.max(Math.abs(ca), Math.abs(sa));
            Vec3 p = c.add(x.scale(ca / m * r * 0.86)).add(y.scale(sa / m * r * 0.86));
            // Marks within 30 blocks of the camera (900 = 30²) are skipped.
            if (p.distanceToSqr(d.cam) < 900) continue;
            MultiverseFx.cube(d, p.x, p.y, p.z, s * (i % 3 == 0 ? 1.6 : 1),
                    i % 3 == 0 ? WHITE : GOLD, 0.8f * a);
        }
        // Minute and hour hands as rows of cubes.
        double hm = -TimeRiftLayouts.warped(time) * 0.12;
        // The hour hand turns at a twelfth of the minute hand's rate; both turn backwards with
        // time.
        double hh = hm / 12;
        Vec3 m1 = x.scale(Math.cos(hm)).add(y.scale(Math.sin(hm)));
        Vec3 h1 = x.scale(Math.cos(hh)).add(y.scale(Math.sin(hh)));
        int steps = 8;
        for (int i = 1; i <= steps; i++) {
            Vec3 pm = c.add(m1.scale(r * 0.75 * i / steps));
            Vec3 ph = c.add(h1.scale(r * 0.5 * i / steps));
            // A pair of cubes is skipped together if either one is within 30 blocks of the camera.
            if (pm.distanceToSqr(d.cam) < 900 || ph.distanceToSqr(d.cam) < 900) continue;
            MultiverseFx.cube(d, pm.x, pm.y, pm.z, s, BRIGHT, 0.7f * a);
            MultiverseFx.cube(d, ph.x, ph.y, ph.z, s * 1.3, GOLD, 0.7f * a);
        }
    }

    /** Rising motes and a clock face over the wreck being rewound. */
    private void rewindLight(Draw d, int k, float time) {
        // Draws a clock face, rising motes and a glow over the wreck being rewound, all faded in
        // and out over the 18-tick window.
        float tr = time - TimeRiftLayouts.REW[k];
        // Sine envelope: 0 at the start, 1 at tr = 9, 0 at 18.
        float a = (float) Math.sin(Math.PI * Math.min(1, tr / 18f));
        Vec3 c = spot[k].add(0, 0.7, 0);
        double r = 46 * power;
        // Fixed at t = 10 of 40, so the face keeps one size: f = 0.25 gives 1 - 0.5625 = 0.4375 of
        // 1.3·r, about 26·power, at 0.75·a alpha.
        clockFace(d, c, Draw.UP, 10, 40, r * 1.3, time, a);
        int n = Quality.count(40);
        for (int i = 0; i < n; i++) {
            double ang = MultiverseLayouts.hash(seed, 780, i) * Math.PI * 2;
            double rr = MultiverseLayouts.hash(seed, 781, i) * r;
            // Each mote climbs 1.6 per tick and wraps every 30, so its height stays within
            // 30·power.
            double h = ((tr * 1.6 + MultiverseLayouts.hash(seed, 782, i) * 30) % 30) * power;
            double x = c.x + Math.cos(ang) * rr, z = c.z + Math.sin(ang) * rr;
            // Three cubes per mote, the two below smaller and dimmer, make a short trail.
            for (int j = 0; j < 3; j++) {
                MultiverseFx.cube(d, x, c.y + h - j * 1.2 * power, z, (0.5 - j * 0.12) * power,
                        j == 0 ? WHITE : GOLD, 0.6f * a * (1 - j / 3f));
            }
        }
        MultiverseFx.glow(d, c.add(0, 10 * power, 0), r, GOLD, 0.25f * a);
    }

    // ────────────────────────────────────────────────────────────────────────────
    // Collapse and impact.
    // ────────────────────────────────────────────────────────────────────────────

    private void implosion(Draw d, float time) {
        // Draws the collapse (motes pulled into the rift, then a beam to the ground) for 24 ticks
        // from 396, then the ground impact for 110 ticks from 420.
        double p = power;
        // The collapse: motes racing into the rift, then a beam down to the ground.
        float tc = time - 396;
        // 24 ticks, the same span collapse() uses.
        int span = 24;
        if (tc >= 0 && tc < span) {
            float f = tc / span;
            int n = Quality.count(90);
            for (int i = 0; i < n; i++) {
                double ang = MultiverseLayouts.hash(seed, 800, i) * Math.PI * 2;
                double el = MultiverseLayouts.hash(seed, 801, i) * 1.2 - 0.4;
                // Each mote's phase cycles; as it rises the mote's distance falls from 90·power to
                // 0, so motes race inward and grow brighter.
                double ph = ((tc * 0.06 + MultiverseLayouts.hash(seed, 802, i)) % 1);
                double r = 90 * (1 - ph) * p;
                Vec3 dirv = new Vec3(Math.cos(ang) * Math.cos(el), Math.sin(el), Math.sin(ang) * Math.cos(el));
                Vec3 q = rift.add(dirv.scale(r));
                // Mote alpha ramps in over the first third of the collapse.
                MultiverseFx.cube(d, q.x, q.y, q.z, (0.5 + 0.8 * ph) * p,
                        i % 3 == 0 ? WHITE : GOLD, 0.8f * (float) ph * Math.min(1, f * 3));
            }
            // The rift glow shrinks from 36·power to 6·power while brightening.
            MultiverseFx.glow(d, rift, 30 * p * (1 - f) + 6 * p, BRIGHT, 0.5f + 0.4f * f);
            // In the last 20% of the collapse a beam grows from the rift to the ground.
            if (f > 0.8) {
                float b = (f - 0.8f) / 0.2f;
                d.tube(rift, ground0, 3 * p * b, 5 * p * b, 4, BRIGHT, 0.8f * b, 0.8f * b);
            }
        }

        // The impact on the ground.
        float t = time - 420;
        if (t < 0 || t > 110) return;
        Vec3 c = ground0;
        if (t < 50) {
            // The impact glow grows with the square root of time to 50·power over 50 ticks.
            double r = 50 * p * Math.sqrt(t / 50);
            float a = 1 - t / 50f;
            MultiverseFx.glow(d, c.add(0, r * 0.4, 0), r * 1.6, GOLD, 0.8f * a);
            MultiverseFx.glow(d, c.add(0, r * 0.3, 0), r * 0.8, WHITE, 0.9f * a * a);
            int n = Math.max(10, Quality.count(60));
            for (int i = 0; i < n; i++) {
                double ang = i * 2.39996;
                double up = MultiverseLayouts.hash(seed, 810, i);
                double rr = r * (0.3 + 0.8 * MultiverseLayouts.hash(seed, 811, i));
                MultiverseFx.cube(d, c.x + Math.cos(ang) * rr, c.y + up * r * 1.4 + 0.5, c.z + Math.sin(ang) * rr,
                        (1.4 + 2 * a) * p, i % 3 == 0 ? WHITE : GOLD, 0.8f * a);
            }
        }
        // A tall bright pillar for the first 20 ticks.
        if (t < 20) d.tube(c, c.add(0, 220 * p, 0), 14 * p, 4 * p, 4, BRIGHT, 0.6f * (1 - t / 20f), 0);
        // Clock faces spreading over the ground one after another.
        for (int j = 0; j < 5; j++) {
            // Five ground faces start 7 ticks apart, each larger (120 to 240·power) and set 0.1
            // higher than the last.
            clockFace(d, c.add(0, 0.8 + j * 0.1, 0), Draw.UP, t - j * 7, 70, (120 + j * 30) * p, time, 1);
        }
        // Two upright faces above the impact.
        for (int j = 0; j < 2; j++) {
            // Two upright faces 30·power above the impact face back along -dh, starting at t = 2
            // and t = 12.
            clockFace(d, c.add(0, 30 * p, 0), dh.scale(-1), t - 2 - j * 10, 50, (60 + j * 30) * p, time, 0.8f);
        }
        // Two ground shock rings, the brighter, wider one 8 ticks later.
        shock(d, c, t, 50, 170 * p, GOLD);
        shock(d, c, t - 8, 50, 200 * p, BRIGHT);
    }
}
