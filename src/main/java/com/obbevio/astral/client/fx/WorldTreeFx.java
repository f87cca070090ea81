/*
 * Plays a client-side strike effect on a timeline of ticks. Roots erupt from ground points, swing
 * over and slam onto landing points while glowing crack rays spread on a grid; from tick 300 a
 * block tree rises, throws off leaves and lights its fruit blocks. The constructor precomputes
 * root and crack positions from the layout helpers and calls planTree, which builds the tree's
 * face lists once. onTick fires flashes, shakes and sounds at fixed ages, camera picks a shot by
 * time window, and render draws solid passes before one additive pass. The scratch arrays
 * sx/sy/sz/sw hold one root axis at a time, and spine refills them before every read.
 */
package com.obbevio.astral.client.fx;

import com.obbevio.astral.AstralSounds;
import com.obbevio.astral.Ground;
import com.obbevio.astral.Layouts;
import com.obbevio.astral.MultiverseLayouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.WorldTreeLayouts;
import com.obbevio.astral.client.BlockDebris;
import com.obbevio.astral.client.BlockLook;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.Quality;
import com.obbevio.astral.client.StrikeFx;

import java.util.Arrays;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Мировое древо: корни вырываются из земли и обрушиваются, по земле расходятся светящиеся
 * трещины, затем на месте удара поднимается блочное дерево с листвой и светящимися плодами.
 */
public class WorldTreeFx extends StrikeFx {

    /**
     * Packed 0xRRGGBB colours for the glowing parts: VEIN green for veins and rays, GOLD for
     * highlights, PALE for flashes and root tips.
     */
    private static final int VEIN = 0x9CFF5A, GOLD = 0xFFD84A, PALE = 0xF4FFD0;
    private static final int CORE = 0x26421A;
    /** Цвета пыли от ударов. */
    private static final int[] DUST = {0xD8C49A, 0xA88C62, 0x7E6444, 0x4E3C28};
    /**
     * R roots, SEGS segments per root axis (so SEGS+1 sample points), ARMS crack rays and CELLS
     * grid cells per ray; the crack arrays hold ARMS*CELLS = 22*46 = 1012 entries, indexed
     * j*CELLS+c.
     */
    private static final int R = 24, SEGS = 16, ARMS = 22, CELLS = 46;

    /** Горизонтальное направление удара, боковая ось и ключевой свет. */
    private final Vec3 dh, side, light;
    /**
     * Ground height under the target, sampled once in the constructor; camera, rubble, dust and
     * shock centres sit on it.
     */
    private final double gy;
    /**
     * Per-root data indexed by k in 0..R-1: base is the emergence point dropped onto the ground,
     * head the horizontal heading, norm the heading turned a quarter turn in the xz-plane, used as
     * the root's side axis.
     */
    private final Vec3[] base = new Vec3[R], head = new Vec3[R], norm = new Vec3[R];
    /**
     * Landing point of each root's tip, also dropped onto the ground.
     */
    private final Vec3[] land = new Vec3[R];
    /**
     * Crack cell positions, filled once in the constructor and only read while rendering.
     */
    private final double[] crackX = new double[ARMS * CELLS];
    private final double[] crackY = new double[ARMS * CELLS];
    private final double[] crackZ = new double[ARMS * CELLS];
    /**
     * Created on first use by bark().
     */
    private BlockDebris.Palette bark;
    /**
     * Scratch axis of one root: positions and half-widths at SEGS+1 points. Any spine call
     * overwrites them, so callers read them right after spine returns true.
     */
    private final double[] sx = new double[SEGS + 1];
    private final double[] sy = new double[SEGS + 1];
    private final double[] sz = new double[SEGS + 1];
    private final double[] sw = new double[SEGS + 1];

    // ── Дерево ───────────────────────────────────────────────────────────────────

    private WorldTreeLayouts.TreePlan plan;
    /**
     * Block column of the target and the ground block height there; all plan coordinates are
     * offsets from this block.
     */
    private int tx, tz, ty;
    /** Число граней на время роста и число открытых граней. */
    private int nc, nf;
    /**
     * Face lists as parallel arrays: entry k names block cBlock[k] and face cFace[k]. The c lists
     * hold every face drawn while growing, the f lists only faces with no neighbour block; arrays
     * can be longer than nc and nf.
     */
    private int[] cBlock, fBlock;
    /** Блоки плодов с открытой гранью. */
    private int[] fruitAt;
    /**
     * Face indices 0..5, in the shared order of NRM, SHADE and CORN.
     */
    private byte[] cFace, fFace;
    /**
     * Tree time after which a growing-phase face is dropped because its neighbour has filled out;
     * Float.MAX_VALUE for faces with no neighbour.
     */
    private float[] cHide;
    /** Вид блоков дерева. */
    private BlockLook logLook, leafLook, fruitLook;
    private BlockDebris.Palette leafOnly;

    /**
     * Fields that need only the strike parameters are filled here, so render and camera find them
     * ready; only the block looks and bark palette are created later.
     */
    public WorldTreeFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.WORLD_TREE, target, dir, seed, power, caster);
        dh = dirH();
        side = Layouts.side(dh);
        light = keyLight();
        gy = ground(target.x, target.z, target.y);
        for (int k = 0; k < R; k++) {
            Vec3 b = WorldTreeLayouts.base(target, seed, k, power);
            // Base, landing and crack points are all dropped onto the ground with target.y as the
            // height hint, so roots and cracks follow uneven terrain.
            base[k] = new Vec3(b.x, ground(b.x, b.z, target.y), b.z);
            head[k] = WorldTreeLayouts.heading(target, seed, k, power);
            // Rotating (x, 0, z) to (-z, 0, x) gives the horizontal perpendicular: a heading of
            // (1, 0, 0) yields (0, 0, 1).
            norm[k] = new Vec3(-head[k].z, 0, head[k].x);
            Vec3 l = WorldTreeLayouts.land(target, seed, k, power);
            land[k] = new Vec3(l.x, ground(l.x, l.z, target.y), l.z);
        }
        // Точки трещин, привязанные к сетке и положенные на землю.
        double cell = 1.6 * power;
        // The fraction c/(CELLS-1) runs from 0 at c=0 to exactly 1 at c=45, so each ray's last
        // cell lies at the crack's far end.
        for (int j = 0; j < ARMS; j++) for (int c = 0; c < CELLS; c++) {
            Vec3 p = WorldTreeLayouts.crack(target, seed, j, c / (double) (CELLS - 1), power);
            // Snapping to the cell grid makes cracks step like blocks: with power 1 the cell is
            // 1.6, and x = 10.9 gives round(6.8125) = 7, so 11.2.
            double x = Math.round(p.x / cell) * cell, z = Math.round(p.z / cell) * cell;
            int i = j * CELLS + c;
            crackX[i] = x;
            crackZ[i] = z;
            // The 0.12 lift keeps the flat crack quads drawn in cracks() just above the ground
            // surface.
            crackY[i] = ground(x, z, target.y) + 0.12;
        }
        // Planning here means camera() can read plan and tx/ty/tz from tick 308 on; tree() calls
        // planTree again, but the null check makes that a no-op.
        planTree();
    }

    private BlockDebris.Palette bark() {
        // The palette lists dark oak twice among four logs; pick(k) chooses from it per root.
        if (bark == null) bark = BlockDebris.of(target,
                "minecraft:dark_oak_log", "minecraft:spruce_log",
                "minecraft:dark_oak_log", "minecraft:jungle_log");
        return bark;
    }

    // ── Тайминг ──────────────────────────────────────────────────────────────────

    @Override
    protected void onTick(int age) {
        // Tremor phase. The shake strength grows with age, from 1.0 at age 0 to about 4.09 at age
        // 68; the dirt sound plays every 16 ticks, its first float rising from 0.5 to 0.756 at age
        // 64.
        if (age < 70) {
            if (age % 4 == 0) FxManager.shake(1.0f + age / 22f, target);
            if (age % 16 == 0)
                filmSound(net.minecraft.sounds.SoundEvents.ROOTED_DIRT_BREAK, 0.5f + age * 0.004f, 1f);
            if (age == 2 || age == 40)
                filmSound(net.minecraft.sounds.SoundEvents.WARDEN_EMERGE, 0.45f, 1f);
        }
        // Root events are matched by exact equality with the layout ticks, so each fires only on
        // the one tick it equals.
        for (int k = 0; k < R; k++) {
            // Eruption: gold flash and shake at the root base; an explosion sound for even roots
            // and a dirt sound for every third.
            if (age == WorldTreeLayouts.erupt(k)) {
                FxManager.flash(0.30f, GOLD, base[k]);
                FxManager.shake(6.0f, base[k]);
                if (k % 2 == 0) filmSound(SoundEvents.GENERIC_EXPLODE.value(),
                        0.6f + (k % 4) * 0.06f, 0.8f);
                if (k % 3 == 0) filmSound(net.minecraft.sounds.SoundEvents.ROOTED_DIRT_BREAK, 0.5f, 1f);
            }
            // Stem-break sound 12 ticks before the slam, for every third root only.
            if (age == WorldTreeLayouts.slam(k) - 12 && k % 3 == 0)
                filmSound(net.minecraft.sounds.SoundEvents.STEM_BREAK, 0.4f, 1f);
            // Landing is stronger than eruption: a brighter pale flash and a shake of 10 instead
            // of 6 at the landing point.
            if (age == WorldTreeLayouts.land(k)) {
                FxManager.flash(0.45f, PALE, land[k]);
                FxManager.shake(10.0f, land[k]);
                filmSound(SoundEvents.GENERIC_EXPLODE.value(), 0.5f + (k % 3) * 0.07f, 0.9f);
                if (k % 3 == 0) filmSound(AstralSounds.HEAVY_BLAST, 0.7f, 0.8f);
                if (k % 2 == 1) filmSound(net.minecraft.sounds.SoundEvents.WOOD_BREAK, 0.4f, 1f);
            }
        }
        // t counts ticks from the tree's appearance at age 300; all later events are keyed on it.
        int t = age - 300;
        if (t == 0) {
            FxManager.flash(1.0f, PALE, target);
            FxManager.shake(18.0f, target);
            filmSound(net.minecraft.sounds.SoundEvents.WARDEN_EMERGE, 0.35f, 1f);
            filmSound(AstralSounds.HEAVY_BLAST, 0.5f, 1f);
            filmSound(net.minecraft.sounds.SoundEvents.BEACON_ACTIVATE, 0.5f, 1f);
        }
        // Gold afterglow for ticks 1..13, fading linearly: t = 7 gives 0.8*(1-0.5) = 0.4.
        if (t > 0 && t < 14) FxManager.flash(0.8f * (1f - t / 14f), GOLD, target);
        // Затухающая тряска после появления дерева.
        if (t > 0 && t <= 30 && t % 3 == 0) FxManager.shake(6.0f - t / 6f, target);
        // Подъём: редкий скрип, всё громче.
        if (t > 0 && t < 80 && t % 12 == 0)
            filmSound(net.minecraft.sounds.SoundEvents.WOOD_PLACE, 0.4f + t * 0.005f, 1f);
        // At t = 30 this shake of 8 fires on top of the decaying one, which has dropped to 6 -
        // 30/6 = 1 by then.
        if (t == 30) {
            FxManager.shake(8.0f, target);
            filmSound(net.minecraft.sounds.SoundEvents.WOOD_BREAK, 0.4f, 1f);
        }
        // Разлёт листвы.
        if (t == 43) {
            FxManager.flash(0.55f, PALE, target);
            FxManager.shake(12.0f, target);
            filmSound(net.minecraft.sounds.SoundEvents.AZALEA_LEAVES_BREAK, 0.6f, 1f);
            filmSound(net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME, 0.5f, 1f);
        }
        // Звон загорающихся плодов.
        if (t == 66 || t == 74)
            filmSound(net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME, 0.7f + (t - 66) * 0.02f, 0.8f);
        // Resonance at t = 80, after both chimes at 66 and 74 have played.
        if (t == 80) filmSound(net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_RESONATE, 0.5f, 1f);
        // Шорох листьев.
        if (t == 115) filmSound(net.minecraft.sounds.SoundEvents.AZALEA_LEAVES_BREAK, 0.8f, 0.5f);
    }

    @Override
    public String caption(float time) {
        // Caption windows by time: tremble below 70, roots up to 184, slam up to 300, tree up to
        // 381, bloom after that.
        if (time < 70)  return "caption.astralordnance.wt_tremble";
        if (time < 184) return "caption.astralordnance.wt_roots";
        if (time < 300) return "caption.astralordnance.wt_slam";
        if (time < 381) return "caption.astralordnance.wt_tree";
        return "caption.astralordnance.wt_bloom";
    }

    // ── Камера следом за ростом ───────────────────────────────────────────────────

    private Vec3 round(double ang, double dist) {
        // Offset at angle ang measured from behind the strike direction: ang = 0 gives -dh*dist,
        // ang = π/2 gives side*dist, so positive angles swing toward the side axis.
        return dh.scale(-Math.cos(ang) * dist).add(side.scale(Math.sin(ang) * dist));
    }

    @Override
    public CameraShot camera(float time) {
        // No camera override for the first 4 ticks; afterwards each shot is mixed in by filmBlend.
        if (time < 4) return null;
        float blend = filmBlend(time, 4, 12, 24);
        double p = power;
        Vec3 t0 = new Vec3(target.x, gy, target.z);
        // Before the tree, shots are centred on t0, the target on the ground, with distances
        // scaled by power.
        if (time < 74) {
            // Облёт за треморами.
            float f = ramp(time, 4, 70);
            // As f goes 0 to 1 the radius shrinks from 58p to 42p and the height from 14p to 10p;
            // clearOfGround keeps the eye above terrain.
            Vec3 pos = clearOfGround(t0.add(round(0.35, (58 - f * 16) * p))
                    .add(0, (14 - f * 4) * p, 0), 3);
            return CameraShot.look(pos, t0.add(0, 2, 0), blend);
        }
        if (time < 150) {
            // Общий план с высоты.
            float f = ramp(time, 70, 150);
            // Wide shot: the angle drifts from -0.25 to 0.15 rad, the radius from 128p to 118p,
            // the height from 46p to 36p, looking 20p above the target.
            Vec3 pos = clearOfGround(t0.add(round(-0.25 + 0.4 * f, (128 - f * 10) * p))
                    .add(0, (46 - f * 10) * p, 0), 6);
            return CameraShot.look(pos, t0.add(0, 20 * p, 0), blend);
        }
        if (time < 192) {
            // Низкий ракурс, взгляд вверх на корни.
            float f = ramp(time, 150, 196);
            // The eye stays fixed, low at 30p out and 4 blocks up, while the look point sweeps
            // across the far side (angle π-0.3 to π+0.3) at 70p out and 42p high, where the roots
            // arch.
            Vec3 pos = clearOfGround(t0.add(round(0.20, 30 * p)).add(0, 4, 0), 3);
            Vec3 at = t0.add(round(Math.PI - 0.3 + f * 0.6, 70 * p)).add(0, 42 * p, 0);
            return CameraShot.look(pos, at, blend);
        }
        if (time < 308) {
            // Облёт сверху к удару.
            float f = ramp(time, 196, 308);
            // Overhead orbit into the slam: the angle moves from -0.5 to 0.2, the radius from 140p
            // to 125p, the height from 92p to 72p.
            Vec3 pos = clearOfGround(t0.add(round(-0.5 + 0.7 * f, (140 - f * 15) * p))
                    .add(0, (92 - f * 20) * p, 0), 8);
            return CameraShot.look(pos, t0.add(0, 6 * p, 0), blend);
        }

        // ── Целое дерево ──
        WorldTreeLayouts.TreePlan tp = plan;
        // From here on the shots use the tree block column and plan sizes in blocks, not
        // power-scaled distances.
        Vec3 foot = new Vec3(tx + 0.5, ty, tz + 0.5);
        // Canopy height and radius from the plan frame the later shots.
        double cyc = tp.canopyY, cr = tp.canopyR;
        float t = time - 300;
        if (t < 34) {
            // Снизу вдоль ствола, нарастающего к камере.
            float r = treeRise(time);
            // The look point follows the trunk top as it rises, with a floor of 10: trunkTop 40 at
            // rise 0.5 gives 44*0.5-4 = 18, so a look height of min(11.16, 0.75*canopyY).
            float f = ramp(t, 8, 34);
            double up = Math.max(10f, (tp.trunkTop + 4) * r - 4f);
            Vec3 pos = clearOfGround(foot.add(round(0.15 + 0.12 * f, 58 - f * 8))
                    .add(0, 12 - f * 4, 0), 3);
            return CameraShot.look(pos, foot.add(0, Math.min(up * 0.62, cyc * 0.75), 0), blend);
        }
        if (t < 74) {
            // Подъём вдоль кроны.
            float f = smooth(ramp(t, 34, 74));
            // Climbing orbit: the angle swings from 0.9 to 1.45, the eye rises from 14 to 32 and
            // the look height from 0.62 to 0.92 of canopyY.
            Vec3 pos = clearOfGround(foot.add(round(0.9 + 0.55 * f, 64 - f * 8))
                    .add(0, 14 + f * 18, 0), 4);
            return CameraShot.look(pos, foot.add(0, cyc * (0.62 + 0.3 * f), 0), blend);
        }
        // Финальный облёт с плавным подъёмом над кроной.
        float f = smooth(ramp(t, 74, 200));
        // The distance starts at 1.35*canopyR and reaches exactly 76 at f = 1, since f*(0.4+0.6f)
        // = 1 there; with canopyR 20, f = 0.5 gives 27 + 49*0.35 = 44.15.
        double dist = cr * 1.35 + (76 - cr * 1.35) * f * (0.4 + 0.6 * f);
        Vec3 pos = clearOfGround(foot.add(round(1.9 + 0.75 * f, dist))
                .add(0, cyc * (0.36 + 0.10 * f) + 20 * f * f, 0), 4);
        // The look point starts 0.25*canopyR off-axis on the eye's bearing and closes on the trunk
        // axis, while its height drops from canopyY to 0.62*canopyY.
        Vec3 at = foot.add(round(1.9 + 0.75 * f, cr * 0.25 * (1f - f)))
                .add(0, cyc * (1.0 - 0.38 * f), 0);
        return CameraShot.look(pos, at, blend);
    }

    // ── Рендер ───────────────────────────────────────────────────────────────────

    @Override
    public void render(Draw d, float time) {
        // Тёмное небо до появления дерева, светлое — пока оно растёт.
        float gloom = smooth(ramp(time, 0, 40)) * (1f - smooth(ramp(time, 300, 340)));
        // Two sky tints: a dark green one that builds over the first 40 ticks and lifts from 300
        // to 340, and a pale green one that follows the tree's rise and fades between 460 and 500.
        Toon.sky(d, 0x1E2A12, 0.35f * gloom);
        Toon.sky(d, 0xD8FFB0, 0.18f * treeRise(time) * (1f - ramp(time, 460, 500)));

        // Корни.
        d.begin(Draw.Mode.SOLID, true);
        // All roots share one solid batch; root() skips a root whose spine is not visible.
        for (int k = 0; k < R; k++) root(d, k, time);
        d.end();
        // Rubble batch; per-root seed offsets (13k at eruption, 17k+5 at landing) give each pile
        // its own pattern.
        d.begin(Draw.Mode.SOLID, true);
        for (int k = 0; k < R; k++) {
            float te = time - WorldTreeLayouts.erupt(k);
            float tl = time - WorldTreeLayouts.land(k);
            if (te >= 0 && te < 80)
                Sky.rubble(d, base[k], te, 80, Quality.count(30),
                        120 * power, 1.4 * power, earth(), light, seed + k * 13L);
            if (tl >= 0 && tl < 70)
                Sky.rubble(d, land[k], tl, 70, Quality.count(26),
                        110 * power, 1.3 * power, earth(), light, seed + k * 17L + 5);
        }
        // tt is tree time, matching t in onTick.
        float tt = time - 300;
        if (tt >= 0 && tt < 100)
            Sky.rubble(d, new Vec3(target.x, gy, target.z), tt, 100,
                    Quality.count(90), 260 * power, 2.0f * power, earth(), light, seed + 999);
        d.end();
        // tree() opens and closes its own batches, so it is called here between batches, and the
        // leaves get a fresh solid batch afterwards.
        if (tt >= 0) {
            tree(d, time);
            d.begin(Draw.Mode.SOLID, true);
            leaves(d, time);
            d.end();
        }
        // Dust clouds at eruption and landing points use the DUST colours and differ per root
        // through seed+k and seed+k+50.
        for (int k = 0; k < R; k++) {
            float te = time - WorldTreeLayouts.erupt(k);
            float tl = time - WorldTreeLayouts.land(k);
            if (te >= 0 && te < 70)
                Toon.burst(d, base[k], te, 70, 11 * power, Quality.count(7), DUST, light, seed + k);
            if (tl >= 0 && tl < 70)
                Toon.burst(d, land[k], tl, 70, 10 * power, Quality.count(6), DUST, light, seed + k + 50);
        }
        // Пыль у основания дерева.
        if (tt >= 0 && tt < 80)
            Toon.burst(d, new Vec3(target.x, gy, target.z), tt, 70, 15 * power,
                    Quality.count(10), DUST, light, seed + 77);
        // Аддитив: трещины, жилы, вспышки и ударные волны.
        d.begin(Draw.Mode.ADD, true);
        // Crack rays come first in the additive pass, then veins for every root.
        cracks(d, time);
        for (int k = 0; k < R; k++) veins(d, k, time);
        for (int k = 0; k < R; k++) {
            float te = time - WorldTreeLayouts.erupt(k);
            float tl = time - WorldTreeLayouts.land(k);
            // The 45-tick window covers burst's own limit; shock ends itself after 30 ticks.
            if (te >= 0 && te < 45) {
                burst(d, base[k], te, 1.0, k);
                shock(d, base[k], te, 30, 45 * power, VEIN);
                // Столб света над местом выхода корня.
                float pl = 1f - te / 18f;
                // pl drops to zero at te = 18, so the light column over a root's exit shows only
                // for its first 18 ticks.
                if (pl > 0) d.tube(base[k], base[k].add(0, 70 * power, 0),
                        5f * power, 1f * power, 4, PALE, 0.8f * pl, 0f);
            }
            if (tl >= 0 && tl < 45) {
                burst(d, land[k], tl, 1.3, k + 7);
                // Landing shocks are wider (55p over 34 ticks) and alternate gold and green by
                // root.
                shock(d, land[k], tl, 34, 55 * power, k % 2 == 0 ? GOLD : VEIN);
            }
        }
        // Tree light only starts once the tree has appeared.
        if (tt >= 0) treeLight(d, time);
        d.end();
    }

    // ── Корни ────────────────────────────────────────────────────────────────────

    private double width(int k, double u) {
        // u runs from 0 at the root's base profile to 1 at the tip; with power 1 and wave(k) = 0,
        // u = 0 gives 4.85*0.85 ≈ 4.12 and u = 1 gives 0.45*0.85 ≈ 0.38.
        return (4.4 * Math.pow(1 - u, 0.85) + 0.45) * power * (0.85 + 0.1 * WorldTreeLayouts.wave(k));
    }

    /**
     * Ось корня k в момент time: точки в sx/sy/sz, толщины в sw. Возвращает false, если
     * корень ещё не вырос или уже ушёл под землю.
     */
    private boolean spine(int k, float time) {
        // g is the grown fraction from the layout; nearly zero means nothing to draw.
        double g = WorldTreeLayouts.grown(k, time);
        if (g <= 0.001) return false;
        // Sinking starts at tick 280 plus k%6 and completes 28 ticks later, staggering roots
        // across six offsets; a fully sunk root stops rendering.
        float sk = ramp(time, 280 + k % 6, 308 + k % 6);
        if (sk >= 1) return false;
        // The sink depth grows as sk^1.5 up to 40p: sk = 0.25 gives 40*0.125 = 5 at power 1.
        double sink = 40f * power * sk * Math.sqrt(sk);
        double len = WorldTreeLayouts.length(k, power), bend = WorldTreeLayouts.bend(k, time);
        // Only the grown length lv is sampled, while point() still gets the full length, so the
        // curve keeps its shape as the root extends.
        double lv = len * g;
        Vec3 b = base[k], h = head[k];
        for (int i = 0; i <= SEGS; i++) {
            double u = i / (double) SEGS, s = u * lv;
            // point() returns a distance along the heading in p[0] and a height in p[1].
            double[] p = WorldTreeLayouts.point(s, len, bend);
            sx[i] = b.x + h.x * p[0];
            // Every point sits 2p below the base height, so the root starts under the ground.
            sy[i] = b.y - 2f * power + p[1] - sink;
            sz[i] = b.z + h.z * p[0];
            // Width uses 1-g+g*u, the last g of the width profile: at g = 0.5 the base gets
            // width(0.5) and the tip width(1).
            sw[i] = width(k, 1 - g + g * u);
        }
        return true;
    }
    private void root(Draw d, int k, float time) {
        // spine fills the scratch arrays read below; g is fetched again for the branch placement.
        if (!spine(k, time)) return;
        double g = WorldTreeLayouts.grown(k, time);
        Vec3 n = norm[k];
        BlockDebris.Palette m = bark();
        BlockLook look = m.pick(k);
        // Звенья корня — плиты коры вдоль оси, с небольшим нахлёстом.
        for (int i = 0; i < SEGS; i++) {
            double ax = sx[i + 1] - sx[i], ay = sy[i + 1] - sy[i], az = sz[i + 1] - sz[i];
            double al = Math.sqrt(ax * ax + ay * ay + az * az);
            // Coincident sample points would give a zero-length axis and a division by zero, so
            // such segments are skipped.
            if (al < 1e-4) continue;
            double w = (sw[i] + sw[i + 1]) * 0.5;
            Vec3 along = new Vec3(ax / al, ay / al, az / al);
            Vec3 hz = along.cross(n).normalize().scale(w);
            // Each segment becomes a slab centred at the segment midpoint, with axes n*w across,
            // the direction along, and hz perpendicular to both. The half-length is stretched by
            // 12% for overlap, but never below 0.6w.
            Vec3 c = new Vec3((sx[i] + sx[i + 1]) * 0.5, (sy[i] + sy[i + 1]) * 0.5,
                    (sz[i] + sz[i + 1]) * 0.5);
            // Каждое пятое звено — другой вид коры.
            BlockDebris.slab(i % 5 == 4 ? m.pick(k + i) : look, c, n.scale(w), along.scale(
                    Math.max(al * 0.5 * 1.12, w * 0.6)), hz, 8f * power, light);
        }
        // Три боковых отростка.
        for (int b = 0; b < 3; b++) {
            // Branches sit at fixed fractions 0.28, 0.50 and 0.72 of the full root; v maps them
            // onto the grown part. At g = 1, v equals ub; at g = 0.5, 0.72 maps to 0.44 and 0.28
            // comes out negative and is skipped.
            double ub = 0.28 + b * 0.22, v = (ub - (1 - g)) / g;
            // Staying inside 0.02..0.98 keeps i+1 within SEGS: v < 0.98 gives i at most 15.
            if (v <= 0.02 || v >= 0.98) continue;
            int i = (int) (v * SEGS);
            double ax = sx[i + 1] - sx[i], ay = sy[i + 1] - sy[i], az = sz[i + 1] - sz[i];
            Vec3 along = new Vec3(ax, ay, az).normalize();
            // The side alternates with b+k, so neighbouring branches and neighbouring roots point
            // opposite ways.
            double sgn = ((b + k) % 2 == 0) ? 1 : -1;
            Vec3 bd = along.scale(0.55).add(n.scale(0.85 * sgn)).normalize();
            Vec3 at = new Vec3(sx[i], sy[i], sz[i]);
            // Length shrinks toward the tip and fades in just past the start: the min factor
            // reaches 1 at v = 0.27.
            double bl = (0.32 * (1 - ub) + 0.08) * WorldTreeLayouts.length(k, power)
                    * Math.min(1.0, (v - 0.02) * 4.0);
            double w0 = sw[i] * 0.48;
            // Five pieces, each dipping 0.12 further downward and 15% thinner; each advances bl/5,
            // so together they cover bl.
            for (int j = 0; j < 5; j++) {
                Vec3 dd = bd.add(0, -0.12 * j, 0).normalize();
                double w = w0 * (1 - j * 0.15);
                Vec3 c = at.add(dd.scale(bl / 10));
                Vec3 hz = dd.cross(Draw.UP);
                // A near-vertical direction gives a near-zero cross product with UP, so the root's
                // side axis is used instead.
                hz = hz.lengthSqr() < 1e-6 ? n.scale(w) : hz.normalize().scale(w);
                Vec3 hx = hz.cross(dd).normalize().scale(w);
                BlockDebris.slab(look, c, hx, dd.scale(bl / 10 * 1.1), hz, 0.0, light);
                at = at.add(dd.scale(bl / 5));
            }
        }
        // Комья земли у основания.
        Vec3 b0 = base[k];
        // Six earth clods 60° apart, rotated by k radians per root, at radii alternating between
        // 5p and 6.5p.
        for (int j = 0; j < 6; j++) {
            double a = j * Math.PI / 3 + k;
            double rr = (5 + 1.5 * (j % 2)) * power, s = (1.6 + 0.4 * (j % 3)) * power;
            BlockDebris.tumble(earth(), k * 6 + j,
                    b0.x + Math.cos(a) * rr, b0.y + s * 0.4, b0.z + Math.sin(a) * rr,
                    s, 0.4 + j, light);
        }
    }
    private void veins(Draw d, int k, float time) {
        // The render loops draw all roots before any veins, so the scratch arrays hold another
        // root's axis and must be rebuilt here.
        if (!spine(k, time)) return;
        Vec3 n = norm[k];
        // Жилы по обеим сторонам корня, с бегущим вдоль него пульсом.
        for (int i = 0; i < SEGS; i++) {
            // The phase i*0.8 - time*0.35 moves the brightness peak toward higher segment indices
            // as time passes, and the +k term offsets each root.
            double pulse = 0.5 + 0.5 * Math.sin(i * 0.8 - time * 0.35 + k);
            float a = (float) (0.25 + 0.55 * pulse);
            for (int sd = -1; sd <= 1; sd += 2) {
                // После четвёртого звена жилы идут через одно, со сдвигом между сторонами.
                if (((i + (sd > 0 ? 0 : 1)) % 2 == 1 && i > 3)) continue;
                // Veins run just outside the root's half-width (1.04) on each side and 0.3 of the
                // width above the axis, green on one side and gold on the other.
                double o0 = sw[i] * 1.04 * sd, o1 = sw[i + 1] * 1.04 * sd;
                Vec3 p0 = new Vec3(sx[i] + n.x * o0, sy[i] + sw[i] * 0.3, sz[i] + n.z * o0);
                Vec3 p1 = new Vec3(sx[i + 1] + n.x * o1, sy[i + 1] + sw[i + 1] * 0.3,
                        sz[i + 1] + n.z * o1);
                d.tube(p0, p1, 0.32 * power, 0.32 * power, 4,
                        sd > 0 ? VEIN : GOLD, a, a);
            }
            // A soft glow every sixth segment, at i = 2, 8 and 14.
            if (i % 6 == 2)
                MultiverseFx.glow(d, new Vec3(sx[i], sy[i], sz[i]), sw[i] * 2.2, VEIN, 0.12f * a);
        }
        // ── светящийся кончик ──
        MultiverseFx.cube(d, sx[SEGS], sy[SEGS], sz[SEGS], 0.9 * power, PALE, 0.7f);
        // The tip is the last sample, index SEGS.
        MultiverseFx.glow(d, new Vec3(sx[SEGS], sy[SEGS], sz[SEGS]), 4f * power, GOLD, 0.5f);
        // ── След кончика при ударе; после него ось пересчитывается на текущее время ──
        int s = WorldTreeLayouts.slam(k);
        // Between the slam and two ticks after landing, six earlier tip positions are drawn as a
        // fading trail.
        if (time > s && time < WorldTreeLayouts.land(k) + 2) {
            for (int j = 1; j <= 6; j++) {
                float tb = time - j * 1.5f;
                // Each sample rebuilds the axis at an earlier time, 1.5 ticks apart; the trail
                // stops at the slam tick or once the root is not visible then.
                if (tb < s || !spine(k, tb)) break;
                MultiverseFx.cube(d, sx[SEGS], sy[SEGS], sz[SEGS],
                        (1.2 + j * 0.4) * power, j < 3 ? PALE : GOLD, 0.6f * (1f - j / 7f));
            }
            // The trail left the scratch arrays at an older time, so the axis is rebuilt for the
            // current time before returning.
            spine(k, time);
            return;
        }

    }

    // ── Трещины ──────────────────────────────────────────────────────────────────

    /** Светящиеся трещины расходятся лучами от цели. */
    private void cracks(Draw d, float time) {
        // Трещины гаснут к концу эффекта.
        float fade = 1f - smooth(ramp(time, 440, 500));
        // After the fade completes, no cracks or centre rings are drawn.
        if (fade <= 0) return;
        // Quad half-width; positions are snapped to a 1.6p grid, so neighbouring 2.2p-wide cells
        // overlap.
        double cell = 1.1 * power;
        for (int j = 0; j < ARMS; j++) {
            // Лучи растут с разной задержкой.
            float grow = smooth(ramp(time, 4 + j % 7 * 2, 66 - j % 3 * 4));
            // Rays start growing 4 to 16 ticks in (4 + (j%7)*2) and finish 58 to 66 (66 -
            // (j%3)*4); grow = 0.5 shows (int) 23 cells.
            int shown = (int) (grow * CELLS);
            for (int c = 0; c < shown; c++) {
                int i = j * CELLS + c;
                // Кончик трещины горит ровно, остальное мерцает.
                double head = shown - c;
                // head runs from shown down to 1 along the shown cells, so head < 4 holds the last
                // three cells steady while earlier ones flicker.
                float a = (float) ((head < 4 ? 1.0 : 0.55 + 0.25 * Math.sin(time * 0.30 + c * 0.6 + j))
                        * fade);
                // У истока шире, к концу уже.
                double w = cell * (c < 6 ? 1.4 : 1.0) * (1.0 - c / (double) CELLS * 0.4);
                // The first six cells are 1.4 times wider and the rest taper to about 0.61 at c =
                // 45; with power 1, c = 0 gives a half-width of 1.54.
                double x = crackX[i], y = crackY[i], z = crackZ[i];
                d.quad(new Vec3(x - w, y, z - w), new Vec3(x + w, y, z - w),
                        new Vec3(x + w, y, z + w), new Vec3(x - w, y, z + w),
                        c % 3 == 0 ? GOLD : VEIN, a, a, a, a);
                // Ореол над каждой третьей клеткой.
                if (c % 3 == 0) {
                    // Every third cell, which is gold, also gets a faint green halo 2.6 times
                    // wider and 0.05 higher.
                    double w2 = w * 2.6;
                    d.quad(new Vec3(x - w2, y + 0.05, z - w2), new Vec3(x + w2, y + 0.05, z - w2),
                            new Vec3(x + w2, y + 0.05, z + w2), new Vec3(x - w2, y + 0.05, z + w2),
                            VEIN, a * 0.22f, a * 0.22f, a * 0.22f, a * 0.22f);
                }
                // Кубик над самым кончиком.
                if (head < 2) MultiverseFx.cube(d, x, y + 1.2 * power, z,
                        0.7 * power, PALE, 0.8f * fade);
            }
        }
        // Свечение и вращающиеся кольца над целью.
        float well = ramp(time, 10, 70)
                * (1f - ramp(time, 70, 100));
        // The well rises over ticks 10–70 and fades by 100, so its glow and rings show only then.
        if (well > 0) {
            Vec3 c = new Vec3(target.x, gy + 2, target.z);
            MultiverseFx.glow(d, c, 22 * power * well, GOLD, 0.5f * well);
            // Three ring bands each 1p wide, starting at radius 8p, 17p and 26p and widening with
            // time; the middle one is gold and turns opposite to the others.
            for (int k = 0; k < 3; k++)
                MultiverseFx.ringTurned(d, c.add(0, 0.3 + k * 0.1, 0),
                        Draw.UP, (8 + k * 9 + time * 0.2) * power,
                        (9 + k * 9 + time * 0.2) * power,
                        k == 1 ? GOLD : VEIN, 0.5f * well, time * 0.02 * (k % 2 == 0 ? 1 : -1));
        }
    }

    // ── Вспышки и шоки ───────────────────────────────────────────────────────────

    private void burst(Draw d, Vec3 at, float t, double size, int salt) {
        // Lasts 45 ticks; the radius grows with the square root of time, so t = 11.25 already
        // reaches half the full 16p*size.
        if (t < 0 || t > 45) return;
        double r = 16 * power * size * Math.sqrt(t / 45.0);
        float a = 1f - t / 45f;
        MultiverseFx.glow(d, at.add(0, r * 0.5, 0), r * 1.3, GOLD, 0.6f * a);
        MultiverseFx.glow(d, at.add(0, r * 0.3, 0), r * 0.6, 0xFFFFFF, 0.7f * a * a);
        // At least six cubes even when the quality count is lower.
        int n = Math.max(6, Quality.count(26));
        for (int k = 0; k < n; k++) {
            // Steps of 2.39996 rad, the golden angle, spread the cubes evenly around; salt shifts
            // both the angle and the hash keys so each burst differs.
            double ang = k * 2.39996 + salt, up = MultiverseLayouts.hash(seed, 520 + salt, k);
            double rr = r * (0.4 + 0.6 * MultiverseLayouts.hash(seed, 521 + salt, k));
            MultiverseFx.cube(d, at.x + Math.cos(ang) * rr,
                    at.y + up * r * 1.4 + 0.5,
                    at.z + Math.sin(ang) * rr,
                    (0.9 + 1.4 * (1 - t / 45f)) * power * Math.sqrt(size),
                    k % 4 == 0 ? PALE : (k % 2 == 0 ? GOLD : VEIN), 0.75f * a);
        }
    }

    /** Кольцо кубиков по земле, расходящееся от центра; рядом с камерой не рисуется. */
    private void shock(Draw d, Vec3 c, float t, float dur, double maxR, int rgb) {
        if (t < 0 || t > dur) return;
        // The radius eases out: f = 0.5 already gives 0.75 of maxR.
        double f = t / dur, r = maxR * (1 - (1 - f) * (1 - f));
        // Cube half-size s, at least 1.1; a 45-block ring has 0.63 from its radius, so it uses
        // 1.1.
        double s = Math.max(1.1, maxR * 0.014);
        // Enough cubes to line the circumference at 2.4s spacing, at least 12 and at most
        // Quality.count(70). For maxR 45 at f = 0.5: r = 33.75, circumference 212, 212/2.64 ≈ 80.
        int n = (int) Math.min(Quality.count(70), Math.max(12.0, Math.PI * 2 * r / (s * 2.4)));
        for (int i = 0; i < n; i++) {
            double a = i * Math.PI * 2 / n;
            // Centres snap to a 2s grid so the ring looks made of blocks; neighbouring angles may
            // land in the same cell.
            double x = Math.round((c.x + Math.cos(a) * r) / (s * 2.0)) * s * 2.0;
            double z = Math.round((c.z + Math.sin(a) * r) / (s * 2.0)) * s * 2.0;
            double ex = x - d.cam.x, ez = z - d.cam.z;
            // Cubes within 16s of the camera horizontally are skipped, since 256s² = (16s)².
            if (ex * ex + ez * ez < 256.0 * s * s) continue;
            MultiverseFx.cube(d, x, ground(x, z, c.y) + s, z, s, rgb, (float) (1 - f) * 0.8f);
        }
    }

    // ── Дерево ───────────────────────────────────────────────────────────────────

    private static final int[][] NRM = {
        {0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}};
    /**
     * Face order shared by NRM, SHADE and CORN: 0 down, 1 up, 2 -z, 3 +z, 4 -x, 5 +x; SHADE
     * darkens the bottom most and the x faces more than the z faces.
     */
    private static final float[] SHADE = {0.5f, 1f, 0.8f, 0.8f, 0.6f, 0.6f};
    /** Углы четырёх вершин каждой грани (x, y, z по очереди). */
    private static final int[][] CORN = {
        {0, 0, 1, 1, 0, 1, 1, 0, 0, 0, 0, 0}, {0, 1, 0, 1, 1, 0, 1, 1, 1, 0, 1, 1},
        {1, 1, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0}, {0, 1, 1, 1, 1, 1, 1, 0, 1, 0, 0, 1},
        {0, 1, 0, 0, 1, 1, 0, 0, 1, 0, 0, 0}, {1, 1, 1, 1, 1, 0, 1, 0, 0, 1, 0, 1}};

    /** Строит разметку граней дерева один раз. */
    private void planTree() {
        // The face lists depend only on seed, power and the target, so they are built once.
        if (plan != null) return;
        plan = WorldTreeLayouts.treeCached(seed, power);
        WorldTreeLayouts.TreePlan p = plan;
        tx = (int) Math.floor(target.x);
        tz = (int) Math.floor(target.z);
        // The ground block height comes from the heightmap search when a level is loaded, else
        // from gy.
        ty = mc.level == null ? (int) Math.floor(gy)
                : Ground.near(mc.level, target.x, target.z, target.y,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES);

        // Сетка индексов блоков плана.
        int sx = p.maxX - p.minX + 1, sy = p.maxY - p.minY + 1, sz = p.maxZ - p.minZ + 1;
        // Dense lookup from plan coordinates to block index, -1 where empty; cells are laid out
        // x-major, then y, then z. If two blocks share a cell, the later index wins.
        int[] grid = new int[sx * sy * sz];
        Arrays.fill(grid, -1);
        for (int i = 0; i < p.n; i++)
            grid[((p.x[i] - p.minX) * sy + (p.y[i] - p.minY)) * sz + (p.z[i] - p.minZ)] = i;

        // Initial capacities of three candidate faces and two open faces per block, doubled
        // whenever full.
        int[] cb = new int[p.n * 3], fb = new int[p.n * 2];
        byte[] cf = new byte[cb.length], ff = new byte[fb.length];
        float[] ch = new float[cb.length];
        int c = 0, f = 0, fruits = 0;
        int[] fr = new int[256];
        for (int i = 0; i < p.n; i++) {
            // Plan blocks with negative y lie below ground and get no faces, though they still
            // count as neighbours.
            if (p.y[i] < 0) continue; // блоки ниже земли не рисуются
            boolean open = false;
            for (int k = 0; k < 6; k++) {
                if (k == 0 && p.y[i] == 0) continue; // нижняя грань на уровне земли не нужна
                int x = p.x[i] + NRM[k][0], y = p.y[i] + NRM[k][1], z = p.z[i] + NRM[k][2];
                // Coordinates outside the plan bounds count as no neighbour.
                int j = x < p.minX || x > p.maxX || y < p.minY || y > p.maxY
                        || z < p.minZ || z > p.maxZ ? -1
                        : grid[((x - p.minX) * sy + (y - p.minY)) * sz + (z - p.minZ)];
                // Грань, закрытая соседом, выросшим не позже, не рисуется вовсе; иначе она
                // прячется, когда сосед дорастёт.
                float hide = j < 0 ? Float.MAX_VALUE : full(j);
                // A face is dropped for good if its neighbour is full no later than this block
                // (0.01 tolerance). Otherwise it is kept until the neighbour fills: a block full
                // at 14 next to one that appears at 20 keeps the face until tree time 24.
                if (hide <= full(i) + 0.01f) continue;
                if (c == cb.length) {
                    cb = Arrays.copyOf(cb, c * 2);
                    cf = Arrays.copyOf(cf, c * 2);
                    ch = Arrays.copyOf(ch, c * 2);
                }
                cb[c] = i;
                cf[c] = (byte) k;
                ch[c++] = hide;
                // Faces with no neighbour go into both lists; only these are drawn after growth
                // ends.
                if (j < 0) {
                    open = true;
                    if (f == fb.length) {
                        fb = Arrays.copyOf(fb, f * 2);
                        ff = Arrays.copyOf(ff, f * 2);
                    }
                    fb[f] = i;
                    ff[f++] = (byte) k;
                }
            }
            // Плоды с открытой гранью.
            if (open && p.kind[i] == 2) {
                // Fruit blocks (kind 2) with at least one open face are recorded for treeLight.
                if (fruits == fr.length) fr = Arrays.copyOf(fr, fruits * 2);
                fr[fruits++] = i;
            }
        }
        // The lists are only published once complete; nc and nf mark the filled length.
        cBlock = cb;
        cFace = cf;
        cHide = ch;
        nc = c;
        fBlock = fb;
        fFace = ff;
        nf = f;
        fruitAt = Arrays.copyOf(fr, fruits);
    }

    private float full(int i) {
        // Full-size time in tree ticks: trunk blocks count from 0, others take 4 ticks after
        // appearing, the same span treeFaces uses to scale them.
        return trunk(i) ? 0f : plan.appear[i] + 4f;
    }

    private boolean trunk(int i) {
        // Trunk blocks are kind 0 with appear at most 0; treeFaces lifts them with the trunk
        // instead of scaling them.
        return plan.kind[i] == 0 && plan.appear[i] <= 0;
    }

    /** Вид блоков берётся один раз. */
    private void looks() {
        // Block looks are sampled at the target once and reused every frame.
        if (logLook != null) return;
        Vec3 at = new Vec3(target.x, gy, target.z);
        logLook = BlockLook.of("minecraft:oak_log", at.x, at.y, at.z);
        leafLook = BlockLook.of("minecraft:oak_leaves", at.x, at.y, at.z);
        fruitLook = BlockLook.of("minecraft:shroomlight", at.x, at.y, at.z);
        leafOnly = BlockDebris.of(at, "minecraft:oak_leaves");
    }

    /** Подъём ствола: снизу вверх, чтобы дерево выросло, а не появилось. */
    private float treeRise(float time) {
        // Ramped over ticks 300 to 330; drives the trunk's rise and the pale sky tint.
        return smooth(ramp(time, 300, 330));
    }

    /** Нарастание листвы: затеняет нижнюю часть дерева. */
    private float leafFill(float time) {
        // Ramped over ticks 337 to 375; darkens low logs and fades in the glow under the crown.
        return smooth(ramp(time, 337, 375));
    }

    /** Свечение одного плода: детерминированно, каждый в свой срок. */
    private float lit(int i, float t) {
        // Each fruit lights at tree time 66 plus 16 times its hash, over 6 ticks; the same hash
        // offsets its pop in treeLight.
        float at = 66 + 16 * (float) MultiverseLayouts.hash(seed, 570, i);
        return smooth(ramp(t, at, at + 6));
    }

    /**
     * Грани дерева: пока оно растёт — все видимые грани, потом только открытые.
     * {@code backing} рисует тёмную подложку под листвой.
     */
    private void treeFaces(Draw d, float time, boolean backing) {
        float t = time - 300;
        WorldTreeLayouts.TreePlan p = plan;
        // Up to tree time 75 all candidate faces are used, hidden ones dropped by cHide; after
        // that only the open-face list.
        boolean growing = t < 75;
        int n = growing ? nc : nf;
        double rise = treeRise(time);
        // Ствол поднимается из-под земли целиком.
        double sink = -(p.trunkTop + 4) * (1 - rise);
        // shadow falls to 0.58 once leafFill completes.
        float shadow = 1f - 0.42f * leafFill(time);
        // cam2 is the squared canopy radius; logs below the canopy inside it take the shadow.
        double canopyLow = p.canopyY - p.canopyH;
        double cam2 = p.canopyR * p.canopyR;
        Vec3 cam = d.cam;

        for (int k = 0; k < n; k++) {
            int i = growing ? cBlock[k] : fBlock[k];
            int f = growing ? cFace[k] : fFace[k];
            // The neighbour has filled out and covers this face.
            if (growing && t >= cHide[k]) continue;
            byte kind = p.kind[i];
            boolean leaf = kind == 1;
            if (backing && !leaf) continue;

            double s = 0.5, oy = 0;
            if (trunk(i)) oy = sink;
            else {
                // Non-trunk blocks grow over 4 ticks after appearing; before that they are not
                // drawn.
                float g = (t - p.appear[i]) / 4f;
                if (g <= 0) continue;
                if (g < 1) {
                    // At g = 0, e is 1-2.2+1.2 = 0; at g = 1 it is 1; at g = 0.5 it is 1.025, a
                    // slight overshoot. The half-size runs from 0.075 to 0.5.
                    double e = 1 + 2.2 * Math.pow(g - 1, 3) + 1.2 * Math.pow(g - 1, 2);
                    s = 0.5 * (0.15 + 0.85 * e);
                }
            }
            int[] nr = NRM[f];
            double cx = tx + p.x[i] + 0.5, cy = ty + p.y[i] + 0.5 + oy, cz = tz + p.z[i] + 0.5;
            // Face centre; the next test drops faces whose outward normal points away from the
            // camera.
            double fx = cx + nr[0] * s, fy = cy + nr[1] * s, fz = cz + nr[2] * s;
            // Грани, отвёрнутые от камеры, пропускаем.
            if ((cam.x - fx) * nr[0] + (cam.y - fy) * nr[1] + (cam.z - fz) * nr[2] <= 0) continue;
            // Fruit is at least 0.85 bright, scaled from 0.3 up to 1 as it lights; leaves below
            // canopyY are dimmed to 0.86, low inner logs by shadow.
            float l = SHADE[f];
            if (kind == 2) l = Math.max(l, 0.85f) * (0.3f + 0.7f * lit(i, t));
            else if (leaf) { if (p.y[i] < p.canopyY) l *= 0.86f; }
            else if (p.y[i] < canopyLow && p.x[i] * p.x[i] + p.z[i] * p.z[i] < cam2) l *= shadow;

            // Backing quads use no texture and 0.32 of the light.
            if (backing) face(d, null, f, false, f, cx, cy, cz, s, l * 0.32f);
            else {
                BlockLook look = kind == 2 ? fruitLook
                        : leaf ? leafLook : logLook;
                // Blocks whose look is missing are skipped.
                if (look == null) continue;
                int src = f;
                boolean turn = false;
                // Для видов 3 и 4 берутся торцевая и боковая грани бревна с поворотом.
                if (kind == 3) {
                    // Kind 3 is a log along x: its x faces show the end grain (face 1) and the
                    // rest the side texture (face 2), turned; kind 4 does the same along z.
                    src = f >= 4 ? 1 : 2;
                    turn = f < 4;
                } else if (kind == 4) {
                    src = f == 2 || f == 3 ? 1 : 4;
                    turn = f != 2 && f != 3;
                }
                // Textured faces sit 0.012 outside the half-size, in front of the backing quads.
                face(d, look, src, turn, f, cx, cy, cz, s + 0.012, l * look.bright);
            }
        }
    }

    /**
     * Одна грань блока. Без {@code look} — сплошная грань цвета листвы, чуть утопленная
     * внутрь блока.
     */
    private void face(Draw d, BlockLook look, int src, boolean turn, int f,
                      double cx, double cy, double cz, double h, float l) {
        // q holds the face's four corners as 0/1 offsets, three per vertex; w is the full edge
        // length.
        int[] q = CORN[f];
        double w = 2 * h;
        if (look == null) {
            int[] nr = NRM[f];
            // For a full block, h = 0.5, the backing lies 0.36 out from the centre, 0.14 inside
            // the face.
            double in = Math.max(0, h - 0.14); // подложка чуть внутри блока
            double ox = cx + nr[0] * in, oy = cy + nr[1] * in, oz = cz + nr[2] * in;
            // Цвет подложки — оттенок листвы; белый заменяется зелёным.
            int rgb = leafLook != null ? leafLook.tint[f * 2] : 0x4C7F27;
            if (rgb == 0xFFFFFF) rgb = 0x4C7F27;
            float r = ((rgb >> 16) & 255) / 255f * l;
            float g = ((rgb >> 8) & 255) / 255f * l;
            float b = (rgb & 255) / 255f * l;
            for (int v = 0; v < 4; v++) {
                // The coordinate along the normal is fixed at the inset plane; the other two come
                // from the corners.
                double x = nr[0] != 0 ? ox : cx + (q[v * 3] - 0.5) * w;
                double y = nr[1] != 0 ? oy : cy + (q[v * 3 + 1] - 0.5) * w;
                double z = nr[2] != 0 ? oz : cz + (q[v * 3 + 2] - 0.5) * w;
                d.vertex(x, y, z, r, g, b, 1f);
            }
            return;
        }
        // Up to two layers per face, each with its own tint and UV rectangle, indexed src*2+layer.
        for (int layer = 0; layer < look.layers[src]; layer++) {
            int k = src * 2 + layer;
            int rgb = look.tint[k];
            float r = ((rgb >> 16) & 255) / 255f * l;
            float g = ((rgb >> 8) & 255) / 255f * l;
            float b = (rgb & 255) / 255f * l;
            float u0 = look.uv[k * 4], v0 = look.uv[k * 4 + 1];
            float u1 = look.uv[k * 4 + 2], v1 = look.uv[k * 4 + 3];
            for (int v = 0; v < 4; v++) {
                double x = cx + (q[v * 3] - 0.5) * w;
                double y = cy + (q[v * 3 + 1] - 0.5) * w;
                double z = cz + (q[v * 3 + 2] - 0.5) * w;
                // turn shifts the UV corners by one step, so vertex 0 takes corner 3; corners 0
                // and 3 take u0, corners 0 and 1 take v0.
                int c = turn ? (v + 3) % 4 : v;
                float u = c == 0 || c == 3 ? u0 : u1, vv = c < 2 ? v0 : v1;
                d.blockVertex(x, y, z, u, vv, r, g, b);
            }
        }
    }

    /** Рисует дерево: подложку листвы и текстурированные грани. */
    private void tree(Draw d, float time) {
        // plan is normally already set by the constructor; looks are fetched on first draw.
        planTree();
        looks();
        // Подложка — не на низком качестве и только после разлёта листвы.
        if (Quality.level() != 0 && time - 300 >= 37) {
            d.begin(Draw.Mode.SOLID, true);
            treeFaces(d, time, true);
            d.end();
        }
        // Textured faces go into the block batch.
        d.beginBlocks();
        treeFaces(d, time, false);
        d.endBlocks();
    }

    // ── Листва ───────────────────────────────────────────────────────────────────

    /** Летящие и падающие листья. */
    private void leaves(Draw d, float time) {
        float t = time - 300;
        WorldTreeLayouts.TreePlan p = plan;
        // Leaves are placed around the block column, with top at the canopy height.
        double cx = tx + 0.5, cz = tz + 0.5, top = ty + p.canopyY;

        // Кольцо листвы по земле и выброс из кроны.
        float tw = t - 43;
        // For 70 ticks from tree time 43, a ring of leaf blocks spreads over the ground while
        // leaves burst from the crown.
        if (tw >= 0 && tw < 70) {
            double f = tw / 70.0;
            // The radius eases from 24p to 200p: f = 0.5 gives 24 + 176*0.75 = 156p.
            double r = (24 + 176 * (1 - (1 - f) * (1 - f))) * power;
            int n = Quality.count(110);
            for (int i = 0; i < n; i++) {
                // Evenly spaced around the ring with slight jitter in angle and radius.
                double a = i * Math.PI * 2 / n + MultiverseLayouts.hash(seed, 560, i) * 0.05;
                double rr = r * (0.9 + 0.12 * MultiverseLayouts.hash(seed, 561, i));
                double x = target.x + Math.cos(a) * rr, z = target.z + Math.sin(a) * rr;
                // Each leaf hovers 2p–8p above the ground, bobbing; the hover and the size (1.4p
                // down to 0.4p) shrink as the ring spreads.
                double y = ground(x, z, gy)
                        + (2 + 6 * Math.abs(Math.sin(tw * 0.25 + i))) * power * (1 - f);
                BlockDebris.tumble(leafOnly, i, x, y, z, (1.4 - f) * power, tw * 0.3, light);
            }
            // Листья, разлетающиеся из кроны.
            int m = Quality.count(90);
            for (int i = 0; i < m; i++) {
                double a = MultiverseLayouts.hash(seed, 580, i) * Math.PI * 2;
                double up = MultiverseLayouts.hash(seed, 581, i) * 2 - 1;
                double sp = (0.6 + 0.6 * MultiverseLayouts.hash(seed, 582, i)) * p.canopyR * 2.6;
                // Burst leaves start at 0.8 of the canopy radius and fly out with the square root
                // of f.
                double rr = p.canopyR * 0.8 + sp * Math.sqrt(f);
                // The height rises then falls, 10√f - 30f²: +1.25 at f = 0.25, -20 at f = 1.
                double y = top + up * p.canopyH + 10 * Math.sqrt(f) - 30 * f * f;
                BlockDebris.tumble(leafOnly, i + 300,
                        cx + Math.cos(a) * rr, y, cz + Math.sin(a) * rr,
                        0.55 * (1 - 0.5 * f), tw * 0.2, light);
            }
        }

        // Непрерывный листопад из кроны.
        float tf = t - 75 + 20;
        // tf = t - 55, so falling leaves start at tree time 55.
        if (tf > 0) {
            int n = Quality.count(70);
            // Leaves are culled by hash as thin falls from ticks 470 to 500, thinning the fall.
            float thin = 1f - ramp(time, 470, 500);
            for (int i = 0; i < n; i++) {
                if (MultiverseLayouts.hash(seed, 544, i) > thin) continue;
                double a = MultiverseLayouts.hash(seed, 540, i) * Math.PI * 2;
                double rr = (0.3 + 0.8 * Math.sqrt(MultiverseLayouts.hash(seed, 541, i)))
                        * p.canopyR;
                // Each leaf loops with its own period, 110 plus up to 70 times its hash, and a
                // hashed phase offset.
                double period = 110 + 70 * MultiverseLayouts.hash(seed, 542, i);
                double ph = ((tf + MultiverseLayouts.hash(seed, 543, i) * period) % period)
                        / period;
                // Первый круг этого листа ещё не начался.
                if (tf < ph * period) continue;
                // Leaves fall linearly from 0.6 canopy heights below the top to the ground block
                // height over one period, circling 1.5 rad with a 2.5-block wobble.
                double y0 = top - p.canopyH * 0.6;
                double y = y0 - ph * (y0 - ty);
                double x = cx + Math.cos(a + ph * 1.5) * rr
                        + Math.sin(ph * 12 + i) * 2.5;
                double z = cz + Math.sin(a + ph * 1.5) * rr
                        + Math.cos(ph * 10 + i) * 2.5;
                BlockDebris.tumble(leafOnly, i + 700, x, y, z, 0.32,
                        tf * 0.06 + i, light);
            }
        }
    }

    /** Свет дерева: столб, ударные волны, плоды и свечение кроны. */
    private void treeLight(Draw d, float time) {
        // Light for the tree in the additive pass, keyed on tree time t.
        float t = time - 300;
        WorldTreeLayouts.TreePlan p = plan;
        double pw = power;
        Vec3 c = new Vec3(target.x, gy, target.z);

        // Столб света в первые тики.
        float pillar = ramp(t, 0, 2) * (1 - ramp(t, 6, 22));
        // The pillar ramps in over 2 ticks and fades from 6 to 22; its 260-block height is not
        // scaled by power.
        if (pillar > 0) {
            d.tube(c, c.add(0, 260, 0), 9, 16, 4, GOLD, 0.3f * pillar, 0f);
            d.tube(c, c.add(0, 260, 0), 5, 7, 4, PALE, 0.45f * pillar, 0.05f * pillar);
            // The three shocks that follow start 7 ticks apart and reach 140, 185 and 230
            // power-scaled blocks over 60 ticks.
            MultiverseFx.glow(d, c.add(0, 4, 0), 40 * pw, GOLD, 0.6f * pillar);
        }
        // Три ударные волны подряд.
        for (int k = 0; k < 3; k++)
            shock(d, c, t - k * 7, 60, (140 + k * 45) * pw, k == 1 ? GOLD : (k == 2 ? PALE : VEIN));

        // Кольцевая волна при разлёте листвы.
        float tw = t - 43;
        if (tw >= 0 && tw < 70) {
            double f = tw / 70.0;
            // The ground ring eases out to 200 power-scaled blocks, matching the leaf ring in
            // leaves().
            double r = 200 * pw * (1 - (1 - f) * (1 - f));
            MultiverseFx.ringTurned(d, c.add(0, 1.5, 0), Draw.UP, r * 0.93,
                    r, VEIN, 0.6f * (float) (1 - f), 0);
            MultiverseFx.ringTurned(d, c.add(0, 1.6, 0), Draw.UP, r, r * 1.02,
                    PALE, 0.8f * (float) (1 - f), 0);
            // Crown glow centred on the canopy, widening from 1.4 to 3.0 canopy radii.
            Vec3 cc = new Vec3(tx + 0.5, ty + p.canopyY, tz + 0.5);
            MultiverseFx.glow(d, cc, p.canopyR * (1.4 + 1.6 * f), PALE,
                    0.45f * (float) ((1 - f) * (1 - f)));
        }

        // Плоды загораются каждый в свой срок и тускнеют к концу.
        float fade = 1f - 0.55f * ramp(time, 430, 500);
        // Quality.keep thins the fruit drawn on lower settings.
        for (int k = 0; k < fruitAt.length; k++) {
            if (!Quality.keep(k)) continue;
            int i = fruitAt[k];
            float l = lit(i, t);
            if (l <= 0) continue;
            double x = tx + p.x[i] + 0.5, y = ty + p.y[i] + 0.5, z = tz + p.z[i] + 0.5;
            // Мерцание плода.
            float pulse = (float) (0.75 + 0.25 * Math.sin(time * 0.12 + i * 1.3));
            // pop decays from two ticks after the fruit starts lighting to tree time 96: with hash
            // 0.5 it runs from 76 to 96, and at 86 it is 0.5, giving a pale cube of size 0.87.
            float pop = 1f - ramp(t, 66 + 16 * (float) MultiverseLayouts.hash(seed, 570, i) + 2,
                    96);
            MultiverseFx.cube(d, x, y, z, 0.62 + 0.5 * pop, pop > 0.3 ? PALE : GOLD,
                    (0.35f + 0.45f * pop) * l * fade);
            MultiverseFx.glow(d, new Vec3(x, y - 0.3, z), 2.6 + 3.0f * pop, GOLD,
                    0.3f * l * pulse * fade);
        }

        // Мягкое свечение под кроной.
        float fill = leafFill(time);
        // Soft green glow at the canopy's lower edge, growing with leafFill and dimmed by the same
        // end fade as the fruit.
        if (fill > 0)
            MultiverseFx.glow(d, new Vec3(tx + 0.5, ty + p.canopyY - p.canopyH, tz + 0.5),
                    p.canopyR * 1.5, VEIN, 0.10f * fill * fade);
    }
}
