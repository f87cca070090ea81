package com.obbevio.astral;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Timeline constants and geometry for the time rift event: where the rift hangs, where the
 * three wrecks land around the target, and the voxel plans of the wrecks themselves.
 * Nothing here touches a level except the ground probes.
 */
public final class TimeRiftLayouts {
    private TimeRiftLayouts() {
    }

    /// Event timeline, in ticks.
    public static final int OPEN = 36;
    /**
     * OBJECTS sizes the per-wreck arrays. Wreck ids 0..2 index DROP, LAND, REW and the plan cache.
     */
    public static final int OBJECTS = 3; // wreck count
    public static final int SKELETON = 0; // wreck ids, also their drop order
    public static final int GALLEON = 1;
    public static final int STATION = 2;

    /**
     * Drops are 122 ticks apart. Each wreck lands (DROP + 38 = 82, 204, 326) and finishes its
     * rewind (120–138, 242–260, 364–382) before the next one drops.
     */
    public static final int[] DROP = {44, 166, 288}; // drop start per wreck
    public static final int FALL = 38; // ticks from drop to landing
    public static final int[] LAND = {DROP[0] + FALL, DROP[1] + FALL, DROP[2] + FALL};
    public static final int[] REW = {LAND[0] + FALL, LAND[1] + FALL, LAND[2] + FALL}; // rewind start per wreck
    public static final int RW = 18; // rewind window width
    public static final int WRECK_DELAY = 30;
    /**
     * COLLAPSE at 396 comes after the last rewind ends at 382.
     */
    public static final int COLLAPSE = 396;
    public static final int IMPLODE = 420;
    public static final int IMPACT = LAND[0]; // first wreck's landing
    public static final int END = 500;

    public static final double RIFT_H = 80.0; // rift height above the target, scaled by power
    public static final double RIFT_R = 21.0;
    public static final double CRASH_CRATER = 7.0;
    public static final double IMPLODE_CRATER = 11.0;

    /**
     * Time with the rewind windows applied: from each REW[i], for RW ticks, the clock runs
     * backwards at the same rate it ran forward, and stays that far behind afterwards.
     */
    public static float warped(float age) {
        // Each window moves the clock back by 2 per tick, so it runs at -1 and ends 36 behind. Age
        // 130 gives 130 - 20 = 110, age 138 gives 102 (REW[0] - RW), and age 500 gives 500 - 108 =
        // 392.
        float w = age;
        for (int i = 0; i < OBJECTS; i++) {
            w -= 2 * Math.max(0, Math.min((float) RW, age - REW[i]));
        }
        return w;
    }

    /** Warped time elapsed since the wreck's landing. */
    public static float sinceCrash(int wreck, float age) {
        // Both times are warped, so rewinds before the landing cancel out. Later wrecks' rewinds
        // still pull earlier wrecks back. For wreck 0 the value is 38 at age 120 and 20 at age
        // 138. It is negative before the landing.
        return warped(age) - warped(LAND[wreck]);
    }

    /** Fall progress of a wreck, 0 at its drop, 1 at its landing. */
    public static float fall(int wreck, float age) {
        // Clamped, so callers get 0 before the drop and 1 after landing. Wreck 0 at age 63 gives
        // (63 - 44) / 38 = 0.5.
        return Math.max(0, Math.min(1, (age - DROP[wreck]) / (float) FALL));
    }

    /** Point along a fall from start to aim: eased in, with an upward arc scaled by power. */
    public static Vec3 fallPos(Vec3 start, Vec3 aim, double f, double power) {
        // f must stay in [0, 1]: pow of a negative base with this exponent is NaN. At f = 0.5, e ≈
        // 0.38, and hang peaks at 6 * power while being 0 at both ends.
        double e = Math.pow(f,1.4);
        double hang = Math.sin(f*Math.PI)*6*power;
        return new Vec3(
                start.x+(aim.x-start.x)*e,
                start.y+(aim.y-start.y)*e+hang,
                start.z+(aim.z-start.z)*e
        );
    }

    /// Power clamped to the range the wreck plans are built for.
    public static double planPower(double power) {
        // Power is rounded to float before clamping, so the result can differ from power in the
        // low bits. Whatever goes in, the result stays in [0.7, 1.2].
        return Math.max(0.7, Math.min(1.2, (float) power));
    }

    // --- placement -------------------------------------------------------------------------

    /** Horizontal unit vector, or +Z when the direction is nearly vertical. */
    public static Vec3 dirH(Vec3 dir) {
        Vec3 h = new Vec3(dir.x, 0, dir.z);
        // The 1.0e-4 bound on the squared length means any horizontal part shorter than 0.01
        // counts as vertical.
        return h.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : h.normalize();
    }

    /** Snaps a horizontal direction to the nearest cardinal axis. */
    public static Vec3 snapped(Vec3 dirH) {
        // Ties (|x| == |z|) go to the X axis. axes() uses the same rule, so placement offsets and
        // wreck orientation agree.
        return Math.abs(dirH.x) >= Math.abs(dirH.z)
                ? new Vec3(dirH.x >= 0 ? 1 : -1, 0, 0)
                : new Vec3(0, 0, dirH.z >= 0 ? 1 : -1);
    }

    /** The rift position: above the target and a little ahead of it, scaled by power. */
    public static Vec3 rift(Vec3 landing, Vec3 dirH, double power) {
        // Uses the unsnapped direction. At power 1 the rift is 8 blocks ahead and 80 up.
        return landing.add(dirH.scale(8*power)).add(0, RIFT_H*power, 0);
    }

    /** Normal of the rift disc: pointing down and back along the direction. */
    public static Vec3 riftNormal(Vec3 dirH) {
        // For a unit dirH the raw vector has length 1.25, so the normal is 0.6 against the
        // direction and 0.8 down.
        return new Vec3(-dirH.x*0.75, -1, -dirH.z*0.75).normalize();
    }

    /** World landing point of a wreck around the target, offset along the snapped direction
     * and its side, scaled by power. */
    public static Vec3 spot(Vec3 landing, Vec3 dirH, int wreck, double power) {
        dirH = snapped(dirH);
        Vec3 side = Layouts.side(dirH);
        // Offsets never scale below the 0.7 plan floor. Above 1.2 they keep growing with power
        // while the plans stay capped, so the wrecks spread apart.
        double q=Math.max((float)power, planPower(power));
        return switch (wreck) {
            case SKELETON -> landing.add(side.scale(-30*q)).add(dirH.scale(4*q));
            case GALLEON -> landing.add(side.scale(34*q)).add(dirH.scale(-2*q));
            default -> landing.add(dirH.scale(36*q)).add(side.scale(2*q));
        };
    }

    // --- wreck plans -------------------------------------------------------------------------

    /** Material ids, indexes into {@link #IDS}. */
    public static final byte BONE = 0, SPRUCE = 1, DARK_OAK = 2, LOG = 3, WOOL = 4, COAL = 5,
            IRON = 6, GLASS = 7, LAPIS = 8, LANTERN = 9, MAGMA = 10, QUARTZ = 11;
    /**
     * Must equal IDS.length and exceed the highest material byte.
     */
    public static final int MATERIALS = 12;
    public static final String[] IDS = {
            "minecraft:bone_block", "minecraft:spruce_planks", "minecraft:dark_oak_planks",
            "minecraft:spruce_log", "minecraft:white_wool", "minecraft:coal_block",
            "minecraft:iron_block", "minecraft:glass", "minecraft:lapis_block",
            "minecraft:sea_lantern", "minecraft:magma_block", "minecraft:quartz_block"
    };
    /**
     * Codes 1 and 2 mean local X and Z inside Builder. After build() they mean world X and Z.
     */
    public static final byte AX_Y = 0, AX_X = 1, AX_Z = 2;
    /**
     * JAW blocks belong to the part that turns about the hinge.
     */
    public static final byte BODY = 0, JAW = 1;

    public static final class WreckPlan {
        public final int n;
        public final int[] x, y, z; // block positions relative to the wreck anchor, world-oriented
        public final byte[] mat, axis, part;
        /** Centre of the block bounding box. */
        public final double pivotX, pivotY, pivotZ;
        /** Jaw hinge, rotated like the blocks. */
        public final double hingeX, hingeY, hingeZ;
        /** Wreck local X in world: (ax, 0, az), local Z: (bx, 0, bz). */
        public final int ax, az, bx, bz;
        /** Gun muzzles (x, y, z, dirX, dirZ each) and spark points (x, y, z each). */
        public final double[] muzzles, sparks;
        /** Block bounding box, inclusive. */
        public final int minX, maxX, minY, maxY, minZ, maxZ;
        /** Contact columns (x, z) and their lowest block y; set by {@link #contacts}. */
        public int[] cx, cz, cLow;

        WreckPlan(int n, int[] x, int[] y, int[] z, byte[] mat, byte[] axis, byte[] part,
                  double[] hinge, int ax, int az, int bx, int bz,
                  double[] muzzles, double[] sparks) {
            // The arrays are kept as passed, without copying.
            this.n = n;
            this.x = x;
            this.y = y;
            this.z = z;
            this.mat = mat;
            this.axis = axis;
            this.part = part;
            this.ax = ax;
            this.az = az;
            this.bx = bx;
            this.bz = bz;
            this.muzzles = muzzles;
            this.sparks = sparks;
            int mnx = Integer.MAX_VALUE, mxx = Integer.MIN_VALUE;
            int mny = Integer.MAX_VALUE, mxy = Integer.MIN_VALUE;
            int mnz = Integer.MAX_VALUE, mxz = Integer.MIN_VALUE;
            for (int i = 0; i < n; i++) {
                mnx = Math.min(mnx, x[i]); mxx = Math.max(mxx, x[i]);
                mny = Math.min(mny, y[i]); mxy = Math.max(mxy, y[i]);
                mnz = Math.min(mnz, z[i]); mxz = Math.max(mxz, z[i]);
            }
            minX = mnx; maxX = mxx; minY = mny; maxY = mxy; minZ = mnz; maxZ = mxz;
            // A block at x spans [x, x+1), hence the +1. Blocks from -3 to 4 give a pivot of 1.0.
            pivotX = (mnx + mxx + 1) * 0.5; pivotY = (mny + mxy + 1) * 0.5; pivotZ = (mnz + mxz + 1) * 0.5;
            hingeX = hinge[0]; hingeY = hinge[1]; hingeZ = hinge[2];
        }

        /** Collects the (x,z) columns whose lowest block sits at or below {@code contact},
         * together with that lowest y. */
        void contacts(int contact) {
            HashMap<Long, Integer> low = new HashMap<>();
            for (int i = 0; i < n; i++) {
                // Column key with x in the high 32 bits and z masked into the low 32, so the XOR
                // acts as OR. Merging with min keeps each column's lowest y.
                low.merge(((long) x[i]) << 32 ^ (z[i] & 0xFFFFFFFFL), y[i], Math::min);
            }
            int c = 0;
            // First pass sizes the arrays, second fills them. Both use the same filter.
            for (int v : low.values()) if (v <= contact) c++;
            cx = new int[c];
            cz = new int[c];
            cLow = new int[c];
            int j = 0;
            for (Map.Entry<Long, Integer> en : low.entrySet()) {
                if (en.getValue() > contact) continue;
                long k = en.getKey();
                // The arithmetic shift restores a negative x; the int cast keeps z's low 32 bits.
                cx[j] = (int) (k >> 32);
                cz[j] = (int) k;
                cLow[j++] = en.getValue();
            }
        }
    }

    /**
     * Top ground block y of a column: starts at the heightmap surface near landingY and
     * walks down at most 40 blocks past air, logs, leaves and non-solid blocks, stopping at
     * fluid or solid ground. Falls back to just below landingY when the chunk is not loaded
     * or the column has no ground.
     */
    public static int groundTop(Level level, int x, int z, double landingY) {
        // With the chunk not loaded, nothing is read from the level.
        if (!level.hasChunk(x >> 4, z >> 4)) return (int) Math.floor(landingY) - 1;
        var hm = net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES;
        int y = Ground.near(level, x + 0.5, z + 0.5, landingY, hm) - 1; // top solid block
        if (y <= level.getMinY()) return (int) Math.floor(landingY) - 1; // no ground in this column
        var pos = new net.minecraft.core.BlockPos.MutableBlockPos();
        // At most 40 steps down. If none stops, the y reached is returned as it is.
        for (int i = 0; i < 40 && y > level.getMinY(); i++, y--) {
            var s = level.getBlockState(pos.set(x, y, z));
            // Fluid ends the walk, so wrecks rest on a water surface. Air, logs, leaves and
            // non-solid blocks are passed through.
            if (s.getFluidState().isEmpty()
                    && (s.isAir() || s.is(net.minecraft.tags.BlockTags.LOGS) || s.is(net.minecraft.tags.BlockTags.LEAVES)
                    || !s.isSolid())) continue;
            break; // fluid or a solid non-tree block: this is the surface
        }
        return y;
    }

    /**
     * Height the wreck rests on: the median ground height under a sample of its contact
     * columns.
     */
    public static int restBase(Level level, WreckPlan plan, int x, int z, double landingY) {
        // Needs contacts() to have run, which plan() always does.
        int cols = plan.cx.length;
        if (cols == 0) return groundTop(level, x, z, landingY);
        // Caps the samples near 160: 500 columns give step 3 and 167 heights. Fewer than 320
        // columns are all sampled.
        int step = Math.max(1, cols / 160); // sample every step-th column
        int[] h = new int[(cols + step - 1) / step];
        int c = 0;
        for (int i = 0; i < cols && c < h.length; i += step) {
            h[c++] = groundTop(level, x + plan.cx[i], z + plan.cz[i], landingY);
        }
        Arrays.sort(h, 0, c);
        // For an even count this takes the upper of the two middle heights.
        return h[c / 2];
    }

    /** Collects wreck voxels in local coordinates, then rotates them into a plan. */
    private static final class Builder {
        /**
         * Insertion order fixes block order in the plan. Re-setting a cell changes its values but
         * not its position.
         */
        final LinkedHashMap<Long, byte[]> map = new LinkedHashMap<>(); // mat, axis, part; last write wins
        final double scale;
        final long seed;
        final ArrayList<double[]> muzzles = new ArrayList<>();
        final ArrayList<double[]> sparks = new ArrayList<>();
        double[] hinge = {0, 0, 0};

        Builder(double scale, long seed) {
            this.scale = scale;
            this.seed = seed;
        }

        static long key(int x, int y, int z) {
            // 16 bits per axis, so local coordinates must stay within -32768..32767 or cells
            // collide.
            return ((long) (x & 0xFFFF) << 32) | ((long) (y & 0xFFFF) << 16) | (z & 0xFFFF);
        }

        void set(int x, int y, int z, byte mat, byte axis, byte part) {
            map.put(key(x, y, z), new byte[]{mat, axis, part});
        }

        void remove(int x, int y, int z) {
            map.remove(key(x, y, z));
        }

        boolean has(int x, int y, int z) {
            return map.containsKey(key(x, y, z));
        }

        /** Voxel line between two points given in unscaled units; the scale is applied here. */
        void line(double x0, double y0, double z0, double x1, double y1, double z1,
                  byte mat, int axis, byte part) {
            x0 *= scale;
            y0 *= scale;
            z0 *= scale;
            x1 *= scale;
            y1 *= scale;
            z1 *= scale;
            // Steps are at most one block on every axis, so the line has no gaps. From 0 to 3 on X
            // this gives n = 4 and cells 0, 1, 2, 2, 3.
            int n = (int) Math.ceil(Math.max(Math.abs(x1 - x0), Math.max(Math.abs(y1 - y0), Math.abs(z1 - z0)))) + 1;
            // i runs to n inclusive, so both ends are set. A zero-length line sets one voxel.
            for (int i = 0; i <= n; i++) {
                double f = i / (double) n;
                set((int) Math.round(x0 + (x1 - x0) * f),
                        (int) Math.round(y0 + (y1 - y0) * f),
                        (int) Math.round(z0 + (z1 - z0) * f),
                        mat, (byte) axis, part);
            }
        }

        /** Deterministic per-voxel noise for wear. */
        double noise(int x, int y, int z) {
            // Callers shift inputs (y + 50, y + 9, a fixed third argument) to get a different
            // value for the same cell.
            return MultiverseLayouts.hash(seed ^ 0x7131L, x * 7919 + z * 104729, y);
        }

        WreckPlan build(int ax, int az) {
            // Local Z is local X turned 90°. With (ax, az) = (0, 1), local (2, y, 3) goes to world
            // (-3, y, 2).
            int bx = -az, bz = ax;
            int n = map.size();
            int i = 0;
            int[] wx = new int[n], wy = new int[n], wz = new int[n];
            byte[] mat = new byte[n], axis = new byte[n], part = new byte[n];
            for (Map.Entry<Long, byte[]> en : map.entrySet()) {
                long k = en.getKey();
                // The (short) casts restore the signs packed by key().
                int lx = (short) (k >> 32), ly = (short) (k >> 16), lz = (short) k;
                wx[i] = lx * ax + lz * bx;
                wy[i] = ly;
                wz[i] = lx * az + lz * bz;
                byte[] v = en.getValue();
                mat[i] = v[0];
                // axis code 1/2 = local X/Z: remap to world X/Z
                axis[i] = v[1] == 1 ? (ax != 0 ? (byte) 1 : (byte) 2)
                        : v[1] == 2 ? (bx != 0 ? (byte) 1 : (byte) 2) : 0;
                part[i] = v[2];
                i++;
            }
            /* Rotate the hinge around block centres, not corners. */
            double[] hg = {
                    (hinge[0] - 0.5) * ax + (hinge[2] - 0.5) * bx + 0.5, hinge[1],
                    (hinge[0] - 0.5) * az + (hinge[2] - 0.5) * bz + 0.5
            };
            // Five values per muzzle: world x, y, z and direction x, z.
            double[] mz = new double[muzzles.size() * 5];
            for (int j = 0; j < muzzles.size(); j++) {
                double[] m = muzzles.get(j);
                // Block indices rotate exactly, so +0.5 moves to the rotated block's centre.
                mz[j * 5] = m[0] * ax + m[2] * bx + 0.5;
                mz[j * 5 + 1] = m[1] + 0.5;
                mz[j * 5 + 2] = m[0] * az + m[2] * bz + 0.5;
                // m[3] is the side sign along local Z, so the muzzle points along ±(bx, bz).
                mz[j * 5 + 3] = m[3] * bx;
                mz[j * 5 + 4] = m[3] * bz;
            }
            double[] sp = new double[sparks.size() * 3];
            for (int j = 0; j < sparks.size(); j++) {
                double[] m = sparks.get(j);
                sp[j * 3] = m[0] * ax + m[2] * bx + 0.5;
                sp[j * 3 + 1] = m[1] + 0.5;
                sp[j * 3 + 2] = m[0] * az + m[2] * bz + 0.5;
            }
            return new WreckPlan(n, wx, wy, wz, mat, axis, part, hg, ax, az, bx, bz, mz, sp);
        }
    }

    // --- skeleton ---------------------------------------------------------------------------

    /**
     * Dragon skeleton: spine along local X, skull toward +X with a hinged jaw, ribs, tail
     * and legs.
     */
    private static void skeleton(Builder b) {
        byte bone = BONE, maw = QUARTZ;
        byte body = BODY, jaw = JAW;
        // spine
        b.line(-10, 9, 0, 11, 9.5, 0, bone, AX_X, body);
        b.line(-10, 8, 0, 10, 8, 0, bone, AX_X, body);
        for (int x = -8; x <= 8; x += 3) b.line(x, 10, 0, x, 11.6, 0, bone, AX_Y, body); // neural spines
        // neck
        b.line(10, 9, 0, 15, 12, 0, bone, AX_X, body);
        b.line(10, 8, 0, 15, 11, 0, bone, AX_X, body);
        // skull block, sloping down past X = 18
        for (int x = (int) Math.round(14 * b.scale); x <= (int) Math.round(23 * b.scale); x++) {
            double X = x / b.scale;
            double top = 15 - Math.max(0, X - 18) * 0.6;
            for (int y = (int) Math.round(12 * b.scale); y <= (int) Math.round(top * b.scale); y++) {
                for (int z = -(int) Math.round(2 * b.scale); z <= (int) Math.round(2 * b.scale); z++) {
                    b.set(x, y, z, bone, AX_Y, body);
                }
            }
        }
        // eye sockets
        int ex = (int) Math.round(16 * b.scale), ey = (int) Math.round(13.5 * b.scale);
        // z covers -4..4 unscaled. The skull half-width round(2 * scale) is at most 3 here, so the
        // sockets cut clean through.
        for (int z = -4; z <= 4; z++) {
            b.remove(ex, ey, z);
            b.remove(ex + 1, ey, z);
            b.remove(ex, ey + 1, z);
            b.remove(ex + 1, ey + 1, z);
        }
        for (int sd = -1; sd <= 1; sd += 2) {
            b.line(16, 15, 2 * sd, 14, 17.5, 2.8 * sd, bone, AX_Y, body); // horns
            for (int x = 16; x <= 22; x += 2) {
                // Start equals end, so each tooth is one voxel.
                b.line(x, 11, 2 * sd, x, 11, 2 * sd, maw, AX_Y, body); // upper teeth
            }
        }
        // jaw: hinged, stored rotated to its rest angle
        double shut = -0.42; // radians
        double hx = 14, hy = 11.5;
        // z = 0.5 is the centre of the z = 0 column. It is not scaled.
        b.hinge = new double[]{hx * b.scale, hy * b.scale, 0.5};
        ArrayList<double[]> jawPts = new ArrayList<>();
        for (double x = 14; x <= 22.5; x += 0.5) {
            // p[3] carries the material as a double and is cast back when set.
            for (double z = -2; z <= 2; z += 1) jawPts.add(new double[]{x, 9.5, z, bone});
            jawPts.add(new double[]{x, 10.5, -2, bone});
            jawPts.add(new double[]{x, 10.5, 2, bone});
        }
        for (int x = 17; x <= 23; x += 2) { // lower teeth
            jawPts.add(new double[]{x, 11.5, -2, maw});
            jawPts.add(new double[]{x, 11.5, 2, maw});
        }
        // A -0.42 rad turn lowers points ahead of the hinge. The jaw tip at X = 22.5 moves from y
        // 9.5 to about 6.2 at scale 1.
        double c = Math.cos(shut), sn = Math.sin(shut);
        for (double[] p : jawPts) { // rotate around the hinge
            double dx = (p[0] - hx) * b.scale, dy = (p[1] - hy) * b.scale;
            double rx = hx * b.scale + dx * c - dy * sn;
            double ry = hy * b.scale + dx * sn + dy * c;
            // Written after the skull, so overlapping cells become JAW (last write wins).
            b.set((int) Math.round(rx), (int) Math.floor(ry), (int) Math.round(p[2] * b.scale),
                    (byte) (int) p[3], AX_Y, jaw);
        }
        // ribs: arcs down from the spine, shorter toward both ends
        for (int x = -7; x <= 7; x += 2) {
            // Rib reach is 4.6 at x = 0 and about 3.2 at x = ±7.
            double r = 4.6 * (1 - (x / 9.0) * (x / 9.0) * 0.5);
            for (int sd = -1; sd <= 1; sd += 2) {
                double py = 8.0, pz = 0.6 * sd;
                for (int j = 0; j <= 6; j++) {
                    double y = 7.5 - j;
                    // sin reaches about 1 near j = 3 and falls to about 0.49 at j = 6, so each rib
                    // bows out to r and curls back in.
                    double z = sd * r * Math.sin(Math.PI * (j + 1.2) / 8.6);
                    b.line(x, py, pz, x, y, z, bone, AX_Y, body);
                    py = y;
                    pz = z;
                }
            }
        }
        // shoulder girdle
        b.line(-7, 9, -2, -7, 9, 2, bone, AX_Z, body);
        b.line(-5, 10, -2, -5, 10, 2, bone, AX_Z, body);
        b.line(-6, 7, -2.2, -6, 10, -2.2, bone, AX_Y, body);
        b.line(-6, 7, 2.2, -6, 10, 2.2, bone, AX_Y, body);
        // tail
        b.line(-10, 9, 0, -18, 6.5, 0, bone, AX_X, body);
        b.line(-10, 8, 0, -18, 5.5, 0, bone, AX_X, body);
        b.line(-18, 6, 0, -24, 3, 0, bone, AX_X, body);
        b.line(-24, 3, 0, -30, 0.5, 1.5, bone, AX_X, body);
        // legs
        for (int sd = -1; sd <= 1; sd += 2) {
            double z = 3 * sd;
            b.line(-6, 8, z, -3, 4, z, bone, AX_Y, body);
            b.line(-5.5, 8, z, -2.5, 4, z, bone, AX_Y, body);
            b.line(-3, 4, z, -6, 0.5, z, bone, AX_Y, body);
            // foot
            b.line(-6, 0, z, -1.5, 0, z, bone, AX_X, body);
            b.line(-1.5, 0, z, -0.5, 0, z + sd, bone, AX_X, body);
            // forelimb
            b.line(9, 8, 2.4 * sd, 11, 5, 2.6 * sd, bone, AX_Y, body);
            b.line(11, 5, 2.6 * sd, 13, 5.5, 2.6 * sd, bone, AX_X, body);
        }
    }

    // --- galleon ----------------------------------------------------------------------------

    /**
     * Wrecked galleon: hull with curved cross sections along local X, bow toward +X, a holed
     * side, cannons, masts with torn sails and debris on the ground.
     */
    private static void galleon(Builder b) {
        double s = b.scale;
        byte hull = SPRUCE, rig = LOG;
        byte body = BODY;
        // hull: beam narrows toward the bow, stern is blunt
        int xa = (int) Math.floor(-15.5 * s), xb = (int) Math.ceil(15.5 * s);
        for (int x = xa; x <= xb; x++) {
            double X = x / s;
            // The bow is an ellipse of reach 16. The stern's sixth power keeps it wide: 1.14 at X
            // = 15.5 but 2.58 at X = -15.5.
            double w = X >= 0
                    ? 4.6 * Math.sqrt(Math.max(0, 1 - (X / 16.0) * (X / 16.0)))
                    : 4.6 * Math.sqrt(Math.max(0, 1 - Math.pow(X / 16.5, 6))); // blunt stern
            if (w < 0.6) continue;
            // Midships the top is 5, rising to 7.5 at X = ±15. Past X = -10 it jumps to 8.5.
            double top = X < -10 ? 8.5 : 5.0 + 2.5 * (X / 15.0) * (X / 15.0); // raised stern castle
            // End slices are filled solid as caps.
            boolean end = x == xa || x == xb || X < -15;
            for (int z = -(int) Math.ceil(w * s); z <= (int) Math.ceil(w * s); z++) {
                double Z = z / s;
                if (Math.abs(Z) > w + 0.5) continue;
                // Bottom is at -1 on the centreline and 2 at the sides.
                int yb = (int) Math.round((-1.0 + 3.0 * (Z / w) * (Z / w)) * s); // bilge curve
                boolean side = Math.abs(Z) >= w - 0.5;
                int yt = (int) Math.round(top * s);
                for (int y = yb; y <= yt; y++) {
                    // Only the shell, the deck and the stern roof are filled. The rest stays
                    // hollow.
                    boolean shell = y == yb || side || end;
                    if (shell) {
                        b.set(x, y, z, hull, AX_Y, body);
                    } else if (y == (int) Math.round(4 * s)) {
                        b.set(x, y, z, b.noise(x, y, z) < 0.07 ? MAGMA : DARK_OAK, AX_Y, body); // deck, a few cells burning
                    } else if (X < -10 && y == yt) {
                        b.set(x, y, z, DARK_OAK, AX_Y, body); // stern castle roof
                    }
                }
                // Overwrites the shell cell at that height.
                if (side) b.set(x, (int) Math.round(2.5 * s), z, DARK_OAK, AX_Y, body); // side stripe
            }
            if (x == xa) { // stern windows
                for (int z = -2; z <= 2; z += 2) b.set(x, (int) Math.round(6.5 * s), (int) Math.round(z * s), GLASS, AX_Y, body);
            }
        }
        // hole in the +Z side, with burning edges
        for (int x = (int) Math.round(2 * s); x <= (int) Math.round(6.5 * s); x++) {
            for (int y = (int) Math.round(0.5 * s); y <= (int) Math.round(7 * s); y++) {
                for (int z = 1; z <= (int) Math.round(6 * s); z++) {
                    // A diamond centred at X 4.2, Y 3.6 with half-extents 2.4 and 3.6. Only z ≥ 1
                    // is touched, so just the +Z side opens.
                    double edge = Math.abs(x / s - 4.2) / 2.4 + Math.abs(y / s - 3.6) / 3.6;
                    if (edge < 1 - 0.3 * b.noise(x, y, z)) b.remove(x, y, z);
                    else if (edge < 1.25 && b.has(x, y, z) && b.noise(x, y + 50, z) < 0.3) {
                        b.set(x, y, z, MAGMA, AX_Y, body);
                    }
                }
            }
        }
        // cannons on both sides, except where the hole is
        for (int sd = -1; sd <= 1; sd += 2) {
            for (int cx : new int[]{-7, -3, 1, 9}) {
                if (sd > 0 && cx == 1) continue;
                double X = cx;
                // Astern the width is taken as a flat 4.6.
                double w = X >= 0 ? 4.6 * Math.sqrt(Math.max(0, 1 - (X / 16.0) * (X / 16.0))) : 4.6;
                int x = (int) Math.round(X * s), y = (int) Math.round(3.4 * s);
                // One unit outside the hull side.
                int z = (int) Math.round((w + 1) * s) * sd;
                b.set(x, y, z, COAL, AX_Y, body);
                // Stored as x, y, z, side sign. The muzzle sits 0.7 further out.
                b.muzzles.add(new double[]{x, y, z + sd * 0.7, sd});
            }
        }
        // masts and yards
        b.line(-2, 4, 0, -2, 22, 0, rig, AX_Y, body);
        b.line(8, 4, 0, 8, 11, 0, rig, AX_Y, body);
        b.line(-11.5, 8, 0, -11.5, 17, 0, rig, AX_Y, body);
        b.line(-2, 20.5, -6, -2, 20.5, 6, rig, AX_Z, body);
        b.line(-2, 12.5, -6, -2, 12.5, 6, rig, AX_Z, body);
        b.line(-11.5, 16, -4, -11.5, 16, 4, rig, AX_Z, body);
        b.line(15, 6.5, 0, 21, 8.5, 0, rig, AX_X, body); // bowsprit
        // torn sails
        for (int y = (int) Math.round(13.5 * s); y <= (int) Math.round(19.5 * s); y++) {
            for (int z = (int) Math.round(-5.5 * s); z <= (int) Math.round(5.5 * s); z++) {
                // Noise uses (z, y, 3) as its inputs.
                if (b.noise(z, y, 3) < 0.13) continue;
                double Z = z / (5.5 * s);
                // bellied forward
                int x = (int) Math.round((-1.0 + 1.4 * (1 - Z * Z)) * s);
                b.set(x, y, z, WOOL, AX_Y, body);
            }
        }
        for (int y = (int) Math.round(10 * s); y <= (int) Math.round(15 * s); y++) {
            for (int z = (int) Math.round(-3.5 * s); z <= (int) Math.round(3.5 * s); z++) {
                if (b.noise(z, y, 4) < 0.12) continue;
                b.set((int) Math.round(-10.5 * s), y, z, WOOL, AX_Y, body);
            }
        }
        // debris beside the hull: broken spars and a fallen sail
        b.line(11, 0, 7.5, 0, 0, 8.5, rig, AX_X, body);
        b.line(5, 0, 6.5, 6.5, 0, 12, rig, AX_Z, body);
        for (int x = (int) Math.round(2 * s); x <= (int) Math.round(4.5 * s); x++) {
            for (int z = (int) Math.round(9 * s); z <= (int) Math.round(13 * s); z++) {
                if (b.noise(x, 0, z) < 0.25) continue;
                b.set(x, 0, z, WOOL, AX_Y, body);
            }
        }
    }

    // --- station ----------------------------------------------------------------------------

    /**
     * Space station: a hollow module along local X with docking ends, a docking arm toward
     * -X, a solar panel rising toward +Z and a broken panel lying toward -Z.
     */
    private static void station(Builder b) {
        double s = b.scale;
        byte hull = IRON, seam = IRON, solar = LAPIS;
        byte body = BODY;
        double cy = 5, r = 4.5;
        // module
        int xa = (int) Math.round(-9 * s), xb = (int) Math.round(9 * s);
        for (int x = xa; x <= xb; x++) {
            double X = x / s;
            boolean nub = x == xa || x == xb;
            // rr of 5 units covers the 4.5 cross-section.
            int rr = (int) Math.ceil(5 * s);
            for (int yy = -rr; yy <= rr; yy++) {
                for (int z = -rr; z <= rr; z++) {
                    double Y = yy / s, Z = z / s;
                    if (!inside(Y, Z, r)) continue;
                    // The shell is 1.1 units thick. The end slices are kept full.
                    boolean hub = inside(Y, Z, r - 1.1); // hollow interior
                    if (!hub || nub) {
                        int y = (int) Math.round(cy * s + yy);
                        // About 55% of the far cap is dropped.
                        if (x == xb && b.noise(x, y, z) < 0.55) continue; // broken end cap
                        // With the nub excluded, this touches only x == xb - 1.
                        if (x >= xb - 1 && !nub && b.noise(x, y + 9, z) < 0.3) continue; // torn shell next to it
                        // floorMod keeps the 4-block ring spacing across negative x.
                        byte m = Math.floorMod(x, 4) == 0 ? QUARTZ : hull; // seam rings
                        if (((X > -3.6 && X < -1.4) || (X > 3.4 && X < 5.6)) && Math.abs(Y) <= 1.2 && !nub) {
                            m = GLASS; // windows
                        }
                        // These checks come after the window check, so they override it.
                        if (nub && Math.abs(Y) < 1 && Math.abs(Z) < 1) m = LANTERN; // docking lights
                        if (!nub && (x == (int) Math.round(-6 * s) || x == (int) Math.round(6 * s)) && Y > 3.6 && Math.abs(Z) < 0.6) {
                            m = LANTERN;
                        }
                        b.set(x, y, z, m, AX_Y, body);
                    }
                }
            }
        }
        // docking arm
        for (int x = (int) Math.round(-12 * s); x < xa; x++) {
            // yy and z stay within ±3. Radius 2.2 at scale ≤ 1.2 needs at most ±2.64.
            for (int yy = -3; yy <= 3; yy++) {
                for (int z = -3; z <= 3; z++) {
                    if (inside(yy / s, z / s, 2.2) && !inside(yy / s, z / s, 1.2)) {
                        b.set(x, (int) Math.round(cy * s) + yy, z, x == (int) Math.round(-12 * s) ? LANTERN : IRON, AX_Y, body);
                    }
                }
            }
        }
        // sparks around the broken end
        for (int j = 0; j < 6; j++) {
            double a = j * Math.PI / 3 + 0.3;
            // Six points, 60° apart from 0.3 rad, at radius 4 * s on the broken end.
            b.sparks.add(new double[]{xb, Math.round(cy * s) + Math.sin(a) * 4 * s, Math.cos(a) * 4 * s});
        }
        // panel struts
        for (int sd = -1; sd <= 1; sd += 2) {
            b.line(0, cy, 4.5 * sd, 0, cy, 8 * sd, seam, AX_Y, body);
            b.line(1, cy, 4.5 * sd, 1, cy, 8 * sd, seam, AX_Y, body);
        }
        // solar panel toward +Z, rising, its far corner broken off
        for (int z = (int) Math.round(8 * s); z <= (int) Math.round(22 * s); z++) {
            for (int x = (int) Math.round(-3 * s); x <= (int) Math.round(4 * s); x++) {
                double Z = z / s, X = x / s;
                if (Z > 17 && X > 0.5) continue;
                // The panel rises 0.38 per unit. At Z = 17 it is cy + 3.42, where the
                // broken-corner spark is placed.
                int y = (int) Math.round((cy + (Z - 8) * 0.38) * s);
                boolean rail = x == (int) Math.round(-3 * s) || x == (int) Math.round(4 * s)
                        || Math.floorMod(z, 5) == 0;
                b.set(x, y, z, rail ? seam : solar, AX_Y, body);
            }
        }
        b.sparks.add(new double[]{2 * s, (cy + 3.42) * s, 17 * s}); // at the broken corner
        // detached panel lying on the ground toward -Z
        for (int z = (int) Math.round(-12 * s); z >= (int) Math.round(-26 * s); z--) {
            for (int x = (int) Math.round(-1 * s); x <= (int) Math.round(6 * s); x++) {
                double Z = z / s;
                // The end nearest the module (Z > -14.5) is propped one block up.
                int y = Z > -14.5 ? 1 : 0;
                boolean rail = x == (int) Math.round(-1 * s) || x == (int) Math.round(6 * s)
                        || Math.floorMod(z, 5) == 0;
                if (b.noise(x, y, z) < 0.06) continue;
                b.set(x, y, z, rail ? seam : solar, AX_Y, body);
            }
        }
        b.sparks.add(new double[]{0, cy * s, -8 * s}); // where that panel tore off
    }

    /** Octagon-like cross-section test: a square of half-size r with its corners cut. */
    private static boolean inside(double y, double z, double r) {
        // With r = 4.5 the corner cut is at |y| + |z| ≤ 6.525.
        return Math.abs(y) <= r && Math.abs(z) <= r && Math.abs(y) + Math.abs(z) <= r * 1.45;
    }

    /** Wreck local X axis in world (x, z) for the snapped direction: the galleon lies
     * crosswise, the others point back against the direction. */
    public static int[] axes(Vec3 dirH, int wreck) {
        int fx, fz;
        if (Math.abs(dirH.x) >= Math.abs(dirH.z)) {
            fx = dirH.x >= 0 ? 1 : -1;
            fz = 0;
        } else {
            fx = 0;
            fz = dirH.z >= 0 ? 1 : -1;
        }
        if (wreck == GALLEON) {
            // The galleon lies across the direction. Its +Z side (hole, debris) faces -dir.
            return new int[]{-fz, fx};
        }
        // Skeleton skull (+X) faces -dir; the station's docking arm (-X) faces +dir.
        return new int[]{-fx, -fz};
    }

    /**
     * Builds the voxel plan of a wreck, rotated to its axes, with contact columns computed.
     */
    public static WreckPlan plan(int wreck, long seed, double power, Vec3 dirH) {
        // seed + wreck * 31 gives each wreck its own noise.
        double p = planPower(power);
        /* The skeleton is built a quarter larger than the others. */
        Builder b = new Builder(wreck == SKELETON ? p * 1.25 : p,
                seed + wreck * 31L);
        switch (wreck) {
            case SKELETON -> skeleton(b);
            case GALLEON -> galleon(b);
            default -> station(b);
        }
        int[] a = axes(dirH, wreck);
        WreckPlan w = b.build(a[0], a[1]);
        // Columns whose lowest block is at most 2 (galleon) or 1 count as contacts.
        w.contacts(wreck == GALLEON ? 2 : 1);
        return w;
    }

    /**
     * Indexed by wreck id 0..2.
     */
    private static final WreckPlan[] cached = new WreckPlan[3];
    private static long cachedSeed;
    /**
     * NaN compares unequal to everything, so the first call always resets the cache.
     */
    private static double cachedPower = Double.NaN;
    private static int cachedAxes = Integer.MIN_VALUE;

    /**
     * Plans cached per wreck; the cache is cleared when the seed, the plan power or the
     * snapped axes change.
     */
    public static synchronized WreckPlan planCached(int wreck, long seed, double power, Vec3 dirH) {
        double p = planPower(power);
        // All three wrecks' axes follow from the same snapped direction, so the station axes serve
        // as the key. ak is ±3 or ±1, one value per direction.
        int[] a = axes(dirH, STATION);
        int ak = a[0] * 3 + a[1];
        if (cachedSeed != seed || cachedPower != p || cachedAxes != ak) {
            Arrays.fill(cached, null);
            cachedSeed = seed;
            cachedPower = p;
            cachedAxes = ak;
        }
        // plan() clamps power to the same p used in the key.
        if (cached[wreck] == null) cached[wreck] = plan(wreck, seed, power, dirH);
        return cached[wreck];
    }
}
