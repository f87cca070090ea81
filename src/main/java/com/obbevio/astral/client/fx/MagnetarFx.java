/*
 * Builds and plays a client-side cinematic for the MAGNETAR strike. The constructor lays out
 * lifted pieces, rail segments, storm pieces and ground scars from a salted hash of the seed.
 * onTick, caption, camera and render then compute positions from the tick time, not from state
 * stepped between frames. Terrain heights are read lazily by readGround on the first camera or
 * render call and written back into the layout arrays, so helpers that read oy, landAt, rail or
 * storm heights are only meaningful after it. Position helpers such as piece, railAt, stormAt,
 * satPos and slabPos chain phase timings from MagnetarLayouts and blend from one phase to the next
 * with ramp and smooth. render draws in passes: sky and the posed model, an opaque pass, the ruin,
 * an additive glow pass, then particles; railFrame caches rail positions once per distinct time
 * for the rail drawing, sparks and hand arcs.
 */
package com.obbevio.astral.client.fx;

import com.obbevio.astral.Layouts;
import com.obbevio.astral.MagnetarLayouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.BlockDebris;
import com.obbevio.astral.client.BlockLook;
import com.obbevio.astral.client.BoxModel;
import com.obbevio.astral.client.BoxModels;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.Quality;
import com.obbevio.astral.client.StrikeFx;

import net.minecraft.world.phys.Vec3;

/**
 * The seed, target, power and caster go straight to StrikeFx, and inherited helpers such as
 * ground, ramp, smooth and clearOfGround are used throughout. Layout arrays are allocated once by
 * the field initializers and filled by the constructor. After that, only readGround and railFrame
 * rewrite them.
 */
public final class MagnetarFx extends StrikeFx {
    /**
     * Colours are packed as 0xRRGGBB, the layout mix() takes apart with 16- and 8-bit shifts.
     * FLIP_ARC is the colour that glows and vortexWind blend their arc colour toward by flipped().
     */
    private static final int ARC = 0x58B8FF;
    private static final int ARC_HOT = 0xD8F4FF;
    private static final int COPPER = 0xFF9A4A;
    private static final int IRON = 0x7C828E;
    private static final int IRON_D = 0x4A4F5A;
    private static final int FLIP_ARC = 0xFF5A4A;

    /**
     * Count of lifted pieces and the length of every per-piece array. Draw loops only visit the
     * first Quality.count(N) of them, and onComet is also reused by rails and storm pieces through
     * an index taken modulo N.
     */
    private static final int N = 150;
    private static final int NEEDLE_N = 16;
    private static final int SHARDS = 10;

    /**
     * Ticks a piece spends on its curved flight from the ground into the vortex. piece() computes
     * the flight's end at tl + FLY, so the flight joins the orbit without a jump.
     */
    private static final int FLY = 26;
    /**
     * The constructor's scars and the crack dust bursts in render both place crack k using angle
     * h(k, 40) and distance h(k, 41), so a scar and its burst share one spot.
     */
    private static final int CRACKS = 9;

    /**
     * Looked up once by key. render places it at me(time) scaled by ks, then asks it for the hand,
     * visor and core anchors that the glows follow.
     */
    private final BoxModel model = BoxModels.get("magnetar");
    private final Vec3 dh;
    private final Vec3 side;
    private final Vec3 light;
    private final Vec3 fwd;
    /**
     * Model scale that Champ.scale returns for this model and a size of 13 times power.
     */
    private final double ks;
    /**
     * metal feeds kind-0 pieces. land feeds kind-1 pieces, the slab layers and trees, every rubble
     * heap and the ruin.
     */
    private final BlockDebris.Palette metal;
    private final BlockDebris.Palette land;
    private final BlockLook ironLook;
    private final BlockLook oreLook;
    private final BlockLook rawLook;

    /**
     * Per-piece layout for index i in [0, N). ox and oz hold the ground origin, and oy holds its
     * ground height, which stays zero until readGround. tl is the lift tick. rv, yv, w and ph are
     * the vortex radius, height offset, angular speed and phase. hh is a spare random in [0, 1)
     * that staggers ring, comet and arc timing.
     */
    private final double[] ox = new double[N];
    private final double[] oz = new double[N];
    private final double[] oy = new double[N];
    private final double[] tl = new double[N];
    private final double[] rv = new double[N];
    private final double[] yv = new double[N];
    private final double[] w = new double[N];
    private final double[] ph = new double[N];
    private final double[] size = new double[N];
    private final double[] hh = new double[N];
    private final int[] kind = new int[N];
    /**
     * onComet holds a unit direction for the piece's spot on the comet surface. landAt and fall
     * say where the piece lands once thrown out, and how many ticks after FINAL that takes.
     */
    private final Vec3[] onComet = new Vec3[N];
    private final Vec3[] landAt = new Vec3[N];
    private final double[] fall = new double[N];

    /**
     * railFromV is where each segment lies before lifting, and railToV is where the whip lays it
     * down; readGround puts both on the ground. railP holds every segment's position at tick railT
     * and is filled by railFrame.
     */
    private final Vec3[] railFromV = new Vec3[MagnetarLayouts.RAIL_N];
    private final Vec3[] railToV = new Vec3[MagnetarLayouts.RAIL_N];
    private final Vec3[] railP = new Vec3[MagnetarLayouts.RAIL_N];
    /**
     * NaN never compares equal to anything, so the first railFrame call always fills railP,
     * whatever time it gets.
     */
    private float railT = Float.NaN;

    /**
     * stormV is the ground spot a storm piece rises from and lands back on. stormD is the tick it
     * starts to fall, and stormRise the tick it starts to rise.
     */
    private final Vec3[] stormV = new Vec3[MagnetarLayouts.STORM_N];
    private final int[] stormD = new int[MagnetarLayouts.STORM_N];
    private final double[] stormRise = new double[MagnetarLayouts.STORM_N];

    /**
     * Set by the first readGround. The heights below keep their default zero until then.
     */
    private boolean grounded;
    private final RuinField ruin;
    /**
     * Ground heights under the target, under the slab's origin and landing spots, and under the
     * satellite's landing spot.
     */
    private double groundT;
    private double groundSlabFrom;
    private double groundSlabTo;
    private double groundSat;

    /**
     * Fills the whole layout deterministically from seed, since every per-index random comes from
     * h(i, salt) with its own salt per property. Heights stay flat at target.y here. readGround
     * settles them onto the terrain on the first draw.
     */
    public MagnetarFx(final Vec3 target, final Vec3 dir, final long seed, final float power, final boolean caster) {
        super(WeaponType.MAGNETAR, target, dir, seed, power, caster);
        // dirH gives the horizontal strike direction. side is its sideways partner, and fwd is its
        // reverse: the model faces fwd, and many shots stand out along it.
        this.dh = this.dirH();
        this.side = Layouts.side(this.dh);
        this.fwd = this.dh.scale(-1.0D);
        // Key light direction shared by every shaded box and by the ruin.
        this.light = this.keyLight();
        this.ks = Champ.scale(this.model, 13.0D * power);
        // Block ids that BlockDebris.tumble samples for kind-0 pieces, bound to the target
        // position.
        this.metal = BlockDebris.of(target, "minecraft:iron_block", "minecraft:iron_ore",
            "minecraft:deepslate_iron_ore", "minecraft:raw_iron_block", "minecraft:copper_ore",
            "minecraft:iron_block", "minecraft:raw_copper_block", "minecraft:anvil",
            "minecraft:gold_ore", "minecraft:iron_ore");
        this.land = earth();
        // Single-block looks used for shards, the slab's ore, storm cubes and the comet core.
        this.ironLook = BlockLook.of("minecraft:iron_block", target.x, target.y, target.z);
        this.oreLook = BlockLook.of("minecraft:iron_ore", target.x, target.y, target.z);
        this.rawLook = BlockLook.of("minecraft:raw_iron_block", target.x, target.y, target.z);

        final double p = power;
        for (int i = 0; i < N; i++) {
            final double a = this.h(i, 1) * Math.PI * 2.0D;
            // Distance from the target in [3p, 30p). The square root pushes the spread toward the
            // outer edge: with p = 1 and h = 0.25, d = 3 + 0.5 * 27 = 16.5.
            final double d = (3.0D + Math.sqrt(this.h(i, 2)) * 27.0D) * p;
            this.ox[i] = target.x + Math.cos(a) * d;
            this.oz[i] = target.z + Math.sin(a) * d;
            // Lift tick. The 58-tick spread is scaled by 0.35 + 0.65 * d / 30p, which is 1 at d =
            // 30p and 0.415 at d = 3p. A near piece therefore lifts within about 24 ticks of
            // RIP_0, and a far one within 58.
            this.tl[i] = MagnetarLayouts.RIP_0 + this.h(i, 3) * 58.0D * (0.35D + 0.65D * d / (30.0D * p));
            // Orbit radius from 6.3p to 16.8p, that is 14p times 0.45 to 1.2.
            this.rv[i] = 14.0D * p * (0.45D + 0.75D * this.h(i, 4));
            // Vertical offset inside the vortex, from -7.15p to 9.75p.
            this.yv[i] = (this.h(i, 5) * 1.3D - 0.55D) * 13.0D * p;
            // Angular speed is 0.05 to 0.10 rad per tick, multiplied by 1.4 for pieces orbiting
            // inside 11.2p (0.8 of 14p), so inner pieces turn faster. A piece at rv = 9p can reach
            // 0.14.
            this.w[i] = (0.05D + 0.05D * this.h(i, 6)) * (this.rv[i] < 14.0D * p * 0.8D ? 1.4D : 1.0D);
            this.ph[i] = this.h(i, 7) * Math.PI * 2.0D;
            final double k = this.h(i, 8);
            // Thresholds on one random give kind 0 about 50% of pieces, kind 1 14%, kind 2 11%,
            // kind 3 9% and kind 4 16%.
            this.kind[i] = k < 0.50D ? 0 : k < 0.64D ? 1 : k < 0.75D ? 2 : k < 0.84D ? 3 : 4;
            // Kind 0 ranges from 0.35p to 0.95p, with a 12% chance of another 0.60p for a large
            // block. Kind 1 ranges from 0.6p to 1.0p, and the other kinds use p.
            this.size[i] = p * (this.kind[i] == 0 ? 0.35D + 0.60D * this.h(i, 9) + (this.h(i, 10) < 0.12D ? 0.60D : 0.0D)
                : this.kind[i] == 1 ? 0.60D + 0.40D * this.h(i, 9) : 1.0D);
            this.hh[i] = this.h(i, 11);
            // Uniform point on the unit sphere. u is a height drawn evenly from [-1, 1] and s the
            // circle radius at that height, so s*s + u*u = 1 and the vector is already unit
            // length.
            final double u = this.h(i, 12) * 2.0D - 1.0D;
            final double t = this.h(i, 13) * Math.PI * 2.0D;
            final double s = Math.sqrt(1.0D - u * u);
            this.onComet[i] = new Vec3(s * Math.cos(t), u, s * Math.sin(t));
            final double la = this.h(i, 14) * Math.PI * 2.0D;
            // Landing ring from 24p (0.8 of 30p) out to 58p. y stays target.y until readGround
            // swaps in the ground height.
            final double ld = 30.0D * p * 0.80D + this.h(i, 15) * 34.0D * p;
            this.landAt[i] = new Vec3(target.x + Math.cos(la) * ld, target.y, target.z + Math.sin(la) * ld);
            // Throw duration of 26 to 60 ticks after FINAL. piece() interpolates over it, and
            // pieces() freezes spin once it has passed.
            this.fall[i] = 26.0D + 34.0D * this.h(i, 16);
        }
        // Rail endpoints from MagnetarLayouts. readGround later resets their heights onto the
        // ground plus a small lift.
        for (int k = 0; k < MagnetarLayouts.RAIL_N; k++) {
            this.railFromV[k] = MagnetarLayouts.railFrom(target, this.dh, p, k);
            this.railToV[k] = MagnetarLayouts.railTo(target, this.dh, p, k);
        }
        for (int i = 0; i < MagnetarLayouts.STORM_N; i++) {
            this.stormV[i] = MagnetarLayouts.stormSpot(target, seed, p, i);
            this.stormD[i] = MagnetarLayouts.stormDrop(seed, i);
            // Each storm piece starts rising up to 24 ticks after STORM_0, staggered by salt 80.
            this.stormRise[i] = MagnetarLayouts.STORM_0 + this.h(i, 80) * 24.0D;
        }
        // Scars are registered here with their ticks and laid onto the terrain later, when
        // readGround calls ruin.lay.
        this.ruin = new RuinField(target, seed, p, this.light, this.land);
        // Scars, each printed at the tick its impact lands.
        final Vec3 hm = MagnetarLayouts.home(target, this.dh, p);
        // Scar at his home spot, dated RISE_0, the tick onTick shakes for his rise.
        this.ruin.hit(hm.x, hm.z, MagnetarLayouts.RISE_0, 5.0D * p, 16.0D * p, 0.60D);
        // Only the even cracks (0, 2, 4, 6, 8) leave scars.
        for (int k = 0; k < CRACKS; k += 2) {
            final double a = this.h(k, 40) * Math.PI * 2.0D;
            final double dd = (4.0D + this.h(k, 41) * 24.0D) * p;
            // The date is RIP_0 + k*80/9, cast to int: the same time the dust burst for crack k
            // starts in render. For k = 2 that is RIP_0 + 17.78 before the cast.
            this.ruin.hit(target.x + Math.cos(a) * dd, target.z + Math.sin(a) * dd,
                (int) (MagnetarLayouts.RIP_0 + k * 80 / 9.0F), 4.0D * p, 11.0D * p, 0.35D);
        }
        // Scars at the landing spots of every twelfth rail segment from 6, dated 328 plus k/6 in
        // integer division: segment 6 gives 329 and segment 18 gives 331.
        for (int k = 6; k < MagnetarLayouts.RAIL_N; k += 12) {
            this.ruin.hit(this.railToV[k].x, this.railToV[k].z, 328 + k / 6, 4.0D * p, 14.0D * p, 0.60D);
        }
        final Vec3 sf = MagnetarLayouts.slabFrom(target, this.dh, p);
        final Vec3 st = MagnetarLayouts.slabTo(target, this.dh, p);
        final Vec3 sl = MagnetarLayouts.satLand(target, this.dh, p);
        this.ruin.hit(sf.x, sf.z, MagnetarLayouts.SLAB_0, 7.0D * p, 16.0D * p, 0.60D);
        // The slab's landing scar uses the largest sizes so far, with the second size 2.6 times
        // the first and a last factor of 2.0.
        this.ruin.hit(st.x, st.z, MagnetarLayouts.SLAB_HIT, 13.0D * p, 13.0D * 2.6D * p, 2.0D);
        // Every fifth storm piece scars its landing spot at stormD + STORM_FALL, the tick its fall
        // in stormAt ends.
        for (int i = 0; i < MagnetarLayouts.STORM_N; i += 5) {
            this.ruin.hit(this.stormV[i].x, this.stormV[i].z, this.stormD[i] + MagnetarLayouts.STORM_FALL, 3.0D * p, 8.0D * p, 0.30D);
        }
        // The satellite landing is dated SAT_HIT, then the final crater at the target is dated
        // FINAL, with the biggest sizes of all.
        this.ruin.hit(sl.x, sl.z, MagnetarLayouts.SAT_HIT, 17.0D * p, 17.0D * 2.8D * p, 3.0D);
        this.ruin.hit(target.x, target.z, MagnetarLayouts.FINAL, 46.0D * p, 46.0D * 2.5D * p, 4.5D);
    }

    /** salted noise */
    private double h(final int i, final int salt) {
        // Mixes seed, index and salt into one 64-bit value, then scrambles it with alternating
        // xor-shifts and multiplies, so neighbouring indices or salts give unrelated results. The
        // same (i, salt) always gives the same number for a given seed, which is what lets each
        // frame recompute positions instead of storing them.
        long x = this.seed * 31L + i * 2654435761L + salt * 40503L;
        x ^= x >>> 17;
        x *= 0xED5AD4BBL;
        x ^= x >>> 11;
        x *= 0xAC4C1B51L;
        x ^= x >>> 15;
        // Keeps the low 24 bits and divides by 2^24, giving a value in [0, 1) that never reaches
        // 1. Casts such as (int) (h * STORM_N) therefore stay below the array length.
        return (x & 0xFFFFFFL) / 16777216.0D;
    }

    /** Reads the ground heights once and settles the layout onto them. */
    private void readGround() {
        // Runs at most once. Later camera and render calls return here, so terrain changes after
        // the first frame are not picked up.
        if (this.grounded) {
            return;
        }
        this.grounded = true;
        // Every ground() call here passes target.y as its third argument. groundT anchors the
        // crater, cracks, clouds and the start of the final throw.
        this.groundT = ground(this.target.x, this.target.z, this.target.y);
        final Vec3 f = MagnetarLayouts.slabFrom(this.target, this.dh, this.power);
        final Vec3 t = MagnetarLayouts.slabTo(this.target, this.dh, this.power);
        final Vec3 s = MagnetarLayouts.satLand(this.target, this.dh, this.power);
        this.groundSlabFrom = ground(f.x, f.z, this.target.y);
        this.groundSlabTo = ground(t.x, t.z, this.target.y);
        this.groundSat = ground(s.x, s.z, this.target.y);
        // Piece origins and landing spots move onto the terrain. landAt entries are rebuilt rather
        // than edited because Vec3 is immutable.
        for (int i = 0; i < N; i++) {
            this.oy[i] = ground(this.ox[i], this.oz[i], this.target.y);
            this.landAt[i] = new Vec3(this.landAt[i].x, ground(this.landAt[i].x, this.landAt[i].z, this.target.y), this.landAt[i].z);
        }
        for (int k = 0; k < MagnetarLayouts.RAIL_N; k++) {
            final Vec3 a = this.railFromV[k];
            final Vec3 b = this.railToV[k];
            // Rail segments are raised 0.15p above the ground where they start and 0.25p where
            // they land.
            this.railFromV[k] = new Vec3(a.x, ground(a.x, a.z, this.target.y) + 0.15D * this.power, a.z);
            this.railToV[k] = new Vec3(b.x, ground(b.x, b.z, this.target.y) + 0.25D * this.power, b.z);
        }
        for (int i = 0; i < MagnetarLayouts.STORM_N; i++) {
            this.stormV[i] = new Vec3(this.stormV[i].x, ground(this.stormV[i].x, this.stormV[i].z, this.target.y), this.stormV[i].z);
        }
        // Hands the ruin a height lookup, so it can lay the scars registered in the constructor
        // onto the terrain.
        this.ruin.lay((x, z) -> ground(x, z, this.target.y));
    }

    // ------------------------------------------------------------------ layout

    private Vec3 me(final float t) {
        // His body position at tick t. The camera, model placement and shadow all go through it.
        return MagnetarLayouts.at(this.target, this.dh, this.power, t);
    }

    private Vec3 heartAt(final float t) {
        return MagnetarLayouts.heart(this.target, this.dh, this.power, t);
    }

    /**
     * Ring plane normal: UP tipped 0.38 rad toward fwd. Its cosine and sine parts already give a
     * unit vector before normalize.
     */
    private Vec3 ringN() {
        return Draw.UP.scale(Math.cos(0.38D)).add(this.fwd.scale(Math.sin(0.38D))).normalize();
    }

    private Vec3 vortexSlot(final int i, final float t) {
        // The angle advances at w per tick, and 1.4 times w after RIP_1, because the extra term
        // adds 0.4 * w per tick past RIP_1. With w = 0.08, ten ticks past RIP_1 add 0.32 rad on
        // top of the base 0.8.
        final double a = this.ph[i] + this.w[i] * (t + 0.4D * Math.max(0.0F, t - MagnetarLayouts.RIP_1));
        // The centre follows the heart, and y adds the piece's fixed offset plus a 0.8p bob on a
        // slow sine.
        return this.heartAt(t).add(Math.cos(a) * this.rv[i], this.yv[i] + Math.sin(t * 0.09D + this.ph[i]) * 0.8D * this.power, Math.sin(a) * this.rv[i]);
    }

    private Vec3 ringSlot(final int i, final float t) {
        // The ring plane is spanned by side and v = n x side, both perpendicular to n.
        final Vec3 n = this.ringN();
        final Vec3 u = this.side;
        final Vec3 v = n.cross(u).normalize();
        // A steady 0.045 rad per tick from RING_0, plus a quadratic spin-up after tick 664: ten
        // ticks later the extra term is 0.0012 * 10 * 10 = 0.12 rad. vortexWind repeats this
        // formula so its drawn ring keeps pace with the pieces.
        final double spin = (t - MagnetarLayouts.RING_0) * 0.045D + 0.0012D * Math.max(0.0F, t - 664.0F) * (t - 664.0F);
        final double th = Math.PI * 2.0D * i / N + spin;
        // Pieces are spread evenly by index around a radius near 19p, with a 5% sine ripple and up
        // to 0.8p of jitter from hh.
        final double r = 19.0D * this.power * (1.0D + 0.05D * Math.sin(i * 1.7D)) + (this.hh[i] - 0.5D) * 1.6D * this.power;
        // The same hh also shifts the piece along the normal by up to 0.7p, which gives the ring
        // thickness.
        return this.heartAt(t).add(u.scale(Math.cos(th) * r)).add(v.scale(Math.sin(th) * r)).add(n.scale((this.hh[i] - 0.5D) * 1.4D * this.power));
    }

    private Vec3 cometSlot(final int i, final float t) {
        // Default depth is 0.82 to 1.07 of the comet radius, a shell around its surface. The index
        // is taken modulo N because rails and storm pieces pass larger ones.
        return this.cometSlot(i, t, 0.82D + 0.25D * this.hh[i % N]);
    }

    private Vec3 cometSlot(final int i, final float t, final double depth) {
        // Turns the stored direction about the vertical at 0.09 rad per tick, the same rate
        // cometCore spins its core.
        final double sp = t * 0.09D;
        final double c = Math.cos(sp);
        final double s = Math.sin(sp);
        final Vec3 o = this.onComet[i % N];
        final Vec3 d = new Vec3(o.x * c - o.z * s, o.y, o.x * s + o.z * c);
        // Scaled by cometR at the same tick, so the pieces keep to the comet's surface as its
        // radius changes.
        return MagnetarLayouts.comet(this.target, this.dh, this.power, t).add(d.scale(MagnetarLayouts.cometR(this.power, t) * depth));
    }

    /** Where a lifted piece is: flying up, orbiting, ringed, on the comet, then thrown out to land. */
    private Vec3 piece(final int i, final float t) {
        // Not yet lifted. Every caller skips null.
        if (t < this.tl[i]) {
            return null;
        }
        // From FINAL on, each lifted piece flies from 3p above the crater to landAt, with a sine
        // hop of 22p to 58p that peaks halfway. f is capped at 1, so the piece stays put after
        // fall[i] ticks, and the orbit stages below are bypassed.
        if (t >= MagnetarLayouts.FINAL) {
            final double f = Math.min(1.0D, (t - MagnetarLayouts.FINAL) / this.fall[i]);
            final Vec3 from = new Vec3(this.target.x, this.groundT + 3.0F * this.power, this.target.z);
            // Lands with its centre 0.7 of its size above the ground.
            final Vec3 to = this.landAt[i].add(0.0D, this.size[i] * 0.70D, 0.0D);
            final double apex = (22.0D + 36.0D * this.hh[i]) * this.power;
            return from.add(to.subtract(from).scale(f)).add(0.0D, Math.sin(f * Math.PI) * apex, 0.0D);
        }
        // Flight progress over FLY ticks. Values of 1 or more mean the piece is already in the
        // vortex.
        final float f = (float) ((t - this.tl[i]) / FLY);
        Vec3 p;
        // Quadratic Bezier from the lift point, through a control 14p above the origin, to the
        // vortex slot at tl + FLY, eased by smooth. The curve ends exactly where vortexSlot
        // carries on, so the switch at f = 1 has no jump. The lift point itself rises 4p over the
        // first third of the flight.
        if (f < 1.0F) {
            final Vec3 o = new Vec3(this.ox[i], this.oy[i] + this.size[i], this.oz[i]);
            final Vec3 lift = o.add(0.0D, 4.0F * this.power * smooth(Math.min(1.0F, f * 3.0F)), 0.0D);
            final Vec3 end = this.vortexSlot(i, (float) (this.tl[i] + FLY));
            final Vec3 ctrl = o.add(0.0D, 14.0F * this.power, 0.0D);
            final float e = smooth(f);
            final Vec3 a = Sky.lerp(lift, ctrl, e);
            final Vec3 b = Sky.lerp(ctrl, end, e);
            p = Sky.lerp(a, b, e);
        } else {
            p = this.vortexSlot(i, t);
        }
        // Later stages blend on top of the earlier ones. The orbit eases into the ring over a
        // window from RING_0 + 16hh to 206 + 16hh, so pieces join at staggered times.
        if (t >= MagnetarLayouts.RING_0) {
            p = Sky.lerp(p, this.ringSlot(i, t), smooth(ramp(t, MagnetarLayouts.RING_0 + (float) (16.0D * this.hh[i]), 206.0F + (float) (16.0D * this.hh[i]))));
        }
        // From COMET_0, each piece eases onto the comet over 14 ticks, starting up to 48 ticks
        // late by hh.
        if (t >= MagnetarLayouts.COMET_0) {
            final float c0 = MagnetarLayouts.COMET_0 + (float) (48.0D * this.hh[i]);
            p = Sky.lerp(p, this.cometSlot(i, t), smooth(ramp(t, c0, c0 + 14.0F)));
        }
        return p;
    }

    /** A rail segment's place in the coil around his heart. */
    private Vec3 coilSlot(final int k, final float t) {
        // kf runs from 0 to 1 as k goes from 0 to 35. The strand wraps 1.6 turns and revolves at
        // 0.08 rad per tick from RAIL_UP.
        final double kf = k / 35.0D;
        final double a = kf * Math.PI * 2.0D * 1.6D + (t - MagnetarLayouts.RAIL_UP) * 0.08D;
        // Radius is 7.5p with a 0.8p ripple that travels along the strand. Height spans 14p, from
        // -7p at k = 0 to +7p at k = 35.
        final double r = (7.5D + 0.8D * Math.sin(kf * 9.0D + t * 0.1D)) * this.power;
        return this.heartAt(t).add(Math.cos(a) * r, (kf - 0.5D) * 14.0D * this.power, Math.sin(a) * r);
    }

    /** When the whip reaches a segment: from the far end down the strand. */
    private static float whipStart(final int k) {
        // k = 35 starts at RAIL_WHIP and k = 0 eight ticks later; k = 7 starts 6.4 ticks after
        // RAIL_WHIP.
        return MagnetarLayouts.RAIL_WHIP + (float) ((1.0D - k / 35.0D) * 8.0D);
    }

    private Vec3 railAt(final int k, final float t) {
        // Segments no longer exist from FINAL on.
        if (t >= MagnetarLayouts.FINAL) {
            return null;
        }
        final Vec3 g = this.railFromV[k];
        final double kf = k / 35.0D;
        // Segment k starts peeling at RAIL_0 + 22kf, so the lift sweeps along the strand over 22
        // ticks. Until then the segment lies at railFromV.
        final float d0 = MagnetarLayouts.RAIL_0 + (float) (kf * 22.0D);
        if (t < d0) {
            return g;
        }
        // Rises over 12 ticks to about 10p, with a 1.8p sine wave running along the segments.
        final float up = smooth(ramp(t, d0, d0 + 12.0F));
        final Vec3 a = g.add(0.0D, up * (10.0D + Math.sin(t * 0.2D + k * 0.35D) * 1.8D) * this.power, 0.0D);
        if (t < MagnetarLayouts.RAIL_UP) {
            return a;
        }
        // From RAIL_UP each segment blends into its coil slot over 22 ticks, starting up to 12
        // ticks late along the strand.
        final float c0 = MagnetarLayouts.RAIL_UP + (float) (kf * 12.0D);
        if (t < MagnetarLayouts.RAIL_WHIP) {
            return Sky.lerp(a, this.coilSlot(k, t), smooth(ramp(t, c0, c0 + 22.0F)));
        }
        // During the whip, a segment keeps circling until the whip reaches it.
        final float s0 = whipStart(k);
        if (t < s0) {
            return this.coilSlot(k, t);
        }
        // f goes from 0 to 1 in 6 ticks. The start is frozen at coilSlot(k, s0) so the
        // still-moving coil does not drag the flight. f squared starts slow and speeds up, and the
        // sine adds a 7p hop.
        final float f = ramp(t, s0, s0 + 6.0F);
        final Vec3 to = this.railToV[k];
        if (f < 1.0F) {
            return Sky.lerp(this.coilSlot(k, s0), to, f * f).add(0.0D, Math.sin(f * Math.PI) * 7.0D * this.power, 0.0D);
        }
        // After landing, the segment bounces with |sin| up to 1.2p, and the bounce shrinks to
        // nothing over 8 ticks.
        final double since = t - s0 - 6.0F;
        final double b = Math.max(0.0D, 1.0D - since / 8.0D);
        final Vec3 lie = to.add(0.0D, Math.abs(Math.sin(since * 0.8D)) * b * 1.2D * this.power, 0.0D);
        if (t < MagnetarLayouts.COMET_0) {
            return lie;
        }
        // From COMET_0 the segment is drawn onto the comet over 18 ticks, starting up to 44 ticks
        // late. Index k*3+7 picks its spot, wrapped modulo N inside cometSlot.
        final float cc = MagnetarLayouts.COMET_0 + (float) (this.h(k, 70) * 44.0D);
        return Sky.lerp(lie, this.cometSlot(k * 3 + 7, t, 0.95D), smooth(ramp(t, cc, cc + 18.0F)));
    }

    private void railFrame(final float t) {
        // Skips the work when the same time comes again. render calls this once per frame before
        // rails, railGlow and glows read railP.
        if (t == this.railT) {
            return;
        }
        this.railT = t;
        for (int k = 0; k < MagnetarLayouts.RAIL_N; k++) {
            this.railP[k] = this.railAt(k, t);
        }
    }

    private Vec3 cloudSlot(final int i, final float t) {
        final Vec3 s = this.stormV[i];
        final double dx = s.x - this.target.x;
        final double dz = s.z - this.target.z;
        // Orbits the target at 0.025 rad per tick, counted from stormD. At the drop tick the cloud
        // is therefore on its ground spot's bearing at 0.95 of its distance, so the fall is nearly
        // straight down.
        final double a = Math.atan2(dz, dx) + 0.025D * (t - this.stormD[i]);
        final double r = Math.sqrt(dx * dx + dz * dz) * 0.95D;
        // Height is 27p to 37p above groundT, plus a 0.8p bob phased by index.
        final double y = this.groundT + (32.0D + (this.h(i, 81) - 0.5D) * 10.0D) * this.power + Math.sin(t * 0.08D + i) * 0.8D * this.power;
        return new Vec3(this.target.x + Math.cos(a) * r, y, this.target.z + Math.sin(a) * r);
    }

    private double stormSize(final int i) {
        // Every third piece is a tumbling block, drawn at half this size, at 1.8p. The rest are
        // anvils of 3.0p to 3.8p.
        return (i % 3 == 0 ? 1.8D : 3.0D + 0.8D * this.h(i, 82)) * this.power;
    }

    private Vec3 stormAt(final int i, final float t) {
        // Absent before its own rise tick and from FINAL on.
        if (t < this.stormRise[i] || t >= MagnetarLayouts.FINAL) {
            return null;
        }
        final Vec3 s = this.stormV[i];
        final int dTick = this.stormD[i];
        // Rising follows a quadratic Bezier from the ground spot, through a control 16p above it,
        // to the cloud slot, eased over 30 ticks. The cloud end keeps moving, so the path bends
        // into the orbit.
        if (t < dTick) {
            final float f = smooth(ramp(t, (float) this.stormRise[i], (float) this.stormRise[i] + 30.0F));
            final Vec3 c = this.cloudSlot(i, t);
            final Vec3 ctrl = s.add(0.0D, 16.0D * this.power, 0.0D);
            return Sky.lerp(Sky.lerp(s, ctrl, f), Sky.lerp(ctrl, c, f), f);
        }
        final double sz = this.stormSize(i);
        // The resting centre sits 0.3 of the piece's size above the ground.
        final Vec3 rest = s.add(0.0D, sz * 0.3D, 0.0D);
        // Falls from where the cloud slot was at the drop tick. f squared gives a gravity-like
        // start, and f reaches 1 at stormD + STORM_FALL, the tick of the landing shake, dust and
        // shock ring.
        final float f = ramp(t, dTick, dTick + MagnetarLayouts.STORM_FALL);
        if (f < 1.0F) {
            return Sky.lerp(this.cloudSlot(i, dTick), rest, f * f);
        }
        if (t < MagnetarLayouts.COMET_0) {
            return rest;
        }
        // Pulled onto the comet like the rails, with its own salt and the comet index i*5+11.
        final float cc = MagnetarLayouts.COMET_0 + (float) (this.h(i, 83) * 44.0D);
        return Sky.lerp(rest, this.cometSlot(i * 5 + 11, t, 0.9D), smooth(ramp(t, cc, cc + 18.0F)));
    }

    private Vec3 satPos(final float t) {
        final Vec3 s = MagnetarLayouts.sat(this.target, this.dh, this.power, t);
        // The drop factor is the ramp from SAT_0 to SAT_HIT raised to 2.2, so the descent starts
        // slow: halfway it is 0.5^2.2, about 0.22. At SAT_HIT the full groundSat - target.y is
        // added, putting the path onto the landing ground, plus 1.5p.
        final double f = Math.pow(ramp(t, MagnetarLayouts.SAT_0, MagnetarLayouts.SAT_HIT), 2.2D);
        return s.add(0.0D, (this.groundSat - this.target.y) * f + 1.5D * this.power, 0.0D);
    }

    // ------------------------------------------------------------------ ticks and captions

    @Override
    protected void onTick(final int age) {
        // Each check fires once on its exact age.
        if (age == MagnetarLayouts.RISE_0) {
            // Shake for his rise, on the same tick as the home scar.
            FxManager.shake(5.0F, this.target);
        }
        if (age == MagnetarLayouts.RIP_0) {
            FxManager.flash(0.3F, ARC, this.target);
            FxManager.shake(7.0F, this.target);
        }
        // A light shake every sixth tick of the tear. The window starts after RIP_0, so it never
        // stacks on the flash shake.
        if (age > MagnetarLayouts.RIP_0 && age < MagnetarLayouts.RIP_1 && age % 6 == 0) {
            FxManager.shake(2.5F, this.target);
        }
        if (age == MagnetarLayouts.RING_1) {
            FxManager.shake(4.0F, this.target);
        }
        if (age == MagnetarLayouts.RAIL_0) {
            FxManager.shake(4.0F, this.target);
        }
        if (age > MagnetarLayouts.RAIL_0 && age < MagnetarLayouts.RAIL_UP && age % 5 == 0) {
            FxManager.shake(1.5F, this.target);
        }
        if (age == 324) {
            FxManager.shake(4.0F, this.target);
        }
        if (age == MagnetarLayouts.RAIL_HIT) {
            FxManager.flash(0.35F, ARC_HOT, this.target);
            FxManager.shake(10.0F, this.target);
        }
        if (age == MagnetarLayouts.SLAB_0) {
            FxManager.shake(8.0F, this.target);
        }
        if (age == MagnetarLayouts.SLAB_HIT) {
            FxManager.flash(0.4F, 0xFFFFFF, this.target);
            FxManager.shake(11.0F, this.target);
        }
        if (age == MagnetarLayouts.STORM_0) {
            FxManager.shake(4.0F, this.target);
        }
        // Each storm piece whose landing tick stormD + STORM_FALL equals this age adds a shake.
        // The loop does not stop at the first match, so two pieces landing together shake twice.
        if (age >= MagnetarLayouts.STORM_DROP && age < MagnetarLayouts.STORM_1) {
            for (int i = 0; i < MagnetarLayouts.STORM_N; i++) {
                if (this.stormD[i] + MagnetarLayouts.STORM_FALL == age) {
                    FxManager.shake(2.5F, this.target);
                }
            }
        }
        if (age == MagnetarLayouts.FLIP) {
            FxManager.flash(0.5F, FLIP_ARC, this.target);
            FxManager.shake(8.0F, this.target);
        }
        if (age == MagnetarLayouts.SAT_HIT) {
            FxManager.flash(0.7F, 0xFFD8A0, this.target);
            FxManager.shake(15.0F, this.target);
        }
        // After the satellite crash, a shake every fifth tick until 710, starting after SAT_HIT so
        // the impact shake is not repeated.
        if (age > MagnetarLayouts.SAT_HIT && age < 710 && age % 5 == 0) {
            FxManager.shake(3.0F, this.target);
        }
        if (age > MagnetarLayouts.COMET_0 && age < MagnetarLayouts.DRIVE && age % 8 == 0) {
            FxManager.shake(2.0F, this.target);
        }
        if (age == MagnetarLayouts.DRIVE) {
            FxManager.shake(6.0F, this.target);
        }
        if (age == MagnetarLayouts.FINAL) {
            FxManager.flash(1.0F, 0xE8F6FF, this.target);
            FxManager.shake(24.0F, this.target);
        }
        // Aftershocks every fifth tick until 870, following the strength-24 impact shake.
        if (age > MagnetarLayouts.FINAL && age < 870 && age % 5 == 0) {
            FxManager.shake(4.5F, this.target);
        }
        if (age > MagnetarLayouts.RAIN_0 && age < MagnetarLayouts.RAIN_1 && age % 7 == 0) {
            FxManager.shake(1.5F, this.target);
        }
    }

    @Override
    public String caption(final float time) {
        // Returns the translation key of the first phase whose start has not yet been reached. The
        // checks run top to bottom, so each branch covers the time from the previous threshold up
        // to its own; past 856 the rain key is returned.
        if (time < MagnetarLayouts.RISE_0) {
            return "caption.astralordnance.magnetar_needles";
        }
        if (time < MagnetarLayouts.RIP_0) {
            return "caption.astralordnance.magnetar_rises";
        }
        if (time < MagnetarLayouts.RING_0) {
            return "caption.astralordnance.magnetar_tear";
        }
        if (time < MagnetarLayouts.RAIL_0) {
            return "caption.astralordnance.magnetar_ring";
        }
        if (time < MagnetarLayouts.RAIL_WHIP) {
            return "caption.astralordnance.magnetar_railway";
        }
        if (time < MagnetarLayouts.SLAB_0) {
            return "caption.astralordnance.magnetar_lash";
        }
        if (time < MagnetarLayouts.STORM_0) {
            return "caption.astralordnance.magnetar_slab";
        }
        if (time < MagnetarLayouts.STORM_DROP) {
            return "caption.astralordnance.magnetar_storm";
        }
        if (time < MagnetarLayouts.FLIP_0) {
            return "caption.astralordnance.magnetar_hail";
        }
        if (time < MagnetarLayouts.SAT_0) {
            return "caption.astralordnance.magnetar_flip";
        }
        if (time < MagnetarLayouts.SAT_HIT) {
            return "caption.astralordnance.magnetar_satellite";
        }
        if (time < MagnetarLayouts.COMET_0) {
            return "caption.astralordnance.magnetar_crash";
        }
        if (time < MagnetarLayouts.DRIVE) {
            return "caption.astralordnance.magnetar_comet";
        }
        if (time < MagnetarLayouts.FINAL) {
            return "caption.astralordnance.magnetar_drive";
        }
        if (time < 856.0F) {
            return "caption.astralordnance.impact";
        }
        return "caption.astralordnance.magnetar_rain";
    }

    // ------------------------------------------------------------------ camera

    @Override
    public CameraShot camera(final float time) {
        // No shot before tick 8, the first of the three tick marks later passed to filmBlend.
        if (time < 8.0F) {
            return null;
        }
        // Shots below read groundT, groundSlabTo, groundSat and the grounded rail starts, so the
        // heights must be settled first.
        this.readGround();
        final double p = this.power;

        // wp is wd turned 90 degrees about the vertical, (x, z) to (-z, x), for the side-on whip
        // shot.
        final Vec3 wd = MagnetarLayouts.whipDir(this.dh);
        final Vec3 wp = new Vec3(-wd.z, 0.0D, wd.x);

        final Vec3 pos;
        final Vec3 at;
        // Each branch covers one time window and builds pos and at from a progress f in [0, 1]
        // over that window. Offsets scale with power, so the framing holds at any size.
        if (time < MagnetarLayouts.RISE_0) {
            final float f = ramp(time, 8.0F, MagnetarLayouts.RISE_0);
            // At f = 0 the camera is 15p back along dh, 9p to the side and 6.5p up. By RISE_0 it
            // has moved to 13p back, 4p aside and 8.5p up.
            pos = this.target.add(this.dh.scale((-15.0F + 2.0F * f) * p))
                .add(this.side.scale((9.0F - 5.0F * f) * p))
                .add(0.0D, (6.5D + 2.0F * f) * p, 0.0D);
            at = this.target.add(this.dh.scale(5.0D * p)).add(0.0D, (4.0F + 7.0F * f) * p, 0.0D);
        } else if (time < MagnetarLayouts.RIP_0) {
            final float f = ramp(time, MagnetarLayouts.RISE_0, MagnetarLayouts.RIP_0);
            // Follow him up as he rises from his home spot.
            final Vec3 h = MagnetarLayouts.home(this.target, this.dh, p);
            // climb is how far he has risen above his home spot, never negative. The camera takes
            // 70% of it, so he rises within the frame.
            final double climb = Math.max(0.0D, this.me(time).y - h.y);
            pos = h.add(this.fwd.scale(12.0D * p)).add(this.side.scale((5.0F - 1.0F * f) * p))
                .add(0.0D, 1.6D * p + climb * 0.7D, 0.0D);
            at = this.me(time).add(0.0D, 7.8D * p, 0.0D);
        } else if (time < 140.0F) {
            final float f = ramp(time, MagnetarLayouts.RIP_0, 140.0F);
            pos = this.target.add(this.dh.scale((-26.0F + 4.0F * f) * p)).add(this.side.scale((20.0F - 4.0F * f) * p))
                .add(0.0D, 8.0D * p, 0.0D);
            at = this.target.add(this.dh.scale(16.0D * p)).add(0.0D, 10.0D * p, 0.0D);
        } else if (time < MagnetarLayouts.RING_0) {
            final float f = ramp(time, 140.0F, MagnetarLayouts.RING_0);
            final Vec3 hrt = this.heartAt(time);
            pos = hrt.add(this.fwd.scale((20.0F - 3.0F * f) * p)).add(this.side.scale((7.0F + 3.0F * f) * p))
                .add(0.0D, -4.0D * p, 0.0D);
            at = hrt.add(0.0D, 1.0D * p, 0.0D);
        } else if (time < MagnetarLayouts.RAIL_0) {
            final float f = ramp(time, MagnetarLayouts.RING_0, MagnetarLayouts.RAIL_0);
            final Vec3 hrt = this.heartAt(time);
            pos = hrt.add(this.fwd.scale((30.0F - 2.0F * f) * p)).add(this.side.scale((-16.0F + 6.0F * f) * p))
                .add(0.0D, (5.0F + 4.0F * f) * p, 0.0D);
            at = hrt.add(0.0D, -1.0D * p, 0.0D);
        } else if (time < 270.0F) {
            // Track the head of the rail as it peels off the ground.
            final float f = ramp(time, MagnetarLayouts.RAIL_0, 270.0F);
            final Vec3 end = this.railFromV[MagnetarLayouts.RAIL_N - 1];
            // Index of the segment now peeling, from the same 22-tick sweep railAt uses for its
            // lift start, clamped to [0, RAIL_N - 1]. Eleven ticks after RAIL_0 it is half of
            // RAIL_N - 1.
            final int head = (int) Math.min(MagnetarLayouts.RAIL_N - 1, Math.max(0.0D, (time - MagnetarLayouts.RAIL_0) / 22.0D * (MagnetarLayouts.RAIL_N - 1)));
            // The camera rides 55% of the way from that segment to the strand's far end, pulled
            // back along dh.
            pos = Sky.lerp(this.railFromV[head], end, 0.55D).add(this.dh.scale((-16.0F - 4.0F * f) * p))
                .add(0.0D, (3.0F + 3.0F * f) * p, 0.0D);
            at = this.railFromV[head].add(this.dh.scale(4.0D * p)).add(0.0D, (4.0F + 4.0F * f) * p, 0.0D);
        } else if (time < MagnetarLayouts.RAIL_WHIP) {
            final float f = ramp(time, 270.0F, MagnetarLayouts.RAIL_WHIP);
            final Vec3 hrt = this.heartAt(time);
            pos = hrt.add(this.fwd.scale((40.0F - 6.0F * f) * p)).add(this.side.scale((12.0F - 4.0F * f) * p))
                .add(0.0D, (4.0F + 2.0F * f) * p, 0.0D);
            at = hrt.add(0.0D, -1.0D * p, 0.0D);
        } else if (time < MagnetarLayouts.SLAB_0) {
            // Side-on to the whip direction, so the lashing rail is seen in profile.
            final float f = ramp(time, MagnetarLayouts.RAIL_WHIP, MagnetarLayouts.SLAB_0);
            pos = this.target.add(this.dh.scale((-34.0F + 4.0F * f) * p)).add(wp.scale(16.0D * p))
                .add(0.0D, (9.0F - 2.0F * f) * p, 0.0D);
            // Looks at a point between the target and the heart, drifting from 35% to 15% of the
            // way toward the heart.
            at = Sky.lerp(this.target, this.heartAt(time), 0.35D - 0.2D * f);
        } else if (time < MagnetarLayouts.SLAB_THROW) {
            final float f = ramp(time, MagnetarLayouts.SLAB_0, MagnetarLayouts.SLAB_THROW);
            // mid lies 40% of the way from the slab to the heart, so both stay in frame while the
            // camera holds 40p back and below.
            final Vec3 s = this.slabPos(time);
            final Vec3 mid = Sky.lerp(s, this.heartAt(time), 0.4D);
            pos = mid.add(this.dh.scale(-40.0D * p)).add(this.side.scale((6.0F - 6.0F * f) * p))
                .add(0.0D, (-8.0F + 2.0F * f) * p, 0.0D);
            at = mid;
        } else if (time < 458.0F) {
            final float f = ramp(time, MagnetarLayouts.SLAB_THROW, 458.0F);
            // Clamped at SLAB_HIT, so the look point stops at the landing instead of following
            // slabPos past it.
            final Vec3 s = this.slabPos(Math.min(time, MagnetarLayouts.SLAB_HIT));
            final Vec3 to = MagnetarLayouts.slabTo(this.target, this.dh, p);
            pos = to.add(this.dh.scale((-22.0F + 4.0F * f) * p)).add(this.side.scale((-12.0F + 2.0F * f) * p))
                .add(0.0D, (9.0F - 3.0F * f) * p, 0.0D);
            // The weight climbs from 0.35 to 1 between tick 420 and SLAB_HIT, swinging the look
            // from the slab to 4p above its landing ground.
            at = Sky.lerp(s, new Vec3(to.x, this.groundSlabTo + 4.0D * p, to.z), 0.35D + 0.65D * ramp(time, 420.0F, MagnetarLayouts.SLAB_HIT));
        } else if (time < MagnetarLayouts.STORM_DROP) {
            final float f = ramp(time, 458.0F, MagnetarLayouts.STORM_DROP);
            pos = this.target.add(this.dh.scale((-16.0F - 4.0F * f) * p)).add(this.side.scale((-4.0F + 2.0F * f) * p))
                .add(0.0D, 3.0D * p, 0.0D);
            at = this.target.add(this.dh.scale(14.0D * p)).add(this.side.scale(8.0D * p))
                .add(0.0D, (10.0F + 16.0F * smooth(f)) * p, 0.0D);
        } else if (time < 534.0F) {
            final float f = ramp(time, MagnetarLayouts.STORM_DROP, 534.0F);
            pos = this.target.add(this.dh.scale((-34.0F + 4.0F * f) * p)).add(this.side.scale((16.0F - 6.0F * f) * p))
                .add(0.0D, 5.0D * p, 0.0D);
            at = this.target.add(this.dh.scale(2.0D * p)).add(0.0D, (12.0F - 4.0F * f) * p, 0.0D);
        } else if (time < MagnetarLayouts.FLIP_0) {
            final float f = ramp(time, 534.0F, MagnetarLayouts.FLIP_0);
            pos = this.target.add(this.dh.scale((-52.0F - 6.0F * f) * p)).add(this.side.scale(30.0D * p))
                .add(0.0D, (16.0F + 3.0F * f) * p, 0.0D);
            at = this.target.add(0.0D, (14.0F + 2.0F * f) * p, 0.0D);
        } else if (time < MagnetarLayouts.SAT_0) {
            final float f = ramp(time, MagnetarLayouts.FLIP_0, MagnetarLayouts.SAT_0);
            final Vec3 hrt = this.heartAt(time);
            // After FLIP the camera backs away by up to 8 (times power) by tick 610, and rises by
            // 0.3 of that.
            final double back = time > MagnetarLayouts.FLIP ? smooth(ramp(time, MagnetarLayouts.FLIP, 610.0F)) * 8.0F : 0.0D;
            pos = hrt.add(this.fwd.scale((24.0D + back) * p)).add(this.side.scale((-8.0F + 2.0F * f) * p))
                .add(0.0D, (1.0D + 0.3D * back) * p, 0.0D);
            at = hrt.add(this.fwd.scale(2.0D * p)).add(0.0D, 0.5D * p, 0.0D);
        } else if (time < 650.0F) {
            final float f = ramp(time, MagnetarLayouts.SAT_0, 650.0F);
            final Vec3 hrt = this.heartAt(time);
            pos = hrt.add(this.fwd.scale((18.0F + 4.0F * f) * p)).add(this.side.scale(8.0D * p))
                .add(0.0D, -8.0D * p, 0.0D);
            at = Sky.lerp(hrt.add(0.0D, 6.0D * p, 0.0D), this.satPos(time), 0.45D + 0.2D * f);
        } else if (time < MagnetarLayouts.COMET_0) {
            // The landing spot is rebased onto its sampled ground height, as render does for satG.
            final Vec3 l = MagnetarLayouts.satLand(this.target, this.dh, p).add(0.0D, this.groundSat - this.target.y, 0.0D);
            final float f = ramp(time, 650.0F, MagnetarLayouts.SAT_HIT);
            pos = l.add(this.dh.scale(-34.0D * p)).add(this.side.scale(-16.0D * p)).add(0.0D, 5.0D * p, 0.0D);
            // The look moves from the falling satellite to 6p above its landing, weighted 0.2 +
            // 0.8f*f so most of the swing comes late.
            at = Sky.lerp(this.satPos(Math.min(time, MagnetarLayouts.SAT_HIT)), l.add(0.0D, 6.0D * p, 0.0D), 0.2D + 0.8D * f * f);
        } else if (time < 704.0F) {
            final float f = ramp(time, 704.0F, 704.0F);
            final Vec3 l = MagnetarLayouts.satLand(this.target, this.dh, p).add(0.0D, this.groundSat - this.target.y, 0.0D);
            pos = l.add(this.dh.scale(-60.0D * p)).add(this.side.scale((-30.0F + 4.0F * f) * p)).add(0.0D, 14.0D * p, 0.0D);
            at = l.add(0.0D, (14.0F + 4.0F * f) * p, 0.0D);
        } else if (time < MagnetarLayouts.DRIVE) {
            final float f = ramp(time, MagnetarLayouts.COMET_0, MagnetarLayouts.DRIVE);
            final Vec3 hrt = this.heartAt(time);
            pos = hrt.add(this.fwd.scale((52.0F + 6.0F * f) * p)).add(this.side.scale((-12.0F - 4.0F * f) * p))
                .add(0.0D, -14.0D * p, 0.0D);
            // Looks 60% of the way from his heart to the comet.
            at = Sky.lerp(hrt, MagnetarLayouts.comet(this.target, this.dh, p, time), 0.6D);
        } else if (time < MagnetarLayouts.FINAL) {
            pos = this.target.add(this.dh.scale(-38.0D * p)).add(this.side.scale(20.0D * p)).add(0.0D, 3.0D * p, 0.0D);
            at = Sky.lerp(MagnetarLayouts.comet(this.target, this.dh, p, time), this.target.add(0.0D, 6.0D * p, 0.0D), 0.25D);
        } else if (time < 876.0F) {
            // Pull back wide after the impact.
            final float f = smooth(ramp(time, MagnetarLayouts.FINAL, 876.0F));
            // Eased pull-back from 80p to 160p behind, 30p to 60p aside and 12p to 40p up, looking
            // 18p to 62p above the target.
            pos = this.target.add(this.dh.scale((-80.0F - 80.0F * f) * p)).add(this.side.scale((30.0F + 30.0F * f) * p))
                .add(0.0D, (12.0F + 28.0F * f) * p, 0.0D);
            at = this.target.add(0.0D, (18.0F + 44.0F * f) * p, 0.0D);
        } else if (time < 900.0F) {
            final float f = ramp(time, 876.0F, 900.0F);
            pos = this.target.add(this.dh.scale((-160.0F - 20.0F * f) * p)).add(this.side.scale((60.0F + 10.0F * f) * p))
                .add(0.0D, (40.0F + 6.0F * f) * p, 0.0D);
            at = this.target.add(0.0D, (62.0F - 30.0F * f) * p, 0.0D);
        } else {
            // A slow circle above the crater.
            final float f = ramp(time, 900.0F, MagnetarLayouts.END);
            // The orbit angle sweeps from 2.3 to 2.8 rad in the dh/side plane, while the radius
            // shrinks from 100p to 88p and the height from 88p to 80p.
            final double a = 2.3D + 0.5D * f;
            final Vec3 round = this.dh.scale(Math.cos(a)).add(this.side.scale(Math.sin(a)));
            pos = new Vec3(this.target.x, this.groundT, this.target.z).add(round.scale((100.0F - 12.0F * f) * p))
                .add(0.0D, (88.0F - 8.0F * f) * p, 0.0D);
            at = new Vec3(this.target.x, this.groundT, this.target.z).add(round.scale(24.0D * p)).add(0.0D, 2.0D * p, 0.0D);
        }

        // Every branch ends here, so clearOfGround is applied to all shots.
        return CameraShot.look(this.clearOfGround(pos, 2.0D), at, filmBlend(time, 8.0F, 12.0F, 16.0F));
    }

    /** The slab's centre, riding the ground height of its origin and then of its landing spot. */
    private Vec3 slabPos(final float t) {
        // The layout height is rebased: target.y is removed and a ground height added. Before
        // SLAB_THROW that is the origin's ground; until SLAB_HIT it is a blend toward the landing
        // ground, of which only the y of the Vec3 lerp is used.
        final Vec3 s = MagnetarLayouts.slab(this.target, this.dh, this.power, t);
        final double base = t < MagnetarLayouts.SLAB_THROW
            ? this.groundSlabFrom
            : Sky.lerp(new Vec3(0.0D, this.groundSlabFrom, 0.0D), new Vec3(0.0D, this.groundSlabTo, 0.0D),
                ramp(t, MagnetarLayouts.SLAB_THROW, MagnetarLayouts.SLAB_HIT)).y;
        return new Vec3(s.x, s.y - this.target.y + base, s.z);
    }

    /**
     * Phase-shifted sine for coat flapping. lag staggers neighbouring coat bones so the hem
     * ripples instead of moving as one.
     */
    private static double wave(final float time, final double speed, final double lag) {
        return Math.sin(time * speed - lag);
    }

    private float flipped(final float time) {
        // Zero before 597, eases to 1 by 605, holds, then eases back to 0 between 700 and 714. The
        // product stays in [0, 1].
        return smooth(ramp(time, 597.0F, 605.0F))
            * (1.0F - smooth(ramp(time, 700.0F, 714.0F)));
    }

    /** Linear blend of two RGB colours. */
    private static int mix(final int a, final int b, final float f) {
        // Works channel by channel and truncates: f = 0 returns a and f = 1 returns b. Channels of
        // 200 and 100 at f = 0.5 give 150.
        final int r = (int) (((a >> 16) & 255) * (1.0F - f) + ((b >> 16) & 255) * f);
        final int g = (int) (((a >> 8) & 255) * (1.0F - f) + ((b >> 8) & 255) * f);
        final int bl = (int) ((a & 255) * (1.0F - f) + (b & 255) * f);
        return (r << 16) | (g << 8) | bl;
    }

    // ------------------------------------------------------------------ rendering

    @Override
    public void render(final Draw d, final float time) {
        // Settles ground heights and refreshes the rail cache before anything reads them.
        // Everything drawn below relies on both.
        this.readGround();
        this.railFrame(time);
        final float fl = this.flipped(time);

        // The sky colour blends by the flip tint. Its strength fades in over the first 30 ticks
        // and out from 920 to END.
        Toon.sky(d, mix(0x0A1630, 0x380A10, fl), (0.30F + 0.12F * fl) * ramp(time, 0.0F, 30.0F) * (1.0F - ramp(time, 920.0F, MagnetarLayouts.END)));

        // ----- the man -----
        final boolean showMan = time >= MagnetarLayouts.RISE_0 && time < 914.0F;
        // Anchors stay null while the man is hidden. glows is only called under the same showMan
        // test, so it never receives a null hand.
        Vec3 handR = null;
        Vec3 handL = null;
        Vec3 visor = null;
        Vec3 core = null;
        if (showMan) {
            // Placed at his layout position, facing fwd, at scale ks. The pose closure is built
            // once per frame and read by render and by each anchor lookup.
            final BoxModel.Placement at = new BoxModel.Placement(this.me(time), this.fwd, Draw.UP, this.ks);
            final BoxModel.Pose pose = this.pose(time);
            this.model.render(d, at, this.light, pose);
            handR = this.model.anchor("hand_r", at, pose);
            handL = this.model.anchor("hand_l", at, pose);
            visor = this.model.anchor("visor", at, pose);
            core = this.model.anchor("core", at, pose);
            // Ground shadow only after RISE_1, dropped straight down by onGround.
            if (time > MagnetarLayouts.RISE_1) {
                d.shadow(this.onGround(this.me(time)), 4.55D * this.power, 0.20F);
            }
        }

        // hole is the crater centre on the ground, and satG the satellite landing rebased onto its
        // sampled height. Both are reused by rubble, shocks and bursts below.
        final Vec3 hole = new Vec3(this.target.x, this.groundT, this.target.z);
        final Vec3 satG = MagnetarLayouts.satLand(this.target, this.dh, this.power).add(0.0D, this.groundSat - this.target.y, 0.0D);

        // ----- the opaque world: needles, pieces, the railway, the slab, the storm. -----
        d.begin(Draw.Mode.SOLID, true);
        // Opaque pass: each helper here returns early outside its own time window, so all of them
        // can be called every frame.
        this.needles(d, time);
        // Shards stop at 894, although the man stays until 914.
        if (showMan && time < 894.0F) {
            this.shards(d, time);
        }
        this.pieces(d, time);
        this.rails(d, time);
        this.slabDraw(d, time);
        this.storm(d, time);
        this.satellite(d, time);
        this.cometCore(d, time);
        // Each rubble call gets the ticks since its impact as its age. Distinct seeds keep the
        // heaps from repeating.
        Sky.rubble(d, new Vec3(this.target.x, this.groundT, this.target.z), time - MagnetarLayouts.RIP_0, 60.0F, 50, 18.0D * this.power, 1.0D * this.power,
            this.land, this.light, this.seed + 2L);
        // Rubble at the slab's origin, on its sampled ground height, counted from SLAB_0.
        Sky.rubble(d, new Vec3(MagnetarLayouts.slabFrom(this.target, this.dh, this.power).x, this.groundSlabFrom,
                MagnetarLayouts.slabFrom(this.target, this.dh, this.power).z), time - MagnetarLayouts.SLAB_0, 50.0F, 40, 20.0F * this.power, 1.2D * this.power,
            this.land, this.light, this.seed + 3L);
        final Vec3 st = MagnetarLayouts.slabTo(this.target, this.dh, this.power);
        final Vec3 hm = this.onGround(MagnetarLayouts.home(this.target, this.dh, this.power));
        Sky.rubble(d, hm, time - MagnetarLayouts.RISE_0, 50.0F, 40, 16.0F * this.power, 0.9D * this.power, this.land, this.light, this.seed + 6L);
        Sky.rubble(d, new Vec3(st.x, this.groundSlabTo, st.z), time - MagnetarLayouts.SLAB_HIT, 60.0F, 60, 36.0F * this.power, 1.4D * this.power,
            this.land, this.light, this.seed + 4L);
        Sky.rubble(d, hole, time - MagnetarLayouts.RAIL_HIT, 44.0F, 40, 22.0F * this.power, 0.8D * this.power, this.land, this.light, this.seed + 7L);
        Sky.rubble(d, satG, time - MagnetarLayouts.SAT_HIT, 70.0F, 70, 44.0F * this.power, 1.4D * this.power,
            this.land, this.light, this.seed + 8L);
        // The crater, satellite and slab landings each get a second heap, with its age offset by 1
        // or 2 ticks and its own seed, layered over the first.
        Sky.rubble(d, hole, time - MagnetarLayouts.FINAL, 80.0F, 110, 90.0F * this.power, 2.0D * this.power, this.land, this.light, this.seed + 5L);
        Sky.rubble(d, hole, time - MagnetarLayouts.FINAL - 2.0F, 90.0F, 46, 150.0F * this.power, 3.4D * this.power, this.land, this.light, this.seed + 9L);
        Sky.rubble(d, satG, time - MagnetarLayouts.SAT_HIT - 1.0F, 70.0F, 30, 70.0F * this.power, 2.6D * this.power, this.land, this.light, this.seed + 10L);
        Sky.rubble(d, new Vec3(st.x, this.groundSlabTo, st.z), time - MagnetarLayouts.SLAB_HIT - 1.0F, 60.0F, 24, 56.0F * this.power, 2.2D * this.power, this.land, this.light, this.seed + 11L);
        d.end();

        // ----- the ruin -----
        d.begin(Draw.Mode.SOLID, true);
        // Ruin scars get a solid pass of their own after the rubble.
        this.ruin.solid(d, time);
        d.end();

        // ----- glows, arcs and shockwaves. Additive. -----
        d.begin(Draw.Mode.ADD, true);
        // Additive pass. The flip tint fl goes to the helpers whose colours change during the
        // flip.
        this.aurora(d, time, fl);
        this.cracks(d, time);
        if (showMan) {
            this.glows(d, time, handR, handL, visor, core, fl);
        }
        this.vortexWind(d, time, fl);
        this.railGlow(d, time);
        this.stormGlow(d, time);
        this.flipShell(d, time);
        this.satGlow(d, time, satG);
        this.cometGlow(d, time);
        final float sh = time - MagnetarLayouts.SLAB_HIT;
        // Slab landing shock and fireball for 44 ticks after SLAB_HIT. sh is reused further down
        // for the 60-tick dust.
        if (sh >= 0.0F && sh < 44.0F) {
            final Vec3 g = new Vec3(st.x, this.groundSlabTo, st.z);
            blockShock(d, g, sh, 40.0F, 40.0F * this.power, 0xFFFFFF, 2);
            fireball(d, g.add(0.0D, 2.0F * this.power, 0.0D), sh, 20.0F, 12.0F * this.power, 0xFFC890);
        }
        final float ft = time - MagnetarLayouts.FINAL;
        // Final impact: three shock rings delayed by 0, 6 and 14 ticks (blockShock skips negative
        // times), a fireball, and for the first 26 ticks a cube that grows by 1.6p per tick while
        // it fades.
        if (ft >= 0.0F && ft < 90.0F) {
            blockShock(d, hole, ft, 60.0F, 140.0F * this.power, 0xFFFFFF, 3);
            blockShock(d, hole, ft - 6.0F, 70.0F, 104.0F * this.power, ARC, 2);
            blockShock(d, hole, ft - 14.0F, 64.0F, 70.0F * this.power, COPPER, 2);
            fireball(d, hole.add(0.0D, 8.0F * this.power, 0.0D), ft, 40.0F, 52.0F * this.power, 0xBFE6FF);
            if (ft < 26.0F) {
                MultiverseFx.cube(d, hole.x, hole.y + 6.0F * this.power, hole.z, (8.0D + ft * 1.6D) * this.power, 0xFFFFFF, 0.9F * (1.0F - ft / 26.0F));
            }
        }
        this.landings(d, time);
        this.ruin.glow(d, time);
        d.end();

        // ----- particles -----
        for (int k = 0; k < CRACKS; k++) {
            // Crack k bursts dust at RIP_0 + 80k/9 for 30 ticks, on the spot its scar uses. The
            // ground height is sampled here on every frame, not cached.
            final float tk = MagnetarLayouts.RIP_0 + k * 80 / 9.0F;
            final float age = time - tk;
            if (age < 0.0F || age > 30.0F) {
                continue;
            }
            final double a = this.h(k, 40) * Math.PI * 2.0D;
            final double dd = (4.0D + this.h(k, 41) * 24.0D) * this.power;
            final double x = this.target.x + Math.cos(a) * dd;
            final double z = this.target.z + Math.sin(a) * dd;
            Toon.burst(d, new Vec3(x, ground(x, z, this.target.y), z), age, 30.0F, 4.0F * this.power, 9, Toon.DUST, this.light, this.seed + 50L + k);
        }
        // Dust at his home spot from RISE_0 until tick 74.
        if (time >= MagnetarLayouts.RISE_0 && time < 74.0F) {
            Toon.burst(d, this.onGround(MagnetarLayouts.home(this.target, this.dh, this.power)), time - MagnetarLayouts.RISE_0, 40.0F, 6.0F * this.power, 16,
                Toon.DUST, this.light, this.seed + 69L);
        }
        // Every sixth segment (3, 9, 15, ...) bursts dust when it peels, at railAt's lift time,
        // and again when it lands at whipStart + 6, the end of its whip flight.
        for (int k = 3; k < MagnetarLayouts.RAIL_N; k += 6) {
            final float pk = time - (MagnetarLayouts.RAIL_0 + (float) (k / 35.0D * 22.0D));
            if (pk >= 0.0F && pk < 26.0F) {
                Toon.burst(d, this.railFromV[k], pk, 26.0F, 3.0F * this.power, 8, Toon.DUST, this.light, this.seed + 100L + k);
            }
            final float lk = time - (whipStart(k) + 6.0F);
            if (lk >= 0.0F && lk < 30.0F) {
                Toon.burst(d, this.railToV[k], lk, 30.0F, 3.0F * this.power, 8, Toon.DUST, this.light, this.seed + 150L + k);
            }
        }
        if (time >= MagnetarLayouts.SLAB_0 && time < 392.0F) {
            final Vec3 sf = MagnetarLayouts.slabFrom(this.target, this.dh, this.power);
            Toon.burst(d, new Vec3(sf.x, this.groundSlabFrom, sf.z), time - MagnetarLayouts.SLAB_0, 40.0F, 8.0F * this.power, 18, Toon.DUST, this.light, this.seed + 70L);
        }
        if (sh >= 0.0F && sh < 60.0F) {
            Toon.burst(d, new Vec3(st.x, this.groundSlabTo, st.z), sh, 50.0F, 10.0F * this.power, 22, Toon.DUST, this.light, this.seed + 71L);
            Mushroom.blocky(d, new Vec3(st.x, this.groundSlabTo, st.z), sh, 60.0F, 9.9D * this.power, Toon.DUST_RAMP, Toon.DUST_RAMP, 0.6D, this.light, this.seed + 72L, 0.5D);
        }
        // Landing dust for each storm piece for 24 ticks after stormD + STORM_FALL.
        if (time >= MagnetarLayouts.STORM_DROP && time < 596.0F) {
            for (int i = 0; i < MagnetarLayouts.STORM_N; i++) {
                final float lt = time - this.stormD[i] - MagnetarLayouts.STORM_FALL;
                if (lt >= 0.0F && lt < 24.0F) {
                    Toon.burst(d, this.stormV[i], lt, 24.0F, 4.0F * this.power, 7, Toon.DUST, this.light, this.seed + 200L + i);
                }
            }
        }
        final float ct = time - MagnetarLayouts.SAT_HIT;
        // Satellite crash: ash for 50 ticks and a mushroom cloud for 120.
        if (ct >= 0.0F && ct < 120.0F) {
            if (ct < 50.0F) {
                Toon.burst(d, satG, ct, 50.0F, 12.0F * this.power, 22, Toon.ASH, this.light, this.seed + 90L);
            }
            Mushroom.blocky(d, satG, ct, 120.0F, 22.400000000000002D * this.power, Toon.FIRE_RAMP, Toon.DUST_RAMP, 0.75D, this.light, this.seed + 91L, 0.8D);
        }
        // Final impact: ash for 70 ticks, and a mushroom cloud that is passed a length of 160.
        if (ft >= 0.0F) {
            if (ft < 70.0F) {
                Toon.burst(d, hole, ft, 70.0F, 22.0F * this.power, 30, Toon.ASH, this.light, this.seed + 80L);
            }
            Mushroom.blocky(d, hole, ft, 160.0F, 45.0D * this.power, Toon.BLUE_RAMP, Toon.DUST_RAMP, 1.0D, this.light, this.seed + 81L, 1.1D);
        }
    }

    /**
     * Drops a point onto the sampled ground beneath it, passing target.y as ground()'s third
     * argument.
     */
    private Vec3 onGround(final Vec3 v) {
        return new Vec3(v.x, ground(v.x, v.z, this.target.y), v.z);
    }

    // ------------------------------------------------------------------ the man, posed

    private BoxModel.Pose pose(final float time) {
        // Coat flap speed for wave() is 0.25 before the tear, 0.55 until COMET_1 and 0.30 after.
        // wind scales coat swing by 1.6 while he works.
        final float flap = time < MagnetarLayouts.RIP_0 ? 0.25F : time < MagnetarLayouts.COMET_1 ? 0.55F : 0.30F;
        final double wind = time >= MagnetarLayouts.RIP_0 && time < MagnetarLayouts.FINAL ? 1.6D : 1.0D;

        final Vec3 armR;
        final Vec3 armL;
        final Vec3 foreR;
        final Vec3 foreL;
        final Vec3 body;
        final Vec3 head;
        // Each branch sets the six animated bones for one phase, easing with smooth(ramp(...)) or
        // Champ.mix. Many branches start from the values the previous branch ends on, so phases
        // meet without a pop.
        if (time < MagnetarLayouts.RIP_0) {
            final float up = smooth(ramp(time, MagnetarLayouts.RISE_0, MagnetarLayouts.RISE_1));
            // As up eases in, the arms spread from 18 to 32 on z and the head tips from 10 to -8.
            armR = new Vec3(10.0D, 0.0D, -18.0F - 14.0F * up);
            armL = new Vec3(10.0D, 0.0D, 18.0F + 14.0F * up);
            foreR = foreL = new Vec3(18.0D, 0.0D, 0.0D);
            body = new Vec3(4.0F * up, 0.0D, 0.0D);
            head = new Vec3(10.0F - 18.0F * up, 0.0D, 0.0D);
        } else if (time < MagnetarLayouts.RING_0) {
            // The arms heave in opposite directions by 10 on a sine of 0.18 rad per tick.
            final double heave = Math.sin((time - MagnetarLayouts.RIP_0) * 0.18D) * 10.0D;
            armR = new Vec3(105.0D + heave, -10.0D, -22.0D);
            armL = new Vec3(105.0D - heave, 10.0D, 22.0D);
            foreR = foreL = new Vec3(28.0D, 0.0D, 0.0D);
            body = new Vec3(10.0D, 0.0D, 0.0D);
            head = new Vec3(-6.0D, 0.0D, 0.0D);
        } else if (time < MagnetarLayouts.RAIL_0) {
            final float f = smooth(ramp(time, MagnetarLayouts.RING_0, 200.0F));
            armR = Champ.mix(new Vec3(105.0D, -10.0D, -22.0D), new Vec3(20.0D, 0.0D, -82.0D), f);
            armL = Champ.mix(new Vec3(105.0D, 10.0D, 22.0D), new Vec3(20.0D, 0.0D, 82.0D), f);
            foreR = foreL = new Vec3(10.0D, 0.0D, 0.0D);
            body = new Vec3(8.0D, 0.0D, 0.0D);
            head = new Vec3(6.0D, 0.0D, 0.0D);
        } else if (time < MagnetarLayouts.RAIL_WHIP) {
            final float f = smooth(ramp(time, MagnetarLayouts.RAIL_0, 246.0F));
            final float w = smooth(ramp(time, MagnetarLayouts.RAIL_UP, 280.0F));
            // heave fades out as w rises after RAIL_UP while swirl fades in, handing the arms from
            // lifting to circling.
            final double heave = Math.sin((time - MagnetarLayouts.RAIL_0) * 0.25D) * 12.0D * (1.0F - w);
            final double swirl = Math.sin((time - MagnetarLayouts.RAIL_UP) * 0.24D) * 20.0D * w;
            armR = Champ.mix(new Vec3(20.0D, 0.0D, -82.0D), new Vec3(95.0D + heave + 50.0F * w, swirl, -30.0F + 10.0F * w), f);
            armL = Champ.mix(new Vec3(20.0D, 0.0D, 82.0D), new Vec3(95.0D - heave + 30.0F * w, -swirl, 30.0F + 20.0F * w), f);
            foreR = foreL = new Vec3(22.0D, 0.0D, 0.0D);
            body = new Vec3(8.0F - 6.0F * w, 6.0D * Math.sin((time - MagnetarLayouts.RAIL_UP) * 0.24D) * w, 0.0D);
            head = new Vec3(-4.0F + 10.0F * w, 0.0D, 0.0D);
        } else if (time < MagnetarLayouts.SLAB_0) {
            final float f = smooth(ramp(time, MagnetarLayouts.RAIL_WHIP, 326.0F));
            final float back = smooth(ramp(time, 334.0F, MagnetarLayouts.SLAB_0));
            // Right arm: a lash from 150 to 40 over the whip, then back toward rest between 334
            // and SLAB_0.
            armR = Champ.mix(Champ.mix(new Vec3(150.0D, 0.0D, -20.0D), new Vec3(40.0D, 0.0D, -20.0D), f), new Vec3(30.0D, 0.0D, -50.0D), back);
            armL = Champ.mix(new Vec3(120.0D, 0.0D, 50.0D), new Vec3(30.0D, 0.0D, 60.0D), f);
            foreR = new Vec3(8.0D, 0.0D, 0.0D);
            foreL = new Vec3(26.0D, 0.0D, 0.0D);
            body = new Vec3(-10.0F + 26.0F * f - 14.0F * back, -18.0F * f + 18.0F * back, 0.0D);
            head = new Vec3(-6.0F + 16.0F * f - 8.0F * back, 0.0D, 0.0D);
        } else if (time < MagnetarLayouts.STORM_0) {
            final float lift = smooth(ramp(time, MagnetarLayouts.SLAB_0, 366.0F));
            // throwF eases in over 406 to 418, swinging the raised right arm down by 90 and
            // twisting the body back.
            final float throwF = smooth(ramp(time, 406.0F, 418.0F));
            armR = new Vec3(20.0F + 150.0F * lift - 90.0F * throwF, 0.0D, -40.0F * lift + 30.0F * throwF);
            armL = new Vec3(30.0D, 0.0D, 60.0F - 20.0F * throwF);
            foreR = new Vec3(10.0D, 0.0D, 0.0D);
            foreL = new Vec3(30.0D, 0.0D, 0.0D);
            body = new Vec3(12.0F * lift - 26.0F * throwF, -20.0F * lift + 30.0F * throwF, 0.0D);
            head = new Vec3(14.0F * lift - 10.0F * throwF, 0.0D, 0.0D);
        } else if (time < MagnetarLayouts.FLIP_0) {
            final float f = smooth(ramp(time, MagnetarLayouts.STORM_0, 464.0F));
            // beat is the positive half of a sine, from 0 to 40, and lowers the right arm on each
            // drop. The left arm uses the same wave shifted by 1.6 rad.
            final double beat = time >= MagnetarLayouts.STORM_DROP ? Math.max(0.0D, Math.sin((time - MagnetarLayouts.STORM_DROP) * 0.35D)) * 40.0D : 0.0D;
            armR = Champ.mix(new Vec3(80.0D, 0.0D, -10.0D), new Vec3(150.0D - beat, 0.0D, -42.0D), f);
            armL = Champ.mix(new Vec3(30.0D, 0.0D, 40.0D), new Vec3(150.0D - (time >= MagnetarLayouts.STORM_DROP ? Math.max(0.0D, Math.sin((time - MagnetarLayouts.STORM_DROP) * 0.35D + 1.6D)) * 40.0D : 0.0D), 0.0D, 42.0D), f);
            foreR = foreL = new Vec3(12.0D, 0.0D, 0.0D);
            body = new Vec3(-8.0F * f, 0.0D, 0.0D);
            head = new Vec3(18.0F * f - 8.0D * Math.min(1.0D, beat / 40.0D), 0.0D, 0.0D);
        } else if (time < MagnetarLayouts.SAT_0) {
            final float c = smooth(ramp(time, MagnetarLayouts.FLIP_0, 588.0F));
            // o eases in over 598 to 604 and overrides the crossed-arm pose c with the arms thrown
            // wide, while the forearm bend falls to 0.
            final float o = smooth(ramp(time, 598.0F, 604.0F));
            armR = Champ.mix(Champ.mix(new Vec3(150.0D, 0.0D, -42.0D), new Vec3(80.0D, 0.0D, 40.0D), c), new Vec3(60.0D, 0.0D, -95.0D), o);
            armL = Champ.mix(Champ.mix(new Vec3(150.0D, 0.0D, 42.0D), new Vec3(80.0D, 0.0D, -40.0D), c), new Vec3(60.0D, 0.0D, 95.0D), o);
            foreR = foreL = new Vec3(30.0F * (1.0F - o), 0.0D, 0.0D);
            body = new Vec3(14.0F * c * (1.0F - o) - 12.0F * o, 0.0D, 0.0D);
            head = new Vec3(10.0F * c * (1.0F - o) - 10.0F * o, 0.0D, 0.0D);
        } else if (time < MagnetarLayouts.COMET_0) {
            final float f = smooth(ramp(time, MagnetarLayouts.SAT_0, 622.0F));
            // down eases in from 660 to SAT_HIT, bringing the raised right arm from 172 down to
            // 72.
            final float down = smooth(ramp(time, 660.0F, MagnetarLayouts.SAT_HIT));
            armR = Champ.mix(new Vec3(60.0D, 0.0D, -95.0D), new Vec3(172.0F - 100.0F * down, 0.0D, -14.0F - 20.0F * down), f);
            armL = Champ.mix(new Vec3(60.0D, 0.0D, 95.0D), new Vec3(40.0D, 0.0D, 50.0D), f);
            foreR = new Vec3(6.0F + 20.0F * down, 0.0D, 0.0D);
            foreL = new Vec3(24.0D, 0.0D, 0.0D);
            body = new Vec3(-12.0F * f + 22.0F * down, -10.0F * f, 0.0D);
            head = new Vec3(30.0F * f * (1.0F - down) - 6.0F * down, 0.0D, 0.0D);
        } else if (time < MagnetarLayouts.DRIVE) {
            final float f = smooth(ramp(time, MagnetarLayouts.COMET_0, 720.0F));
            // crush adds a 4-unit shiver to both arms in opposite directions.
            final double crush = Math.sin((time - MagnetarLayouts.COMET_0) * 0.3D) * 4.0D;
            armR = new Vec3(165.0F * f + 72.0F * (1.0F - f), 0.0D, -18.0F * f - 34.0F * (1.0F - f) + crush);
            armL = new Vec3(165.0F * f + 40.0F * (1.0F - f), 0.0D, 18.0F * f + 50.0F * (1.0F - f) - crush);
            foreR = foreL = new Vec3(18.0F * f, 0.0D, 0.0D);
            body = new Vec3(10.0F * f, 0.0D, 0.0D);
            head = new Vec3(24.0F * f, 0.0D, 0.0D);
        } else if (time < 850.0F) {
            final float f = smooth(ramp(time, MagnetarLayouts.DRIVE, 794.0F));
            armR = Champ.mix(new Vec3(165.0D, 0.0D, -18.0D), new Vec3(62.0D, 0.0D, -8.0D), f);
            armL = Champ.mix(new Vec3(165.0D, 0.0D, 18.0D), new Vec3(62.0D, 0.0D, 8.0D), f);
            foreR = foreL = new Vec3(4.0D, 0.0D, 0.0D);
            body = new Vec3(-18.0F * f, 0.0D, 0.0D);
            head = new Vec3(-26.0F * f, 0.0D, 0.0D);
        } else {
            final float f = smooth(ramp(time, 850.0F, 870.0F));
            armR = Champ.mix(new Vec3(62.0D, 0.0D, -8.0D), new Vec3(8.0D, 0.0D, -14.0D), f);
            armL = Champ.mix(new Vec3(62.0D, 0.0D, 8.0D), new Vec3(8.0D, 0.0D, 14.0D), f);
            foreR = foreL = new Vec3(14.0D, 0.0D, 0.0D);
            body = new Vec3(-18.0F + 14.0F * f, 0.0D, 0.0D);
            head = new Vec3(-26.0F + 6.0F * f, 0.0D, 0.0D);
        }

        // Bones that are not listed return null. The legs are fixed, and coat bones swing by
        // wave() with their own lag; wind scales all of them except the front panels.
        return bone -> {
            switch (bone) {
                case "arm_r": return armR;
                case "arm_l": return armL;
                case "fore_r": return foreR;
                case "fore_l": return foreL;
                case "body": return body;
                case "head": return head;
                case "leg_r": return new Vec3(6.0D, 0.0D, 0.0D);
                case "shin_r": return new Vec3(-18.0D, 0.0D, 0.0D);
                case "leg_l": return new Vec3(-2.0D, 0.0D, 0.0D);
                case "shin_l": return new Vec3(-8.0D, 0.0D, 0.0D);
                case "coat_r": return new Vec3((14.0D + 8.0D * wave(time, flap, 0.0D)) * wind, 0.0D, 0.0D);
                case "coat_l": return new Vec3((14.0D + 8.0D * wave(time, flap, 0.7D)) * wind, 0.0D, 0.0D);
                case "coat_r2": return new Vec3((8.0D + 10.0D * wave(time, flap, 1.2D)) * wind, 0.0D, 0.0D);
                case "coat_l2": return new Vec3((8.0D + 10.0D * wave(time, flap, 1.9D)) * wind, 0.0D, 0.0D);
                case "coat_sr": return new Vec3(4.0D * wave(time, flap, 0.4D), 0.0D, -(8.0D + 6.0D * wave(time, flap, 0.3D)) * wind);
                case "coat_sl": return new Vec3(4.0D * wave(time, flap, 1.1D), 0.0D, (8.0D + 6.0D * wave(time, flap, 1.0D)) * wind);
                case "coat_sr2": return new Vec3(0.0D, 0.0D, -(4.0D + 6.0D * wave(time, flap, 1.5D)) * wind);
                case "coat_sl2": return new Vec3(0.0D, 0.0D, (4.0D + 6.0D * wave(time, flap, 2.2D)) * wind);
                case "coat_fr": return new Vec3(-(6.0D + 4.0D * wave(time, flap, 0.9D)), 0.0D, -4.0D);
                case "coat_fl": return new Vec3(-(6.0D + 4.0D * wave(time, flap, 1.6D)), 0.0D, 4.0D);
                case "coat_fr2": return new Vec3(-(2.0D + 5.0D * wave(time, flap, 2.0D)), 0.0D, 0.0D);
                case "coat_fl2": return new Vec3(-(2.0D + 5.0D * wave(time, flap, 2.7D)), 0.0D, 0.0D);
                default: return null;
            }
        };
    }

    // ------------------------------------------------------------------ shards and needles

    /** Iron shards circling his heart. */
    private void shards(final Draw d, final float time) {
        final Vec3 c = this.heartAt(time);
        // Shards fade in between tick 44 and RISE_1, and nothing is drawn while on is at or below
        // 0.01.
        final float on = smooth(ramp(time, 44.0F, MagnetarLayouts.RISE_1));
        if (on <= 0.01F) {
            return;
        }
        final double p = this.power;
        for (int i = 0; i < SHARDS; i++) {
            // Even shards turn at 0.06 rad per tick and odd ones at -0.045, so neighbouring shards
            // counter-rotate.
            final double a = i * Math.PI * 2.0D / SHARDS + time * (i % 2 == 0 ? 0.06D : -0.045D);
            // Radius is 3.6p, 4.5p or 5.4p by i % 3, grown from zero by on.
            final double r = (3.6D + i % 3 * 0.9D) * p * on;
            final double tilt = i % 2 == 0 ? 0.35D : -0.50D;
            // The orbit plane mixes side with fwd tipped by 0.35 rad for even shards and -0.5 rad
            // for odd ones, plus a 0.5p bob.
            final Vec3 pos = c.add(this.side.scale(Math.cos(a) * r))
                .add(this.fwd.scale(Math.sin(a) * r * Math.cos(tilt)))
                .add(0.0D, Math.sin(a) * r * Math.sin(tilt) + Math.sin(time * 0.1D + i) * 0.5D * p, 0.0D);
            // The long axis leans 1.2 rad ahead of the orbit angle and upward, and the box is four
            // times longer along it.
            final Vec3 along = new Vec3(Math.cos(a + 1.2D), 0.6D, Math.sin(a + 1.2D)).normalize();
            final Vec3[] b = Draw.basis(along);
            final double s = 0.22D * p * on;
            BlockDebris.cube(this.ironLook, pos, b[0].scale(s), along.scale(s * 4.0D), b[1].scale(s), this.light);
        }
    }

    /** A ring of compass needles: first spinning and locking onto him, later flipping around. */
    private void needles(final Draw d, final float time) {
        // Two windows, up to tick 126 and from 560 to 724; outside both, nothing is drawn.
        final boolean first = time <= 126.0F;
        final boolean second = time >= 560.0F && time < 724.0F;
        if (!first && !second) {
            return;
        }
        final double p = this.power;
        final double gy = this.groundT;
        final Vec3 home = MagnetarLayouts.home(this.target, this.dh, p);
        for (int i = 0; i < NEEDLE_N; i++) {
            final double a = i * Math.PI * 2.0D / NEEDLE_N + time * 0.02D;
            // Radius is 7p in the first window and 9p in the second.
            final double r = (first ? 7 : 9) * p;
            // Needles rise over the first 14 ticks, or from 560 to FLIP_0 in the second window.
            final double rise = first ? (double) smooth(ramp(time, 0.0F, 14.0F)) : smooth(ramp(time, 560.0F, MagnetarLayouts.FLIP_0));
            Vec3 c = new Vec3(this.target.x + Math.cos(a) * r, gy + (5.0D + Math.sin(time * 0.12D + i) * 0.6D) * p * rise, this.target.z + Math.sin(a) * r);
            // Bearing from each needle to his home spot.
            final double toHim = Math.atan2(home.z - c.z, home.x - c.x);
            double yaw;
            if (first) {
                final double spin = time * (0.5D + 0.03D * i) + i;
                final float lock = smooth(ramp(time, 28.0F, 48.0F));
                // wrap gives the shortest signed turn from the spin angle to that bearing. As lock
                // goes from 0 to 1 between 28 and 48, each needle swings the short way round and
                // settles on home.
                yaw = spin + wrap(toHim - spin) * lock;
                if (time > MagnetarLayouts.RIP_0) {
                    // After RIP_0 the needles are drawn in to his heart, arriving by 126, the end
                    // of the first window.
                    c = Sky.lerp(c, this.heartAt(time), smooth(ramp(time, MagnetarLayouts.RIP_0, 126.0F)));
                }
            } else {
                // Shudder, then flip half a turn as the poles reverse.
                final double shudder = Math.sin(time * 1.3D + i * 2) * 0.5D * smooth(ramp(time, MagnetarLayouts.FLIP_0, 598.0F));
                // Half a turn is added between 598 and 603 + i % 4, so needles finish flipping up
                // to 3 ticks apart.
                yaw = toHim + shudder + Math.PI * smooth(ramp(time, 598.0F, 603 + i % 4));
                if (time > MagnetarLayouts.COMET_0) {
                    // After COMET_0 the needles are pulled onto the comet by 724.
                    c = Sky.lerp(c, MagnetarLayouts.comet(this.target, this.dh, p, time), smooth(ramp(time, MagnetarLayouts.COMET_0, 724.0F)));
                }
            }
            final Vec3 dir = new Vec3(Math.cos(yaw), 0.0D, Math.sin(yaw));
            final Vec3 across = new Vec3(-dir.z, 0.0D, dir.x);
            final double L = 2.4D * p;
            final double t = 0.18D * p;
            // Four boxes per needle: two halves in different colours on either side of the centre,
            // a hub, and a flat plate below.
            d.box(c.add(dir.scale(L * 0.5D)), dir.scale(L * 0.5D), new Vec3(0.0D, t, 0.0D), across.scale(t * 1.6D), 0xE03028, this.light);
            d.box(c.subtract(dir.scale(L * 0.5D)), dir.scale(L * 0.5D), new Vec3(0.0D, t, 0.0D), across.scale(t * 1.6D), 0xE8E8EE, this.light);
            d.box(c, new Vec3(t * 1.8D, 0.0D, 0.0D), new Vec3(0.0D, t * 1.8D, 0.0D), new Vec3(0.0D, 0.0D, t * 1.8D), IRON_D, this.light);
            d.box(c.add(0.0D, -t * 2.2D, 0.0D), new Vec3(L * 0.65D, 0.0D, 0.0D), new Vec3(0.0D, t * 0.60D, 0.0D), new Vec3(0.0D, 0.0D, L * 0.65D), 0xB88A3A, this.light);
        }
    }

    /**
     * Brings an angle into [-pi, pi] by whole turns: 4 rad becomes 4 - 2pi, about -2.28. The loops
     * handle angles several turns out.
     */
    private static double wrap(double a) {
        while (a > Math.PI) {
            a -= Math.PI * 2.0D;
        }
        while (a < -Math.PI) {
            a += Math.PI * 2.0D;
        }
        return a;
    }

    // ------------------------------------------------------------------ the pieces

    private void pieces(final Draw d, final float time) {
        // Pieces exist from RIP_0 and vanish after 950.
        if (time < MagnetarLayouts.RIP_0 || time > 950.0F) {
            return;
        }
        // Only the first Quality.count(N) pieces are drawn; the layout still holds all N.
        final int n = Quality.count(N);
        for (int i = 0; i < n; i++) {
            final Vec3 p = this.piece(i, time);
            if (p == null) {
                continue;
            }
            // Spin rate scales with hh, between 0.06 and 0.18 rad per tick.
            double spin = time * 0.12D * (0.5D + this.hh[i]);
            // Landed pieces stop spinning.
            if (time >= MagnetarLayouts.FINAL && time - MagnetarLayouts.FINAL >= this.fall[i]) {
                // Holds the spin value the piece had at its landing tick FINAL + fall[i], so it
                // comes to rest without a jump in orientation.
                spin = (MagnetarLayouts.FINAL + this.fall[i]) * 0.12D * (0.5D + this.hh[i]);
            }
            this.drawPiece(d, i, p, spin);
        }
    }

    /**
     * Draws by kind. Kind 0 samples the metal palette, kind 1 a land block picked by index, and
     * kind 3 is the same cart the railway draws, set in the piece's own rotated axes.
     */
    private void drawPiece(final Draw d, final int i, final Vec3 p, final double spin) {
        final double s = this.size[i];
        switch (this.kind[i]) {
            case 0:
                BlockDebris.tumble(this.metal, i, p.x, p.y, p.z, s, spin, this.light);
                break;
            case 1:
                BlockDebris.tumble(this.land.pick(i), i, p.x, p.y, p.z, s, spin, this.light);
                break;
            case 2:
                this.rail(d, i, p, spin, s);
                break;
            case 3:
                this.cart(d, this.axes(i, spin), p, s);
                break;
            default:
                this.chain(d, i, p, spin, s);
                break;
        }
    }

    /** A per-piece rotated basis: the unit axes turned by spin about a fixed pseudo-random axis. */
    private Vec3[] axes(final int i, final double spin) {
        // Rotation axis per index, from fixed sines and cosines of i, normalized. The angle is
        // spin + i, so pieces with equal spin still face different ways.
        final Vec3 ax = new Vec3(Math.sin(i * 12.9898D), Math.cos(i * 78.233D), Math.sin(i * 37.719D + 1.3D)).normalize();
        final double c = Math.cos(spin + i);
        final double sn = Math.sin(spin + i);
        final Vec3[] out = new Vec3[3];
        final Vec3[] base = {new Vec3(1.0D, 0.0D, 0.0D), new Vec3(0.0D, 1.0D, 0.0D), new Vec3(0.0D, 0.0D, 1.0D)};
        for (int k = 0; k < 3; k++) {
            final Vec3 v = base[k];
            // Rodrigues' rotation: v cos + (ax x v) sin + ax (ax . v)(1 - cos). Rotating the three
            // unit axes keeps them orthonormal.
            out[k] = v.scale(c).add(ax.cross(v).scale(sn)).add(ax.scale(ax.dot(v) * (1.0D - c)));
        }
        return out;
    }

    /** A short length of track: two rails on five ties. */
    private void rail(final Draw d, final int i, final Vec3 p, final double spin, final double s) {
        final Vec3[] a = this.axes(i, spin);
        // Track length is 2.2 times size. The rails sit at plus and minus 0.45 size along a[0],
        // and the ties at five steps of 0.4L along a[2], 0.1 size lower.
        final double L = 2.2D * s;
        for (int k = -1; k <= 1; k += 2) {
            d.box(p.add(a[0].scale(k * 0.45D * s)), a[0].scale(0.07D * s), a[1].scale(0.08D * s), a[2].scale(L), 0x9AA0AA, this.light);
        }
        for (int k = -2; k <= 2; k++) {
            d.box(p.add(a[2].scale(k * L * 0.40D)).subtract(a[1].scale(0.10D * s)), a[0].scale(0.70D * s), a[1].scale(0.06D * s), a[2].scale(0.14D * s), 0x6E4E2C, this.light);
        }
    }

    /**
     * Open box in the given axes: floor, two side walls, two end walls and two axle blocks below.
     * The axes are taken as across, up and along; rails() passes sd, up and u in that order.
     */
    private void cart(final Draw d, final Vec3[] a, final Vec3 p, final double s) {
        final double hx = 0.55D * s;
        final double hy = 0.35D * s;
        final double hz = 0.75D * s;
        final double t = 0.07D * s;
        d.box(p.subtract(a[1].scale(hy)), a[0].scale(hx), a[1].scale(t), a[2].scale(hz), IRON_D, this.light);
        d.box(p.add(a[0].scale(hx)), a[0].scale(t), a[1].scale(hy), a[2].scale(hz), IRON, this.light);
        d.box(p.subtract(a[0].scale(hx)), a[0].scale(t), a[1].scale(hy), a[2].scale(hz), IRON, this.light);
        d.box(p.add(a[2].scale(hz)), a[0].scale(hx), a[1].scale(hy), a[2].scale(t), 0x8A909C, this.light);
        d.box(p.subtract(a[2].scale(hz)), a[0].scale(hx), a[1].scale(hy), a[2].scale(t), 0x8A909C, this.light);
        for (int k = -1; k <= 1; k += 2) {
            d.box(p.subtract(a[1].scale(hy + 0.12D * s)).add(a[2].scale(k * hz * 0.6D)), a[0].scale(hx * 1.1D), a[1].scale(0.12D * s), a[2].scale(0.12D * s), 0x2E3038, this.light);
        }
    }

    /** Five chain links in a row. */
    private void chain(final Draw d, final int i, final Vec3 p, final double spin, final double s) {
        // Links step 0.42 size along a[1]. Alternate links swap which axis is wide, so
        // neighbouring links lie crossed.
        final Vec3[] a = this.axes(i, spin);
        for (int k = -2; k <= 2; k++) {
            final Vec3 c = p.add(a[1].scale(k * 0.42D * s));
            final Vec3 wide = k % 2 == 0 ? a[0] : a[2];
            final Vec3 thin = k % 2 == 0 ? a[2] : a[0];
            d.box(c.add(wide.scale(0.16D * s)), wide.scale(0.04D * s), a[1].scale(0.26D * s), thin.scale(0.05D * s), 0x5A606C, this.light);
            d.box(c.subtract(wide.scale(0.16D * s)), wide.scale(0.04D * s), a[1].scale(0.26D * s), thin.scale(0.05D * s), 0x707684, this.light);
        }
    }

    // ------------------------------------------------------------------ the railway

    private void rails(final Draw d, final float time) {
        // Track shows from RING_0 until FINAL and reads the positions railFrame cached for this
        // frame.
        if (time < MagnetarLayouts.RING_0 || time >= MagnetarLayouts.FINAL) {
            return;
        }
        final double p = this.power;
        // Slightly longer than the segment spacing so neighbouring runs overlap.
        final double L = 1.0D * p * 1.04D;
        for (int k = 0; k < MagnetarLayouts.RAIL_N; k++) {
            final Vec3 c = this.railP[k];
            if (c == null) {
                continue;
            }
            // Direction runs from the previous to the next segment, clamped at the ends so the
            // first and last use themselves and one neighbour.
            final Vec3 a = this.railP[Math.max(0, k - 1)];
            final Vec3 b = this.railP[Math.min(MagnetarLayouts.RAIL_N - 1, k + 1)];
            Vec3 u = a != null && b != null ? b.subtract(a) : this.side;
            // Fall back to a fixed direction when neighbours coincide or are far apart.
            if (u.lengthSqr() < 1.0E-6D || c.distanceToSqr(a == null ? c : a) > 16.0D * p * p) {
                u = this.side;
            }
            u = u.normalize();
            // The sideways axis is u x UP. When u is nearly vertical that cross product vanishes,
            // and Draw.basis supplies a perpendicular instead.
            Vec3 sd = u.cross(Draw.UP);
            if (sd.lengthSqr() < 1.0E-4D) {
                sd = Draw.basis(u)[0];
            }
            sd = sd.normalize();
            // up completes the frame, perpendicular to both u and sd.
            Vec3 up = sd.cross(u).normalize();
            // Keep the track's top facing upward.
            if (up.y < 0.0D) {
                up = up.scale(-1.0D);
                sd = sd.scale(-1.0D);
            }
            // g is the track's scale, 1.5p. The two rails sit at plus and minus 0.45g, 0.14g up,
            // with a tie at each end of the segment.
            final double g = 1.5D * p;
            for (int r = -1; r <= 1; r += 2) {
                d.box(c.add(sd.scale(r * 0.45D * g)).add(up.scale(0.14D * g)), u.scale(L), up.scale(0.09D * g), sd.scale(0.08D * g), 0xA8AEB8, this.light);
            }
            for (int r = -1; r <= 1; r += 2) {
                d.box(c.add(u.scale(r * L * 0.5D)), u.scale(0.18D * g), up.scale(0.07D * g), sd.scale(0.74D * g), 0x7A5530, this.light);
            }
            // Every sixth segment from 3 carries a cart 0.8g above the track; these are the same
            // segments that burst dust in render.
            if (k % 6 == 3) {
                this.cart(d, new Vec3[] {sd, up, u}, c.add(up.scale(0.80D * g)), 1.2D * g);
            }
        }
    }

    /** Sparks along the railway while it lifts, coils and lands. */
    private void railGlow(final Draw d, final float time) {
        // Active from RAIL_0 to 372.
        if (time < MagnetarLayouts.RAIL_0 || time > 372.0F) {
            return;
        }
        final double p = this.power;
        if (time < 262.0F) {
            // Spark at the segment now peeling, on the same 22-tick sweep the camera uses, only
            // before tick 262.
            final int head = (int) Math.min(MagnetarLayouts.RAIL_N - 1, (time - MagnetarLayouts.RAIL_0) / 22.0D * (MagnetarLayouts.RAIL_N - 1));
            final Vec3 g = this.railFromV[head];
            MultiverseFx.cube(d, g.x, g.y + 0.6D * p, g.z, 0.9D * p, ARC_HOT, 0.8F);
            MultiverseFx.glow(d, g.add(0.0D, 1.0D * p, 0.0D), 4.0D * p, ARC, 0.5F);
        }
        if (time >= 242.0F && time < 326.0F) {
            // beat changes every 2 ticks, so the four arcs reshuffle at that rate. Each arc joins
            // segment a in [0, 30) to segment a + 5.
            final long beat = (long) (time * 0.5D);
            for (int k = 0; k < 4; k++) {
                final int a = (int) (this.h((int) beat + k, 120) * 30.0D);
                final Vec3 pa = this.railP[a];
                final Vec3 pb = this.railP[a + 5];
                if (pa == null || pb == null) {
                    continue;
                }
                arc(d, pa, pb, 0.07D * p, ARC, 0.8F, this.seed + beat * 11L + k);
            }
        }
        for (int k = 0; k < MagnetarLayouts.RAIL_N; k += 2) {
            // Even segments glow for 22 ticks after landing at whipStart + 6, fading linearly,
            // with a ground strip to the next even segment.
            final float lt = time - (whipStart(k) + 6.0F);
            if (lt < 0.0F || lt > 22.0F) {
                continue;
            }
            final Vec3 g = this.railToV[k];
            final float a = 1.0F - lt / 22.0F;
            MultiverseFx.cube(d, g.x, g.y + 0.3D * p, g.z, (0.9D + lt * 0.08D) * p, k % 4 == 0 ? 0xFFFFFF : ARC_HOT, 0.6F * a);
            if (k + 2 < MagnetarLayouts.RAIL_N) {
                strip(d, g, this.railToV[k + 2], 2.2D * p * a, ARC, 0.5F * a);
            }
        }
        // Shock ring at the crater for 30 ticks after RAIL_HIT.
        final float sh = time - MagnetarLayouts.RAIL_HIT;
        if (sh >= 0.0F && sh < 30.0F) {
            final Vec3 c = new Vec3(this.target.x, this.groundT, this.target.z);
            blockShock(d, c, sh, 30.0F, 30.0D * p, ARC_HOT, 1);
        }
    }

    // ------------------------------------------------------------------ the slab

    /** A torn-up slab of ground: layered earth, embedded ore, two trees on top. */
    private void slabDraw(final Draw d, final float time) {
        // Drawn from SLAB_0 until the slab lands at SLAB_HIT; from then on rubble and shocks mark
        // the spot.
        if (time < MagnetarLayouts.SLAB_0 || time >= MagnetarLayouts.SLAB_HIT) {
            return;
        }
        final double p = this.power;
        final Vec3 c = this.slabPos(time);
        // Before the throw the slab rocks by 0.04 rad. After SLAB_THROW it tumbles steadily at
        // 0.07 rad per tick.
        final double turn = time > MagnetarLayouts.SLAB_THROW
            ? (time - MagnetarLayouts.SLAB_THROW) * 0.07D
            : Math.sin(time * 0.15D) * 0.04D;
        // Yaw turns at 0.3 of the tumble. The two cross products square ax, up and az off against
        // each other, so the boxes stay rectangular while both rotations apply.
        Vec3 ax = this.side.scale(Math.cos(turn * 0.3D)).add(this.dh.scale(Math.sin(turn * 0.3D)));
        final Vec3 up = Draw.UP.scale(Math.cos(turn)).add(this.dh.scale(Math.sin(turn)));
        final Vec3 az = ax.cross(up).normalize();
        ax = up.cross(az).normalize();
        // Layers, top down: radius factor, half-thickness, surface (0) or under (1).
        final double r = 7.0D * p;
        // Layer radius factors fall from 1.0 to 0.24 going down, so the underside tapers.
        final double[][] layers = {
            {1.00D, 0.70D, 0.0D}, {0.86D, 1.20D, 1.0D}, {0.66D, 1.40D, 1.0D},
            {0.44D, 1.40D, 1.0D}, {0.24D, 1.20D, 1.0D},
        };
        // y walks down the stack: a layer's centre is th below its top, and the next top is 2th
        // lower. With p = 1 the first centre is at -0.7 and the second at -2.6.
        double y = 0.0D;
        for (int k = 0; k < layers.length; k++) {
            final double lr = r * layers[k][0];
            final double th = layers[k][1] * p;
            final Vec3 lc = c.add(up.scale(y - th));
            // Only the top layer uses the surface look; the deeper ones use the under look,
            // indexed by layer.
            final BlockLook look = layers[k][2] == 0.0D ? this.land.surface(k) : this.land.under(k);
            BlockDebris.slab(look, lc, ax.scale(lr), up.scale(th), az.scale(lr * (0.9D + 0.08D * k)), 1.0D * p, this.light);
            y -= th * 2.0D;
        }
        // Ore blocks in the underside, kept inside the narrowing layers.
        for (int k = 0; k < 14; k++) {
            final double a = this.h(k, 60) * Math.PI * 2.0D;
            double rr = r * (0.4D + 0.5D * this.h(k, 61));
            final double dy = -this.h(k, 62) * 6.0D * p;
            // lim shrinks the radius with depth, to half of r at dy = -4p and a quarter at -6p,
            // keeping ore inside the tapering layers.
            final double lim = r * (1.0D - (-dy / (8.0D * p)));
            rr = Math.min(rr, lim);
            final Vec3 pc = c.add(ax.scale(Math.cos(a) * rr)).add(az.scale(Math.sin(a) * rr)).add(up.scale(dy - 0.5D * p));
            final double s = (0.5D + 0.5D * this.h(k, 63)) * p;
            // Every third ore block uses the iron-block look and the rest the ore look.
            BlockDebris.cube(k % 3 == 0 ? this.ironLook : this.oreLook, pc, ax.scale(s), up.scale(s), az.scale(s), this.light);
        }
        // Two trees standing on the slab.
        for (int k = 0; k < 2; k++) {
            // Two trees stand at fixed spots on opposite sides of the centre. Trunk and crown
            // boxes are offset up from the foot along the slab's up axis.
            final Vec3 foot = c.add(ax.scale((k == 0 ? -0.40D : 0.35D) * r)).add(az.scale((k == 0 ? 0.30D : -0.40D) * r));
            BlockDebris.slab(this.land.log(k), foot.add(up.scale(2.2D * p)), ax.scale(0.4D * p), up.scale(2.2D * p), az.scale(0.4D * p), 1.0D * p, this.light);
            BlockDebris.slab(this.land.leaves(k), foot.add(up.scale(5.2D * p)), ax.scale(1.6D * p), up.scale(1.4D * p), az.scale(1.6D * p), 1.0D * p, this.light);
        }
    }

    // ------------------------------------------------------------------ the storm

    private void storm(final Draw d, final float time) {
        if (time < MagnetarLayouts.STORM_0 || time >= MagnetarLayouts.FINAL) {
            return;
        }
        // Only the first Quality.count(STORM_N) pieces are drawn.
        final int n = Quality.count(MagnetarLayouts.STORM_N);
        for (int i = 0; i < n; i++) {
            final Vec3 c = this.stormAt(i, time);
            if (c == null) {
                continue;
            }
            final double s = this.stormSize(i);
            // Once a piece starts falling, its spin and yaw freeze at the drop-tick values and an
            // anvil levels out, so a landed piece stays still.
            final boolean falling = time >= this.stormD[i];
            // Every third piece is a tumbling block, using the iron look or the raw look by
            // parity, drawn at half its stormSize.
            if (i % 3 == 0) {
                final double spin = falling ? this.stormD[i] * 0.06D : time * 0.06D;
                BlockDebris.tumble(i % 2 == 0 ? this.ironLook : this.rawLook, i, c.x, c.y, c.z, s * 0.5D, spin + i, this.light);
            } else {
                final double yaw = this.h(i, 84) * Math.PI * 2.0D + (falling ? this.stormD[i] : time) * 0.03D;
                final double tilt = falling ? 0.0D : Math.sin(time * 0.09D + i) * 0.25D;
                this.anvil(d, c, yaw, tilt, s);
            }
        }
    }

    /** An anvil: base, waist, body, face, horn and top plate. */
    private void anvil(final Draw d, final Vec3 c, final double yaw, final double tilt, final double s) {
        // x is the yawed heading. y and z are UP and z0 tipped by tilt about x, so tilt rocks the
        // anvil forward and back.
        final Vec3 x = new Vec3(Math.cos(yaw), 0.0D, Math.sin(yaw));
        final Vec3 z0 = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
        final Vec3 y = Draw.UP.scale(Math.cos(tilt)).add(z0.scale(Math.sin(tilt)));
        final Vec3 z = z0.scale(Math.cos(tilt)).subtract(Draw.UP.scale(Math.sin(tilt)));
        // Boxes stack from the base at -0.38s through waist, body and face to the top plate at
        // 0.45s, with the horn 0.76s out along x.
        d.box(c.add(y.scale(-0.38D * s)), x.scale(0.46D * s), y.scale(0.10D * s), z.scale(0.36D * s), 0x5A606A, this.light);
        d.box(c.add(y.scale(-0.20D * s)), x.scale(0.32D * s), y.scale(0.08D * s), z.scale(0.26D * s), 0x6A707A, this.light);
        d.box(c.add(y.scale(0.02D * s)), x.scale(0.18D * s), y.scale(0.16D * s), z.scale(0.16D * s), 0x6A707A, this.light);
        d.box(c.add(y.scale(0.30D * s)), x.scale(0.60D * s), y.scale(0.14D * s), z.scale(0.30D * s), 0x80868F, this.light);
        d.box(c.add(y.scale(0.33D * s)).add(x.scale(0.76D * s)), x.scale(0.17D * s), y.scale(0.09D * s), z.scale(0.16D * s), 0x80868F, this.light);
        d.box(c.add(y.scale(0.45D * s)), x.scale(0.50D * s), y.scale(0.01D * s), z.scale(0.24D * s), 0xB0B6C0, this.light);
    }

    /** Rings over the storm, arcs between hanging pieces and bolts down to the ground. */
    private void stormGlow(final Draw d, final float time) {
        if (time < MagnetarLayouts.STORM_0 || time > 592.0F) {
            return;
        }
        final double p = this.power;
        // Fades in from STORM_0 to STORM_FULL and out from 562 to 592.
        final float on = smooth(ramp(time, MagnetarLayouts.STORM_0, MagnetarLayouts.STORM_FULL))
            * (1.0F - ramp(time, 562.0F, 592.0F));
        final Vec3 c = new Vec3(this.target.x, this.groundT + 32.0D * p, this.target.z);
        // Two counter-rotating rings 32p above the ground, one near the storm's 30p reach and one
        // inside it.
        MultiverseFx.ringTurned(d, c, Draw.UP, 30.0D * p * 0.90D, 30.0D * p * 0.95D, ARC, 0.35F * on, time * 0.025D);
        MultiverseFx.ringTurned(d, c.add(0.0D, 4.0D * p, 0.0D), Draw.UP, 30.0D * p * 0.55D, 30.0D * p * 0.60D, COPPER, 0.25F * on, -time * 0.03D);

        // beat changes every 2.5 ticks. Each of six arcs links piece a to one 1 to 5 indices
        // further on, wrapped by STORM_N, and is skipped once either piece has started to fall.
        final long beat = (long) (time * 0.4D);
        for (int k = 0; k < 6; k++) {
            final int a = (int) (this.h((int) beat + k, 130) * MagnetarLayouts.STORM_N);
            final int b = (a + 1 + (int) (this.h((int) beat + k, 131) * 5.0D)) % MagnetarLayouts.STORM_N;
            final Vec3 pa = this.stormAt(a, time);
            final Vec3 pb = this.stormAt(b, time);
            if (pa == null || pb == null || time >= this.stormD[a] || time >= this.stormD[b]) {
                continue;
            }
            arc(d, pa, pb, 0.08D * p, ARC, 0.8F * on, this.seed + beat * 17L + k);
        }

        // A bolt slot opens every 7 ticks and lasts 2.5 ticks. It is used 75% of the time, only
        // while on is above 0.3, and strikes straight down from a hanging piece.
        final int bolt = (int) (time / 7.0F);
        final float bt = time - bolt * 7;
        if (bt < 2.5F && this.h(bolt, 132) < 0.75D && on > 0.3F) {
            final int i = (int) (this.h(bolt, 133) * MagnetarLayouts.STORM_N);
            final Vec3 pa = this.stormAt(i, time);
            if (pa != null && time < this.stormD[i]) {
                final Vec3 pb = new Vec3(pa.x, this.groundT, pa.z);
                arc(d, pa, pb, 0.22D * p, ARC_HOT, 0.9F * on, this.seed + bolt * 19);
            }
        }
    }

    // ------------------------------------------------------------------ the satellite

    /** A satellite: body, solar wings, dish and antenna. */
    private void satellite(final Draw d, final float time) {
        // Visible from 566 until the satellite hits.
        if (time < 566.0F || time >= MagnetarLayouts.SAT_HIT) {
            return;
        }
        final Vec3 c = this.satPos(time);
        // Drawn larger while far away so it stays readable.
        final double far = 1.0F - ramp(time, 632.0F, 680.0F);
        // Scale is 3.2 times while the satellite is far, falling to 1 times 2p by tick 680.
        final double s = 2.0D * this.power * (1.0D + 2.2D * far);
        // Starts at 0.3 rad and spins up quadratically after SAT_0: 20 ticks in, it adds 0.24 rad.
        final double spin = 0.3D + (time > MagnetarLayouts.SAT_0 ? (time - MagnetarLayouts.SAT_0) * (time - MagnetarLayouts.SAT_0) * 0.0006D : 0.0D);
        // The fixed index 777 gives the satellite its own rotation axis in axes().
        final Vec3[] a = this.axes(777, spin);
        d.box(c, a[0].scale(0.8D * s), a[1].scale(0.8D * s), a[2].scale(1.2D * s), 0xC8A048, this.light);
        d.box(c, a[0].scale(0.86D * s), a[1].scale(0.86D * s), a[2].scale(0.18D * s), 0x8A8F9A, this.light);
        // The solar wings.
        for (int k = -1; k <= 1; k += 2) {
            d.box(c.add(a[0].scale(k * 1.5D * s)), a[0].scale(0.7D * s), a[1].scale(0.08D * s), a[2].scale(0.08D * s), 0x8A8F9A, this.light);
            final Vec3 pc = c.add(a[0].scale(k * 4.2D * s));
            d.box(pc, a[0].scale(2.0D * s), a[1].scale(0.05D * s), a[2].scale(0.9D * s), 0x1E3A8A, this.light);
            // Three thin lines cross each panel, at -0.67s, 0 and 0.67s.
            for (int g = -1; g <= 1; g++) {
                d.box(pc.add(a[0].scale(g * 0.67D * s)).add(a[1].scale(0.03D * s)), a[0].scale(0.04D * s), a[1].scale(0.03D * s), a[2].scale(0.92D * s), 0x9AB0E0, this.light);
            }
        }
        // The dish and antenna.
        d.box(c.add(a[2].scale(1.45D * s)), a[0].scale(0.9D * s), a[1].scale(0.9D * s), a[2].scale(0.10D * s), 0xE8E8EE, this.light);
        d.box(c.add(a[2].scale(2.10D * s)), a[0].scale(0.06D * s), a[1].scale(0.06D * s), a[2].scale(0.6D * s), 0x8A8F9A, this.light);
    }

    private void satGlow(final Draw d, final float time, final Vec3 satG) {
        final double p = this.power;
        if (time >= 566.0F && time < MagnetarLayouts.SAT_HIT) {
            final Vec3 c = this.satPos(time);
            final double far = 1.0F - ramp(time, 632.0F, 680.0F);
            // Same size formula as satellite(), so the beacon sits on top of the drawn body.
            final double s = 2.0D * p * (1.0D + 2.2D * far);
            // Blinking beacon.
            if ((int) (time / 6.0F) % 2 == 0) {
                MultiverseFx.cube(d, c.x, c.y + s, c.z, 0.35D * s, 0xFF3030, 0.9F);
            }
            // Re-entry trail and heat glow.
            final float heat = smooth(ramp(time, 626.0F, 656.0F));
            if (heat > 0.01F) {
                // The trail points back toward the position 5 ticks earlier, clamped at SAT_0. It
                // is skipped when that offset is too short to normalise.
                final Vec3 back = this.satPos(Math.max(MagnetarLayouts.SAT_0, time - 5.0F));
                Vec3 dir = back.subtract(c);
                if (dir.lengthSqr() > 1.0E-4D) {
                    dir = dir.normalize();
                    d.tube(c, c.add(dir.scale(30.0D * p)), 2.4D * s * 0.5D, 0.60D * s, 4, 0xFFD8A0, 0.55F * heat, 0.0F);
                    d.tube(c, c.add(dir.scale(60.0D * p)), 3.6D * s * 0.5D, 1.20D * s, 4, 0xFF7A2A, 0.30F * heat, 0.0F);
                }
                MultiverseFx.cube(d, c.x, c.y, c.z, 1.30D * s, 0xFFB060, 0.35F * heat);
                MultiverseFx.glow(d, c, 4.0D * s, 0xFF8A3C, 0.45F * heat);
            }
        }
        // The impact.
        final float ct = time - MagnetarLayouts.SAT_HIT;
        // Crash for 50 ticks: two staggered shocks, a fireball, and a fading cube for the first 16
        // ticks.
        if (ct >= 0.0F && ct < 50.0F) {
            blockShock(d, satG, ct, 46.0F, 56.0D * p, 0xFFE0B0, 2);
            blockShock(d, satG, ct - 6.0F, 40.0F, 38.0D * p, COPPER, 1);
            fireball(d, satG.add(0.0D, 3.0D * p, 0.0D), ct, 28.0F, 18.0D * p, 0xFFB060);
            if (ct < 16.0F) {
                MultiverseFx.cube(d, satG.x, satG.y + 3.0D * p, satG.z, (4.0D + ct * 0.9D) * p, 0xFFF2D0, 0.85F * (1.0F - ct / 16.0F));
            }
        }
    }

    // ------------------------------------------------------------------ the flip

    private void flipShell(final Draw d, final float time) {
        // Active from 20 ticks before FLIP to 30 after.
        final float t = time - MagnetarLayouts.FLIP;
        if (t < -20.0F || t > 30.0F) {
            return;
        }
        final double p = this.power;
        final Vec3 c = this.heartAt(time);
        if (t < 0.0F) {
            // Three rings tighten around the heart before the flip.
            final float f = smooth(ramp(t, -20.0F, 0.0F));
            for (int k = 0; k < 3; k++) {
                // The radius shrinks from 16p to 4p, plus 2p per ring, as f goes to 1. Each ring
                // lies in a different plane: UP, side or fwd.
                final double r = (16.0F - 12.0F * f + k * 2) * p;
                MultiverseFx.ringTurned(d, c, k == 0 ? Draw.UP : (k == 1 ? this.side : this.fwd), r, r + 0.4D * p, ARC_HOT, 0.40F * f, time * 0.2D + k);
            }
            return;
        }
        final float f = t / 30.0F;
        // Ease-out growth to 110p: at f = 0.5 the radius is 110p * 0.75 = 82.5p. Alpha falls
        // linearly from 0.8.
        final double r = 110.0D * p * (1.0F - (1.0F - f) * (1.0F - f));
        final float a = (1.0F - f) * 0.80F;
        MultiverseFx.ringTurned(d, c, Draw.UP, r, r + 1.6D * p, FLIP_ARC, a, 0.3D);
        MultiverseFx.ringTurned(d, c, this.side, r * 0.95D, r * 0.95D + 1.4D * p, 0xFFB040, a * 0.8F, 0.7D);
        MultiverseFx.ringTurned(d, c, this.fwd, r * 0.90D, r * 0.90D + 1.4D * p, FLIP_ARC, a * 0.7F, 1.1D);
        // Ground shock at the crater over the same 30 ticks.
        blockShock(d, new Vec3(this.target.x, this.groundT, this.target.z), t, 30.0F, 70.0D * p, FLIP_ARC, 1);
        if (t < 6.0F) {
            MultiverseFx.cube(d, c.x, c.y, c.z, (1.5D + t * 0.6D) * p, 0xFFFFFF, 0.5F * (1.0F - t / 6.0F));
        }
    }

    // ------------------------------------------------------------------ the comet

    private void cometCore(final Draw d, final float time) {
        if (time < MagnetarLayouts.COMET_0 || time >= MagnetarLayouts.FINAL) {
            return;
        }
        final Vec3 c = MagnetarLayouts.comet(this.target, this.dh, this.power, time);
        // Three crossed boxes, each longer on a different axis, spin with sp at 0.09 rad per tick,
        // the rate cometSlot turns the pieces.
        final double r = MagnetarLayouts.cometR(this.power, time) * 0.78D;
        final double sp = time * 0.09D;
        final Vec3 ax = new Vec3(Math.cos(sp), 0.0D, Math.sin(sp));
        final Vec3 az = new Vec3(-Math.sin(sp), 0.0D, Math.cos(sp));
        BlockDebris.cube(this.ironLook, c, ax.scale(r), Draw.UP.scale(r * 0.72D), az.scale(r * 0.72D), this.light);
        BlockDebris.cube(this.oreLook, c, ax.scale(r * 0.72D), Draw.UP.scale(r), az.scale(r * 0.72D), this.light);
        BlockDebris.cube(this.ironLook, c, ax.scale(r * 0.72D), Draw.UP.scale(r * 0.72D), az.scale(r), this.light);
        // Anvils stuck to the surface.
        for (int k = 0; k < 8; k++) {
            // Eight anvils at onComet indices 3, 16, ..., 94, turned by the same sp so they ride
            // the surface.
            final Vec3 o = this.onComet[k * 13 + 3];
            final Vec3 rot = new Vec3(o.x * Math.cos(sp) - o.z * Math.sin(sp), o.y, o.x * Math.sin(sp) + o.z * Math.cos(sp));
            this.anvil(d, c.add(rot.scale(r * 0.95D)), sp + k, 0.6D * Math.sin(k), 3.0D * this.power);
        }
    }

    private void cometGlow(final Draw d, final float time) {
        if (time < MagnetarLayouts.COMET_0 || time >= MagnetarLayouts.FINAL) {
            return;
        }
        final Vec3 c = MagnetarLayouts.comet(this.target, this.dh, this.power, time);
        final double r = MagnetarLayouts.cometR(this.power, time);
        // Rings and glow fade in from COMET_0 to COMET_1.
        final float f = smooth(ramp(time, MagnetarLayouts.COMET_0, MagnetarLayouts.COMET_1));
        MultiverseFx.ringTurned(d, c, Draw.UP, r * 1.4D, r * 1.55D, ARC, 0.5F * f, time * 0.08D);
        MultiverseFx.ringTurned(d, c, this.side, r * 1.25D, r * 1.38D, ARC, 0.4F * f, -time * 0.06D);
        MultiverseFx.ringTurned(d, c, this.fwd, r * 1.6D, r * 1.7D, COPPER, 0.3F * f, time * 0.05D);
        MultiverseFx.glow(d, c, r * 1.8D, ARC, 0.25F * f);
        final Vec3 hrt = this.heartAt(time);
        if (time < MagnetarLayouts.DRIVE) {
            // Arcs from his heart to the comet while he holds it.
            for (int k = 0; k < 4; k++) {
                // Four arcs from 4p above his heart to the surface points onComet 0, 7, 14 and 21.
                // Their seeds change every 2 ticks.
                arc(d, hrt.add(0.0D, 4.0F * this.power, 0.0D), c.add(this.onComet[k * 7].scale(r)), 0.12D * this.power, ARC, 0.8F, this.seed + (long) (time * 0.5D) * 13L + k);
            }
        } else {
            // Trail behind the comet as it is driven down.
            final Vec3 back = MagnetarLayouts.comet(this.target, this.dh, this.power, Math.max(MagnetarLayouts.DRIVE, time - 6.0F));
            final float on = smooth(ramp(time, MagnetarLayouts.DRIVE, 794.0F));
            // Tubes run from the comet back past its position 6 ticks earlier, ending 2.5 and 4
            // times that gap behind it, so faster motion gives a longer trail.
            d.tube(c, back.add(back.subtract(c).scale(1.5D)), r * 1.1D, r * 0.30D, 4, 0xFFE6C0, 0.5F * on, 0.0F);
            d.tube(c, back.add(back.subtract(c).scale(3.0D)), r * 1.5D, r * 0.60D, 4, ARC, 0.25F * on, 0.0F);
            MultiverseFx.glow(d, c, r * 2.2D, 0xFFC890, 0.3F * on);
        }
    }

    // ------------------------------------------------------------------ the sky

    private void aurora(final Draw d, final float time, final float fl) {
        // Fades in over 30 ticks and out from 910 to END.
        final float on = ramp(time, 0.0F, 30.0F) * (1.0F - ramp(time, 910.0F, MagnetarLayouts.END));
        if (on <= 0.01F) {
            return;
        }
        final double p = this.power;
        final int segs = Quality.count(28);
        // Colours shift toward the flip palette by fl, and brightness rises by up to 1.6 times.
        final int lowA = mix(0x3CE0FF, 0xFF4060, fl);
        final int lowB = mix(0x40FFB0, 0xFF8A3C, fl);
        final int top = mix(0x9A6CFF, 0xFFD040, fl);
        final float boost = 1.0F + 0.6F * fl;
        for (int band = 0; band < 3; band++) {
            // Three bands at radius 130p, 146p and 162p, with bases 62p, 72p and 82p above the
            // target and heights of 30p, 36p and 42p.
            final double rr = (130 + band * 16) * p;
            final double y0 = this.target.y + (62 + band * 10) * p;
            final double hgt = (30 + band * 6) * p;
            Vec3 prevB = null;
            Vec3 prevM = null;
            Vec3 prevT = null;
            for (int k = 0; k <= segs; k++) {
                // u spans -1.1 to 1.1 rad, so each band covers 2.2 rad of arc centred on the dh
                // bearing, with a slow 0.05 rad drift.
                final double u = ((double) k / segs - 0.5D) * 2.2D;
                final double a = Math.atan2(this.dh.z, this.dh.x) + u + Math.sin(time * 0.02D + k * 0.4D + band) * 0.05D;
                final double wob = Math.sin(time * (0.05D + 0.08D * fl) + k * 0.7D + band * 2) * 6.0D * p;
                final Vec3 b = new Vec3(this.target.x + Math.cos(a) * rr + this.side.x * wob, y0, this.target.z + Math.sin(a) * rr + this.side.z * wob);
                final Vec3 m = b.add(0.0D, hgt * 0.5D, 0.0D);
                final Vec3 t = b.add(0.0D, hgt, 0.0D);
                // From the second column on, two quads join the previous column to this one, base
                // to middle and middle to top. The top edge has zero alpha, so the band fades out
                // upward.
                if (prevB != null) {
                    final float f = (float) (0.75D + 0.25D * Math.sin(time * 0.6D + k * 1.3D + band));
                    final float al = 0.13F * on * f * boost;
                    d.quad(prevB, b, m, prevM, band == 1 ? lowB : lowA, al, al, al * 0.6F, al * 0.6F);
                    d.quad(prevM, m, t, prevT, top, al * 0.6F, al * 0.6F, 0.0F, 0.0F);
                }
                prevB = b;
                prevM = m;
                prevT = t;
            }
        }
        // An occasional high arc across the aurora.
        final int beat = (int) (time / 9.0F);
        // A 3-tick arc in each 9-tick window, 70% of the time, within 1 rad either side of dh,
        // 120p out and 70p up.
        if (time - beat * 9 < 3.0F && this.h(beat, 90) < 0.7D) {
            final double a = Math.atan2(this.dh.z, this.dh.x) + (this.h(beat, 91) - 0.5D) * 2.0D;
            final Vec3 a0 = new Vec3(this.target.x + Math.cos(a) * 120.0D * p, this.target.y + 70.0D * p, this.target.z + Math.sin(a) * 120.0D * p);
            final Vec3 a1 = a0.add(this.side.scale((this.h(beat, 92) - 0.5D) * 80.0D * p)).add(0.0D, 14.0D * p, 0.0D);
            arc(d, a0, a1, 0.6D * p, mix(0xB8FFE8, 0xFFC0A0, fl), 0.7F * on, this.seed + beat);
        }
    }

    // ------------------------------------------------------------------ the cracks

    private void cracks(final Draw d, final float time) {
        // Cracks grow out from the centre between 92 and 126 and fade between 228 and 256.
        if (time < 92.0F || time > 266.0F) {
            return;
        }
        final float grow = smooth(ramp(time, 92.0F, 126.0F));
        final float fade = 1.0F - ramp(time, 228.0F, 256.0F);
        if (fade <= 0.01F) {
            return;
        }
        final double p = this.power;
        for (int k = 0; k < CRACKS; k++) {
            // Angles are evenly spaced, each nudged by h(k, 30), and every segment adds its own
            // jitter of up to 0.25 rad.
            final double a = k * Math.PI * 2.0D / CRACKS + this.h(k, 30);
            Vec3 prev = new Vec3(this.target.x, this.groundT + 0.1D, this.target.z);
            final int segs = 7;
            for (int s = 1; s <= segs; s++) {
                final double f = (double) s / segs * grow;
                final double aa = a + (this.h(k * 10 + s, 31) - 0.5D) * 0.5D;
                // Vertex s sits at 30p * s/7 * grow, so the crack lengthens as grow rises.
                final double dd = 30.0D * p * f;
                final Vec3 nx = new Vec3(this.target.x + Math.cos(aa) * dd, this.groundT + 0.1D, this.target.z + Math.sin(aa) * dd);
                // A wide strip and a narrow hot core, both narrowing with s; at s = 7 they are
                // still 0.25p and 0.06p wide.
                strip(d, prev, nx, (0.60D - 0.05D * s) * p, ARC, 0.7F * fade);
                strip(d, prev, nx, (0.20D - 0.02D * s) * p, ARC_HOT, 0.9F * fade);
                prev = nx;
            }
        }
        // A ring marks the cracks' current reach, 30p * grow.
        MultiverseFx.ringTurned(d, new Vec3(this.target.x, this.groundT + 0.2D, this.target.z), Draw.UP, 30.0D * p * grow, 30.0D * p * grow + 0.8D * p, ARC, 0.4F * fade, 0.0D);
    }

    // ------------------------------------------------------------------ glows at his hands

    private void glows(final Draw d, final float time, final Vec3 handR, final Vec3 handL, final Vec3 visor, final Vec3 core, final float fl) {
        final double p = this.power;
        // Fades in from RISE_0 to 54. work drops the hand glows to 0.45 outside the span from
        // RIP_0 to 830.
        final float on = smooth(ramp(time, MagnetarLayouts.RISE_0, 54.0F));
        final float work = time >= MagnetarLayouts.RIP_0 && time < 830.0F ? 1.0F : 0.45F;
        final int arcC = mix(ARC, FLIP_ARC, fl);
        MultiverseFx.cube(d, visor.x, visor.y, visor.z, 0.14D * p, 0xFFFFFF, on);
        MultiverseFx.glow(d, visor, 1.0D * p, arcC, 0.5F * on);
        MultiverseFx.cube(d, core.x, core.y, core.z, 0.18D * p, ARC_HOT, on);
        MultiverseFx.glow(d, core, 1.4D * p, COPPER, 0.35F * on);

        // Crackling arcs at each hand.
        final long beat = (long) (time * 0.7D);
        // beat changes about every 1.43 ticks (time * 0.7), reshuffling the three arc tips per
        // hand. The seed adds 100 for the left hand, so the two hands differ.
        for (final Vec3 hd : new Vec3[] {handR, handL}) {
            MultiverseFx.cube(d, hd.x, hd.y, hd.z, 0.30D * p * work, ARC_HOT, 0.8F * on);
            MultiverseFx.glow(d, hd, 2.0D * p * work, arcC, 0.5F * on);
            for (int k = 0; k < 3; k++) {
                final Vec3 tip = hd.add((this.h((int) beat + k, 20) - 0.5D) * 3.0D * p, (this.h((int) beat + k, 21) - 0.3D) * 3.0D * p, (this.h((int) beat + k, 22) - 0.5D) * 3.0D * p);
                arc(d, hd, tip, 0.05D * p, arcC, 0.9F * on * work, this.seed + beat * 7L + k + (hd == handR ? 0 : 100));
            }
        }
        // Field loops between his hands.
        final Vec3 mid = handR.add(handL).scale(0.5D);
        // Three loops between the hands bulge up 5.4p, 7.8p and 10.2p, leaning back, level and
        // forward by index.
        for (int k = 1; k <= 3; k++) {
            final Vec3 bulge = Draw.UP.scale((3.0D + k * 2.4D) * p).add(this.fwd.scale((k - 2) * 1.2D * p));
            loop(d, handR, handL, mid.add(bulge), 0.06D * p, k == 2 ? COPPER : arcC, 0.45F * on * work, time + k * 3);
        }

        // Arcs to whatever he is moving in each phase.
        if (time >= MagnetarLayouts.RIP_0 && time < MagnetarLayouts.COMET_1) {
            // Four arcs to random pieces, skipping those not yet lifted and any more than 40p from
            // the right hand.
            final int n = Quality.count(N);
            for (int k = 0; k < 4; k++) {
                final int i = (int) (this.h((int) beat + k, 23) * n);
                final Vec3 pc = this.piece(i, time);
                if (pc == null || pc.distanceTo(handR) > 40.0D * p) {
                    continue;
                }
                arc(d, k % 2 == 0 ? handR : handL, pc, 0.07D * p, arcC, 0.8F, this.seed + beat * 3L + k);
            }
        }
        if (time >= MagnetarLayouts.RAIL_0 && time < 324.0F) {
            for (int k = 0; k < 3; k++) {
                // Rail arcs read the cached railP and skip null segments.
                final Vec3 pc = this.railP[(int) (this.h((int) beat + k, 24) * MagnetarLayouts.RAIL_N)];
                if (pc == null) {
                    continue;
                }
                arc(d, k % 2 == 0 ? handR : handL, pc, 0.10D * p, ARC, 0.85F, this.seed + beat * 9L + k);
            }
        }
        if (time >= MagnetarLayouts.SLAB_0 && time < 416.0F) {
            final Vec3 s = this.slabPos(time);
            for (int k = 0; k < 3; k++) {
                // Three arcs run from the right hand to points 3p apart across the slab, 2p under
                // its centre.
                arc(d, handR, s.add(this.side.scale((k - 1) * 3 * p)).add(0.0D, -2.0D * p, 0.0D), 0.12D * p, ARC, 0.85F, this.seed + beat * 5L + k);
            }
        }
        if (time >= MagnetarLayouts.STORM_0 && time < MagnetarLayouts.STORM_1) {
            for (int k = 0; k < 3; k++) {
                final int i = (int) (this.h((int) beat + k, 25) * MagnetarLayouts.STORM_N);
                final Vec3 pc = this.stormAt(i, time);
                // Only hanging storm pieces get arcs; falling or landed ones are skipped.
                if (pc == null || time >= this.stormD[i]) {
                    continue;
                }
                arc(d, k % 2 == 0 ? handR : handL, pc, 0.10D * p, ARC, 0.8F, this.seed + beat * 13L + k);
            }
        }
        if (time >= MagnetarLayouts.SAT_0 && time < MagnetarLayouts.SAT_HIT) {
            final Vec3 s = this.satPos(time);
            // Two arcs to the satellite fade in until tick 620, the second thinner and hot.
            final float a = smooth(ramp(time, MagnetarLayouts.SAT_0, 620.0F));
            for (int k = 0; k < 2; k++) {
                arc(d, handR, s, (0.30D - 0.12D * k) * p, k == 0 ? arcC : ARC_HOT, 0.9F * a, this.seed + beat * 21L + k);
            }
        }
    }

    /** Rings of the vortex around his heart, and the tilted ring once the pieces form it. */
    private void vortexWind(final Draw d, final float time, final float fl) {
        if (time < MagnetarLayouts.RIP_0 || time > MagnetarLayouts.COMET_1) {
            return;
        }
        // Fades in from RIP_0 to 126 and out from COMET_0 to COMET_1.
        final float on = smooth(ramp(time, MagnetarLayouts.RIP_0, 126.0F))
            * (1.0F - ramp(time, MagnetarLayouts.COMET_0, MagnetarLayouts.COMET_1));
        final Vec3 c = this.heartAt(time);
        final double p = this.power;
        final int arcC = mix(ARC, FLIP_ARC, fl);
        for (int k = 0; k < 4; k++) {
            // Four stacked horizontal rings at 7p, 10.5p, 14p and 17.5p, 2.5p apart in height,
            // turning faster toward the outside.
            final double r = 14.0D * p * (0.50D + 0.25D * k);
            MultiverseFx.ringTurned(d, c.add(0.0D, (k - 1.5D) * 2.5D * p, 0.0D), Draw.UP, r, r + 0.25D * p, arcC, 0.22F * on, time * (0.06D + 0.02D * k));
        }
        if (time >= MagnetarLayouts.RING_0) {
            final float rf = smooth(ramp(time, 194.0F, MagnetarLayouts.RING_1));
            // Same spin as ringSlot, so the ring turns with the pieces.
            final double spin = (time - MagnetarLayouts.RING_0) * 0.045D + 0.0012D * Math.max(0.0F, time - 664.0F) * (time - 664.0F);
            // A thin ring at the 19p ring radius and a wide, faint copper band, in the plane
            // normal to ringN.
            MultiverseFx.ringTurned(d, c, this.ringN(), 19.0D * p - 0.5D * p, 19.0D * p + 0.5D * p, arcC, 0.5F * rf * on, spin);
            MultiverseFx.ringTurned(d, c, this.ringN(), 19.0D * p - 2.4D * p, 19.0D * p + 2.4D * p, COPPER, 0.12F * rf * on, spin);
        }
    }

    private void landings(final Draw d, final float time) {
        final double p = this.power;
        // Shock rings where each storm piece lands.
        if (time >= MagnetarLayouts.STORM_DROP && time < 592.0F) {
            // Shock rings, plus a fading flash for 5 ticks, for 16 ticks after each storm piece
            // lands. stormV already carries its ground height from readGround.
            for (int i = 0; i < MagnetarLayouts.STORM_N; i++) {
                final float lt = time - this.stormD[i] - MagnetarLayouts.STORM_FALL;
                if (lt < 0.0F || lt > 16.0F) {
                    continue;
                }
                blockShock(d, this.stormV[i], lt, 16.0F, 10.0D * p, ARC_HOT, 1);
                if (lt < 5.0F) {
                    MultiverseFx.cube(d, this.stormV[i].x, this.stormV[i].y + 1.0D * p, this.stormV[i].z, (1.0D + lt * 0.5D) * p, 0xFFFFFF, 0.7F * (1.0F - lt / 5.0F));
                }
            }
        }
        // Rings for thrown pieces start only from tick 840.
        if (time < 840.0F) {
            return;
        }
        // Small rings where thrown pieces land after the impact.
        final int n = Quality.count(N);
        for (int i = 0; i < n; i++) {
            // piece(i, FINAL) is null only when the piece's lift tick is after FINAL; such pieces
            // get no landing ring.
            if (this.piece(i, MagnetarLayouts.FINAL) == null) {
                continue;
            }
            // t counts from the landing tick FINAL + fall[i], and the ring grows and fades over 10
            // ticks.
            final double t = time - MagnetarLayouts.FINAL - this.fall[i];
            if (t < 0.0D || t > 10.0D) {
                continue;
            }
            final Vec3 g = this.landAt[i];
            MultiverseFx.ringTurned(d, g.add(0.0D, 0.2D, 0.0D), Draw.UP, (0.5D + t * 0.3D) * p, (0.8D + t * 0.35D) * p, ARC_HOT, (float) (0.7D * (1.0D - t / 10.0D)), 0.785D);
        }
    }

    // ------------------------------------------------------------------ helpers

    /** A jagged lightning arc: a coloured outer tube with a hot core. */
    private static void arc(final Draw d, final Vec3 a, final Vec3 b, final double width, final int rgb, final float alpha, final long seed) {
        // Skips arcs too short or too faint to see.
        final double len = a.distanceTo(b);
        if (len < 0.05D || alpha < 0.02F) {
            return;
        }
        // Toon.jagged returns a path from a to b with a sideways offset scaled to 9% of its
        // length. Each span gets a wide coloured tube at 45% alpha and a thin hot core at full
        // alpha.
        final Vec3[] path = Toon.jagged(a, b, 7, len * 0.09D, seed);
        for (int i = 0; i < path.length - 1; i++) {
            d.tube(path[i], path[i + 1], width * 2.2D, width * 2.2D, 4, rgb, 0.45F * alpha, 0.45F * alpha);
            d.tube(path[i], path[i + 1], width * 0.8D, width * 0.8D, 4, ARC_HOT, alpha, alpha);
        }
    }

    /** A quadratic Bezier arc from a to b bulging towards c. */
    private static void loop(final Draw d, final Vec3 a, final Vec3 b, final Vec3 c, final double width, final int rgb, final float alpha, final float time) {
        Vec3 prev = a;
        final int segs = 12;
        for (int i = 1; i <= segs; i++) {
            final double f = (double) i / segs;
            // Quadratic Bezier point. The weights (1-f)^2, 2f(1-f) and f^2 sum to 1, so c pulls
            // the curve without lying on it. A brightness wave runs along the 12 segments over
            // time.
            final Vec3 p = a.scale((1.0D - f) * (1.0D - f)).add(c.scale(2.0D * f * (1.0D - f))).add(b.scale(f * f));
            final float sh = (float) (0.6D + 0.4D * Math.sin(time * 0.5D - i * 0.9D));
            d.tube(prev, p, width, width, 4, rgb, alpha * sh, alpha * sh);
            prev = p;
        }
    }

    /** A flat ribbon along the ground between two points. */
    private static void strip(final Draw d, final Vec3 a, final Vec3 b, final double half, final int rgb, final float alpha) {
        if (alpha < 0.02F || half <= 0.0D) {
            return;
        }
        // The direction is flattened to the horizontal, so the ribbon lies flat even between
        // points at different heights. Zero horizontal length draws nothing.
        final Vec3 ab = new Vec3(b.x - a.x, 0.0D, b.z - a.z);
        if (ab.lengthSqr() < 1.0E-6D) {
            return;
        }
        // n is the horizontal perpendicular, scaled to half the width.
        final Vec3 n = new Vec3(-ab.z, 0.0D, ab.x).normalize().scale(half);
        d.quad(a.add(n), b.add(n), b.subtract(n), a.subtract(n), rgb, alpha, alpha, alpha, alpha);
    }

    /** An expanding ring of grid-snapped glowing cubes. */
    private static void blockShock(final Draw d, final Vec3 c, final float t, final float dur, final double maxR, final int rgb, final int layers) {
        if (t < 0.0F || t > dur) {
            return;
        }
        // Progress f runs from 0 to 1 over dur. The radius eases out as 1 - (1 - f)^2, and alpha
        // falls linearly from 0.75.
        final double f = t / dur;
        final double r = maxR * (1.0D - (1.0D - f) * (1.0D - f));
        final float a = (float) (1.0D - f) * 0.75F;
        final double size = Math.max(0.6D, maxR * 0.02D);
        // The cube count follows the circumference, 2 pi r over 2.6 cube sizes, with at least 10
        // and at most Quality.count(140). With maxR = 40 the size is 0.8, and at f = 0.5, r = 30,
        // giving about 90 cubes.
        final int n = (int) Math.min(Quality.count(140), Math.max(10.0D, 2.0D * Math.PI * r / (size * 2.6D)));
        // Columns start layers tall and shorten as f grows, never below 1. With layers = 2 the
        // height is ceil(1.15) = 2 at f = 0.5 and 1 near the end.
        final int high = Math.max(1, (int) Math.ceil(layers * (1.0D - f * 0.85D)));
        final double g = size * 2.0D;
        for (int i = 0; i < n; i++) {
            final double ang = i * Math.PI * 2.0D / n;
            // Positions snap to a grid of twice the cube size, so the cubes line up like blocks.
            final double x = Math.round((c.x + Math.cos(ang) * r) / g) * g;
            final double z = Math.round((c.z + Math.sin(ang) * r) / g) * g;
            for (int l = 0; l < high; l++) {
                // Every fourth cube by index plus layer uses 0xFFFFFF instead of rgb, and upper
                // layers draw at 60% alpha.
                MultiverseFx.cube(d, x, c.y + size + l * g, z, size, (i + l) % 4 == 0 ? 0xFFFFFF : rgb, a * (l == 0 ? 1.0F : 0.6F));
            }
        }
    }
}
