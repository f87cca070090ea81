/*
 * Plays a seed-driven effect in which an upside-down slab of terrain descends from a cracked pane
 * in the sky to a glass contact plane, then breaks outward into blocks and glass shards while ten
 * large glass pieces drop and grow spires. The constructor does all layout work once. Every cell,
 * flying block, shard, crack vertex and big-shard endpoint comes from MultiverseLayouts.hash or
 * MirrorLayouts, keyed by the seed, and is stored in parallel arrays. After that, onTick fires
 * sounds, shakes and flashes on exact ages. caption, camera and render recompute every position in
 * closed form from the stored start values, so any frame can be drawn without stepping a
 * simulation. Tick 200 is the pivot: the slab meets the plane, and from 200 to 209 its cells hand
 * over, centre first, to flying pieces.
 */
package com.obbevio.astral.client.fx;

import com.obbevio.astral.AstralSounds;
import com.obbevio.astral.Layouts;
import com.obbevio.astral.MirrorLayouts;
import com.obbevio.astral.MultiverseLayouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.BlockDebris;
import com.obbevio.astral.client.BlockLook;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.Quality;
import com.obbevio.astral.client.StrikeFx;

import java.util.Arrays;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

/**
 * 镜像世界：天上出现一面镜子并碎裂，倒挂的大地块从天镜落向接触平面。接触后大地块碎成方块与玻璃碎片向外飞散，
 * 十块大玻璃碎块劈入地面并长出玻璃尖塔。
 */
public class MirrorFx extends StrikeFx {
        /**
         * Packed 0xRRGGBB colours; shards and strips split them into channels with shifts, and
         * shade scales them per channel.
         */
        private static final int GLASS = 0x9AD8FF, PALE = 0xD8F2FF, WHITE = 0xFFFFFF, DEEP_SKY = 0x0C2440;

    /**
     * K is the number of sky cracks and SEG the segments per crack, so each crack row stores SEG+1
     * vertices. GPER is the number of glass shards spawned per land cell, so glassN is always
     * cells * GPER.
     */
    private static final int K = 18, SEG = 9, GPER = 10;
    /**
     * Every ballistic formula here uses the same g = G * power: landTime, the block loop in
     * render, shards and the landing glints. This keeps computed landing times and drawn landing
     * positions in agreement.
     */
    private static final double G = 0.03;                        // 碎块重力（乘 power）

    /**
     * dh is the horizontal strike direction and side its sideways partner; cameras, the contact
     * flash row and ringOfCracks are placed relative to them. under is the fixed light direction
     * passed to cubes of the hanging slab. light is the one passed to tumbling debris and rubble.
     */
    private final Vec3 dh, side, light, under;
    /**
     * plane and sky come from MirrorLayouts for this target and power. gy is also the third
     * argument of every ground() lookup made in the constructor.
     */
    private final double plane, sky, gy;                         // 接触平面高度 / 天镜高度 / 目标处地面高度

    // ---- 大地块 ----
    private final double cell, landR;
    /**
     * cells counts the grid squares that survive the ragged round cut. blocksN is cells*3 layer
     * blocks plus four pieces per tree. That order (all cell layers, then trees in groups of four)
     * is the index layout shared by launch, looks, trees and render.
     */
    private final int cells, blocksN;
    /**
     * cx, cz, hang, thick and r01 are indexed by cell (0..cells-1); the b* arrays by block
     * (0..blocksN-1). bland is the landing time counted from the block's break, and bhalf its half
     * size. hang is a multiple of cell/2 capped at 10*power; thick is a whole number of cells, at
     * least two.
     */
    private final double[] cx, cz, hang,    // 绝对 xz、倒挂深度（块底在 m-hang）
            thick, r01, bx, by, bz, bvx, bvy, bvz, bland, bhalf;
    /**
     * brk is the tick at which a cell leaves the hanging slab. bbreak copies it onto every block
     * born from that cell, so the drawn slab and its flying pieces switch at the same tick.
     */
    private final int[] brk, bbreak, bkind;                      // bkind: 0 面表皮 1 下表皮 2 内部石 3 树干 4 树叶
    /**
     * Holds at most 22 entries. Tree t owns blocks cells*3+t*4 through cells*3+t*4+3.
     */
    private final int[] tree;                                    // 随机选的树所在的 cells 索引
    /**
     * Sorted by hang, deepest first, and at most 60 long. Only these cells get a glowing ring in
     * glassPlane.
     */
    private final int[] pierce;                                  // 倒挂最深的若干 cells 索引，穿过接触平面时画光环
    /**
     * Vertex s of crack k is (crack[k][2s], crack[k][2s+1]), relative to the target in xz; vertex
     * 0 is always the centre.
     */
    private final double[][] crack = new double[K][2 * (SEG + 1)];  // 天上镜面裂纹顶点（K 条线 / 每条 SEG+1 个折点 (x,z)）
    /**
     * Null until the first render; looks() then fills blocksN entries once. The hanging-slab draw
     * reads the same entries (i*3, i*3+1, i*3+2 and the tree slots) as the flying blocks, so a
     * piece keeps its look when it breaks off.
     */
    private BlockLook[] blook;                                   // 惰性建立的方块外观（首次 render 时）

    // ---- 玻璃碎片 ----
    private final int glassN;
    /**
     * Per-shard start state, indexed by g = cell*GPER + k. gland is the time from break to
     * landing, and gspin the rotation speed in radians per tick.
     */
    private final double[] gx, gyy, gz, gvx, gvy, gvz, gland, gsize, gspin;
    /**
     * Offsets g*9..g*9+2 and g*9+3..g*9+5 hold the two edge vectors of the square shard. Offsets
     * g*9+6..g*9+8 hold the axis it spins about in shards().
     */
    private final double[] gaxis;                                // 每块局部坐标系 9（uu,vv,ww）
    /**
     * Each entry copies the owning cell's brk.
     */
    private final int[] gbreak;

    // ---- 十块大玻璃碎块：起点与落点 ----
    private final Vec3[] bigFrom = new Vec3[10];
    /**
     * bigFrom comes straight from MirrorLayouts.bigFrom; the fall in bigAt starts 3*power above
     * it.
     */
    private final Vec3[] bigTo = new Vec3[10];                // 入地面点（xz 落点 + 该处地面高度）

    /**
     * Number of cubes counted by more() in the current frame. render resets it, so batches split
     * every 1000 counted cubes.
     */
    private int queued;

        /**
         * The order of steps matters. Cells, hang and thick must exist before trees and pierce are
         * chosen, and all of them before blocks and shards are launched, because launch and the
         * shard loop read cx, hang, thick and r01.
         */
        public MirrorFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
                super(WeaponType.MIRROR_WORLD, target, dir, seed, power, caster);
                dh = dirH();
                side = Layouts.side(dh);
                light = keyLight();
                // Fixed light direction for the hanging slab, pointing mostly downward.
                under = new Vec3(0.25, -0.9, 0.3).normalize();
                plane = MirrorLayouts.planeY(target, power);
                sky = MirrorLayouts.skyY(target, power);
                gy = ground(target.x, target.z, target.y);
                // cell and landR both scale with power, so their ratio 58/5 never changes. That is
                // why the grid radius n below is computed from the constants alone.
                cell = 5 * power;
                landR = 58 * power;

                // ---- 大地块网格：边缘随机的圆形 cell 区 + 丘陵高度 ----
                int n = (int) Math.ceil(58.0 / 5.0) + 1;
                // n = ceil(58/5)+1 = 13, so the scratch arrays hold 27*27 = 729 slots. The
                // normalized radius at the grid edge is 13*5/58, about 1.12, beyond the largest
                // cut radius 0.9+0.14 = 1.04, so the square grid always contains the whole disc.
                int max = (2 * n + 1) * (2 * n + 1);
                double[] tx = new double[max], tz = new double[max], th = new double[max], tt = new double[max],
                                tr = new double[max];
                // c counts kept cells and becomes cells; the scratch arrays are trimmed to it
                // afterwards.
                int c = 0;
                // 起伏：5 座高斯丘
                double[][] hill = new double[5][4];               // cx,cz,sigma,h
                // Each hill centre gets a hashed angle and a radius of sqrt(hash)*0.65*landR. The
                // square root spreads centres evenly over that disc instead of bunching them at
                // the middle. sigma ranges 12..24 and peak height 4..9, both times power.
                for (int h = 0; h < hill.length; h++) {
                        double a = MultiverseLayouts.hash(seed, 700, h) * Math.PI * 2;
                        double d = Math.sqrt(MultiverseLayouts.hash(seed, 701, h)) * landR * 0.65;
                        hill[h][0] = Math.cos(a) * d;
                        hill[h][1] = Math.sin(a) * d;
                        hill[h][2] = (12 + 12 * MultiverseLayouts.hash(seed, 702, h)) * power;   // sigma
                        hill[h][3] = (4 + 5 * MultiverseLayouts.hash(seed, 703, h)) * power;     // h
                }
                for (int i = -n; i <= n; i++) {
                        for (int j = -n; j <= n; j++) {
                                double ox = i * cell, oz = j * cell;
                                double r = Math.sqrt(ox * ox + oz * oz) / landR;   // 0 中心~1 边
                                // A cell is dropped when its normalized radius exceeds a per-cell
                                // threshold between 0.9 and 1.04, which roughens the outline. The
                                // key (i+64)*131+(j+64) is distinct for every cell, since j+64
                                // stays between 51 and 77.
                                if (r > 0.9 + 0.14 * MultiverseLayouts.hash(seed, 704, (i + 64) * 131 + (j + 64)))
                                        continue;
                                // The height is the sum of all five Gaussian hills at this offset.
                                double hh = 0;
                                for (double[] hl : hill) {
                                        double dx = ox - hl[0], dz = oz - hl[1];
                                        hh += hl[3] * Math.exp(-(dx * dx + dz * dz) / (hl[2] * hl[2]));
                                }
                                double step = cell * 0.5;
                                tx[c] = target.x + ox;
                                tz[c] = target.z + oz;
                                // Hill height is capped at 10*power and snapped to steps of cell/2
                                // = 2.5*power. With power 1, hh = 6.7 gives round(2.68) = 3 steps,
                                // so hang is 7.5.
                                th[c] = Math.round(Math.min(hh, 10 * power) / step) * step;        // 台阶化高度
                                // Thickness is largest at the centre and never under two cells.
                                // With power 1, r = 0 and hash 0.5 give (8+14+2)/5 = 4.8, rounded
                                // to 5 cells = 25; r = 1 and hash 0 give 8/5, rounded to 2 cells =
                                // 10. The two-cell floor keeps the stone span in render from going
                                // negative.
                                tt[c] = Math.max(2 * cell, Math
                                                .round((8 + 14 * (1 - r * r) + 4 * MultiverseLayouts.hash(seed, 705, c)) * power / cell)
                                                * cell);            // 厚度，按 cell 取整
                                tr[c] = r;
                                c++;
                        }
                }
                // From here on only the trimmed copies are read.
                cells = c;
                cx = Arrays.copyOf(tx, c);
                cz = Arrays.copyOf(tz, c);
                hang = Arrays.copyOf(th, c);
                thick = Arrays.copyOf(tt, c);
                r01 = Arrays.copyOf(tr, c);
                brk = new int[c];
                for (int i = 0; i < c; i++)
                        brk[i] = 200 + (int) (r01[i] * 9);                 // 由中心向外依次碎裂
                int[] tmp = new int[22];
                int nt = 0;
                // Trees go on the first cells, in grid order, that lie inside r 0.8, have hang
                // below 6*power and pass an 8% hash test. Selection stops at 22.
                for (int i = 0; i < c && nt < tmp.length; i++)
                        if (r01[i] < 0.8 && hang[i] < 6 * power
                                        && MultiverseLayouts.hash(seed, 706, i) < 0.08)
                                tmp[nt++] = i;
                tree = Arrays.copyOf(tmp, nt);
                // 刺入峰群：hang 最大的至多 60 个 cell 中 hang 大于 power 的
                int[] deep = new int[Math.min(60, c)];
                // The indices are boxed so Arrays.sort can take a comparator. Sorting by hang,
                // largest first, lets the scan below take the deepest cells first, over at most
                // min(60, c) of them, keeping those whose hang exceeds power.
                Integer[] order = new Integer[c];
                for (int i = 0; i < c; i++)
                        order[i] = i;
                Arrays.sort(order, (a1, b1) -> Double.compare(hang[b1], hang[a1]));
                int np = 0;
                for (int i = 0; i < deep.length; i++)
                        if (hang[order[i]] > power)
                                deep[np++] = order[i];
                pierce = Arrays.copyOf(deep, np);

                // ---- 镜面裂纹折线（K 条从中心出发的折线）----
                double paneR = 170 * power;
                for (int k = 0; k < K; k++) {
                        // Crack k starts at a random angle within the first half of its 20-degree
                        // sector. Each of its SEG segments then has length (paneR/SEG)*(0.7..1.3)
                        // and turns by up to ±0.35 rad, giving a wandering ray roughly paneR long.
                        double a = (k + 0.5 * MultiverseLayouts.hash(seed, 710, k)) * Math.PI * 2 / K;
                        double x = 0, z = 0;
                        crack[k][0] = 0;
                        crack[k][1] = 0;
                        for (int s = 1; s <= SEG; s++) {
                                double len = paneR / SEG * (0.7 + 0.6 * MultiverseLayouts.hash(seed, 711, k * 31 + s));
                                a += (MultiverseLayouts.hash(seed, 712, k * 31 + s) - 0.5) * 0.7;
                                x += Math.cos(a) * len;
                                z += Math.sin(a) * len;
                                crack[k][2 * s] = x;
                                crack[k][2 * s + 1] = z;
                        }
                }

                // ---- 块飞出系统：每 cell 3 层 + 每棵树 4 块 ----
                double mImpact = plane + power;                        // 接触时的镜底高度
                blocksN = cells * 3 + tree.length * 4;
                bx = new double[blocksN];
                by = new double[blocksN];
                bz = new double[blocksN];
                bvx = new double[blocksN];
                bvy = new double[blocksN];
                bvz = new double[blocksN];
                bland = new double[blocksN];
                bhalf = new double[blocksN];
                bbreak = new int[blocksN];
                bkind = new int[blocksN];
                int b = 0;
                for (int i = 0; i < cells; i++) {
                        double yb = mImpact - hang[i];                  // 倒挂块下沿
                        for (int k = 0; k < 3; k++) {
                                // Layers 0 and 1 are the two skin cubes centred one half and one
                                // and a half cells above the slab bottom. Layer 2 sits at the
                                // middle of the stone span, from yb+2*cell to the slab top
                                // mImpact+thick, which matches the cubes render draws for the
                                // cell. The launch key i*3+k gives each block its own hashes.
                                double y = k == 0 ? yb + cell * 0.5
                                                : k == 1 ? yb + cell * 1.5 : (yb + 2 * cell + mImpact + thick[i]) * 0.5;
                                launch(b, cx[i], y, cz[i], i * 3 + k, r01[i], cell * 0.5);
                                bbreak[b] = brk[i];
                                bkind[b++] = k;
                        }
                }
                double tb = 2.2 * power;                              // 树的尺度
                for (int t = 0; t < tree.length; t++) {
                        int i = tree[t];
                        double yb = mImpact - hang[i];
                        // A trunk, then three leaf blocks, hang below the slab bottom yb. Leaf
                        // offsets use (k-1) on x and (k*7%3-1) on z, so k = 0, 1, 2 give (-1,-1),
                        // (0,0) and (1,1) times 1.6*tb. Keys start at 9000, above the largest cell
                        // key 3*729-1, so tree hashes never repeat a cell's.
                        launch(b, cx[i], yb - 2 * tb, cz[i], 9000 + t * 4, r01[i], tb * 0.7);   // 树干
                        bbreak[b] = brk[i];
                        bkind[b++] = 3;
                        for (int k = 0; k < 3; k++) {
                                launch(b, cx[i] + (k - 1) * tb * 1.6, yb - 5 * tb,
                                                cz[i] + (k * 7 % 3 - 1) * tb * 1.6, 9001 + t * 4 + k, r01[i], tb * 1.2);
                                bbreak[b] = brk[i];
                                bkind[b++] = 4;
                        }
                }

                // ---- 玻璃碎片：朝外飞出 + 翻滚 ----
                glassN = cells * GPER;
                gx = new double[glassN];
                gyy = new double[glassN];
                gz = new double[glassN];
                gvx = new double[glassN];
                gvy = new double[glassN];
                gvz = new double[glassN];
                gland = new double[glassN];
                gsize = new double[glassN];
                gaxis = new double[glassN * 9];
                gspin = new double[glassN];
                gbreak = new int[glassN];
                for (int i = 0; i < cells; i++) {
                        for (int k = 0; k < GPER; k++) {
                                int g = i * GPER + k;
                                // Each shard starts at a hashed point in its cell's footprint, at
                                // any height in the slab's vertical span from the bottom
                                // mImpact-hang up to the top mImpact+thick.
                                double h0 = MultiverseLayouts.hash(seed, 720, g), h1 = MultiverseLayouts.hash(seed, 721, g),
                                                h2 = MultiverseLayouts.hash(seed, 722, g);
                                double x = cx[i] + (h0 - 0.5) * cell, z = cz[i] + (h1 - 0.5) * cell;
                                double y = mImpact - hang[i] + h2 * (thick[i] + hang[i]);   // 体积内
                                double dx = x - target.x, dz = z - target.z, d = Math.sqrt(dx * dx + dz * dz);
                                // Within 0.5 of the target the outward direction is ill-defined,
                                // so a direction from the shard index is used instead; launch does
                                // the same with its key.
                                if (d < 0.5) {
                                        dx = Math.cos(g);
                                        dz = Math.sin(g);
                                        d = 1;
                                }
                                // Outward speed grows with distance from the centre through (0.5 +
                                // r). With power 1, hash 0.5 and r = 1, the speed is 0.7*1.5 =
                                // 1.05 per tick.
                                double sp = (0.3 + 0.8 * MultiverseLayouts.hash(seed, 723, g)) * power * (0.5 + r01[i]);
                                gx[g] = x;
                                gyy[g] = y;
                                gz[g] = z;
                                gvx[g] = dx / d * sp;
                                gvz[g] = dz / d * sp;
                                gvy[g] = (0.1 + 0.7 * MultiverseLayouts.hash(seed, 724, g)) * power;
                                // Squaring the hash makes most shards small. Size runs from 0.6 to
                                // 2.4 times power, and hash 0.5 gives 0.6+0.45 = 1.05.
                                gsize[g] = (0.6 + 1.8 * Math.pow(MultiverseLayouts.hash(seed, 725, g), 2)) * power;
                                gspin[g] = 0.08 + 0.25 * MultiverseLayouts.hash(seed, 726, g);
                                gbreak[g] = brk[i];
                                double ax = MultiverseLayouts.hash(seed, 727, g) - 0.5,
                                                ay = MultiverseLayouts.hash(seed, 728, g) - 0.5,
                                                az = MultiverseLayouts.hash(seed, 729, g) - 0.5;
                                // Adding 0.001 to the y parts keeps each vector non-zero if all
                                // three hashes are exactly 0.5. w is the spin axis, and Draw.basis
                                // supplies the two edge vectors stored first.
                                Vec3 w = new Vec3(ax, ay + 0.001, az).normalize();
                                Vec3[] uv = Draw.basis(new Vec3(h1 - 0.5, h2 - 0.5 + 0.001, h0 - 0.5).normalize());
                                int o = g * 9;
                                gaxis[o] = uv[0].x;
                                gaxis[o + 1] = uv[0].y;
                                gaxis[o + 2] = uv[0].z;
                                gaxis[o + 3] = uv[1].x;
                                gaxis[o + 4] = uv[1].y;
                                gaxis[o + 5] = uv[1].z;
                                gaxis[o + 6] = w.x;
                                gaxis[o + 7] = w.y;
                                gaxis[o + 8] = w.z;
                                // The landing height is read where the shard would be after 60
                                // ticks of horizontal drift; landTime then solves the fall to that
                                // height.
                                double ground = ground(x + gvx[g] * 60, z + gvz[g] * 60, gy);
                                gland[g] = landTime(y, gvy[g], ground);
                        }
                }

                // ---- 大碎块的起点与落地点 ----
                for (int k = 0; k < 10; k++) {
                        // The big-shard endpoints come from MirrorLayouts; only the landing height
                        // is looked up here.
                        bigFrom[k] = MirrorLayouts.bigFrom(target, seed, k, power);
                        Vec3 xz = MirrorLayouts.bigLandXZ(target, seed, k, power);
                        bigTo[k] = new Vec3(xz.x, ground(xz.x, xz.z, gy), xz.z);
                }
        }

        /** 设定第 b 块的初始位置、朝外的抛射速度与落地时刻。 */
        private void launch(int b, double x, double y, double z, int key, double r, double half) {
                // The direction is radial from the target in xz, with the same near-centre
                // fallback as the shards. Speed is (0.2..0.8)*power*(0.5+r), upward speed is
                // 0.05..0.65 power, and the ground for landTime is sampled 60 ticks of drift away.
                double dx = x - target.x, dz = z - target.z, d = Math.sqrt(dx * dx + dz * dz);
                if (d < 0.5) {
                        dx = Math.cos(key);
                        dz = Math.sin(key);
                        d = 1;
                }
                double sp = (0.2 + 0.6 * MultiverseLayouts.hash(seed, 730, key)) * power * (0.5 + r);
                bx[b] = x;
                by[b] = y;
                bz[b] = z;
                bvx[b] = dx / d * sp;
                bvz[b] = dz / d * sp;
                bvy[b] = (0.05 + 0.6 * MultiverseLayouts.hash(seed, 731, key)) * power;
                bhalf[b] = half;
                double ground = ground(x + bvx[b] * 60, z + bvz[b] * 60, gy);
                bland[b] = landTime(y, bvy[b], ground);
        }

        /** 以初速 vy 从高度 y 抛出后落到 ground 的时刻。 */
        private double landTime(double y, double vy, double ground) {
                // Solves y + vy*t - g*t*t/2 = ground + 0.3 for the later root. With power 1 (g =
                // 0.03), vy = 0.3 and drop 6, the result is (0.3 + sqrt(0.09 + 0.36)) / 0.03 ≈
                // 32.4 ticks. A start at or below that height clamps drop to 0 and gives 2*vy/g,
                // the time to rise and fall back to the start.
                double g = G * power, drop = Math.max(0, y - ground - 0.3);
                return (vy + Math.sqrt(vy * vy + 2 * g * drop)) / g;
        }

        /** 镜底高度：先从高处降到天镜旁，再加速落向接触平面。 */
        private double mirrorY(float t) {
                // m0 sits 4*power above the sky pane, and before tick 55 the slab bottom is
                // lowered by 70*power onto it. From 55 it moves from m0 to plane+power as a 35/65
                // blend of an ease-out and an ease-in. At f = 0.5 that is 0.35*(1-0.5^1.25) +
                // 0.65*0.5^1.6 ≈ 0.203 + 0.214 = 0.417 of the way; at f = 1 it is exactly
                // plane+power. Callers clamp t to 200.
                double m0 = sky + 4 * power;
                if (t < 55) {
                        return m0 + 70 * power * (1 - smooth(ramp(t, 22, 55)));
                }
                double f = ramp(t, 55, 200);
                return m0 + (plane + power - m0) * (1 - Math.pow(1 - f, 1.25)) * 0.35
                                + (plane + power - m0) * Math.pow(f, 1.6) * 0.65;
        }

        /** 懒建每块的方块外观。 */
        private void looks() {
                // Runs only once. Each block's kind picks the palette method and its index is
                // passed in, so a block's look is the same every frame. Kinds 0, 1, 3 and 4 use
                // earth(), and kind 2 uses the DEEP palette.
                if (blook != null)
                        return;
                BlockDebris.Palette e = earth(), d = blocks(BlockDebris.Kind.DEEP);
                int n = blocksN;
                blook = new BlockLook[n];
                for (int b = 0; b < n; b++) {
                        blook[b] = switch (bkind[b]) {
                                case 0 -> e.surface(b);
                                case 1 -> e.under(b);
                                case 2 -> d.pick(b);
                                case 3 -> e.log(b);
                                default -> e.leaves(b);
                        };
                }
        }

        /**
         * Events fire on exact ages. Crackling sounds play every 9 ticks from 18 to 63, with the
         * first float rising from 0.508 to 0.778. Chimes play at 100, 120, 140 and 160. Glass
         * breaks every 4 ticks from 168 to 196 with growing shake. The glass flash after impact
         * fades from 0.75 at 201 to 0.05 at 215.
         */
        @Override
        protected void onTick(int age) {
                if (age == 10) {
                        FxManager.flash(0.35F, WHITE, null);
                        FxManager.shake(3, null);
                        filmSound(SoundEvents.GLASS_BREAK, 0.5F, 1.0F);
                }
                if (age > 10 && age < 70 && age % 9 == 0) {
                        FxManager.shake(1.5F, null);
                        filmSound(SoundEvents.AMETHYST_CLUSTER_BREAK, 0.4F + age * 0.006F, 0.8F);
                }
                if (age == 55 )
                        filmSound(AstralSounds.COSMIC_DRONE, 0.5F, 1.0F);
                if (age == 95)
                        filmSound(SoundEvents.BEACON_POWER_SELECT, 0.6F, 1.0F);                 // 接触平面成形
                if (age > 95 && age < 168 && age % 20 == 0)
                        filmSound(SoundEvents.AMETHYST_BLOCK_CHIME, 0.5F, 1.0F);
                if (age >= 168 && age < 200 && age % 4 == 0) {
                        FxManager.shake(1 + 5 * ramp(age, 168, 200), null);
                        filmSound(SoundEvents.GLASS_BREAK, 0.6F + (age - 168) * 0.02F, 0.7F);  // 裂纹环扩展
                }
                if (age == 200) {
                        FxManager.flash(1.0F, WHITE, target);
                        FxManager.shake(20, target);
                        filmSound(AstralSounds.HEAVY_BLAST, 0.5F, 1.0F);                // 镜底接触那一锤
                        filmSound(SoundEvents.GLASS_BREAK, 0.3F, 1.0F);
                        filmSound(SoundEvents.WARDEN_SONIC_BOOM, 0.5F, 1.0F);
                }
                if (age > 200 && age < 216) {
                        FxManager.flash(0.8F * (1 - (age - 200) / 16.0F), GLASS, target);
                }
                if (age == 206) {
                        filmSound(SoundEvents.GLASS_BREAK, 0.4F, 1.0F);
                }
                if (age >= 218 && age < 320 && age % 6 == 0) {
                        filmSound(SoundEvents.GLASS_BREAK, 0.8F + age % 5 * 0.1F, 0.5F);      // 玻璃撞地
                }
                // Each big shard shakes and flashes at its own landing point on the tick
                // MirrorLayouts.bigLand gives it, the same tick at which bigAt pins it to bigTo.
                for (int k = 0; k < 10; k++) {
                        if (age == MirrorLayouts.bigLand(k)) {
                                FxManager.shake(5, bigTo[k]);
                                FxManager.flash(0.15F, PALE, bigTo[k]);
                                filmSound(SoundEvents.GENERIC_EXPLODE.value(), 0.6F + k % 3 * 0.1F, 0.8F);
                        }
                }
        }

        /**
         * The time bands follow the phases: crack before 55, descent to 168, approach to 200,
         * impact to 250, then the shatter and the spires.
         */
        @Override
        public String caption(float time) {
                if (time < 55)
                        return "caption.astralordnance.mirror_world_crack";        // 天镜碎裂
                if (time < 168)
                        return "caption.astralordnance.mirror_world_descend";      // 倒挂大地下降
                if (time < 200)
                        return "caption.astralordnance.mirror_world_touch";        // 逼近接触平面
                if (time < 250)
                        return "caption.astralordnance.impact";                    // 接触
                return "caption.astralordnance.mirror_world_shatter";              // 碎块落地、玻璃尖塔升起
        }

        /**
         * No shot is given for the first 8 ticks; every later shot passes the same filmBlend
         * weight tb. Branches are tested in order, so a branch starts where the previous one ends,
         * not where its own u ramp starts.
         */
        @Override
        public CameraShot camera(float time) {
                if (time < 8)
                        return null;
                float tb = filmBlend(time, 8, 14, 20);
                if (time < 75) {
                        // Low shot 70*power back along dh and offset sideways, looking up at a
                        // point at 92% of the sky height and 25*power ahead.
                        Vec3 pos = clearOfGround(target.add(dh.scale(-70 * power))
                                .add(side.scale(-24 * power)).add(0, 3, 0), 3);
                        return CameraShot.look(pos,
                                        new Vec3(target.x, sky * 0.92 + target.y * 0.08, target.z)
                                                        .add(dh.scale(25 * power)),
                                        tb);                            // 仰角直面天镜
                }
                // This branch only runs from 75 on, yet u is ramped from 55, so it starts with u
                // already above zero.
                if (time < 168) {
                        float u = ramp(time, 55, 168);
                        // Dolly from 135 to 105 power back and from 40 to 10 power sideways,
                        // tracking a point 4*power below the slab bottom.
                        Vec3 pos = clearOfGround(target.add(dh.scale(-(135 - 30 * u) * power))
                                .add(side.scale((40 - 30 * u) * power)).add(0, 3, 0), 3);
                        return CameraShot.look(pos, new Vec3(target.x, mirrorY(time) - 4 * power, target.z), tb);
                }
                if (time < 208) {
                        float u = ramp(time, 168, 200);
                        // landR already includes power, so the pull-back needs no further factor.
                        // Adding plane - target.y puts the camera 7*power under the contact plane,
                        // looking up at it; u is ramped only to 200 though the branch runs to 208.
                        Vec3 pos = clearOfGround(target
                                .add(dh.scale(-(landR * 1.85)))
                                .add(side.scale((30 - 20 * u) * power))
                                .add(0, plane - target.y - 7 * power, 0), 4);
                        return CameraShot.look(pos,
                                        new Vec3(target.x, plane + (14 - 10 * u) * power, target.z), tb);
                }
                if (time < 250) {
                        float u = ramp(time, 208, 250);
                        // The camera drops to 22*power below the plane and backs off from 105 to
                        // 135 power, while the look point sinks from 4 to 22 power under the plane
                        // to follow the falling debris.
                        Vec3 pos = clearOfGround(target.add(dh.scale(-(105 + 30 * u) * power))
                                .add(side.scale(-45 * power)).add(0, plane - target.y - 22 * power, 0), 4);
                        return CameraShot.look(pos,
                                        new Vec3(target.x, plane - 4 * power - 18 * power * u, target.z), tb);
                }
                if (time < 330) {
                        float u = ramp(time, 250, 330);
                        // Wide, high view: distance goes 170→140, side offset 80→50 and height
                        // 62→40 power, looking at a point that falls from 20 to 12 power above the
                        // target.
                        Vec3 pos = clearOfGround(target.add(dh.scale(-(170 - 30 * u) * power))
                                .add(side.scale((80 - 30 * u) * power)).add(0, (62 - 22 * u) * power, 0), 6);
                        return CameraShot.look(pos, target.add(0, (20 - 8 * u) * power, 0), tb);
                }
                float u = ramp(time, 330, 440);
                // Final orbit at radius 100*power. The angle starts 0.5 rad past the direction
                // opposite dh and turns back by 0.9 rad over 330..440.
                double a = Math.atan2(-dh.z, -dh.x) + 0.5 - 0.9 * u;
                Vec3 pos = clearOfGround(new Vec3(target.x + Math.cos(a) * 100 * power,
                                target.y + (30 - 8 * u) * power, target.z + Math.sin(a) * 100 * power), 5);
                return CameraShot.look(pos, target.add(0, 10 * power, 0), tb);
        }

        @Override
        public void render(Draw d, float t) {
                // Builds the looks on the first call; every slab and debris cube below indexes
                // into them.
                looks();

                // The sky tint fades in over 10..40 and out over 240..320, as the product of two
                // smoothed ramps.
                float tint = smooth(ramp(t, 10, 40)) * (1 - smooth(ramp(t, 240, 320)));
                Toon.sky(d, DEEP_SKY, 0.4F * tint);

                queued = 0;
                // The hanging slab is drawn from 22 until 212, with m held at its contact value
                // after 200. A cell disappears once floor(t) reaches its whole-number brk, which
                // is the same moment t - bbreak turns non-negative in the flying loop. So each
                // piece is drawn in exactly one place.
                if (t >= 22 && t < 212) {
                        double m = mirrorY(Math.min(t, 200));
                        int now = (int) Math.floor(t);
                        d.begin(Draw.Mode.SOLID, true);
                        for (int i = 0; i < cells; i++) {
                                if (now >= brk[i])
                                        continue;
                                double yb = m - hang[i];
                                // Counts both skin cubes of this cell, which may restart the batch
                                // before they are queued.
                                more(d);
                                more(d);
                                BlockDebris.cube(blook[i * 3], cx[i], yb + cell * 0.5, cz[i], cell * 0.5,
                                                0, 0, 0, -cell * 0.5, 0, 0, 0, cell * 0.5, 0, under);
                                BlockDebris.cube(blook[i * 3 + 1], cx[i], yb + cell * 1.5, cz[i], cell * 0.5,
                                                0, 0, 0, -cell * 0.5, 0, 0, 0, cell * 0.5, 0, under);
                        }
                        d.end();
                        d.begin(Draw.Mode.SOLID, true);
                        for (int i = 0; i < cells; i++) {
                                if (now >= brk[i])
                                        continue;
                                // Stone fills the rest of the slab, from two cells above the
                                // bottom up to the top m+thick. A cell with thick = 2*cell and
                                // hang 0 has zero span, and the 0.05 check skips it.
                                double lo = m - hang[i] + cell * 2, hi = m + thick[i];
                                double half = (hi - lo) * 0.5;
                                if (half > 0.05)
                                        BlockDebris.cube(blook[i * 3 + 2], cx[i], lo + half, cz[i], cell * 0.5,
                                                        0, 0, 0, half, 0, 0, 0, cell * 0.5, 0, under);
                        }
                        // Trees share the stone batch and are not counted by more().
                        trees(d, m, now);
                        d.end();
                }

                if (t >= 200) {
                        d.begin(Draw.Mode.SOLID, true);
                        // All flying blocks shrink over 370..430, and the whole loop is skipped
                        // once the factor falls below 1/50.
                        double shrinkAll = 1 - smooth(ramp(t, 370, 430));        // 末段逐渐缩小
                        if (shrinkAll > 1 / 50.0)
                                for (int b = 0; b < blocksN; b++) {
                                        // Layer-1 blocks, those not yet broken off and those
                                        // Quality.keep rejects are skipped.
                                        double tb = t - bbreak[b];
                                        if (tb < 0 || bkind[b] == 1 || !Quality.keep(b))
                                                continue;             // 下表皮不另画飞体
                                        // Time since the break is clamped at the landing time, so
                                        // a landed block keeps the spot where landTime put it: 0.3
                                        // above the ground height it was solved for.
                                        double tl = Math.min(tb, bland[b]);               // 落地后钉在地上
                                        double g = G * power;
                                        double x = bx[b] + bvx[b] * tl;
                                        double y = by[b] + bvy[b] * tl - 0.5 * g * tl * tl;
                                        double z = bz[b] + bvz[b] * tl;
                                        more(d);
                                        // The tumble angle grows by 0.15 per tick of flight and
                                        // stops at landing together with tl.
                                        BlockDebris.tumble(blook[b], b, x, y, z, bhalf[b] * shrinkAll, tl * 0.15, light);
                                }
                        d.end();
                        // 大碎块落点与中心的碎石
                        d.begin(Draw.Mode.SOLID, true);
                        // Rubble at each big-shard landing is timed from that shard's landing
                        // tick. The centre rubble is timed from 204 and uses more pieces and a
                        // wider radius.
                        for (int k = 0; k < 10; k++)
                                Sky.rubble(d, bigTo[k], t - MirrorLayouts.bigLand(k), 60, Quality.count(26),
                                                60 * power, 1.1 * power, earth(), light, seed + 40 + k);
                        Sky.rubble(d, new Vec3(target.x, gy, target.z), t - 200 - 4, 80,
                                        Quality.count(60), 160 * power, 1.6 * power, earth(), light, seed + 9);
                        d.end();
                }

                // Translucent pass. Shards are drawn only after contact, and bigShards draws
                // nothing before 200 because bigAt returns null then.
                d.begin(Draw.Mode.ALPHA, true);
                if (t >= 200)
                        shards(d, t);
                bigShards(d, t);
                d.end();

                // Additive pass; each layer checks its own time window and returns early outside
                // it.
                d.begin(Draw.Mode.ADD, true);
                skyPane(d, t);
                glassPlane(d, t);
                ringOfCracks(d, t);
                collision(d, t);
                d.end();
        }

        /** 每计数 1000 次重开一个 SOLID 批次。 */
        private void more(Draw d) {
                // Every 1000th counted cube closes the open SOLID batch and opens a new one, so
                // callers must be inside a SOLID batch, as both uses in render are. queued carries
                // over between the batches of one frame.
                if (++queued % 1000 == 0) {
                        d.end();
                        d.begin(Draw.Mode.SOLID, true);
                }
        }

        /** 倒挂的树：树干 + 两层树冠。 */
        private void trees(Draw d, double m, int now) {
                // Uses the block indices launch gave each tree: cells*3+t*4 for the trunk look and
                // the next two for the canopy looks. Cubes hang downward from yb: the trunk centre
                // 2*tb below, a wide layer at 4.5*tb and a narrower one at 6*tb, passed 2.5*tb and
                // 1.5*tb as horizontal sizes.
                double tb = 2.2 * power;
                for (int t = 0; t < tree.length; t++) {
                        int i = tree[t];
                        if (now >= brk[i])
                                continue;
                        double yb = m - hang[i];
                        int b = cells * 3 + t * 4;
                        BlockDebris.cube(blook[b], cx[i], yb - 2 * tb, cz[i], tb * 0.5,
                                        0, 0, 0, -2 * tb, 0, 0, 0, tb * 0.5, tb, under);
                        BlockDebris.cube(blook[b + 1], cx[i], yb - 4.5 * tb, cz[i],
                                        tb * 2.5, 0, 0, 0, tb, 0, 0, 0, tb * 2.5, tb, under);
                        BlockDebris.cube(blook[b + 2], cx[i], yb - 6 * tb, cz[i],
                                        tb * 1.5, 0, 0, 0, tb * 0.5, 0, 0, 0, tb * 1.5, tb, under);
                }
        }

        /** 玻璃碎片：飞出、翻滚，落地后平躺。 */
        private void shards(Draw d, float t) {
                // Each shard follows the same ballistic path as the blocks and is frozen at gland.
                // Shards fade over 370..430 like the blocks and are skipped entirely below 1/50.
                double g = G * power;
                float aBase = 1 - smooth(ramp(t, 370, 430));
                if (aBase < 1 / 50f)
                        return;
                for (int s = 0; s < glassN; s++) {
                        double tb = t - gbreak[s];
                        if (tb < 0 || !Quality.keep(s))
                                continue;
                        double tl = Math.min(tb, gland[s]);
                        double x = gx[s] + gvx[s] * tl;
                        double y = gyy[s] + gvy[s] * tl - 0.5 * g * tl * tl;
                        double z = gz[s] + gvz[s] * tl;
                        int o = s * 9;
                        // The spin angle starts at the shard index s, so shards are out of phase,
                        // then grows at gspin per tick of flight.
                        double phi = gspin[s] * tl + s;
                        double c = Math.cos(phi), sn = Math.sin(phi);
                        double wx = gaxis[o + 6], wy = gaxis[o + 7], wz = gaxis[o + 8];
                        double ux = gaxis[o], uy = gaxis[o + 1], uz = gaxis[o + 2];
                        // This is a Rodrigues rotation of edge vector u about w by phi: u*cos + (w
                        // × u)*sin + w*(w·u)*(1-cos). The second edge vector gets the same
                        // rotation below, so both edges turn together.
                        double dw = ux * wx + uy * wy + uz * wz;
                        double e1x = ux * c + (wy * uz - wz * uy) * sn + wx * dw * (1 - c);
                        double e1y = uy * c + (wz * ux - wx * uz) * sn + wy * dw * (1 - c);
                        double e1z = uz * c + (wx * uy - wy * ux) * sn + wz * dw * (1 - c);
                        ux = gaxis[o + 3];
                        uy = gaxis[o + 4];
                        uz = gaxis[o + 5];
                        dw = ux * wx + uy * wy + uz * wz;
                        double e2x = ux * c + (wy * uz - wz * uy) * sn + wx * dw * (1 - c);
                        double e2y = uy * c + (wz * ux - wx * uz) * sn + wy * dw * (1 - c);
                        double e2z = uz * c + (wx * uy - wy * ux) * sn + wz * dw * (1 - c);
                        // Once landed, the shard lies flat. Its first edge becomes the normalised
                        // horizontal part of its stored u, with the 1e-6 avoiding a zero divide if
                        // u was vertical. The second edge is that edge turned 90 degrees in xz,
                        // and the quad is lifted 0.08 off the landing height.
                        if (tb >= gland[s]) {
                                e1x = gaxis[o];
                                e1y = 0;
                                e1z = gaxis[o + 2];
                                double l = Math.sqrt(e1x * e1x + e1z * e1z) + 1e-6;
                                e1x /= l;
                                e1z /= l;
                                e2x = -e1z;
                                e2y = 0;
                                e2z = e1x;
                                y += 0.08;
                        }
                        double h = gsize[s];
                        // Brightness depends on how squarely the quad faces the camera. For unit
                        // edges, |normal·view| / |view| runs 0..1, and lit = 0.55 + 0.45*face²
                        // goes from 0.55 edge-on to 1.0 face-on.
                        double nx = e1y * e2z - e1z * e2y, ny = e1z * e2x - e1x * e2z, nz = e1x * e2y - e1y * e2x;
                        double vx = d.cam.x - x, vy = d.cam.y - y, vz = d.cam.z - z;
                        double vl = Math.sqrt(vx * vx + vy * vy + vz * vz) + 1e-6;
                        double face = Math.abs(nx * vx + ny * vy + nz * vz) / vl;
                        float lit = (float) (0.55 + 0.45 * face * face);
                        // Colour by index: multiples of 7 are WHITE (tested first, so s = 14 is
                        // WHITE), other even indices GLASS, and odd indices PALE.
                        int rgb = s % 7 == 0 ? WHITE : s % 2 == 0 ? GLASS : PALE;
                        float r = ((rgb >> 16) & 0xFF) / 255f * lit, gg = ((rgb >> 8) & 0xFF) / 255f * lit,
                                        b = (rgb & 0xFF) / 255f * lit;
                        float a = 0.78F * aBase, a2 = Math.min(1, a + 0.2F);
                        // Corners sit at ±e1±e2 times h. The first corner gets extra alpha and the
                        // opposite one is darkened, shading the square across its diagonal.
                        d.vertex(x + (e1x + e2x) * h, y + (e1y + e2y) * h, z + (e1z + e2z) * h, r, gg, b, a2);
                        d.vertex(x + (-e1x + e2x) * h, y + (-e1y + e2y) * h, z + (-e1z + e2z) * h, r, gg, b, a);
                        d.vertex(x + (-e1x - e2x) * h, y + (-e1y - e2y) * h, z + (-e1z - e2z) * h, r * 0.8F,
                                        gg * 0.8F, b * 0.9F, a * 0.8F);
                        d.vertex(x + (e1x - e2x) * h, y + (e1y - e2y) * h, z + (e1z - e2z) * h, r, gg, b, a);
                }
        }

        /** 第 k 块大碎块的绝对位置；< 200 返回 null。 */
        private Vec3 bigAt(int k, float t) {
                // Three phases follow tick 200. First a hover until go = land-26 along a sine bump
                // of 8*power plus a 3*power rise, ending exactly at bigFrom+3*power, where the
                // fall starts. Then a 26-tick fall, linear in x and z but quadratic in y, so it
                // speeds up. Last, rest at bigTo. If go is 200 or earlier, the hover is skipped
                // and the shard starts partway into its fall.
                int land = MirrorLayouts.bigLand(k);
                int go = land - 26;
                if (t < 200)
                        return null;
                if (t < go) {
                        double f = (t - 200) / Math.max(1.0, go - 200);
                        return bigFrom[k].add(0, (Math.sin(f * Math.PI) * 8 + f * 3) * power, 0);
                }
                if (t < land) {
                        double f = (t - go) / 26.0;
                        Vec3 from = bigFrom[k].add(0, 3 * power, 0);
                        return new Vec3(from.x + (bigTo[k].x - from.x) * f,
                                        from.y + (bigTo[k].y - from.y) * f * f,
                                        from.z + (bigTo[k].z - from.z) * f);
                }
                return bigTo[k];
        }

        /** 十块大玻璃碎块：飞向落点并插入地面，落地后逐层长出玻璃尖塔。 */
        private void bigShards(Draw d, float t) {
                for (int k = 0; k < 10; k++) {
                        Vec3 p = bigAt(k, t);
                        if (p == null)
                                continue;
                        int land = MirrorLayouts.bigLand(k);
                        // The long axis is the flight direction bent steeply downward by adding
                        // -1.6 to y before normalising, so the shard enters the ground nose first.
                        Vec3 axis = bigTo[k].subtract(bigFrom[k]).normalize().add(0, -1.6, 0).normalize();
                        // The shard body stays fully visible until land+4 and is gone by land+30,
                        // while the spire grows in its place.
                        float out = t < land ? 1 : 1 - ramp(t, land + 4, land + 30);
                        if (out > 1 / 50f) {
                                Vec3 spin = Draw.basis(axis)[0];
                                // The roll about the axis advances 0.05 rad per tick in flight and
                                // freezes at its landing value. wv and tv are the rolled width and
                                // thickness directions, both perpendicular to the axis.
                                double turn = t < land ? t * 0.05 + k : land * 0.05 + k;
                                Vec3 wv = spin.scale(Math.cos(turn)).add(axis.cross(spin).scale(Math.sin(turn)));
                                Vec3 tv = axis.cross(wv);
                                // In flight the centre sits 11*power back along the axis, so the
                                // tip (centre + hl) is at p. After landing the offset drops to
                                // 0.55 of that, which pushes the tip about 0.45*11 ≈ 5 power past
                                // bigTo along the downward axis, into the ground.
                                Vec3 c = t < land ? p.subtract(axis.scale(11 * power))
                                                : p.subtract(axis.scale(11 * power * 0.55));
                                Vec3 hz = wv.scale(4.2 * power), hw = tv.scale(0.8 * power), hl = axis.scale(11 * power);
                                // The outer box is 22 by 8.4 by 1.6 power in full size; a smaller
                                // WHITE core sits 2 power further back inside it.
                                glassBox(d, c, hl, hz, hw, PALE, 0.7F * out);
                                glassBox(d, c.subtract(axis.scale(2 * power)), axis.scale(5 * power), wv.scale(1.6 * power), tv.scale(0.9 * power), WHITE, 0.5F * out);
                        }
                        // 落地后逐层长出的尖塔
                        if (t >= land) {
                                // The spire grows layer by layer over 14 ticks. With h = 8 and a
                                // smoothed ramp of 0.4, grow = 3.2, and layers 0..3 are drawn,
                                // because dy < grow is compared as a double.
                                int h = MirrorLayouts.spireHeight(seed, k, power);
                                double grow = h * smooth(ramp(t, land, land + 14));
                                double[] lean = MirrorLayouts.spireLean(target, seed, k, power);
                                // Layers snap to whole blocks. The base is the floored landing
                                // point and each layer shifts by round(dy*lean), so the spire
                                // leans in steps.
                                int x0 = (int) Math.floor(bigTo[k].x), y0 = (int) Math.floor(bigTo[k].y), z0 = (int) Math.floor(bigTo[k].z);
                                // Alpha eases from 0.62 to 0.45 over land+14..land+60.
                                float a = 0.62F - 0.17F * ramp(t, land + 14, land + 60);
                                for (int dy = 0; dy < grow; dy++) {
                                        int half = MirrorLayouts.spireHalf(seed, k, dy, power);
                                        int ox = (int) Math.round(dy * lean[0]), oz = (int) Math.round(dy * lean[1]);
                                        Vec3 c = new Vec3(x0 + ox + 0.5, y0 + dy + 0.5, z0 + oz + 0.5);
                                        // Half sizes of half+0.52 across and 0.52 high make each
                                        // box a little larger than its block, so neighbouring
                                        // layers overlap by 0.04.
                                        double hw = half + 0.52;
                                        // The top two layers (dy >= h-2) get one colour and even
                                        // layers with half > 0 another; every other layer is
                                        // GLASS.
                                        glassBox(d, c, new Vec3(hw, 0, 0), new Vec3(0, 0.52, 0), new Vec3(0, 0, hw),
                                                        dy >= h - 2 ? 0xE8F8FF : half > 0 && dy % 2 == 0 ? 0x7CC4F0 : GLASS, a);
                                }
                        }
                }
        }

        /** 半透明玻璃箱：c 为中心，hx/hy/hz 为三个半轴，各面按朝上程度明暗。 */
        private void glassBox(Draw d, Vec3 c, Vec3 hx, Vec3 hy, Vec3 hz, int rgb, float a) {
                // For each half-axis, the two faces at c ± that axis are spanned by the other two
                // half-axes. A face's light factor is 0.75 + 0.25 times the vertical part of its
                // outward normal: 1.0 facing straight up, 0.5 straight down, 0.75 for a vertical
                // face.
                if (a < 0.02F)
                        return;
                Vec3[] n = { hx, hy, hz };
                for (int f = 0; f < 3; f++) {
                        Vec3 nn = n[f], u = n[(f + 1) % 3], w = n[(f + 2) % 3];
                        for (int s = -1; s <= 1; s += 2) {
                                Vec3 m = c.add(nn.scale(s));
                                double ny = nn.normalize().y * s;
                                float l = (float) (0.75 + 0.25 * ny);
                                int col = shade(rgb, l);
                                // The four alpha values passed with the colour differ slightly,
                                // giving each face a faint gradient.
                                d.quad(m.add(u).add(w), m.subtract(u).add(w), m.subtract(u).subtract(w),
                                                m.add(u).subtract(w), col, a, a * 0.85F, a, Math.min(1, a * 1.1F));
                        }
                }
        }

        /**
         * Scales each channel by l and caps it at 255. With l = 0.5, a channel of 128 becomes 64.
         */
        private static int shade(int rgb, float l) {
                int r = (int) Math.min(255, ((rgb >> 16) & 0xFF) * l);
                int g = (int) Math.min(255, ((rgb >> 8) & 0xFF) * l);
                int b = (int) Math.min(255, (rgb & 0xFF) * l);
                return (r << 16) | (g << 8) | b;
        }

        /** 水平带状条，fin > 0 时再加一片竖直的鳍。 */
        private static void strip(Draw d, double x0, double z0, double x1, double z1, double y,
                        double w, double fin, int rgb, float a) {
                // The ribbon's half-width offset is the segment direction turned 90 degrees in xz,
                // times w/2. The optional fin is a vertical quad along the centre line from y-fin
                // to y+fin. Segments shorter than 1e-4 are skipped because their direction cannot
                // be normalised.
                double dx = x1 - x0, dz = z1 - z0, l = Math.sqrt(dx * dx + dz * dz);
                if (l < 1e-4 || a < 0.01F)
                        return;
                double px = -dz / l * w * 0.5, pz = dx / l * w * 0.5;
                float r = ((rgb >> 16) & 0xFF) / 255f, g = ((rgb >> 8) & 0xFF) / 255f, b = (rgb & 0xFF)
                                / 255f;
                d.vertex(x0 + px, y, z0 + pz, r, g, b, a);
                d.vertex(x1 + px, y, z1 + pz, r, g, b, a);
                d.vertex(x1 - px, y, z1 - pz, r, g, b, a);
                d.vertex(x0 - px, y, z0 - pz, r, g, b, a);
                if (fin > 0) {
                        d.vertex(x0, y - fin, z0, r, g, b, a);
                        d.vertex(x1, y - fin, z1, r, g, b, a);
                        d.vertex(x1, y + fin, z1, r, g, b, a);
                        d.vertex(x0, y + fin, z0, r, g, b, a);
                }
        }

        /** 面向相机的竖片（在 xz 上绕 c 转朝相机）。 */
        private static void band(Draw d, Vec3 c, double halfLen, double halfH, int rgb, float a) {
                if (a < 0.01F)
                        return;
                // along is horizontal and perpendicular to the camera's xz offset, so the sheet
                // turns to face the camera. Two quads extend up and down from c, and the alphas a,
                // a, 0, 0 go with the two corners through c and the two outer corners.
                double vx = d.cam.x - c.x, vz = d.cam.z - c.z, l = Math.sqrt(vx * vx + vz * vz) + 1e-6;
                Vec3 along = new Vec3(vz / l * halfLen, 0, -vx / l * halfLen);
                Vec3 up = new Vec3(0, halfH, 0);
                d.quad(c.subtract(along), c.add(along), c.add(along).add(up), c.subtract(along).add(up), rgb, a, a, 0, 0);
                d.quad(c.subtract(along), c.add(along), c.add(along).subtract(up), c.subtract(along).subtract(up), rgb, a, a, 0, 0);
        }

        // ===== 特效层 =====

        /** 天镜：方格 + 放射裂纹 + 相邻裂纹间的连线 + 中心辉光。 */
        private void skyPane(Draw d, float t) {
                // Visible from 6..20 and fading out over 105..150. The pane is a 10 by 10 grid of
                // tiles, each 34*power wide (2*170/10), inset 0.6 on each side and shimmering with
                // alpha 0.01..0.09 times on.
                float on = smooth(ramp(t, 6, 20)) * (1 - smooth(ramp(t, 105, 150)));
                if (on < 0.01F)
                        return;
                double half = 170 * power, y = sky;
                int n = 10;
                double tile = half * 2 / n;
                for (int i = 0; i < n; i++)
                        for (int j = 0; j < n; j++) {
                                double x0 = target.x - half + i * tile, z0 = target.z - half + j * tile;
                                float a = (float) (0.05 + 0.04 * Math.sin(t * 0.07 + i * 1.3 + j * 0.7)) * on;
                                d.quad(new Vec3(x0 + 0.6, y, z0 + 0.6), new Vec3(x0 + tile - 0.6, y, z0 + 0.6),
                                                new Vec3(x0 + tile - 0.6, y, z0 + tile - 0.6),
                                                new Vec3(x0 + 0.6, y, z0 + tile - 0.6), GLASS, a, a, a * 0.6F, a);
                        }
                MultiverseFx.ringTurned(d, new Vec3(target.x, y, target.z), Draw.UP, half * 0.99, half, WHITE,
                                0.4F * on, 0);
                double grow = smooth(ramp(t, 10, 70));
                for (int k = 0; k < K; k++) {
                        // g is how many segments of crack k are drawn; the per-crack factor
                        // 1.1..1.4 lets some cracks finish before grow reaches 1. With grow 0.5
                        // and hash 0.5, g = 0.625*9 = 5.625: segments 0..4 are full and segment 5
                        // reaches 62.5% of its length.
                        double g = Math.min(1, grow * (1.1 + 0.3 * MultiverseLayouts.hash(seed, 713, k))) * SEG;
                        for (int s = 0; s < SEG; s++) {
                                if (s >= g)
                                        break;
                                double f = Math.min(1, g - s);
                                double ax = crack[k][2 * s], az = crack[k][2 * s + 1];
                                double bx2 = crack[k][2 * s + 2], bz2 = crack[k][2 * s + 3];
                                bx2 = ax + (bx2 - ax) * f;
                                bz2 = az + (bz2 - az) * f;
                                // Width tapers from 3.2*power at the centre to about 1.24*power on
                                // the last segment. Each segment is drawn twice, as a wide faint
                                // halo and a bright core, both just under the pane.
                                double w = (3.2 - 2.2 * s / SEG) * power;
                                strip(d, target.x + ax, target.z + az, target.x + bx2, target.z + bz2, y - 0.2, w * 3.5,
                                                0, GLASS, 0.25F * on);          // 外晕
                                strip(d, target.x + ax, target.z + az, target.x + bx2, target.z + bz2, y - 0.4, w, 0, WHITE,
                                                0.9F * on);
                        }
                        // Cross links join crack k to its neighbour at vertices 2, 4, 6 and 8 once
                        // crack k has at least s+1 segments; the last crack links back to crack 0.
                        // Only crack k's own progress is checked.
                        int k2 = (k + 1) % K;  // 与相邻裂纹相连
                        for (int s = 2; s < SEG; s += 2) {
                                if (s + 1 > g)
                                        break;
                                strip(d, target.x + crack[k][2 * s], target.z + crack[k][2 * s + 1],
                                                target.x + crack[k2][2 * s], target.z + crack[k2][2 * s + 1], y - 0.4,
                                                (2.4 - s * 0.15) * power, 0, WHITE, 0.6F * on);
                        }
                }
                // The glow factor 0.6+0.4*(1-grow) goes from 1.0 while the cracks are short to 0.6
                // once they are fully grown.
                MultiverseFx.glow(d, new Vec3(target.x, y - 1, target.z), 30 * power, WHITE,
                                0.6F * on * (0.6F + 0.4F * (1 - (float) grow)));
        }

        /** 接触平面：流动方格玻璃 + 边环 + 光带 + 倒挂块穿过处的光环。 */
        private void glassPlane(Draw d, float t) {
                // Forms over 95..135 and vanishes in the five ticks after 200. The tile grid is
                // fixed at 14 by 14 over 3*landR, but tiles whose centre lies outside the growing
                // half-width are skipped, so the plane spreads out as a square from the centre.
                float form = smooth(ramp(t, 95, 135));
                float gone = t < 200 ? 1 : 1 - ramp(t, 200, 205);
                float on = form * gone;
                if (on < 0.01F)
                        return;
                double half = landR * 1.5 * form, y = plane;         // 随 form 向外扩展
                int n = 14;
                double tile = landR * 1.5 * 2 / n;
                for (int i = 0; i < n; i++)
                        for (int j = 0; j < n; j++) {
                                double x0 = target.x - landR * 1.5 + i * tile, z0 = target.z - landR * 1.5 + j * tile;
                                if (Math.abs(x0 + tile * 0.5 - target.x) > half
                                                || Math.abs(z0 + tile * 0.5 - target.z) > half)
                                        continue;
                                // A bright diagonal band slides across the tiles. band is (i+j -
                                // 0.25t) wrapped into 0..n (Java's % keeps the sign, hence adding
                                // n), and tiles with band below 2 get up to 0.14 extra alpha,
                                // peaking at band 1.
                                double band = (i + j - t * 0.25) % n;
                                if (band < 0)
                                        band += n;
                                float a = (float) (0.1 + 0.05 * Math.sin(t * 0.12 + i * 0.9 + j * 1.7)
                                                + (band < 2 ? 0.14 * (1 - Math.abs(band - 1)) : 0)) * on;
                                double gap = 0.35 * power;
                                d.quad(new Vec3(x0 + gap, y, z0 + gap), new Vec3(x0 + tile - gap, y, z0 + gap),
                                                new Vec3(x0 + tile - gap, y, z0 + tile - gap),
                                                new Vec3(x0 + gap, y, z0 + tile - gap),
                                                (i + j) % 3 == 0 ? PALE : GLASS, a, a * 0.7F, a, a * 1.2F);
                        }
                Vec3 c = new Vec3(target.x, y, target.z);
                MultiverseFx.ringTurned(d, c, Draw.UP, half * 0.985, half, WHITE, 0.7F * on, 0);
                band(d, c, half * 1.1, 2.2 * power, PALE,
                                0.35F * on * (0.8F + 0.2F * (float) Math.sin(t * 0.3)));
                double m = mirrorY(Math.min(t, 200));
                for (int idx : pierce) {   // 已穿过平面、尚未碎裂的倒挂块
                        // depth is how far a deep cell's hanging bottom has passed below the
                        // plane. Its ring widens by 0.6 of that depth, capped at 4*power, and
                        // pulses with a phase set by its index. Cells still above the plane, or
                        // already broken, are skipped.
                        double depth = plane - (m - hang[idx]);
                        if (depth <= 0 || t >= brk[idx])
                                continue;
                        float pulse = (float) (0.5 + 0.3 * Math.sin(t * 0.5 + idx));
                        MultiverseFx.ringTurned(d, new Vec3(cx[idx], y + 0.2, cz[idx]), Draw.UP,
                                        cell * 0.55, cell * 0.55 + Math.min(4 * power, depth * 0.6), WHITE, pulse * on, idx * 0.3);
                }
        }

        /** 接触前沿大地块外缘从相机背面向两侧同时扩展的裂纹环。 */
        private void ringOfCracks(Draw d, float t) {
                // Runs from 168 to 204 and fades over the last four ticks. Two arcs start at the
                // angle from the target back along -dh and sweep in opposite directions, each by
                // up to π, so they meet on the far side.
                if (t < 168 || t > 204)
                        return;
                float on = t <= 200 ? 1 : 1 - (t - 200) / 4;
                double sweep = Math.PI * smooth(ramp(t, 168, 197));   // 每侧已扫过的角度
                int n = 96;
                double r0 = landR * 1.02, y = plane + 0.3;
                for (int dirn = -1; dirn <= 1; dirn += 2) {          // 两侧对称
                        double base = Math.atan2(-dh.z, -dh.x);
                        // The circle is split into 96 steps of 3.75 degrees, so each side draws at
                        // most 48. The last, partial step is cut off at the sweep angle.
                        for (int i = 0; i < n / 2; i++) {
                                double a0 = i * Math.PI * 2 / n, a1 = (i + 1) * Math.PI * 2 / n;
                                if (a0 >= sweep)
                                        break;
                                a1 = Math.min(a1, sweep);
                                int key = dirn * 1000 + i;
                                // Radius jitter is ±1.5*power. Step i uses the hashes of key and
                                // key+1, and step i+1 starts with key+1, so neighbouring steps
                                // share an endpoint and each arc stays a connected broken line.
                                // Keys from -1000 and from 1000 keep the two sides apart.
                                double j0 = (MultiverseLayouts.hash(seed, 740, key) - 0.5) * 3 * power;
                                double j1 = (MultiverseLayouts.hash(seed, 740, key + 1) - 0.5) * 3 * power;
                                double b0 = base + dirn * a0, b1 = base + dirn * a1;
                                double x0 = target.x + Math.cos(b0) * (r0 + j0), z0 = target.z + Math.sin(b0) * (r0 + j0);
                                double x1 = target.x + Math.cos(b1) * (r0 + j1), z1 = target.z + Math.sin(b1) * (r0 + j1);
                                strip(d, x0, z0, x1, z1, y, 5 * power, 0, GLASS, 0.35F * on);
                                strip(d, x0, z0, x1, z1, y + 0.1, 1.4 * power, 1.2 * power, WHITE, 0.95F * on);
                                // Every third step sends a branch 5..15 power long, straight
                                // inward or outward along the radius as a hash decides.
                                if (i % 3 == 0) {   // 径向分支
                                        double len = (5 + 10 * MultiverseLayouts.hash(seed, 741, key)) * power
                                                        * (MultiverseLayouts.hash(seed, 742, key) < 0.5 ? 1 : -1);
                                        strip(d, x0, z0, x0 + Math.cos(b0) * len, z0 + Math.sin(b0) * len, y + 0.1,
                                                        0.9 * power, 0.8 * power, WHITE, 0.8F * on);
                                }
                        }
                        // A glow marks the current head of each arc.
                        double hb = base + dirn * sweep;
                        MultiverseFx.glow(d, new Vec3(target.x + Math.cos(hb) * r0, y, target.z + Math.sin(hb) * r0),
                                        9 * power, WHITE, 0.9F * on);
                }
        }

        /** 接触：闪光、光带、扩散光环、冲击波、迸溅与玻璃落地闪光。 */
        private void collision(Draw d, float t) {
                // Layers are keyed on tt = t - 200. From -6 to 0 only a pre-contact band fades in
                // (a = 1 + tt/6, so 0.5 at tt = -3). After contact each layer gates itself: flash
                // until 20, rings until 60, shocks, bursts, big-shard impacts within 40 ticks of
                // each landing, and glints while 10 < tt < 180.
                float tt = t - 200;
                if (tt < -6)
                        return;
                Vec3 c = new Vec3(target.x, plane, target.z);
                Vec3 g0 = new Vec3(target.x, gy, target.z);
                if (tt < 0) {                                        // 接触前的光带
                        float a = 1 + tt / 6;
                        band(d, c, landR * 1.3, 4 * power, WHITE, 0.6F * a);
                        return;
                }
                if (tt < 20) {                                       // 接触闪光
                        // Flash alpha falls as (1-f)², for example 0.25 at tt = 10, while the
                        // square widens from 1.3 to 2.1 landR.
                        float f = tt / 20, a = (1 - f) * (1 - f);
                        double half = landR * (1.3 + 0.8 * f);
                        d.quad(c.add(-half, 0, -half), c.add(half, 0, -half), c.add(half, 0, half),
                                        c.add(-half, 0, half), WHITE, a * 0.8F, a * 0.8F, a * 0.8F, a * 0.8F);
                        band(d, c, half * 1.3, (6 + 30 * f) * power, WHITE, a);
                        band(d, c, half * 1.8, (2 + 6 * f) * power, GLASS, a);
                        MultiverseFx.glow(d, c, landR * (1.2 + f), WHITE, 0.7F * a * a);
                        // A row of nine glows runs along side, each nudged along dh by
                        // (k*7%5)*0.08*landR. Java's % keeps the sign, so k = -4 gives -28%5 = -3.
                        for (int k = -4; k <= 4; k++)                    // 横向一排光点
                                MultiverseFx.glow(d, c.add(side.scale(k * landR * 0.32))
                                                .add(dh.scale((k * 7 % 5) * landR * 0.08)), (14 - Math.abs(k) * 1.5) * power * (1 + f),
                                                k % 2 == 0 ? WHITE : GLASS, 0.8F * a);
                        }
                // Three rings start 5 ticks apart and each lasts 50 ticks, growing with ease-out
                // from 40 to 340 power. Ring width shrinks from 10 to 6 power, and each ring sits
                // 1.5*power above the previous one.
                for (int k = 0; k < 3; k++) {                        // 三道先后扩散的光环
                        float tk = tt - k * 5;
                        if (tk < 0 || tk > 50)
                                continue;
                        double f = tk / 50.0, r = (40 + 300 * (1 - (1 - f) * (1 - f))) * power;
                        float a = (float) (1 - f);
                        MultiverseFx.ringTurned(d, c.add(0, k * 1.5 * power, 0), Draw.UP, r - (10 - k * 2) * power, r,
                                        k == 1 ? GLASS : WHITE, 0.9F * a, Math.PI / 4 * k * 0.0);
                        band(d, c, r, 1.5 * power, PALE, 0.25F * a);
                }
                // Two ground shocks start 3 and 9 ticks after contact. Dividing tt by 1.6 and 1.3
                // stretches the two bursts' 40-unit lifetimes to 64 and 52 ticks.
                shock(d, g0, tt - 3, 55, 210 * power, PALE);          // 地面冲击波
                shock(d, g0, tt - 9, 60, 170 * power, GLASS);
                burst(d, g0, tt / 1.6F, 6, GLASS);
                burst(d, c, tt / 1.3F, 8, PALE);
                for (int k = 0; k < 10; k++) {                        // 大碎块落地
                        float tl = t - MirrorLayouts.bigLand(k);
                        if (tl < 0 || tl > 40)
                                continue;
                        burst(d, bigTo[k], tl, 1.6, k % 2 == 0 ? GLASS : WHITE);
                        shock(d, bigTo[k], tl, 30, 34 * power, PALE);
                        if (tl < 8)
                                MultiverseFx.glow(d, bigTo[k].add(0, 4 * power, 0), 18 * power, WHITE, 1 - tl / 8);
                }
                if (tt > 10 && tt < 180)            // 玻璃碎片落地闪光
                        for (int s = 0; s < glassN; s += 5) {
                                double since = t - gbreak[s] - gland[s];
                                if (since < 0 || since > 6)
                                        continue;
                                double tl = gland[s];
                                double gg = G * power;
                                double x = gx[s] + gvx[s] * tl, y = gyy[s] + gvy[s] * tl - 0.5 * gg * tl * tl,
                                                z = gz[s] + gvz[s] * tl;
                                MultiverseFx.glow(d, new Vec3(x, y + 0.5, z), 2.5 * power, WHITE,
                                                (float) (1 - since / 6));
                        }
        }

        /** 迸溅：辉光 + 四散的小方块。 */
        private void burst(Draw d, Vec3 at, float t, double size, int rgb) {
                // The radius grows as sqrt(t/40) up to 11*power*size, and everything fades
                // linearly by t = 40; with size 1.6 and power 1, r at t = 10 is 17.6*0.5 = 8.8.
                // Cubes step by the golden angle 2.39996 rad, spreading them around the circle.
                // Bursts with size above 2 use Quality.count(90) pieces and spread vertically both
                // ways; smaller ones use Quality.count(16) and throw only upward, never fewer than
                // 4.
                if (t < 0 || t > 40)
                        return;
                double r = 11 * power * size * Math.sqrt(t / 40.0);
                float a = 1 - t / 40;
                MultiverseFx.glow(d, at.add(0, r * 0.3, 0), r * 1.2, rgb, 0.5F * a);
                int n = Math.max(4, Quality.count(size > 2 ? 90 : 16));
                for (int k = 0; k < n; k++) {
                        double ang = k * 2.39996, up = MultiverseLayouts.hash(seed, 300, k) - (size > 2 ? 0.5 : 0);
                        double rr = r * (0.5 + 0.5 * MultiverseLayouts.hash(seed, 301, k));
                        MultiverseFx.cube(d, at.x + Math.cos(ang) * rr, at.y + up * r * 1.1 + 0.5,
                                        at.z + Math.sin(ang) * rr, (0.9 + 1.3 * (1 - t / 40.0)) * power * Math.sqrt(size),
                                        k % 4 == 0 ? WHITE : rgb, 0.7F * a);
                }
        }

        /** 贴地扩散的方块冲击波。 */
        private void shock(Draw d, Vec3 c, float t, float dur, double maxR, int rgb) {
                // The ring expands with ease-out to maxR over dur ticks. Cubes of half size s =
                // max(1, 0.0075*maxR) snap to a 2s grid and sit s above the ground. Their count
                // follows circumference/(2.4s), at most Quality.count(160) and otherwise at least
                // 12. With maxR 210 (power 1), s = 1.575 and the radius at f 0.5 is 157.5.
                if (t < 0 || t > dur)
                        return;
                double f = t / dur, r = maxR * (1 - (1 - f) * (1 - f));
                double s = Math.max(1, maxR * 0.0075);
                int n = (int) Math.min(Quality.count(160), Math.max(12, 2 * Math.PI * r / (s * 2.4)));
                for (int i = 0; i < n; i++) {
                        double a = i * Math.PI * 2 / n;
                        double x = Math.round((c.x + Math.cos(a) * r) / (s * 2)) * s * 2;
                        double z = Math.round((c.z + Math.sin(a) * r) / (s * 2)) * s * 2;
                        MultiverseFx.cube(d, x, ground(x, z, c.y) + s, z, s, rgb, (float) (1 - f) * 0.6F);
                }
        }
}
