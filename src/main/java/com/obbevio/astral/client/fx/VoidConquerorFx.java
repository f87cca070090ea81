/*
 * Runs one scripted, seed-driven strike cinematic on the client as a StrikeFx subclass, timed in
 * ticks. The constructor fixes every ground point, the mound and seat block lists, the sky-crack
 * points and all ruin hits from VoidConquerorLayouts, target, dir, power and seed. After that,
 * only the lazily built figure, spike and tile layouts, the footfall cache and the ruin field laid
 * on the first render change. onTick fires sounds, flashes and shakes on exact ages. caption and
 * camera choose a text key and a shot by time window. render draws each frame in SOLID, ALPHA and
 * ADD passes through helpers that each limit themselves to their own tick range. Event ticks are
 * repeated as literals across onTick, pose, camera, caption and the draw helpers, so moving one
 * event means moving every use of it.
 */
package com.obbevio.astral.client.fx;

import com.obbevio.astral.AstralSounds;
import com.obbevio.astral.Layouts;
import com.obbevio.astral.MultiverseLayouts;
import com.obbevio.astral.VoidConquerorLayouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.BlockDebris;
import com.obbevio.astral.client.BoxModel;
import com.obbevio.astral.client.BoxModels;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.Quality;
import com.obbevio.astral.client.StrikeFx;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

/** The Void Conqueror strike: a titan arrives through a sky rift, uses the six gem powers
 *  of his gauntlet in turn, splits the sky, snaps, throws a star at the target and
 *  finally blows away as dust at dawn. Timings come from {@link VoidConquerorLayouts}. */
public class VoidConquerorFx extends StrikeFx {

    /**
     * The six-entry GEM and GEM_C tables below are indexed by gem number 0..5. This is the same
     * index used for the gem_0..gem_5 anchors and for gem(g), gemHit(g) and light(g), so the
     * colour of a power always matches its gem.
     */
    private static final int VOID = 0xAA60FF, VOIDC = 0xEED6FF, WHITE = 0xFFFFFF;
    /** One color per gauntlet gem; lighter tints in GEM_C. */
    private static final int[] GEM = {0xB25CFF, 0xFFBA28, 0x3C6EFF, 0x3CFFE2, 0xFF3434, 0x6EFF78};
    /**
     * GEM_C[g] is used beside GEM[g] for alternating rings, secondary shocks and the clock hands,
     * so both tables must keep six entries in the same order.
     */
    private static final int[] GEM_C = {0xECD2FF, 0xFFF0B4, 0xBED6FF, 0xC8FFF6, 0xFFC4BC, 0xD6FFD6};
    /** Warship hull steel. */
    private static final int HULL = 0x2A2E3A, HULL2 = 0x3C4252, HULL3 = 0x50586C;
    /**
     * Two ash greys shared by the flakes, the ash wall and the figures; the darker one goes to one
     * index in three in flakes and wall, and to legs and small details in figures.
     */
    private static final int ASHC = 0x7A7A80, ASHD = 0x4E4E54;
    /**
     * Dust palette for the footfalls, the void hole collapse, the moon impact and the bolt
     * strikes.
     */
    private static final int[] BLUE_DUST = {0x9AA6C8, 0x7A86A8, 0x5E6A8A, 0x46506E, 0x343C56};
    /**
     * Dust palette for the moon break, the chunk landings and the seat landing.
     */
    private static final int[] MOON_DUST = {0xB4B4BC, 0x8E8E98, 0x6A6A76, 0x50505C, 0x9A9AA6};
    /**
     * Colours the seat blocks, indexed by each seat block's fourth value modulo four, and the rock
     * rubble of the final blast.
     */
    private static final int[] ROCK = {0x6C6D66, 0x88888A, 0x7D7D7D, 0x4D4D50};
    /** Violet ramps for the final mushroom cloud. */
    static final int[] VIOLET_DUST = {0x2E2238, 0x3E2E4C, 0x524064, 0x66527A, 0x7E6A94, 0x9A86AE};
    /**
     * Both violet ramps feed Mushroom.blocky for the final blast at tick 820; they are
     * package-visible rather than private.
     */
    static final int[] VIOLET_RAMP = {0x24103E, 0x46207A, 0x7034B8, 0xA05CEE, 0xD09CFF, 0xF8EEFF};
    /** Counts of ash figures, crystal spikes and sky-crack points. */
    private static final int FIGS = 40, SPIKES = 70, CRACK = 26;

    /**
     * Every power effect aims at positions read from the titan's named anchors (gem_0..gem_5,
     * gem_mid, gem_out, fist, chest, crown, eye_r, eye_l, core), so those names and the model's
     * must match.
     */
    private final BoxModel titan = BoxModels.get("void_conqueror");
    private final BoxModel moon = BoxModels.get("moon");
    private final BoxModel rock = BoxModels.get("asteroid");

    /**
     * Fixed frame and points, all set once in the constructor. dh comes from dirH(), side is its
     * sideways axis, face is dh reversed and is the way the titan faces, and light is the key
     * light passed to every solid box. Names ending in G are snapped to the ground.
     */
    private final Vec3 dh, side, face, light, gateG, standG, gateC, ship, skyRift;
    private final Vec3 holeG, frostG, tg, seatG, starC;
    /**
     * Three portal spots on the ground, in the order they open.
     */
    private final Vec3[] portalG = new Vec3[3];
    /**
     * Start and end of each of the two beam lines swept by gem 4.
     */
    private final Vec3[] beamA = new Vec3[2], beamB = new Vec3[2];
    /**
     * Seven moon-chunk landing spots, index 0 being the seat, and seven bolt targets. The seventh
     * bolt is caught in the fist, so only the first six bolt targets are struck.
     */
    private final Vec3[] chunkG = new Vec3[7], boltG = new Vec3[7];
    /**
     * ks is the titan's model scale. p is the strike power used as the size factor for nearly
     * every distance. seatTop is the world height of the seat's top face.
     */
    private final double ks, p, seatTop;
    /**
     * Mound blocks as local offsets from a mound centre, in units of the block size b: x, y, z and
     * an RGB value stored as a double.
     */
    private final List<double[]> mound = new ArrayList<>();
    /** Seat blocks: x, y, z centres and color. */
    private final List<double[]> seatBlocks = new ArrayList<>();
    /**
     * Sky-crack points from one side to the other along side. Index CRACK / 2 is the middle, where
     * the crack starts running and where the hurled bolt and the burst ring aim.
     */
    private final Vec3[] crack = new Vec3[CRACK];
    /** Lazily built layouts: six values per figure and spike, four per tile. */
    private double[] figs, spikes, tiles;
    /**
     * Cache for stepAt: ground-snapped footfall points, each filled the first time its index is
     * asked for.
     */
    private final Vec3[] steps = new Vec3[6];
    /**
     * Ruin field built in the constructor with every hit registered there, then laid on the first
     * render.
     */
    private final RuinField ruin;
    private final BlockDebris.Palette land;
    /**
     * Set on the first render call, so ruin.lay runs only once per strike.
     */
    private boolean ruinLaid;
    /**
     * Seat chunk landing point snapped to a block centre in x and z: floor plus 0.5. For example
     * seatG.x = 12.7 gives 12.5, and seatG.x = -3.2 gives -3.5.
     */
    private final Vec3 seatOrigin;

    /**
     * All positions derive from target, dir, power and seed and never change afterwards, so the
     * same inputs replay the same strike. Order matters: chunkG must be filled before seatG takes
     * chunk 0, seatG before the seat snap and the ruin's spared circle, and face and side before
     * the sky crack is laid out.
     */
    public VoidConquerorFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.VOID_CONQUEROR, target, dir, seed, power, caster);
        // p mirrors power as a double; most lengths below are multiples of it, so power 2 doubles
        // every distance and radius.
        p = power;
        dh = dirH();
        side = Layouts.side(dh);
        face = dh.scale(-1);
        light = keyLight();
        // The target moved onto the ground, with target.y passed to ground() as the reference
        // height.
        tg = new Vec3(target.x, ground(target.x, target.z, target.y), target.z);
        gateG = onGround(VoidConquerorLayouts.gate(target, dir, power));
        standG = onGround(VoidConquerorLayouts.stand(target, dir, power));
        // The gate portal centre hangs 18 * 1.225 * p (22.05 at power 1) above the gate's ground
        // point.
        gateC = gateG.add(0, 18 * 1.225 * p, 0);
        ship = VoidConquerorLayouts.ship(target, dir, power);
        // The sky rift sits 46 * p above the ship's rest point, without shipAt's descent and bob.
        skyRift = ship.add(0, 46 * p, 0);
        holeG = onGround(VoidConquerorLayouts.holeAt(target, dir, power));
        frostG = onGround(VoidConquerorLayouts.frostAt(target, dir, power));
        for (int k = 0; k < 3; k++) {
            portalG[k] = onGround(VoidConquerorLayouts.portalAt(target, dir, k, power));
        }
        for (int s = 0; s < 2; s++) {
            beamA[s] = onGround(VoidConquerorLayouts.beamFrom(target, dir, s, power));
            beamB[s] = onGround(VoidConquerorLayouts.beamTo(target, dir, s, power));
        }
        for (int k = 0; k < 7; k++) {
            chunkG[k] = onGround(VoidConquerorLayouts.chunkAt(target, dir, k, power));
        }
        for (int k = 0; k < 7; k++) {
            boltG[k] = onGround(VoidConquerorLayouts.boltAt(target, dir, k, power));
        }
        // Chunk 0 lands where the seat will be. Its ruin hit is not registered (the chunk loop
        // below starts at 1); its ground is spared instead.
        seatG = chunkG[0];
        starC = VoidConquerorLayouts.star(tg, power);
        // Champ.scale is given a value of 34 * p for this model; feet uses the result to place the
        // seated titan, and camera uses 34 * p as the titan height.
        ks = Champ.scale(titan, 34 * p);
        // The ground mound: a dome of blocks that gets sucked into the void hole.
        double b = 1.5 * p, r = 15 * p;
        // n = ceil(r / b) cells each way. r / b is 10 in exact arithmetic, so the grid runs about
        // -10..10 and the circle test keeps only cells within r.
        int n = (int) Math.ceil(r / b);
        for (int x = -n; x <= n; x++) {
            for (int z = -n; z <= n; z++) {
                double dd = Math.sqrt(x * x + z * z) * b;
                if (dd > r) {
                    continue;
                }
                // Column height: the dome term (1 - dd²/r²) * 6 is 6 at the centre and 0 at the
                // rim, plus a seeded jitter scaled by 1.2, rounded, plus 1. For example, at dd =
                // r/2 with no jitter: 1 + round(4.5) = 1 + 5 = 6 blocks.
                int h = 1 + (int) Math.round((1 - dd * dd / (r * r)) * 6
                        + MultiverseLayouts.hash(seed, 950, x * 31 + z) * 1.2);
                for (int y = 0; y < h; y++) {
                    // top counts layers down from the column's top. The highest block has top 0
                    // and gets grass, top 1 gets dirt, and lower ones get stone. A (x + z) or (x +
                    // z + y) % 3 test varies the shade.
                    int top = h - 1 - y;
                    // Grass on top, dirt beneath, stone below.
                    int rgb = top == 0 ? ((x + z) % 3 == 0 ? 0x4E8A32 : 0x5C9A3A)
                            : top < 2 ? 0x6E4C30
                                    : ((x + z + y) % 3 == 0 ? 0x5E5E66 : 0x76767E);
                    // Positions are stored in units of b; mound() multiplies them by its own scale
                    // and offsets them to a chosen centre.
                    mound.add(new double[]{x * b, y * b, z * b, rgb});
                }
            }
        }
        // The seat's blocks; blocks buried on every checked side are skipped.
        List<int[]> sb = VoidConquerorLayouts.seatBlocks(power);
        // filled holds every seat block as a packed key. A first pass fills it and finds the top
        // layer, so the exposure test in the second pass can see all neighbours.
        Set<Long> filled = new HashSet<>();
        // top ends as one above the highest block's y, i.e. the seat height in blocks; it stays 0
        // if seatBlocks returns an empty list.
        int top = 0;
        for (int[] q : sb) {
            filled.add(key(q[0], q[1], q[2]));
            top = Math.max(top, q[1] + 1);
        }
        for (int[] q : sb) {
            // A block is kept if any of its +x, -x, +y, +z or -z neighbours is empty. The block
            // below is not among the checked faces, so a block whose only open face points down is
            // dropped.
            boolean open = !filled.contains(key(q[0] + 1, q[1], q[2]))
                    || !filled.contains(key(q[0] - 1, q[1], q[2]))
                    || !filled.contains(key(q[0], q[1] + 1, q[2]))
                    || !filled.contains(key(q[0], q[1], q[2] + 1))
                    || !filled.contains(key(q[0], q[1], q[2] - 1));
            if (open) {
                // Stored with +0.5 so values are block centres; seatDraw subtracts 0.5 from x and
                // z again. The colour is ROCK picked by q[3].
                seatBlocks.add(new double[]{q[0] + 0.5, q[1] + 0.5, q[2] + 0.5, ROCK[q[3] % ROCK.length]});
            }
        }
        // Snap the seat to the block grid.
        double sx = Math.floor(seatG.x), sz = Math.floor(seatG.z);
        // Used by feet to rest the seated model. For example, a seat three blocks tall on ground
        // at y = 64 gives 67.
        seatTop = seatG.y + top;
        // The sky crack: a jagged line across the sky in front of the titan.
        Vec3 cc = standG.add(face.scale(40 * p)).add(0, 105 * p, 0);
        for (int i = 0; i < CRACK; i++) {
            // u runs from -1 at i = 0 to +1 at i = CRACK - 1, so the 26 points span 460 * p along
            // side. The -|u| * 30 * p term makes the ends sag below the middle.
            double u = (i / (double) (CRACK - 1) - 0.5) * 2;
            // jag pushes alternate points forward and back by 7 * p, plus a seeded offset (hash -
            // 0.5) * 26 * p, which gives the zigzag.
            double jag = (MultiverseLayouts.hash(seed, 960, i) - 0.5) * 26 * p
                    + (i % 2 == 0 ? 7 : -7) * p;
            crack[i] = cc.add(side.scale(u * 230 * p))
                    .add(face.scale(jag))
                    .add(0, -Math.abs(u) * 30 * p
                            + (MultiverseLayouts.hash(seed, 961, i) - 0.5) * 12 * p, 0);
        }
        // Built after the seat snap values sx and sz are known; feet, chunkAtT and seatDraw all
        // read it.
        seatOrigin = new Vec3(sx + 0.5, seatG.y, sz + 0.5);
        land = earth();
        // The ruin field shares the key light and the land palette with the rubble drawn in
        // render.
        ruin = new RuinField(target, seed, p, light, land);
        ruin.spare(seatG.x, seatG.z, 7 * p);   // the seat chunk's ground stays whole
        // Ground breaks under the footfalls, the chunk landings and the moon.
        for (int k = 0; k < 6; k++) {
            // Footfall k uses step(k), the same tick value that onTick shakes at and that render
            // uses for the footfall rubble at this point.
            Vec3 f = VoidConquerorLayouts.footfall(target, dir, k, power);
            ruin.hit(f.x, f.z, VoidConquerorLayouts.step(k), 3.4 * p, 10 * p, 0.30);
        }
        for (int c = 1; c < 7; c++) {
            // Chunk landings 1..6 at chunkHit(c), matching the shakes in onTick and the chunk
            // rubble in render.
            ruin.hit(chunkG[c].x, chunkG[c].z, VoidConquerorLayouts.chunkHit(c), 8.5 * p, 20.4 * p, 0.45);
        }
        // The moon core lands on the grounded target at moonHit(), the tick onTick flashes and
        // shakes for.
        ruin.hit(tg.x, tg.z, VoidConquerorLayouts.moonHit(), 24 * p, 57.599999999999994 * p, 1.6);
        // Along both beam lines.
        for (int s = 0; s < 2; s++) {
            for (int q = 0; q < 3; q++) {
                // Three hit points per beam, at 1/6, 1/2 and 5/6 of the line. Their ticks are
                // gemHit(4) + s * 24 plus 3, 10 and 16 (the truncated (q + 0.5) / 3 * 20), inside
                // the 20 ticks onTick shakes for each beam.
                Vec3 bp = Sky.lerp(beamA[s], beamB[s], (q + 0.5) / 3.0);
                ruin.hit(bp.x, bp.z,
                        VoidConquerorLayouts.gemHit(4) + s * 24 + (int) ((q + 0.5) / 3.0 * 20),
                        3.6 * p, 9 * p, 0.25);
            }
        }
        // Six bolt strikes only; the seventh bolt is caught and leaves no ground hit.
        for (int q = 0; q < 6; q++) {
            ruin.hit(boltG[q].x, boltG[q].z, VoidConquerorLayouts.bolt(q), 5.4 * p, 14.040000000000001 * p, 0.4);
        }
        // The final blast.
        Vec3 fh = VoidConquerorLayouts.finalHole(target, dir, power);
        // Tick 820 matches the final blast in onTick, render and blastLight.
        ruin.hit(fh.x, fh.z, 820, 37 * p, 92.5 * p, 3.6);
    }

    /**
     * Packs a block position into one long: x in bits 40 and up, y in bits 20..39 and z in bits
     * 0..19, each offset by 512. For example (0, 0, 0) gives (512 << 40) | (512 << 20) | 512.
     * Coordinates must stay at or above -512, and y and z below 2^20 - 512, or fields overlap and
     * distinct blocks can share a key.
     */
    private static long key(int x, int y, int z) {
        return ((long) (x + 512) << 40) | ((long) (y + 512) << 20) | (z + 512);
    }

    /**
     * Keeps x and z and replaces y with the ground height there, with target.y as the reference
     * passed to ground().
     */
    private Vec3 onGround(Vec3 xz) {
        return new Vec3(xz.x, ground(xz.x, xz.z, target.y), xz.z);
    }

    /**
     * Memoised footfall point; k must be 0..5, the length of steps.
     */
    private Vec3 stepAt(int k) {
        if (steps[k] == null) {
            steps[k] = onGround(VoidConquerorLayouts.footfall(target, dir, k, power));
        }
        return steps[k];
    }

    /** Starry space backdrop, faded in at the start and out after the snap. */
    private float spaceA(float time) {
        // Multiplies an eased ramp over ticks 0..36 by one minus an eased ramp over 720..770. This
        // in/out product pattern recurs across the timeline helpers.
        return smooth(ramp(time, 0, 36)) * (1 - smooth(ramp(time, 720, 770)));
    }

    private float riftOpen(float time) {
        // Opens over ticks 12..36 and closes over 928..940, just after here() ends at 929. render
        // skips the rift portal below 0.01 and the ship below 0.05.
        return smooth(ramp(time, 12, 36)) * (1 - smooth(ramp(time, 928, 940)));
    }

    private float gateOpen(float time) {
        // Ground gate for the arrival: opens over 66..92, in step with the emerge sound at 66 and
        // the titan appearing at 88, and closes over 187..203.
        return smooth(ramp(time, 66, 92)) * (1 - smooth(ramp(time, 187, 203)));
    }

    /** The warship: descends out of the sky, rides a slow bob, climbs away at the end. */
    private Vec3 shipAt(float time) {
        // in goes 0 to 1 over 24..90 and out over 900..940. The ship starts 60 * p above its
        // point, settles onto it, climbs 60 * p again at the end, and bobs ±1.2 * p on a sine at
        // 0.05 rad per tick.
        float in = smooth(ramp(time, 24, 90));
        float out = smooth(ramp(time, 900, 940));
        return ship.add(0, (1 - in) * 60 * p + out * 60 * p
                + Math.sin(time * 0.05) * 1.2 * p, 0);
    }

    /**
     * Window in which the titan and its gem effects are drawn. Placement, pose and anchors are
     * still computed outside it for the camera.
     */
    private boolean here(float time) {
        return time >= 88 && time < 929;
    }

    /** Blend into the seated pose. */
    private float sit(float time) {
        // The seated blend runs 850..868; the stride sound and the seat shake at 868 fall where it
        // reaches 1.
        return smooth(ramp(time, 850, 868));
    }

    // ---- the walk -------------------------------------------------------------

    private Vec3 feet(float time) {
        // walk() gives the lerp weight from gate to stand. The step bob adds up to 0.5 * p,
        // peaking mid-stride where |sin(phase * π)| is 1.
        double w = VoidConquerorLayouts.walk(time);
        Vec3 xz = Sky.lerp(gateG, standG, w);
        // Ground is resampled along the path, so the feet follow the terrain between the two
        // grounded end points.
        double g = ground(xz.x, xz.z, target.y);
        double bob = walking(time) ? Math.abs(Math.sin(phase(time) * Math.PI)) * 0.5 * p : 0;
        Vec3 f = new Vec3(xz.x, g + bob, xz.z);
        float s = sit(time);
        if (s <= 0) {
            return f;
        }
        // Seated, the feet move so the model rests on top of the seat.
        Vec3 on = new Vec3(seatOrigin.x, seatTop - 36.0 * ks / 16.0, seatOrigin.z);
        // Lerps from the standing spot to on, which puts the model origin 36 * ks / 16 below
        // seatTop over the seat's block centre. At s = 0.5 the feet are halfway between.
        return Sky.lerp(f, on, s);
    }

    /** Walking from the gate to the stand point. */
    private boolean walking(float time) {
        // Open interval 88..191: the titan appears at 88, and the gauntlet raise starts at 192.
        return time > 88 && time < 191;
    }

    private double phase(float time) {
        // Walk cycle phase: one unit per 15 ticks, 0.5 at tick 104. For example, tick 119 gives
        // 1.5 and tick 89 gives -0.5. Leg swing and body bob both read it.
        return (time - 104) / 15.0 + 0.5;
    }

    private BoxModel.Placement placement(float time) {
        // The titan stands at feet(time), facing face with Draw.UP as up, scaled by ks. Camera and
        // render each rebuild this per frame.
        return new BoxModel.Placement(feet(time), face, Draw.UP, ks);
    }

    /**
     * Builds a per-bone rotation lookup. Every eased window is evaluated once here and captured,
     * so the returned lambda only switches on the bone name, and returns null for bones it leaves
     * at rest.
     */
    private BoxModel.Pose pose(float time) {
        boolean walk = walking(time);
        double ph = phase(time);
        // Window values: raise lifts the gauntlet over 192..206 and lowers it over 728..754. up
        // covers the sky split (598..664) and starUp the star (758..820). open spreads the fingers
        // over 202..214 until the snap closes them over 700..710. snap is the short burst
        // 707..740.
        float raise = smooth(ramp(time, 192, 206)) * (1 - smooth(ramp(time, 728, 754)));
        float up = smooth(ramp(time, 598, 612)) * (1 - smooth(ramp(time, 654, 664)));
        float starUp = smooth(ramp(time, 758, 772)) * (1 - smooth(ramp(time, 804, 820)));
        float s = sit(time);
        float open = smooth(ramp(time, 202, 214)) * (1 - smooth(ramp(time, 700, 710)));
        float snap = smooth(ramp(time, 707, 712)) * (1 - smooth(ramp(time, 720, 740)));
        // roar opens the jaw. It sums a short pulse over 192..214, 0.6 of snap, and 0.8 of a
        // window from the catch at bolt(6) to the hurl ending at 662. Because the terms add,
        // overlapping windows open it further.
        float roar = smooth(ramp(time, 192, 198)) * (1 - smooth(ramp(time, 206, 214)))
                + snap * 0.6f + smooth(ramp(time, VoidConquerorLayouts.bolt(6), 646))
                * (1 - smooth(ramp(time, 654, 662))) * 0.8f;
        // jolt kicks the arm back after each gem hit, the catch and the hurl. Later checks
        // overwrite earlier ones, so the hurl's -16 wins when its window overlaps the catch's. For
        // example, 2 ticks after a gem hit: 10 * (1 - 2/8) = 7.5.
        double jolt = 0;
        for (int g = 0; g < 6; g++) {
            float t = time - VoidConquerorLayouts.gemHit(g);
            if (t >= 0 && t < 8) {
                jolt = 10 * (1 - t / 8f);
            }
        }
        float tc = time - VoidConquerorLayouts.bolt(6);
        if (tc >= 0 && tc < 8) {
            jolt = 18 * (1 - tc / 8f);
        }
        float th = time - 646;
        if (th >= 0 && th < 8) {
            jolt = -16 * (1 - th / 8f);
        }
        double wave = Math.sin(time * 0.13), wave2 = Math.sin(time * 0.13 - 1.2);
        // Cape pitch sums a base tilt, extra tilt while walking, a sine sway, a sweep on the snap
        // and a shift while seated. For example, standing still with wave = 0 gives -8.
        double cape = -8 - (walk ? 10 : 0) + 4 * wave - 14 * snap + 6 * s;
        double capeLow = -6 - (walk ? 8 : 0) + 6 * wave2 - 10 * snap + 10 * s;
        // Arms at the sides by default, swinging while walking.
        Vec3 armR = new Vec3(0, 0, -6), armL = new Vec3(0, 0, 8);
        Vec3 foreR = new Vec3(14, 0, 0), foreL = new Vec3(12, 0, 0);
        // Champ.walk may return null for a bone, so each swing is added only when present.
        Vec3 walkR = walk ? Champ.walk("arm_r", ph, 18) : null;
        Vec3 walkL = walk ? Champ.walk("arm_l", ph, 18) : null;
        if (walkR != null) armR = armR.add(walkR);
        if (walkL != null) armL = armL.add(walkL);
        // The gauntlet arm is raised, and lifted higher for the sky split and the star.
        armR = Champ.mix(armR, new Vec3(150 - jolt, 90, 0), raise);
        foreR = Champ.mix(foreR, new Vec3(30 + jolt * 0.5, 0, 0), raise);
        armR = Champ.mix(armR, new Vec3(172 - jolt, 40, 0),
                Math.max(up, starUp));
        foreR = Champ.mix(foreR, new Vec3(10, 0, 0),
                Math.max(up, starUp));
        armL = Champ.mix(armL, new Vec3(14, 0, 22), raise);
        foreL = Champ.mix(foreL, new Vec3(40, 0, 0), raise);
        // Seated pose: both arms rest forward.
        armR = Champ.mix(armR, new Vec3(38, 0, -6), s);
        foreR = Champ.mix(foreR, new Vec3(42, 0, 0), s);
        armL = Champ.mix(armL, new Vec3(38, 0, 6), s);
        foreL = Champ.mix(foreL, new Vec3(42, 0, 0), s);
        // Copies into effectively final locals: armR and its kin are reassigned above, and a Java
        // lambda can only capture effectively final variables.
        Vec3 aR = armR, aL = armL, fR = foreR, fL = foreL;
        // Fingers sit at -90 and the thumb at 30 when open is 0, so the hand is closed before 202
        // and again after the snap at 710.
        double fingers = -90 * (1 - open), thumb = 30 * (1 - open);
        // Head pitch rises with raise, drops with the snap, drops further for the split and the
        // star, and shifts again when seated.
        double headX = 6 * raise - 4 * snap - 10 * Math.max(up, starUp) - 6 * s;
        double bodyX = -2 * raise + 3 * snap + 6 * s;
        double jaw = 22 * roar;
        return bone -> {
            // While walking, the legs follow the walk cycle.
            if (walk) {
                // The walk cycle takes priority only for leg and shin bones; other bones
                // Champ.walk answers for fall through to the switch.
                Vec3 w = Champ.walk(bone, ph, 22);
                if (w != null && (bone.startsWith("leg") || bone.startsWith("shin"))) {
                    return w;
                }
            }
            switch (bone) {
                case "leg_r", "leg_l", "shin_r", "shin_l" -> {
                    // Standing legs return null, i.e. no rotation. Seated, the thighs turn 88 * s
                    // on x with ±4 * s on z by side, and the shins turn -88 * s.
                    if (s <= 0) {
                        return null;
                    }
                    if (bone.startsWith("leg")) {
                        return new Vec3(88 * s, 0, bone.endsWith("r") ? -4 * s : 4 * s);
                    }
                    return new Vec3(-88 * s, 0, 0);
                }
                case "arm_r" -> {
                    return aR;
                }
                case "arm_l" -> {
                    return aL;
                }
                case "fore_r" -> {
                    return fR;
                }
                case "fore_l" -> {
                    return fL;
                }
                case "fingers_r" -> {
                    return new Vec3(0, 0, fingers);
                }
                case "thumb_r" -> {
                    return new Vec3(0, 0, thumb);
                }
                case "head" -> {
                    return new Vec3(headX, 0, 0);
                }
                case "jaw" -> {
                    return new Vec3(jaw, 0, 0);
                }
                case "body" -> {
                    // Body pitch follows raise, snap and seat, plus a fixed 2 while walking and a
                    // 4 * sin(ph * π) y swing in step with the walk.
                    return new Vec3(bodyX + (walk ? 2 : 0),
                            walk ? 4 * Math.sin(ph * Math.PI) : 0, 0);
                }
                case "cape" -> {
                    return new Vec3(cape, 0, 0);
                }
                case "cape_low" -> {
                    return new Vec3(capeLow, 0, 0);
                }
                default -> {
                    return null;
                }
            }
        };
    }

    // ---- gems and the moon ------------------------------------------------------

    /** Direction the gem plate faces, from two gauntlet anchors. */
    private Vec3 gemFacing(BoxModel.Placement at, BoxModel.Pose pose) {
        // Unit vector from gem_mid to gem_out. Cameras and gem rings use it as the gauntlet
        // plate's normal, so the two anchors must not coincide.
        return titan.anchor("gem_out", at, pose)
                .subtract(titan.anchor("gem_mid", at, pose)).normalize();
    }

    private Vec3 moonAt(float time) {
        // Starts 40 * p behind the target, 30 * p to the side and 210 * p up.
        Vec3 from = tg.add(face.scale(-40 * p)).add(side.scale(30 * p)).add(0, 210 * p, 0);
        Vec3 to = tg.add(0, 58 * p, 0);   // where the moon breaks
        float f = ramp(time, VoidConquerorLayouts.gem(2), VoidConquerorLayouts.moonCrack());
        // f is the fall progress from gem(2) to moonCrack(). The blend 1 - 0.9(1 - f)² - 0.1(1 -
        // f) is 0 at f = 0, 0.725 at f = 0.5 and 1 at f = 1, so the moon covers most of the way
        // early and slows into the break point.
        return Sky.lerp(from, to, 1 - (1 - f) * (1 - f) * 0.9 - 0.1 * (1 - f));
    }

    /** A moon chunk on its arc from the break to its landing spot; k = -1 is the moon's core. */
    private Vec3 chunkAtT(int k, float time) {
        // Every chunk starts from the moon's position at the break tick, so all arcs share one
        // origin.
        Vec3 c = moonAt(VoidConquerorLayouts.moonCrack());
        Vec3 land = k < 0 ? tg.add(0, 6.6 * p, 0)
                // Chunk 0 becomes the seat.
                : k == 0 ? new Vec3(seatOrigin.x, seatG.y, seatOrigin.z)
                : chunkG[k].add(0, 2.4000000000000004 * p, 0);
        // End tick of the arc: moonHit for the core, chunkHit(k) for a chunk.
        int hit = k < 0 ? VoidConquerorLayouts.moonHit() : VoidConquerorLayouts.chunkHit(k);
        float f = ramp(time, VoidConquerorLayouts.moonCrack(), hit);
        // Chunks are first pushed 13.2 * p horizontally toward their landing, so they leave the
        // break already spread out; the core drops with no push.
        Vec3 out = k < 0 ? Vec3.ZERO : land.subtract(c).multiply(1, 0, 1).normalize().scale(13.2 * p);
        Vec3 start = c.add(out);
        // f² makes the fall speed up toward the landing. The sine arc adds up to 10 * p of height
        // at f = 0.5 and none at either end, and only for chunks.
        Vec3 pos = Sky.lerp(start, land, f * f);
        return pos.add(0, Math.sin(Math.PI * f) * 10 * p * (k < 0 ? 0 : 1), 0);
    }

    // ---- figures and fields --------------------------------------------------------

    /** Ash figure layout: x, y, z, kind, size, yaw. */
    private double[] figs() {
        // Computed once on first use and kept. The six-value stride is read by lastFig, ashFigures
        // and the camera.
        if (figs != null) {
            return figs;
        }
        figs = new double[FIGS * 6];
        double r = 39.68 * p;
        for (int i = 0; i < FIGS; i++) {
            double a = 2 * Math.PI * MultiverseLayouts.hash(seed, 700, i);
            // Distance runs from 0.18 to 1 of r (39.68 * p). The square root of the hash spreads
            // figures over the ring's area instead of bunching them at its inner edge.
            double d = r * (0.18 + 0.82 * Math.sqrt(MultiverseLayouts.hash(seed, 701, i)));
            double x = target.x + Math.cos(a) * d, z = target.z + Math.sin(a) * d;
            figs[i * 6] = x;
            figs[i * 6 + 1] = ground(x, z, target.y);
            figs[i * 6 + 2] = z;
            // kind 0, 1 or 2 picks the standing, four-legged or small shape in figure().
            figs[i * 6 + 3] = (int) (MultiverseLayouts.hash(seed, 702, i) * 3);   // kind
            figs[i * 6 + 4] = 1.2 + 0.7 * MultiverseLayouts.hash(seed, 703, i);
            figs[i * 6 + 5] = 2 * Math.PI * MultiverseLayouts.hash(seed, 704, i);
        }
        return figs;
    }

    /** Picks a figure fairly near the strike for the witness shot. */
    private int lastFig() {
        double[] f = figs();
        int best = 0;
        double score = -1;
        for (int i = 0; i < FIGS; i++) {
            // dd is the distance from the target as a fraction of 64 * p, so the 0.45 cut is 28.8
            // * p.
            double dd = Math.hypot(f[i * 6] - target.x, f[i * 6 + 2] - target.z) / (64 * p);
            // Far figures lose 1 from their score, so any figure within the cut beats any beyond
            // it; among near ones the highest salt-705 hash wins. ashFigures uses that same hash
            // to delay each crumble, so the chosen figure is the near one that crumbles last. With
            // no near figure, the best far one is picked.
            double sc = MultiverseLayouts.hash(seed, 705, i) - (dd > 0.45 ? 1 : 0);
            if (sc > score) {
                score = sc;
                best = i;
            }
        }
        return best;
    }

    /** Crystal spike layout: x, y, z, distance 0..1, length, lean angle. */
    private double[] spikes() {
        if (spikes != null) {
            return spikes;
        }
        spikes = new double[SPIKES * 6];
        double r = 30 * p;
        for (int i = 0; i < SPIKES; i++) {
            double a = 2 * Math.PI * MultiverseLayouts.hash(seed, 720, i);
            // Spikes sit between 0.45 and 1 of r (30 * p), leaving the centre clear.
            double d = r * (0.45 + 0.55 * Math.sqrt(MultiverseLayouts.hash(seed, 721, i)));
            double x = target.x + Math.cos(a) * d, z = target.z + Math.sin(a) * d;
            spikes[i * 6] = x;
            spikes[i * 6 + 1] = ground(x, z, target.y);
            spikes[i * 6 + 2] = z;
            spikes[i * 6 + 3] = d / r;                       // radial distance 0..1
            // Length is (2 + 6 * hash) * p times 1.2 - 0.5 * d/r. That factor is 0.975 at the
            // inner edge and 0.7 at the rim, so inner spikes are longer.
            spikes[i * 6 + 4] = (2 + 6 * MultiverseLayouts.hash(seed, 722, i)) * p * (1.2 - 0.5 * d / r);
            spikes[i * 6 + 5] = a;                           // outward lean direction
        }
        return spikes;
    }

    /** Ash tiles on a grid round the strike: x, y, z, distance 0..1. */
    private double[] tiles() {
        if (tiles != null) {
            return tiles;
        }
        // Tiles cover a 60.8 * p disc on a 2.8 * p grid; n = ceil(60.8 / 2.8) = 22 cells each way
        // before the circle test.
        double r = 60.8 * p, s = 2.8 * p;
        List<double[]> pts = new ArrayList<>();
        int n = (int) Math.ceil(r / s);
        for (int i = -n; i <= n; i++) {
            for (int j = -n; j <= n; j++) {
                double dd = Math.sqrt(i * i + j * j) * s;
                if (dd > r) {
                    continue;
                }
                // The grid is anchored to multiples of s rather than to the exact target, so tile
                // edges line up wherever the target falls inside a cell.
                double x = Math.round(target.x / s) * s + i * s;
                double z = Math.round(target.z / s) * s + j * s;
                // Lifted 0.06 above the sampled ground. The fourth value is the distance as a
                // fraction of r, used by the spreading front in ashTiles.
                pts.add(new double[]{x, ground(x, z, target.y) + 0.06, z, dd / r});
            }
        }
        // Flattened to four values per tile in one array for the per-frame loop.
        tiles = new double[pts.size() * 4];
        for (int i = 0; i < pts.size(); i++) {
            System.arraycopy(pts.get(i), 0, tiles, i * 4, 4);
        }
        return tiles;
    }

    // ---- events ------------------------------------------------------------------

    @Override
    protected void onTick(int age) {
        // Each event is matched with age ==, so it fires on exactly one age value. These ages pair
        // with windows in render, pose and camera; shifting one without the others puts sound and
        // picture out of step.
        if (age == 12) {
            FxManager.shake(3, null);
            filmSound(AstralSounds.COSMIC_DRONE, 0.5f, 1f);
            filmSound(SoundEvents.END_PORTAL_SPAWN, 0.45f, 0.8f);
        }
        if (age == 24) {
            filmSound(AstralSounds.TITAN_HORN, 0.5f, 1f);
        }
        if (age == 66) {
            filmSound(AstralSounds.THANOS_EMERGE, 1f, 1f);
            filmSound(SoundEvents.END_PORTAL_FRAME_FILL, 0.4f, 0.6f);
        }
        // Footfall shakes are centred on the cached ground point. Step 0 only shakes; steps 1..5
        // also play the stride sound.
        for (int k = 0; k < 6; k++) {
            if (age == VoidConquerorLayouts.step(k)) {
                FxManager.shake(5, stepAt(k));
                if (k > 0) {
                    filmSound(AstralSounds.THANOS_STRIDE, k % 2 == 0 ? 1.0f : 0.92f, 0.9f);
                }
            }
        }
        if (age == 192) {
            filmSound(SoundEvents.EVOKER_PREPARE_SUMMON, 0.5f, 1f);
        }
        // gem(g) is when a gem fires and gemHit(g) when its effect lands. Each firing plays the
        // shard sound varied by gem index, and each landing flashes in that gem's colour.
        for (int g = 0; g < 6; g++) {
            if (age == VoidConquerorLayouts.gem(g)) {
                filmSound(AstralSounds.THANOS_SHARD, 0.8f + g * 0.08f, 0.9f);
            }
            if (age == VoidConquerorLayouts.gemHit(g)) {
                FxManager.flash(0.3f, GEM[g], null);
            }
        }
        // Gem 0: the void hole, then three portals
        int h0 = VoidConquerorLayouts.gemHit(0);
        if (age == h0) {
            filmSound(AstralSounds.EATER_SUCK, 0.6f, 1f);
        }
        // h0 + 20 is when the hole mound finishes being sucked in (landDraw) and riftPower's burst
        // and shock start.
        if (age == h0 + 20) {
            FxManager.shake(5, holeG);
            filmSound(SoundEvents.GENERIC_EXPLODE.value(), 0.4f, 0.8f);
        }
        for (int q = 0; q < 3; q++) {
            if (age == VoidConquerorLayouts.portalOpen(q)) {
                filmSound(AstralSounds.THANOS_PORTAL, 0.95f + q * 0.06f, 0.9f);
            }
            // Each portal collapses 14 ticks after opening, the same offset landDraw and riftPower
            // use.
            if (age == VoidConquerorLayouts.portalOpen(q) + 14) {
                FxManager.shake(4, portalG[q]);
            }
        }
        // Gem 1: frost and a clock, then the rewind
        int h1 = VoidConquerorLayouts.gemHit(1);
        if (age == h1) {
            filmSound(AstralSounds.GLACIER_CRACKLE, 0.7f, 1f);
        }
        // The clock ticks until the rewind.
        if (age >= h1 && age < VoidConquerorLayouts.rewind() && (age - h1) % 8 == 0) {
            // Ticks every 8 ages from the frost hit up to but not including the rewind. For
            // example, with the rewind 30 after h1, ticks fall at h1, h1 + 8, h1 + 16 and h1 + 24.
            filmSound(AstralSounds.CLOCK_TICK, 0.6f, 0.8f);
        }
        if (age == VoidConquerorLayouts.rewind()) {
            filmSound(AstralSounds.THANOS_REWIND, 1f, 1f);
            FxManager.flash(0.35f, GEM[1], null);
        }
        // rw + 22 is where the rewound mounds freeze over (landDraw) and timePower's frost rings
        // start.
        if (age == VoidConquerorLayouts.rewind() + 22) {
            filmSound(AstralSounds.GLACIER_CRACKLE, 0.9f, 0.8f);
            FxManager.shake(3, holeG);
        }
        // Gem 2: the moon is pulled down, breaks and falls
        if (age == VoidConquerorLayouts.gemHit(2)) {
            filmSound(AstralSounds.THANOS_MOON, 1f, 1f);
        }
        if (age > VoidConquerorLayouts.gemHit(2) && age < VoidConquerorLayouts.moonCrack()) {
            // The rumble grows from 1 to 4 over the moon's descent, shaking on every age between
            // the hit and the crack.
            FxManager.shake(1 + 3 * ramp(age, VoidConquerorLayouts.gemHit(2), VoidConquerorLayouts.moonCrack()),
                    null);
        }
        if (age == VoidConquerorLayouts.moonCrack()) {
            FxManager.flash(0.5f, 0xDDE6FF, null);
            FxManager.shake(8, null);
        }
        for (int c = 0; c < 7; c++) {
            if (age == VoidConquerorLayouts.chunkHit(c)) {
                FxManager.shake(7, chunkG[c]);
            }
        }
        if (age == VoidConquerorLayouts.moonHit()) {
            FxManager.flash(0.85f, 0xDDE6FF, target);
            FxManager.shake(18, target);
            filmSound(AstralSounds.HEAVY_BLAST, 0.5f, 1f);
            filmSound(SoundEvents.GENERIC_EXPLODE.value(), 0.35f, 1f);
        }
        // Gem 3: crystals rise
        if (age == VoidConquerorLayouts.gemHit(3)) {
            FxManager.shake(4, target);
            filmSound(AstralSounds.CRYSTAL_RISE, 0.5f, 1f);
        }
        // Gem 4: two beams swept along the ground
        int h4 = VoidConquerorLayouts.gemHit(4);
        for (int s = 0; s < 2; s++) {
            // Beam s starts 24 ages after the first. It shakes at b + 4, b + 8 … b + 20 (five
            // times) and plays the explosion at b + 8 and b + 16.
            int b = h4 + s * 24;
            if (age == b) {
                filmSound(AstralSounds.BREATH_BEAM, 0.6f + s * 0.1f, 1f);
            }
            if (age > b && age <= b + 20 && (age - b) % 4 == 0) {
                FxManager.shake(4, target);
                if ((age - b) % 8 == 0) {
                    filmSound(SoundEvents.GENERIC_EXPLODE.value(), 0.7f, 0.5f);
                }
            }
        }
        // Gem 5: a wave of rising sparks
        if (age == VoidConquerorLayouts.gemHit(5)) {
            FxManager.shake(5, target);
            filmSound(AstralSounds.ABYSS_WAKE, 0.7f, 1f);
        }
        // The sky splits and bolts fall
        if (age == 594) {
            // 594 is where crackOpen and skySplit start the crack.
            filmSound(AstralSounds.THANOS_SPLIT, 1f, 1f);
            FxManager.shake(6, null);
        }
        for (int b = 0; b < 7; b++) {
            if (age == VoidConquerorLayouts.bolt(b)) {
                filmSound(AstralSounds.THANOS_BOLT, 0.9f + 0.05f * b, 0.9f);
                // Bolt 6 is the caught one: a stronger flash and shake, centred on the stand point
                // instead of a ground target.
                FxManager.flash(b == 6 ? 0.6f : 0.35f, VOIDC, null);
                FxManager.shake(b == 6 ? 9 : 6, b == 6 ? standG : boltG[b]);
            }
        }
        // 646 is the hurl. The caught bolt's fade, the arm's -16 jolt and the hurl beam all start
        // here.
        if (age == 646) {
            FxManager.shake(8, null);
        }
        if (age == 654) {
            // The hurled bolt strikes the crack
            FxManager.flash(0.9f, WHITE, null);
            FxManager.shake(12, null);
            filmSound(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.6f, 0.9f);
        }
        // The gems light one by one, then the snap
        for (int g = 0; g < 6; g++) {
            if (age == VoidConquerorLayouts.light(g)) {
                filmSound(AstralSounds.THANOS_SHARD, 1.5f + g * 0.1f, 0.3f);
            }
        }
        // At 700 snapLight starts brightening the gauntlet. The flash at 710 is the snap itself,
        // and the fading flash over 711..723 is 0.8 * (1 - n/14), e.g. about 0.74 at 711.
        if (age == 700) {
            filmSound(AstralSounds.THANOS_SNAP, 1.0f, 1.0f);
        }
        if (age == 710) {
            FxManager.flash(1f, WHITE, null);
            FxManager.shake(16, null);
            filmSound(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.5f, 0.6f);
        }
        if (age > 710 && age < 724) {
            FxManager.flash(0.8f * (1 - (age - 710) / 14f), WHITE, null);
        }
        if (age == 714) {
            filmSound(AstralSounds.THANOS_ASH, 1.0f, 0.9f);
        }
        if (age == 764) {
            filmSound(AstralSounds.THANOS_COLLAPSE, 1.0f, 1.0f);
        }
        // Rumble while the star shrinks and is thrown, rising from 2 to 8 over ages 799..811.
        if (age > 798 && age < 812) {
            FxManager.shake(2 + 6 * ramp(age, 798, 812), null);
        }
        // 820: the star lands. The mushroom, the blast rubble, the last ruin hit and blastLight
        // all key on this tick.
        if (age == 820) {
            FxManager.flash(1f, 0xF0DCFF, target);
            FxManager.shake(24, target);
            filmSound(AstralSounds.HEAVY_BLAST, 0.4f, 1.0f);
            filmSound(SoundEvents.GENERIC_EXPLODE.value(), 0.3f, 1.0f);
        }
        // A tinted after-flash fading over ages 821..829.
        if (age > 820 && age < 830) {
            FxManager.flash(0.7f * (1 - (age - 820) / 10f), 0xC890FF, null);
        }
        // Dawn, and the titan takes the seat
        if (age == 846) {
            filmSound(AstralSounds.THANOS_DAWN, 1.0f, 1.0f);
        }
        // 868 is where sit() reaches 1.
        if (age == 868) {
            filmSound(AstralSounds.THANOS_STRIDE, 0.8f, 0.6f);
            FxManager.shake(3, seatG);
        }
        // The titan fades to dust, then the rift closes
        if (age == 900) {
            // 900 starts the top-down clip in render and the dust in fadeDust.
            filmSound(AstralSounds.THANOS_ASH, 0.8f, 0.8f);
        }
        if (age == 928) {
            // 928 is when render's clip has reached the feet; here() ends at 929.
            filmSound(SoundEvents.BEACON_DEACTIVATE, 0.4f, 0.6f);
        }
    }

    @Override
    public String caption(float time) {
        String c = "caption.astralordnance.void_conqueror_";
        if (time < 88) {
            return "caption.astralordnance.rift_opening";
        }
        if (time < 192) {
            return c + "arrives";
        }
        if (time < 214) {
            return c + "gauntlet";
        }
        if (time < VoidConquerorLayouts.shardsEnd()) {
            // Between 214 and shardsEnd the key carries the gem number from shardOf, shard_0 to
            // shard_5.
            return c + "shard_" + shardOf(time);
        }
        if (time < 646) {
            return c + "skysplit";
        }
        if (time < 660) {
            return c + "hurl";
        }
        if (time < 700) {
            return c + "stillness";
        }
        if (time < 750) {
            return c + "snap";
        }
        if (time < 764) {
            return c + "silence";
        }
        if (time < 798) {
            return c + "star";
        }
        if (time < 846) {
            return c + "collapse";
        }
        if (time < 900) {
            return c + "sunrise";
        }
        return c + "fades";
    }

    /** The last gem fired by this time. */
    private static int shardOf(float time) {
        // Counts down from gem 5 and returns the first gem already fired. Gem 0 is the fallback
        // and needs no test; this also covers every time before gem(1).
        for (int g = 5; g > 0; g--) {
            if (time >= VoidConquerorLayouts.gem(g)) {
                return g;
            }
        }
        return 0;
    }

    // ---- camera --------------------------------------------------------------------

    @Override
    public CameraShot camera(float time) {
        // Returns null before tick 8; every later shot uses the same filmBlend factor.
        if (time < 8) {
            return null;
        }
        // filmBlend is given the fixed ticks 8, 14 and 20.
        float blend = filmBlend(time, 8, 14, 20);
        double tall = 34 * p;
        // The first two shots need no titan, so placement and pose are built only once past tick
        // 102.
        if (time < 62) {
            // Establishing shot toward the descending ship
            float drift = ramp(time, 8, 62);
            Vec3 pos = clearOfGround(tg.add(dh.scale(-70 * p))
                    .add(side.scale((26 - 10 * drift) * p))
                    .add(0, 6 * p, 0), 2);
            Vec3 look = Sky.lerp(tg.add(0, 30 * p, 0), shipAt(time), 0.55 + 0.2 * drift);
            return CameraShot.look(pos, look, blend);
        }
        if (time < 102) {
            // The gate opening
            float drift = ramp(time, 62, 102);
            Vec3 pos = clearOfGround(gateG.add(face.scale((58 - 8 * drift) * p))
                    .add(side.scale(16 * p)).add(0, 3 * p, 0), 2);
            return CameraShot.look(pos, gateC.add(0, (4 + 8 * drift) * p, 0), blend);
        }
        BoxModel.Placement at = placement(time);
        BoxModel.Pose pose = pose(time);
        // Before the third footfall: a low shot from where he will stop, aimed 0.62 of his height
        // above the feet.
        if (time < VoidConquerorLayouts.step(3)) {
            // Low shot from the stand point as he approaches
            Vec3 pos = clearOfGround(standG.add(face.scale(4 * p))
                    .add(side.scale(-9 * p)).add(0, 1.5, 0), 1.2);
            return CameraShot.look(pos, feet(time).add(0, tall * 0.62, 0), blend);
        }
        if (time < 192) {
            // Side tracking shot of the walk
            Vec3 f = feet(time);
            Vec3 pos = clearOfGround(f.add(side.scale(-46 * p))
                    .add(face.scale(16 * p)).add(0, 7 * p, 0), 3);
            return CameraShot.look(pos, f.add(0, tall * 0.45, 0), blend);
        }
        if (time < 214) {
            // Push in on the chest as the gauntlet rises
            float push = smooth(ramp(time, 192, 214));
            Vec3 chest = titan.anchor("chest", at, pose);
            Vec3 fist = titan.anchor("fist", at, pose);
            Vec3 pos = chest.add(face.scale((44 - 14 * push) * p))
                    .add(side.scale(12 * p)).add(0, -10 * p, 0);
            return CameraShot.look(clearOfGround(pos, 2), Sky.lerp(chest.add(0, 4 * p, 0),
                    fist, 0.5 + 0.3 * push), blend);
        }
        if (time < VoidConquerorLayouts.shardsEnd()) {
            // Each gem window opens with a 9-tick close-up while the gem lights, then hands over
            // to powerShot for its effect.
            int g = shardOf(time);
            float tg0 = time - VoidConquerorLayouts.gem(g);
            if (tg0 < 9) {
                // Close-up on the gem as it lights
                Vec3 n = gemFacing(at, pose);
                Vec3 mid = titan.anchor("gem_mid", at, pose);
                Vec3 gem = titan.anchor("gem_" + g, at, pose);
                // The camera sits 7.5 * p out along the plate normal, closing to 6 * p over the 9
                // ticks, and looks halfway between the plate centre and the lit gem.
                Vec3 pos = mid.add(n.scale((7.5 - 1.5 * tg0 / 9) * p))
                        .add(side.scale(1.2 * p)).add(0, -1.5 * p, 0);
                return CameraShot.look(pos, Sky.lerp(mid, gem, 0.5), blend);
            }
            return powerShot(g, time, at, pose, blend);
        }
        if (time < 612) {
            // Looking up past the titan's head toward the sky crack
            float drift = ramp(time, VoidConquerorLayouts.shardsEnd(), 612);
            Vec3 head = titan.anchor("crown", at, pose);
            Vec3 pos = clearOfGround(standG.add(face.scale((62 - 6 * drift) * p))
                    .add(side.scale(-24 * p)).add(0, 2 * p, 0), 1.5);
            // Aims 30% to 40% of the way from the crown to the crack's middle point.
            return CameraShot.look(pos, Sky.lerp(head, crack[CRACK / 2], 0.30 + 0.1 * drift), blend);
        }
        if (time < VoidConquerorLayouts.bolt(6)) {
            // Wide shot while the bolts fall
            float drift = ramp(time, 612, VoidConquerorLayouts.bolt(6));
            Vec3 pos = clearOfGround(standG.add(face.scale(78 * p))
                    .add(side.scale((40 - 20 * drift) * p))
                    .add(0, 26 * p, 0), 4);
            return CameraShot.look(pos, standG.add(face.scale(10 * p)).add(0, 18 * p, 0), blend);
        }
        if (time < 660) {
            // The caught bolt and the hurl back into the crack
            Vec3 fist = titan.anchor("fist", at, pose);
            Vec3 pos = clearOfGround(standG.add(face.scale(30 * p))
                    .add(side.scale(14 * p)).add(0, 4 * p, 0), 2);
            return CameraShot.look(pos, Sky.lerp(fist, crack[CRACK / 2], 0.25), blend);
        }
        if (time < 700) {
            // Pushing in on the gems before the snap
            float push = smooth(ramp(time, 660, 700));
            Vec3 n = gemFacing(at, pose);
            Vec3 mid = titan.anchor("gem_mid", at, pose);
            Vec3 pos = mid.add(n.scale((8 - 2.5 * push) * p))
                    .add(side.scale((2 - 1.5 * push) * p)).add(0, -1 * p, 0);
            return CameraShot.look(pos, mid, blend);
        }
        if (time < 726) {
            // Pulling back from the fist after the snap
            Vec3 n = gemFacing(at, pose);
            Vec3 fist = titan.anchor("fist", at, pose);
            float pull = smooth(ramp(time, 710, 726));
            Vec3 pos = fist.add(n.scale((7 + 12 * pull) * p)).add(side.scale(3 * p))
                    .add(0, -3 * p, 0);
            // Pulls back from 7 * p to 19 * p along the plate normal as pull goes 0 to 1 over
            // 710..726.
            return CameraShot.look(pos, fist.add(0, -1.5 * p * pull, 0), blend);
        }
        if (time < 748) {
            // Behind one figure, looking toward the titan as it turns to ash
            float drift = ramp(time, 726, 748);
            double[] f = figs();
            // lastFig picks a near figure that crumbles late, so it keeps standing through much of
            // this 726..748 shot.
            int last = lastFig();
            Vec3 fig = new Vec3(f[last * 6], f[last * 6 + 1], f[last * 6 + 2]);
            // toward is flattened to the ground plane before normalising. across is it turned 90°
            // on the ground, used to offset the camera sideways.
            Vec3 toward = standG.subtract(fig);
            toward = new Vec3(toward.x, 0, toward.z).normalize();
            Vec3 across = new Vec3(-toward.z, 0, toward.x);
            Vec3 pos = clearOfGround(fig.subtract(toward.scale((6 + 3 * drift) * p))
                    .add(across.scale(2.5 * p)).add(0, 1.6 * p, 0), 1);
            return CameraShot.look(pos, Sky.lerp(fig.add(0, 1.5 * p, 0),
                    standG.add(0, 14 * p, 0), 0.25 + 0.2 * drift), blend);
        }
        if (time < 764) {
            // Wide shot over the ash
            float drift = ramp(time, 748, 764);
            Vec3 pos = clearOfGround(tg.add(face.scale(80 * p))
                    .add(side.scale((46 - 10 * drift) * p))
                    .add(0, (40 + 6 * drift) * p, 0), 6);
            return CameraShot.look(pos, Sky.lerp(tg, standG, 0.3).add(0, 4 * p, 0), blend);
        }
        if (time < 798) {
            // Side view of the star forming
            float drift = ramp(time, 764, 798);
            Vec3 pos = clearOfGround(tg.add(side.scale((-96 + 10 * drift) * p))
                    .add(face.scale(34 * p)).add(0, 5 * p, 0), 3);
            return CameraShot.look(pos, Sky.lerp(starC, standG.add(0, 20 * p, 0), 0.35), blend);
        }
        if (time < 812) {
            // Close on the star before the throw
            float drift = ramp(time, 798, 812);
            // Close on the star from beside and below it; no clearOfGround is applied to this
            // shot.
            Vec3 pos = starC.add(side.scale((-66 + 10 * drift) * p))
                    .add(face.scale(24 * p)).add(0, -20 * p, 0);
            return CameraShot.look(pos, starC.add(0, -4 * p * drift, 0), blend);
        }
        if (time < 846) {
            // Wide shot of the blast
            float drift = ramp(time, 812, 846);
            Vec3 pos = clearOfGround(tg.add(face.scale((190 + 20 * drift) * p))
                    .add(side.scale((70 - 20 * drift) * p))
                    .add(0, (14 + 22 * drift) * p, 0), 4);
            return CameraShot.look(pos, tg.add(0, (24 + 46 * smooth(drift)) * p, 0), blend);
        }
        if (time < 882) {
            // Dawn: side view of the titan taking the seat
            float drift = ramp(time, 846, 882);
            Vec3 pos = clearOfGround(standG.add(side.scale((-74 + 6 * drift) * p))
                    .add(dh.scale(30 * p)).add(0, 14 * p, 0), 3);
            return CameraShot.look(pos, Sky.lerp(seatG.add(0, 12 * p, 0), tg.add(0, 30 * p, 0), 0.2), blend);
        }
        // Rising shot over the seat toward the sun
        float drift = ramp(time, 882, 940);
        // The last shot rises and backs off over 882..940, looking 62% of the way from the seat
        // toward a point 36 * p out along the sun direction.
        Vec3 pos = clearOfGround(seatG.add(dh.scale((44 + 14 * drift) * p))
                .add(side.scale((22 - 4 * drift) * p))
                .add(0, (46 + 10 * drift) * p, 0), 4);
        return CameraShot.look(pos, Sky.lerp(seatG.add(0, 10 * p, 0), tg.add(sunDir().scale(36 * p)), 0.62), blend);
    }

    /** Shots for each gem power. */
    private CameraShot powerShot(int g, float time, BoxModel.Placement at, BoxModel.Pose pose, float blend) {
        // drift runs from this gem's hit to the next gem's firing; each case splits its window
        // further on the power's own beats.
        float drift = ramp(time, VoidConquerorLayouts.gemHit(g), VoidConquerorLayouts.gem(g + 1));
        switch (g) {
            case 0 -> {
                // Case 0 switches to the portals two ticks before the first portal opens.
                if (time < VoidConquerorLayouts.portalOpen(0) - 2) {
                    // The void hole
                    Vec3 pos = clearOfGround(holeG.add(face.scale(22 * p))
                            .add(side.scale((-14 + 6 * drift) * p)).add(0, 5 * p, 0), 2);
                    return CameraShot.look(pos, holeG.add(dh.scale(6 * p)).add(0, 5 * p, 0), blend);
                }
                // The three portals
                float d2 = ramp(time, VoidConquerorLayouts.portalOpen(0) - 2, VoidConquerorLayouts.gem(1));
                // Average of the three portal points.
                Vec3 mid = portalG[0].add(portalG[1]).add(portalG[2]).scale(1 / 3.0);
                Vec3 pos = clearOfGround(mid.add(face.scale(34 * p))
                        .add(side.scale((24 - 8 * d2) * p)).add(0, 15 * p, 0), 3);
                return CameraShot.look(pos, mid.add(0, 2 * p, 0), blend);
            }
            case 1 -> {
                // Case 1 switches to the rewind one tick early.
                if (time < VoidConquerorLayouts.rewind() - 1) {
                    // The frost and the clock
                    Vec3 pos = clearOfGround(frostG.add(face.scale(30 * p))
                            .add(side.scale((18 - 6 * drift) * p)).add(0, 12 * p, 0), 2);
                    return CameraShot.look(pos, frostG.add(0, 4 * p, 0), blend);
                }
                // The rewind over the hole and portals
                float d2 = ramp(time, VoidConquerorLayouts.rewind() - 1, VoidConquerorLayouts.gem(2));
                Vec3 pos = clearOfGround(holeG.add(face.scale(52 * p))
                        .add(side.scale((30 - 6 * d2) * p)).add(0, (30 + 4 * d2) * p, 0), 2);
                return CameraShot.look(pos, Sky.lerp(holeG, portalG[1], 0.3).add(0, 4 * p, 0), blend);
            }
            case 2 -> {
                if (time < VoidConquerorLayouts.moonCrack()) {
                    // The moon coming down
                    float d2 = ramp(time, VoidConquerorLayouts.gemHit(2), VoidConquerorLayouts.moonCrack());
                    Vec3 pos = clearOfGround(tg.add(face.scale((96 - 10 * d2) * p))
                            .add(side.scale(-40 * p)).add(0, 3 * p, 0), 2);
                    return CameraShot.look(pos, Sky.lerp(moonAt(time),
                            standG.add(0, 20.4 * p, 0), 0.3), blend);
                }
                // Case 2 follows the falling core until two ticks after it lands, then backs off
                // and tilts up over the impact.
                if (time < VoidConquerorLayouts.moonHit() + 2) {
                    // Following the core down
                    Vec3 pos = clearOfGround(tg.add(face.scale(70 * p))
                            .add(side.scale(26 * p)).add(0, 6 * p, 0), 2);
                    return CameraShot.look(pos, Sky.lerp(chunkAtT(-1, time), tg, 0.45), blend);
                }
                float d2 = ramp(time, VoidConquerorLayouts.moonHit(), VoidConquerorLayouts.gem(3));
                Vec3 pos = clearOfGround(tg.add(face.scale((82 + 10 * d2) * p))
                        .add(side.scale(-36 * p)).add(0, 7 * p, 0), 2);
                return CameraShot.look(pos, tg.add(0, (16 + 20 * d2) * p, 0), blend);
            }
            case 3 -> {
                // The crystal field
                Vec3 pos = clearOfGround(tg.add(face.scale(44 * p))
                        .add(side.scale((-30 + 14 * drift) * p))
                        .add(0, (16 - 4 * drift) * p, 0), 3);
                return CameraShot.look(pos, tg.add(0, 3 * p, 0), blend);
            }
            case 4 -> {
                // s picks the beam: 0 until two ticks before the second beam starts at gemHit(4) +
                // 24.
                int s = time < VoidConquerorLayouts.gemHit(4) + 24 - 2 ? 0 : 1;
                // hit is the beam's current point from beamF, the same point beamPower draws
                // before snapping it to the ground.
                Vec3 hit = Sky.lerp(beamA[s], beamB[s], VoidConquerorLayouts.beamF(time, s));
                if (s == 0) {
                    Vec3 pos = clearOfGround(tg.add(face.scale(58 * p))
                            .add(side.scale((-30 + 20 * drift) * p)).add(0, 9 * p, 0), 2);
                    return CameraShot.look(pos, Sky.lerp(hit, feet(time)
                            .add(0, 27.200000000000003 * p, 0), 0.35), blend);
                }
                float d2 = ramp(time, VoidConquerorLayouts.gemHit(4) + 24 - 2, VoidConquerorLayouts.gem(5));
                Vec3 pos = clearOfGround(tg.add(face.scale(50 * p))
                        .add(side.scale((40 - 12 * d2) * p)).add(0, 24 * p, 0), 3);
                return CameraShot.look(pos, Sky.lerp(hit, tg, 0.4), blend);
            }
            default -> {
                // The wave of sparks round the strike
                Vec3 pos = clearOfGround(tg.add(face.scale(52 * p))
                        .add(side.scale(22 * p)).add(0, (20 + 6 * drift) * p, 0), 6);
                return CameraShot.look(pos, Sky.lerp(tg, standG, 0.35).add(0, 6 * p, 0), blend);
            }
        }
    }

    // ---- render -------------------------------------------------------------------

    @Override
    public void render(Draw d, float time) {
        // The ruin field is laid once, on the first frame, from the ground sampler; later frames
        // reuse it.
        if (!ruinLaid) {
            ruinLaid = true;
            ruin.lay((x, z) -> ground(x, z, target.y));
        }
        // The backdrop and sky tints are drawn before any begin/end pass.
        Sky.space(d, spaceA(time), seed);
        // Grey sky after the snap, warm sky at dawn
        float dawn = smooth(ramp(time, 846, 906));
        // The grey tint rises over 716..760 and is cancelled as dawn rises. The warm tint rises
        // with dawn over 846..906 and fades over 924..940.
        float grey = smooth(ramp(time, 716, 760)) * (1 - dawn);
        Toon.sky(d, 0x8A8A90, 0.55f * grey);
        Toon.sky(d, 0xFF9A5A, 0.32f * dawn * (1 - smooth(ramp(time, 924, 940))));
        float ro = riftOpen(time);
        if (ro > 0.01f) {
            d.portal(skyRift, Sky.DOWN, 76 * p * ro, time, VOID);
        }
        float go = gateOpen(time);
        if (go > 0.01f) {
            d.portal(gateC, face, 21 * p * go, time, VOID);
        }
        // The void hole and the portals; the rewind briefly reopens them
        int h0 = VoidConquerorLayouts.gemHit(0);
        // The hole opens over h0 + 2..h0 + 8 and shuts over h0 + 22..h0 + 32. rwO reopens it at
        // the rewind, over rw..rw + 4, and closes it over rw + 16..rw + 22; max takes the larger.
        float holeO = smooth(ramp(time, h0 + 2, h0 + 6 + 2)) * (1 - smooth(ramp(time, h0 + 20 + 2, h0 + 20 + 12)));
        float rwO = smooth(ramp(time, VoidConquerorLayouts.rewind(), VoidConquerorLayouts.rewind() + 4))
                * (1 - smooth(ramp(time, VoidConquerorLayouts.rewind() + 22 - 6, VoidConquerorLayouts.rewind() + 22)));
        holeO = Math.max(holeO, rwO);
        if (holeO > 0.01f) {
            d.portal(holeG.add(0, 0.4, 0), Draw.UP, 9 * p * holeO, time, GEM[0]);
        }
        for (int q = 0; q < 3; q++) {
            int o = VoidConquerorLayouts.portalOpen(q);
            // Each portal opens over o..o + 5 and shuts over o + 16..o + 24. The rewind reopens
            // all three, and the middle portal uses the void colour.
            float po = smooth(ramp(time, o, o + 5)) * (1 - smooth(ramp(time, o + 14 + 2, o + 14 + 10)));
            po = Math.max(po, rwO);
            if (po > 0.01f) {
                d.portal(portalG[q].add(0, 0.4, 0), Draw.UP, 6.3 * p * po, time,
                        q == 1 ? VOID : GEM[0]);
            }
        }
        boolean on = here(time);
        // Placement and pose are built once per frame and shared by the titan render, the gem
        // effects and fadeDust.
        BoxModel.Placement at = placement(time);
        BoxModel.Pose pose = pose(time);
        // SOLID pass: the ship, ground effects, figures, ash wall, seat and all rubble.
        d.begin(Draw.Mode.SOLID, true);
        if (ro > 0.05f) {
            warship(d, shipAt(time), time);
        }
        landDraw(d, time);
        frozen(d, time);
        crystals(d, time);
        ashFigures(d, time);
        ashWall(d, time);
        seatDraw(d, time);
        // Footfall debris
        for (int k = 0; k < 6; k++) {
            // Each rubble call passes the time since its event, which is negative before the event
            // happens.
            Sky.rubble(d, stepAt(k), time - VoidConquerorLayouts.step(k), 34, Quality.count(14), 26 * p, 0.7 * p,
                    BLUE_DUST, light, seed + k * 5);
        }
        // Moon impact debris
        float tm = time - VoidConquerorLayouts.moonHit();
        // tm is also reused for the moon mushroom further down.
        Sky.rubble(d, tg, tm, 90, Quality.count(60), 200 * p, 1.8 * p, BLUE_DUST, light, seed + 77);
        // The moon impact throws two layers: blue dust, then ground blocks in the land palette one
        // tick later.
        Sky.rubble(d, tg, tm - 1, 80, 50, 150 * p, 2.4 * p, land, light, seed + 70);
        Sky.rubble(d, holeG, time - h0 - 20, 50, Quality.count(20), 50 * p, 1.0 * p, BLUE_DUST, light, seed + 78);
        for (int c = 1; c < 7; c++) {
            Sky.rubble(d, chunkG[c], time - VoidConquerorLayouts.chunkHit(c), 50, Quality.count(22), 70 * p, 1.1 * p,
                    MOON_DUST, light, seed + 80 + c);
        }
        Sky.rubble(d, seatG, time - VoidConquerorLayouts.chunkHit(0), 40, Quality.count(14), 40 * p, 0.9 * p,
                MOON_DUST, light, seed + 80);
        Sky.rubble(d, moonAt(VoidConquerorLayouts.moonCrack()), time - VoidConquerorLayouts.moonCrack(), 60,
                Quality.count(40), 220 * p, 2.2 * p, MOON_DUST, light, seed + 79);
        for (int b = 0; b < 6; b++) {
            Sky.rubble(d, boltG[b], time - VoidConquerorLayouts.bolt(b), 40, Quality.count(16), 50 * p, 0.9 * p,
                    BLUE_DUST, light, seed + 90 + b);
        }
        float tb = time - 820;
        // Final blast rubble: rock, then two land layers one and three ticks later.
        Sky.rubble(d, tg, tb, 56, Quality.count(80), 280 * p, 1.6 * p, ROCK, light, seed + 99);
        Sky.rubble(d, tg, tb - 1, 90, 110, 220 * p, 2.2 * p, land, light, seed + 98);
        Sky.rubble(d, tg, tb - 3, 100, 40, 160 * p, 4.2 * p, land, light, seed + 97);
        for (int c = 1; c < 7; c++) {
            Sky.rubble(d, chunkG[c], time - VoidConquerorLayouts.chunkHit(c) - 1, 50, 18, 60 * p, 1.3 * p, land,
                    light, seed + 180 + c);
        }
        d.end();
        // A separate SOLID pass for the ruin field.
        d.begin(Draw.Mode.SOLID, true);
        ruin.solid(d, time);
        d.end();
        if (on) {
            // From 900 the model is clipped away from the top down.
            float fade = ramp(time, 900, 928);
            // The clip plane starts 2 * p above the crown and slides down to 1 below the feet as
            // fade goes 0 to 1. This is the same height law fadeDust uses to place its dust.
            if (fade > 0) {
                Vec3 o = feet(time);
                double crown = titan.anchor("crown", at, pose).y + 2 * p;
                double foot = o.y - 1;
                d.clip(new Vec3(o.x, crown - (crown - foot) * fade, o.z), Sky.DOWN);
            }
            titan.render(d, at, light, pose);
            d.unclip();
        }
        moonDraw(d, time);
        if (tm >= 0) {
            // Moon-impact mushroom with the blue and dust ramps, from moonHit on.
            Mushroom.blocky(d, tg, tm, 62, 8 * 2.6 * p, Toon.BLUE_RAMP, Toon.DUST_RAMP,
                    1.0, light, seed + 31, 1.0);
        }
        // Dust bursts at chunk landings, bolt strikes and footfalls
        for (int c = 1; c < 7; c++) {
            float t = time - VoidConquerorLayouts.chunkHit(c);
            if (t >= 0 && t < 40) {
                Toon.burst(d, chunkG[c], t, 40, 2.5 * 2.64 * p, Quality.count(16), Toon.DUST, light, seed + 120 + c);
            }
        }
        for (int b = 0; b < 6; b++) {
            float t = time - VoidConquerorLayouts.bolt(b);
            if (t >= 0 && t < 30) {
                Toon.burst(d, boltG[b], t, 30, 2.5 * 2.4 * p, Quality.count(12), Toon.DUST, light, seed + 140 + b);
            }
        }
        for (int k = 0; k < 6; k++) {
            float t = time - VoidConquerorLayouts.step(k);
            if (t >= 0 && t < 30) {
                Toon.burst(d, stepAt(k), t, 30, 2 * 2.0 * p, Quality.count(8), Toon.DUST, light, seed + 60 + k);
            }
        }
        // The final blast's mushroom cloud
        if (tb >= 0) {
            // The final blast's cloud uses the violet ramps.
            Mushroom.blocky(d, tg, tb, 150, 34.8 * p, VIOLET_RAMP, VIOLET_DUST,
                    1.0, light, seed + 41, 1.15);
        }
        // The ash tiles open their own ALPHA pass.
        ashTiles(d, time);
        // ADD pass for everything that glows: sun, ship lights, gate glow, titan and gem lights,
        // footfall rings, the ten power effects, the blast light and the ruin glow.
        d.begin(Draw.Mode.ADD, true);
        sun(d, time);
        if (ro > 0.05f) {
            shipLights(d, shipAt(time), time, ro);
        }
        if (go > 0.05f) {
            MultiverseFx.glow(d, gateC, 32 * 1.05 * p, VOID, 0.25f * go);
        }
        if (on) {
            titanLights(d, at, pose, time);
        }
        for (int k = 0; k < 6; k++) {
            // Footfall shock rings alternate between two colours by step index.
            shock(d, stepAt(k), time - VoidConquerorLayouts.step(k), 26, 30 * p, k % 2 == 0 ? 0xB8C8FF : VOIDC);
        }
        // Power effects are gated by here(); each one also limits itself to its own tick window.
        if (on) {
            riftPower(d, at, pose, time);
            timePower(d, at, pose, time);
            gravityPower(d, at, pose, time);
            crystalPower(d, at, pose, time);
            beamPower(d, at, pose, time);
            soulPower(d, at, pose, time);
            skySplit(d, at, pose, time);
            snapLight(d, at, pose, time);
            starPower(d, at, pose, time);
            fadeDust(d, at, pose, time);
        }
        blastLight(d, time);
        ruin.glow(d, time);
        d.end();
    }

    // ---- warship -------------------------------------------------------------

    /** The warship: hull stations taper toward the stern, a deck stack climbs to a mast,
     *  wings and engines stick out. */
    private void warship(Draw d, Vec3 c, float time) {
        // All sizes are fractions of s = 100 * p, laid out along X = face, with the prow at +X,
        // and Z = side.
        double s = 100 * p;
        Vec3 X = face, Z = side;
        // Hull stations: beam and height shrink toward the stern
        for (int k = 0; k < 7; k++) {
            // Seven stations from -0.42 s to +0.42 s. The Z term shrinks from 0.28 s to 0.10 s and
            // the height term from 0.07 s to 0.046 s at k = 6.
            double along = (k - 3) * s * 0.14;
            double w = s * (0.28 - 0.03 * k), h = s * (0.07 - 0.004 * k);
            d.box(c.add(X.scale(along)), X.scale(s * 0.075), Draw.UP.scale(h), Z.scale(w),
                    k % 2 == 0 ? HULL : HULL2, light);
            // Belly keel tapering with the station
            d.box(c.add(X.scale(along)).add(0, -h * 1.6, 0), X.scale(s * 0.07),
                    Draw.UP.scale(h * 0.6), Z.scale(w * 0.7), HULL, light);
        }
        // Prow spike
        d.box(c.add(X.scale(s * 0.58)), X.scale(s * 0.1), Draw.UP.scale(s * 0.03), Z.scale(s * 0.05), HULL3, light);
        // Deck stack, climbing aft
        for (int k = 0; k < 4; k++) {
            // Four deck tiers, each 0.06 s higher, 0.04 s further aft and 0.035 s narrower than
            // the last.
            double w = s * (0.18 - k * 0.035);
            d.box(c.add(X.scale(-s * (0.12 + k * 0.04))).add(0, s * (0.09 + k * 0.06), 0),
                    X.scale(s * (0.20 - k * 0.035)), Draw.UP.scale(s * 0.03), Z.scale(w),
                    k % 2 == 0 ? HULL2 : HULL3, light);
        }
        d.box(c.add(X.scale(-s * 0.30)).add(0, s * 0.36, 0), X.scale(s * 0.035),
                Draw.UP.scale(s * 0.09), Z.scale(s * 0.012), HULL3, light);   // mast
        // Wings, fins and engines on both sides
        for (int q = -1; q <= 1; q += 2) {
            // q = -1 and +1 mirror every part across the centre line.
            d.box(c.add(Z.scale(q * s * 0.30)).add(X.scale(-s * 0.15)), X.scale(s * 0.22),
                    Draw.UP.scale(s * 0.012), Z.scale(s * 0.09), HULL3, light);
            d.box(c.add(Z.scale(q * s * 0.40)).add(X.scale(-s * 0.26)).add(0, -s * 0.04, 0),
                    X.scale(s * 0.06), Draw.UP.scale(s * 0.08), Z.scale(s * 0.012), HULL2, light);
            for (int e = 0; e < 2; e++) {
                d.box(c.add(X.scale(-s * 0.48)).add(Z.scale(q * s * (0.08 + e * 0.12))),
                        X.scale(s * 0.05), Draw.UP.scale(s * 0.05), Z.scale(s * 0.05), HULL, light);
            }
        }
        // Four deck turrets, each with twin barrels
        for (int g = 0; g < 4; g++) {
            // Turrets sit from 0.10 s to 0.40 s forward; each has two barrels ±0.01 s to the side.
            Vec3 gp = c.add(X.scale(s * (0.10 + g * 0.10))).add(0, s * 0.075, 0);
            d.box(gp, X.scale(s * 0.02), Draw.UP.scale(s * 0.015), Z.scale(s * 0.02), HULL3, light);
            for (int q = -1; q <= 1; q += 2) {
                d.box(gp.add(X.scale(s * 0.04)).add(Z.scale(q * s * 0.01)),
                        X.scale(s * 0.04), Draw.UP.scale(s * 0.004), Z.scale(s * 0.004), HULL, light);
            }
        }
    }

    /** ADD pass for the ship: engines, window lights, mast beacon. */
    private void shipLights(Draw d, Vec3 c, float time, float a) {
        // Uses the same s, X and Z as warship so the lights line up with the hull; a scales every
        // alpha by the rift opening.
        double s = 100 * p;
        Vec3 X = face, Z = side;
        // Engine rings and exhaust glow
        for (int q = -1; q <= 1; q += 2) {
            for (int e = 0; e < 2; e++) {
                // Engine rings at -0.54 s, just aft of the engine boxes at -0.48 s, with the
                // exhaust glow further aft.
                Vec3 eng = c.add(X.scale(-s * 0.54)).add(Z.scale(q * s * (0.08 + e * 0.12)));
                MultiverseFx.ringTurned(d, eng, X, 0, s * 0.045, VOID, 0.9f * a, 0);
                MultiverseFx.glow(d, eng.add(X.scale(-s * 0.04)), s * 0.12, VOID, 0.5f * a);
            }
        }
        // Flickering window lights along both flanks
        for (int k = 0; k < 10; k++) {
            for (int q = -1; q <= 1; q += 2) {
                // Ten windows per side from -0.36 s to +0.36 s. The inset 0.25 - 0.02 |k - 4.5|
                // pulls the end ones in (0.16 s at k = 0, 0.24 s mid-ship), following the
                // narrowing hull.
                Vec3 w = c.add(X.scale((k - 4.5) * s * 0.08))
                        .add(Z.scale(q * s * (0.25 - 0.02 * Math.abs(k - 4.5))))
                        .add(0, s * 0.02, 0);
                MultiverseFx.cube(d, w.x, w.y, w.z, s * 0.008,
                        (k + q) % 3 == 0 ? VOIDC : VOID, a * (0.5f + 0.5f * (float) Math.sin(time * 0.2 + k)));
            }
        }
        // Mast beacon at the mast's fore-aft position, 0.46 s up, blinking on a 0.3 rad per tick
        // sine.
        MultiverseFx.glow(d, c.add(X.scale(-s * 0.30)).add(0, s * 0.46, 0), s * 0.03,
                0xFF4040, a * (0.5f + 0.5f * (float) Math.sin(time * 0.3)));
    }

    // ---- gems ----------------------------------------------------------------

    /** Per-gem light intensity (soft glow) and flare (core flash) at 0..1. */
    private float[] gemLight(int g, float time) {
        // Before gem g fires, its glow follows the gauntlet raise, from 0.15 up to 0.35. After
        // firing it holds 0.55, and the flare is a half sine over 26 ticks that peaks 13 ticks in.
        float raised = smooth(ramp(time, 192, 206));
        float t = time - VoidConquerorLayouts.gem(g);
        float lit = t >= 0 ? 0.55f : 0.15f + 0.2f * raised;
        float flare = t >= 0 && t < 26 ? (float) Math.sin(Math.PI * Math.min(1, t / 26f)) : 0;
        if (time >= 654) {   // the gems go dark, then relight one by one
            float dark = smooth(ramp(time, 654, 660));
            float tl = time - VoidConquerorLayouts.light(g);
            // From 654 the old level blends into 0.08 until light(g), then into 0.85. The flare is
            // replaced by a 14-tick half sine from light(g), so any earlier flare is dropped.
            lit = lit * (1 - dark) + dark * (tl >= 0 ? 0.85f : 0.08f);
            flare = tl >= 0 && tl < 14 ? (float) Math.sin(Math.PI * Math.min(1, tl / 14f)) : 0;
        }
        return new float[]{lit, flare};
    }

    private void titanLights(Draw d, BoxModel.Placement at, BoxModel.Pose pose, float time) {
        // Lights fade linearly over 900..914, before render's clip reaches the feet at 928.
        float fade = 1 - ramp(time, 900, 914);   // fades out with the body
        if (fade <= 0) {
            return;
        }
        for (String e : new String[]{"eye_r", "eye_l"}) {
            Vec3 eye = titan.anchor(e, at, pose);
            MultiverseFx.glow(d, eye, 0.5 * p, WHITE, 0.9f * fade);
            MultiverseFx.glow(d, eye, 1.4 * p, 0xC8D0FF, 0.3f * fade);
        }
        MultiverseFx.glow(d, titan.anchor("core", at, pose), 1.6 * p, VOID, 0.7f * fade);
        for (int g = 0; g < 6; g++) {
            Vec3 gem = titan.anchor("gem_" + g, at, pose);
            float[] l = gemLight(g, time);
            float lit = l[0] * fade, flare = l[1];
            // Drawn at the gem anchor each frame, so the glow follows the gauntlet
            MultiverseFx.glow(d, gem, (0.35 + 1.6 * flare) * p, GEM[g], lit + 0.45f * flare);
            // Rings and the wide glow appear only during a flare, sized by it. The ring grows from
            // 0.6..0.9 * p to 3.2..3.9 * p at full flare.
            if (flare > 0.05f) {
                Vec3 n = gemFacing(at, pose);
                MultiverseFx.ringTurned(d, gem.add(n.scale(0.3 * p)), n,
                        (0.6 + 2.6 * flare) * p, (0.9 + 3.0 * flare) * p,
                        GEM[g], 0.7f * flare, time * 0.1 + g);
                MultiverseFx.glow(d, gem, 5 * p * flare, GEM[g], 0.25f * flare);
            }
        }
    }

    // ---- the surface ----------------------------------------------------------

    /** The ground mound at a point: rises, then is sucked into a vortex, optionally
     *  tinted with ice. Every stride-th block is drawn, with bigger blocks to fill in. */
    private void mound(Draw d, Vec3 c, double scale, float rise, float suck, float ice, int stride) {
        if (rise <= 0.01f) {
            return;
        }
        // hp is the box extent, 0.75 * p * scale. Strided draws enlarge it by 1 + 0.12 * stride
        // (1.36 at stride 3, 1.72 at 6), and the suck shrinks it to 15% at suck = 1.
        double hp = 0.75 * p * scale * (stride > 1 ? 1 + 0.12 * stride : 1) * (1 - suck * 0.85);
        int n = mound.size();
        for (int i = 0; i < n; i += stride) {
            // Quality.keep receives the index among the drawn blocks (i / stride), not the raw
            // list index.
            if (!Quality.keep(i / stride)) {
                continue;
            }
            double[] q = mound.get(i);
            double r = Math.sqrt(q[0] * q[0] + q[2] * q[2]) * scale;
            // The vortex twist grows with suck² and is stronger for inner blocks: 4 + 0.2 * (20 -
            // r) radians at full suck, e.g. 8 at the centre and 4 at r = 20.
            double a = Math.atan2(q[2], q[0]) + suck * suck * (4 + 0.2 * (20 - r));
            // The radius closes to zero as suck reaches 1, pulling every block into the centre.
            double rr = r * (1 - suck);
            // Height grows with the rise; the suck twists and pulls it down into the hole
            double y = q[1] * scale * rise * (1 - suck) + 0.75 * p * scale
                    - suck * suck * 6 * p * scale;
            Vec3 at = c.add(Math.cos(a) * rr, y, Math.sin(a) * rr);
            int rgb = (int) q[3];
            if (ice > 0.01f) {
                // The ice target depends on the blue channel: above 0x40 takes the first ice
                // colour, otherwise the second.
                rgb = mix(rgb, (rgb & 255) > 0x40 ? 0xB8E4FF : 0x8CC8F0, ice);
            }
            d.box(at, new Vec3(hp, 0, 0), new Vec3(0, hp, 0), new Vec3(0, 0, hp), rgb, light);
        }
    }

    private static int mix(int a, int b, float f) {
        // Linear blend of each 8-bit channel, truncated. f = 0 returns a's channels and f = 1
        // returns b's.
        int r = (int) (((a >> 16) & 255) * (1 - f) + ((b >> 16) & 255) * f);
        int g = (int) (((a >> 8) & 255) * (1 - f) + ((b >> 8) & 255) * f);
        int bl = (int) ((a & 255) * (1 - f) + (b & 255) * f);
        return (r << 16) | (g << 8) | bl;
    }

    private void landDraw(Draw d, float time) {
        int g0 = VoidConquerorLayouts.gem(0), h0 = VoidConquerorLayouts.gemHit(0), rw = VoidConquerorLayouts.rewind();
        // The mound at the void hole rises, then is sucked in.
        if (time >= g0 + 4 && time <= h0 + 20 + 1) {
            // The hole mound rises from g0 + 4 to h0 + 6, is sucked in until h0 + 20, and stops
            // drawing one tick later.
            mound(d, holeG, 1, smooth(ramp(time, g0 + 4, h0 + 6)),
                    smooth(ramp(time, h0 + 6, h0 + 20)), 0, 1);
        }
        double ps = 0.7;   // smaller mounds at the portals
        for (int q = 0; q < 3; q++) {
            int o = VoidConquerorLayouts.portalOpen(q);
            if (time >= o - 4 && time <= o + 14 + 1) {
                // Portal mounds rise over o - 4..o + 4 and are sucked in over o + 4..o + 14, at
                // stride 3.
                mound(d, portalG[q], ps, smooth(ramp(time, o - 4, o + 4)),
                        smooth(ramp(time, o + 4, o + 14)), 0, 3);
            }
        }
        // The rewind: all four mounds come back out of their holes and freeze over.
        if (time >= rw && time <= rw + 22 + 6) {
            // back drives the suck from 1 down to 0, replaying it in reverse. settle lowers the
            // rise to 0.15 over rw + 13.2..rw + 22, and ice comes in over rw + 16..rw + 24.
            float back = 1 - smooth(ramp(time, rw, rw + 14.299999f));
            float settle = 1 - 0.85f * smooth(ramp(time, rw + 13.200001f, rw + 22));
            float ice = smooth(ramp(time, rw + 22 - 6, rw + 22 + 2));
            // The rewind draws sparser mounds: stride 3 at the hole and 6 at each portal.
            mound(d, holeG, 1, settle, back, ice, 3);
            for (int q = 0; q < 3; q++) {
                mound(d, portalG[q], ps, settle, back, ice, 6);
            }
        }
    }

    private void riftPower(Draw d, BoxModel.Placement at, BoxModel.Pose pose, float time) {
        int h0 = VoidConquerorLayouts.gemHit(0);
        float t = time - h0;
        // Window from 3 ticks before the hole hit to 6 ticks after gem 1 fires; the portals inside
        // it are limited further.
        if (t < -3 || t > VoidConquerorLayouts.gem(1) - h0 + 6) {
            return;
        }
        double hr = 10 * p;
        // Before t = 22 the alpha eases in over h0 - 3..h0 + 2. After that it falls by 1/18 per
        // tick, reaching 0 at t = 40 and going negative, which the a > 0.01 test filters.
        float a = t < 22 ? smooth(ramp(time, h0 - 3, h0 + 2)) : 1 - (t - 22) / 18f;
        Vec3 gem = titan.anchor("gem_0", at, pose);
        if (t < 22) {
            d.tube(gem, holeG.add(0, hr * 0.4, 0), 0.3 * p, 1.2 * p, 4, GEM[0], 0.5f * a, 0.3f * a);
        }
        if (a > 0.01f) {
            // Suction rings shrinking into the hole
            for (int k = 0; k < 5; k++) {
                // Each ring's phase f cycles 0..1 at 0.07 per tick, offset by k/5. As f grows, the
                // radius shrinks from 2.4 hr to 0 while the ring climbs 0.5 hr and brightens, so
                // the rings seem to pour into the hole.
                double f = (t * 0.07 + k / 5.0) % 1;
                double rr = hr * 2.4 * (1 - f);
                MultiverseFx.ringTurned(d, holeG.add(0, 1 + f * hr * 0.5, 0), Draw.UP,
                        rr * 0.9, rr, k % 2 == 0 ? GEM[0] : GEM_C[0], 0.6f * a * (float) f, t * 0.12 + k);
            }
            MultiverseFx.glow(d, holeG.add(0, 2, 0), hr * 2, GEM[0], 0.25f * a);
        }
        // t = 20 is the collapse onTick shakes for; the burst and shock take t - 20 as their time.
        if (t >= 20) {
            burst(d, holeG, t - 20, 24, 2.2, GEM_C[0], 100);
            shock(d, holeG, t - 20, 24, hr * 3.5, GEM[0]);
        }
        // Three portals open in turn, each fed from the gem
        double pr = 7 * p;
        for (int q = 0; q < 3; q++) {
            int o = VoidConquerorLayouts.portalOpen(q);
            float tq = time - o;
            if (tq < -2 || tq > 40) {
                continue;
            }
            // The portal feed is on over o - 2..o + 2 and off over o + 14..o + 20; its rings cycle
            // at 0.09 per tick.
            float on = smooth(ramp(time, o - 2, o + 2)) * (1 - smooth(ramp(time, o + 14, o + 14 + 6)));
            Vec3 pc = portalG[q];
            if (on > 0.01f) {
                d.tube(gem, pc.add(0, pr * 0.4, 0), 0.25 * p, 0.9 * p, 4, GEM[0],
                        0.45f * on, 0.25f * on);
                for (int k = 0; k < 3; k++) {
                    double f = (tq * 0.09 + k / 3.0) % 1;
                    double rr = pr * 2.6 * (1 - f);
                    MultiverseFx.ringTurned(d, pc.add(0, 1 + f * pr * 0.5, 0), Draw.UP,
                            rr * 0.88, rr, k % 2 == 0 ? VOID : GEM_C[0], 0.6f * on * (float) f,
                            tq * 0.15 + k + q);
                }
            }
            if (tq >= 14) {
                burst(d, pc, tq - 14, 22, 1.6, GEM_C[0], 110 + q);
                shock(d, pc, tq - 14, 22, pr * 3.2, VOID);
            }
        }
    }

    private void frozen(Draw d, float time) {
        int h1 = VoidConquerorLayouts.gemHit(1);
        float t = time - h1;
        // Drawn for 90 ticks after the frost hit; the front grows to the full 17 * p disc over the
        // first 14.
        if (t < 0 || t > 90) {
            return;
        }
        double fr = 17 * p;
        float grow = smooth(ramp(time, h1, h1 + 14));
        // Ice blocks spreading across the disc
        int n = Quality.count(26);
        for (int i = 0; i < n; i++) {
            double a = 2 * Math.PI * MultiverseLayouts.hash(seed, 730, i);
            double rr = fr * Math.sqrt(MultiverseLayouts.hash(seed, 731, i));
            // An ice block appears once the growing front's radius passes its seeded distance.
            if (rr > fr * grow) {
                continue;
            }
            double x = frostG.x + Math.cos(a) * rr;
            double z = frostG.z + Math.sin(a) * rr;
            double h = (0.5 + 1.2 * MultiverseLayouts.hash(seed, 732, i)) * p;
            double y = ground(x, z, frostG.y) + h;
            d.box(new Vec3(x, y, z), new Vec3(h * 0.6, 0, 0), new Vec3(0, h, 0),
                    new Vec3(0, 0, h * 0.6), i % 3 == 0 ? 0xB8E4FF : 0x8CC8F0, light);
        }
        // Frozen debris hanging in the air above it
        for (int i = 0; i < Quality.count(16); i++) {
            double a = 2 * Math.PI * MultiverseLayouts.hash(seed, 735, i);
            double rr = fr * 0.9 * Math.sqrt(MultiverseLayouts.hash(seed, 736, i));
            double x = frostG.x + Math.cos(a) * rr, z = frostG.z + Math.sin(a) * rr;
            // Floating debris rises with grow to (2 + 8 * hash) * p above the frost centre.
            double y = frostG.y + (2.0 + 8.0 * MultiverseLayouts.hash(seed, 737, i)) * p * grow;
            double h = 0.45 * p;
            d.box(new Vec3(x, y, z), new Vec3(h, 0, 0), new Vec3(0, h, 0),
                    new Vec3(0, 0, h), 0x6E5A44, light);
        }
    }

    /** A clock face lying flat: two rings, twelve marks and two hands. */
    private void clock(Draw d, Vec3 c, double fr, double spin, float a) {
        // fr is the outer radius; every part's alpha is scaled by a.
        MultiverseFx.ringTurned(d, c, Draw.UP, fr * 0.94, fr, GEM[1], 0.75f * a, 0);
        MultiverseFx.ringTurned(d, c, Draw.UP, fr * 0.7, fr * 0.73, GEM_C[1], 0.45f * a, 0.4);
        for (int k = 0; k < 12; k++) {
            // Twelve marks at 30° steps; k = 0, 3, 6 and 9 are larger.
            double ang = k * Math.PI / 6;
            MultiverseFx.cube(d, c.x + Math.cos(ang) * fr * 0.84, c.y + 0.4 * p,
                    c.z + Math.sin(ang) * fr * 0.84, (k % 3 == 0 ? 0.8 : 0.45) * p, GEM[1], 0.85f * a);
        }
        // Two hands, the short one turning four times slower.
        for (int h = 0; h < 2; h++) {
            // spin sets the long hand's angle. The short hand adds 1.9 rad and turns at a quarter
            // of the rate.
            double ang = spin * (h == 0 ? 1 : 0.25) + h * 1.9;
            Vec3 tip = c.add(Math.cos(ang) * fr * (h == 0 ? 0.78 : 0.55), 0.5 * p,
                    Math.sin(ang) * fr * (h == 0 ? 0.78 : 0.55));
            d.tube(c.add(0, 0.5 * p, 0), tip, 0.5 * p, 0.25 * p, 4, GEM_C[1], 0.85f * a, 0.85f * a);
        }
        MultiverseFx.glow(d, c.add(0, 2, 0), fr * 1.3, GEM[1], 0.18f * a);
    }

    /** Gem 1: a clock over the frost field whose hands slow to a stop, then a large clock
     *  turning backwards over the hole and portals. */
    private void timePower(Draw d, BoxModel.Placement at, BoxModel.Pose pose, float time) {
        int h1 = VoidConquerorLayouts.gemHit(1), rw = VoidConquerorLayouts.rewind();
        float t = time - h1;
        if (t < -3 || t > VoidConquerorLayouts.gem(2) - h1 + 10) {
            return;
        }
        double fr = 17 * p;
        // a rises over h1 - 3..h1 + 3 and falls over rw + 6..rw + 24; min keeps the fade-out from
        // being undone by the fade-in.
        float a = Math.min(smooth(ramp(time, h1 - 3, h1 + 3)), 1 - smooth(ramp(time, rw + 6, rw + 24)));
        Vec3 c = frostG.add(0, 0.3, 0);
        Vec3 gem = titan.anchor("gem_1", at, pose);
        if (t < 12) {
            d.tube(gem, c.add(0, 2 * p, 0), 0.3 * p, 1.2 * p, 4, GEM[1], 0.5f * a, 0.3f * a);
        }
        if (a > 0.01f) {
            // The hands slow to a stop
            double stop = Math.min(t, 16);
            // Angle 0.32 s - 0.01 s² with s = min(t, 16). Its rate 0.32 - 0.02 s reaches zero at s
            // = 16, so the hands ease to a halt at 2.56 rad.
            clock(d, c, fr, stop * 0.32 - stop * stop * 0.01, a);
            // Sixteen small rings standing round the rim
            for (int k = 0; k < 16; k++) {
                // Sixteen rim rings every 22.5°, each facing outward from the centre.
                double ang = k * Math.PI / 8 + 0.2;
                Vec3 pnl = c.add(Math.cos(ang) * fr, fr * 0.25, Math.sin(ang) * fr);
                MultiverseFx.ringTurned(d, pnl, new Vec3(Math.cos(ang), 0, Math.sin(ang)),
                        fr * 0.12, fr * 0.16, GEM[1], 0.4f * a, 0);
            }
        }
        if (t >= 0) {
            shock(d, frostG, t, 20, fr * 1.5, GEM[1]);
        }
        // The rewind
        float tr = time - rw;
        // The rewind part runs from rw - 4 to rw + 38.
        if (tr < -4 || tr > 38) {
            return;
        }
        float b = smooth(ramp(time, rw - 4, rw + 2)) * (1 - smooth(ramp(time, rw + 22, rw + 22 + 16)));
        // The big clock sits 35% of the way from the hole toward the middle portal.
        Vec3 mid = Sky.lerp(holeG, portalG[1], 0.35).add(0, 0.5, 0);
        double big = 24 * p;
        if (tr < 10) {
            d.tube(gem, mid.add(0, 4 * p, 0), 0.4 * p, 2 * p, 4, GEM[1], 0.6f * b, 0.35f * b);
        }
        // The hands run backwards, then hold
        double back = -Math.min(tr, 22) * 0.6 + Math.max(0, tr - 22) * 0.0;
        // back turns at -0.6 rad per tick for 22 ticks, reaching -13.2 rad, then holds.
        clock(d, mid.add(0, 7 * p, 0), big, back, 0.8f * b);
        for (int k = 0; k < 6; k++) {
            // As tr grows, each ring's f falls from 1 to 0, so it descends from 14 * p, narrows
            // from big to 0.4 big and brightens.
            double f = 1 - (tr * 0.06 + k / 6.0) % 1;
            double rr = big * (0.4 + 0.6 * f);
            MultiverseFx.ringTurned(d, mid.add(0, f * 14 * p, 0), Draw.UP, rr * 0.92, rr,
                    k % 2 == 0 ? GEM[1] : GEM_C[1], 0.5f * b * (float) (1 - f), -tr * 0.1 + k);
        }
        MultiverseFx.glow(d, mid.add(0, 6 * p, 0), big * 1.2, GEM[1], 0.2f * b);
        if (tr >= 22) {
            shock(d, holeG, tr - 22, 22, 24 * p, 0xB8E4FF);
            for (int q = 0; q < 3; q++) {
                shock(d, portalG[q], tr - 22, 22, 15.400000000000002 * p, 0xB8E4FF);
            }
        }
    }

    private void moonDraw(Draw d, float time) {
        int g2 = VoidConquerorLayouts.gem(2), crk = VoidConquerorLayouts.moonCrack();
        double mr = 22 * p;
        // The whole moon is drawn from gem(2) through the crack tick. It grows from 35% to full
        // size by gemHit(2) + 4 and shakes over the last 12 ticks before the crack.
        if (time >= g2 && time < crk + 1) {
            float grow = smooth(ramp(time, g2, VoidConquerorLayouts.gemHit(2) + 4));
            Vec3 c = moonAt(time);
            float shake = ramp(time, crk - 12, crk);
            c = c.add(Math.sin(time * 2.1) * shake * 0.6 * p, Math.sin(time * 1.7) * shake * 0.6 * p, 0);
            moon.render(d, Sky.world(c, Draw.UP.add(side.scale(0.3)).normalize(), time * 0.01,
                            mr * 16 / 17.0 * (0.35 + 0.65 * grow)),
                    light, BoxModel.Pose.REST);
        }
        // From the crack until moonHit, the core is the spinning asteroid model at 0.55 of the
        // moon's radius term.
        if (time >= crk && time < VoidConquerorLayouts.moonHit()) {
            Vec3 c = chunkAtT(-1, time);
            double spin = time * 0.05;
            rock.render(d, new BoxModel.Placement(c, new Vec3(Math.cos(spin), 0, Math.sin(spin)),
                    new Vec3(0.2, 1, 0.1).normalize(), mr * 0.55 * 16 / 8.2), light, BoxModel.Pose.REST);
        }
        // Falling side chunks tumble until they land
        for (int k = 1; k < 7; k++) {
            // Side chunks 1..6 tumble from the crack until they land; chunk 0 is drawn by seatDraw
            // instead.
            if (time < crk || time >= VoidConquerorLayouts.chunkHit(k)) {
                continue;
            }
            Vec3 c = chunkAtT(k, time);
            double a = time * 0.15 + k;
            rock.render(d, new BoxModel.Placement(c, new Vec3(Math.cos(a), 0.3, Math.sin(a)).normalize(),
                            new Vec3(Math.sin(a * 0.7), 1, 0).normalize(), 0.55 * 6 * p * 16 / 8.2),
                    light, BoxModel.Pose.REST);
        }
    }

    /** The seat: rides chunk 0 down, then stays where it lands. */
    private void seatDraw(Draw d, float time) {
        int crk = VoidConquerorLayouts.moonCrack(), hit = VoidConquerorLayouts.chunkHit(0);
        if (time < crk) {
            return;
        }
        Vec3 o = seatOrigin;
        // Before the landing, the seat rides chunk 0's arc and grows from 0.7 to full size.
        if (time < hit) {
            o = chunkAtT(0, time);
        }
        // The extent 0.49 is just under half the 1.0 block spacing at sk = 1.
        double h = 0.49;
        double sk = 1.0;
        if (time < hit) {
            sk = 0.7 + 0.3 * ramp(time, crk, hit);   // grows to full size as it lands
        }
        for (double[] b : seatBlocks) {
            // b[0] - 0.5 undoes the centring from the constructor. At sk = 1, a block at grid x q
            // lands at seatOrigin.x + q, i.e. the block centre sx + q + 0.5; y keeps its + 0.5.
            Vec3 c = new Vec3(o.x + (b[0] - 0.5) * sk, o.y + b[1] * sk, o.z + (b[2] - 0.5) * sk);
            d.box(c, new Vec3(h * sk, 0, 0), new Vec3(0, h * sk, 0), new Vec3(0, 0, h * sk),
                    (int) b[3], light);
        }
    }

    /** Gem 2: the moon is pulled down on a beam, cracks and breaks; the core and the
     *  chunks fall, and the core's impact throws a pillar of light. */
    private void gravityPower(Draw d, BoxModel.Placement at, BoxModel.Pose pose, float time) {
        int g2 = VoidConquerorLayouts.gem(2), crk = VoidConquerorLayouts.moonCrack(),
                hit = VoidConquerorLayouts.moonHit();
        double r = 22 * p;
        // While the moon falls: the pull beam from gem 2, three field rings on the UP, dh and side
        // axes, a trail, and four pull rings sinking toward the target.
        if (time >= g2 && time < crk) {
            Vec3 b = moonAt(time);
            Vec3 gem = titan.anchor("gem_2", at, pose);
            d.tube(gem, b, 0.5 * p, 3 * p, 4, GEM[2], 0.55f, 0.35f);
            for (int k = 0; k < 3; k++) {   // three field rings round the moon
                Vec3 n = k == 0 ? Draw.UP : k == 1 ? dh : side;
                MultiverseFx.ringTurned(d, b, n, r * 1.2, r * 1.32,
                        k == 1 ? GEM_C[2] : GEM[2], 0.5f, time * 0.04 * (k + 1));
            }
            Sky.trail(d, b, b.subtract(tg).normalize(), r * 0.6, r * 4, 0x9AB4FF, 0.45f);
            for (int k = 0; k < 4; k++) {   // pull rings sinking toward the target
                double f = (time * 0.08 + k / 4.0) % 1;
                MultiverseFx.ringTurned(d, tg.add(0, 0.5 + (1 - f) * 14 * p, 0), Draw.UP,
                        r * 1.6 * (1 - f * 0.5), r * 1.75 * (1 - f * 0.5),
                        GEM[2], 0.5f * (float) f, k);
            }
            // Cracks spread across the moon just before it breaks
            float c = ramp(time, crk - 14, crk);
            // Seven crack lines grow in width and alpha over the 14 ticks before the break.
            if (c > 0) {
                for (int k = 0; k < 7; k++) {
                    Vec3 out = new Vec3(Math.cos(k * 0.9 + 0.3), Math.sin(k * 1.7) * 0.7,
                            Math.sin(k * 0.9 + 0.3)).normalize();
                    d.tube(b, b.add(out.scale(r * 1.08)), 0.5 * p * c, 1.2 * p * c,
                            4, 0xffffff, 0.9f * c, 0.7f * c);
                }
                MultiverseFx.glow(d, b, r * (1 + c), 0xC8DCFF, 0.4f * c);
            }
        }
        float tc = time - crk;   // the break
        // At the break: a white glow for 8 ticks and three rings, 4 ticks apart, each expanding
        // over 30 ticks.
        if (tc >= 0 && tc < 40) {
            Vec3 b = moonAt(crk);
            if (tc < 8) {
                MultiverseFx.glow(d, b, r * (2.5 + tc * 0.4), WHITE, 1 - tc / 8f);
            }
            for (int k = 0; k < 3; k++) {   // rings spreading from the break
                double f = ramp(tc - k * 4, 0, 30);
                if (f <= 0 || f >= 1) {
                    continue;
                }
                MultiverseFx.ringTurned(d, b, k == 1 ? dh : Draw.UP, r * (1 + 5 * f),
                        r * (1.1 + 5.3 * f), k == 1 ? GEM_C[2] : WHITE,
                        0.6f * (float) (1 - f), k);
            }
        }
        // The falling core's trail
        if (time >= crk && time < hit) {
            Vec3 c = chunkAtT(-1, time);
            Sky.trail(d, c, c.subtract(tg).normalize(), r * 0.4, r * 3, 0x9AB4FF, 0.6f);
        }
        // Each falling chunk trails along its arc
        for (int k = 0; k < 7; k++) {
            // Chunk 0, the seat, also gets a trail while it falls.
            if (time < crk || time >= VoidConquerorLayouts.chunkHit(k)) {
                continue;
            }
            Vec3 c = chunkAtT(k, time);
            // The trail direction runs from one tick ahead back to now, i.e. behind the chunk
            // along its arc.
            Vec3 n = chunkAtT(k, time + 1);   // a tick ahead on its arc
            Sky.trail(d, c, c.subtract(n), 2.4000000000000004 * p, 24 * p, 0x9AB4FF, 0.55f);
        }
        // Impact ring and flash where each chunk lands
        for (int k = 0; k < 7; k++) {
            float t = time - VoidConquerorLayouts.chunkHit(k);
            if (t < 0 || t > 30) {
                continue;
            }
            // Chunk 0's ring is centred on seatG, the others on their landing points; all cap the
            // ring at 70 cubes.
            Vec3 g = k == 0 ? seatG : chunkG[k];
            shock(d, g, t, 26, 24 * p, k % 2 == 0 ? GEM[2] : 0xffffff, 70);
            if (t < 6) {
                MultiverseFx.glow(d, g.add(0, 3 * p, 0), 18 * p, 0xffffff, 0.8f * (1 - t / 6f));
            }
        }
        float t = time - hit;
        // Core impact: two bursts, three shocks 7 ticks apart, and a 160 * p pillar that rises
        // within 3 ticks and fades over 16..50.
        if (t >= 0 && t < 90) {
            double cr = 16 * p;
            burst(d, tg, t / 1.2f, 40, 4 * 2.5, WHITE, 200);
            burst(d, tg, (t - 3) / 1.2f, 40, 4 * 3, GEM[2], 201);
            for (int k = 0; k < 3; k++) {
                shock(d, tg, t - k * 7, 60, cr * (8 + k * 2), k % 2 == 0 ? GEM[2] : 0xffffff, 110);
            }
            float pillar = ramp(t, 0, 3) * (1 - ramp(t, 16, 50));
            d.tube(tg, tg.add(0, 160 * p, 0), 10 * p, 22 * p, 4,
                    GEM[2], 0.5f * pillar, 0.1f * pillar);
            d.tube(tg, tg.add(0, 160 * p, 0), 4 * p, 9 * p, 4, WHITE, 0.8f * pillar, 0.2f * pillar);
            if (t < 10) {
                MultiverseFx.glow(d, tg.add(0, 8 * p, 0), 70 * p, WHITE, 1 - t / 10f);
            }
        }
    }

    // ---- crystals --------------------------------------------------------------

    /** How far out the crystal front has spread, 0..1. */
    private float crystalFront(float time) {
        // Spreads from the centre to the rim over 22 ticks; spikes compare their 0..1 distance
        // against it.
        return ramp(time, VoidConquerorLayouts.gemHit(3), VoidConquerorLayouts.gemHit(3) + 22);
    }

    private void crystals(Draw d, float time) {
        int h3 = VoidConquerorLayouts.gemHit(3);
        // Crystals stay until 16 ticks past shardsEnd and shrink from shardsEnd - 4.
        if (time < h3 || time > VoidConquerorLayouts.shardsEnd() + 16) {
            return;
        }
        double[] s = spikes();
        float front = crystalFront(time);
        float shrink = 1 - smooth(ramp(time, VoidConquerorLayouts.shardsEnd() - 4,
                VoidConquerorLayouts.shardsEnd() + 16));
        for (int i = 0; i < SPIKES; i++) {
            if (!Quality.keep(i) || s[i * 6 + 3] > front) {
                continue;
            }
            // A spike reaches full length once the front is 1/6 past it. For example, a spike at
            // 0.5 with the front at 0.6 is grown to 0.6.
            double grow = Math.min(1, (front - s[i * 6 + 3]) * 6) * shrink;
            double len = s[i * 6 + 4] * grow;
            double w = 0.55 * p * (0.6 + grow * 0.4);
            if (len < 0.1) {
                continue;
            }
            double a = s[i * 6 + 5];
            // Leans outward along the spike's angle, about 19° from vertical (0.35 sideways per 1
            // up).
            Vec3 lean = new Vec3(Math.cos(a) * 0.35, 1, Math.sin(a) * 0.35).normalize();
            Vec3 base = new Vec3(s[i * 6], s[i * 6 + 1], s[i * 6 + 2]);
            Vec3[] uv = Draw.basis(lean);
            int rgb = i % 3 == 0 ? 0x9AF6FF : i % 3 == 1 ? 0x5ADCE8 : 0xB78CFF;
            // The shaft is centred half its length up the lean axis, with a pale cap box just past
            // the tip.
            d.box(base.add(lean.scale(len * 0.5)), uv[0].scale(w), lean.scale(len * 0.5),
                    uv[1].scale(w), rgb, light);
            d.box(base.add(lean.scale(len + w * 0.6)), uv[0].scale(w * 0.55),
                    lean.scale(w * 0.6), uv[1].scale(w * 0.55), 0xE0FFFF, light);
        }
    }

    /** Gem 3: shock rings from the target while the crystal spikes rise on the same front. */
    private void crystalPower(Draw d, BoxModel.Placement at, BoxModel.Pose pose, float time) {
        int h3 = VoidConquerorLayouts.gemHit(3);
        float t = time - h3;
        if (t < -3 || t > 50) {
            return;
        }
        double r = 30 * p;
        // a holds 1 until t = 24, then fades to 0 by 50.
        float a = 1 - smooth(ramp(t, 24, 50));
        if (t < 12) {
            d.tube(titan.anchor("gem_3", at, pose), tg.add(0, 2 * p, 0),
                    0.3 * p, 1.4 * p, 4, GEM[3], 0.5f, 0.3f);
        }
        shock(d, tg, t, 24, r * 1.1, GEM[3]);
        shock(d, tg, t - 4, 24, r * 0.8, GEM_C[3]);
        // Glow over the field and on every third spike
        MultiverseFx.glow(d, tg.add(0, 3, 0), r * 0.9, GEM[3], 0.22f * a);
        double[] s = spikes();
        float front = crystalFront(time);
        // Every third spike the front has passed gets a glow 60% up its full length.
        for (int i = 0; i < SPIKES; i += 3) {
            if (s[i * 6 + 3] > front) {
                continue;
            }
            MultiverseFx.glow(d, new Vec3(s[i * 6], s[i * 6 + 1] + s[i * 6 + 4] * 0.6, s[i * 6 + 2]),
                    1.6 * p, GEM[3], 0.35f * a);
        }
    }

    // ---- the beams ---------------------------------------------------------------

    private void beamPower(Draw d, BoxModel.Placement at, BoxModel.Pose pose, float time) {
        int h4 = VoidConquerorLayouts.gemHit(4);
        // Window from two ticks before the first beam until 70 ticks after the second starts.
        if (time < h4 - 2 || time > h4 + 24 + 70) {
            return;
        }
        Vec3 gem = titan.anchor("gem_4", at, pose);
        int n = Quality.count(40);
        for (int s = 0; s < 2; s++) {
            int b0 = h4 + s * 24;
            if (time < b0 - 2) {
                continue;
            }
            // beamF gives the sweep fraction along the beam line; the hit point is snapped to the
            // ground each frame.
            double f = VoidConquerorLayouts.beamF(time, s);
            Vec3 hit = Sky.lerp(beamA[s], beamB[s], f);
            hit = new Vec3(hit.x, ground(hit.x, hit.z, target.y), hit.z);
            // The beam shows over b0 - 2..b0 + 25, and the burnt line behind it cools over b0 +
            // 20..b0 + 60.
            float beam = smooth(ramp(time, b0 - 2, b0 + 1)) * (1 - smooth(ramp(time, b0 + 20, b0 + 20 + 5)));
            if (beam > 0.01f) {
                d.tube(gem, hit, 1.2 * p, 2.2 * p, 4, GEM[4], 0.6f * beam, 0.7f * beam);
                d.tube(gem, hit, 0.45 * p, 0.8 * p, 4, WHITE, 0.9f * beam, 0.9f * beam);
                MultiverseFx.glow(d, hit.add(0, 1, 0), 12 * 0.75 * p, GEM[4], 0.8f * beam);
                MultiverseFx.glow(d, gem, 5 * 0.8 * p, GEM[4], 0.7f * beam);
            }
            // A burning line behind the beam; bursts at six points along it
            float cool = 1 - smooth(ramp(time, b0 + 20, b0 + 60));
            if (cool > 0.01f) {
                // Cubes are placed every 1/n along the line up to the sweep fraction f. hot falls
                // by 3 per unit behind f, with a floor of 0.25, so with cool at 1 only cubes less
                // than 0.1 behind the beam exceed 0.7 and take the first colour.
                for (int i = 0; i <= n; i++) {
                    double g = i / (double) n;
                    if (g > f) {
                        break;
                    }
                    Vec3 q = Sky.lerp(beamA[s], beamB[s], g);
                    double y = ground(q.x, q.z, target.y) + 0.1;
                    float hot = (float) Math.max(0.25, 1 - (f - g) * 3) * cool;
                    MultiverseFx.cube(d, q.x, y, q.z, 1.5 * p,
                            hot > 0.7f ? 0xffb070 : GEM[4], 0.7f * hot);
                }
            }
            // Six bursts at 4-tick steps, placed at 0, 0.2 … 1.0 along the line, each lasting 26
            // ticks.
            for (int k = 0; k <= 5; k++) {
                float tk = time - (b0 + k * 4);
                if (tk < 0 || tk > 26) {
                    continue;
                }
                Vec3 q = Sky.lerp(beamA[s], beamB[s], Math.min(1, k * 4 / 20.0));
                Vec3 g = new Vec3(q.x, ground(q.x, q.z, target.y), q.z);
                burst(d, g, tk, 26, 2.4, k % 2 == 0 ? 0xFF8A2A : GEM[4], 300 + k + s * 20);
                shock(d, g, tk, 22, 12 * p, GEM[4]);
            }
        }
    }

    /** Gem 5: a column from the gem, shock rings, and sparks rising from the ground in a
     *  wave that spreads outward from the target. */
    private void soulPower(Draw d, BoxModel.Placement at, BoxModel.Pose pose, float time) {
        int h5 = VoidConquerorLayouts.gemHit(5);
        float t = time - h5;
        if (t < -3 || t > 50) {
            return;
        }
        // The spark field reaches 42 * p, 1.4 times the 30 * p used by crystalPower.
        double r = 30 * 1.4 * p;
        float a = 1 - smooth(ramp(t, 26, 50));
        Vec3 gem = titan.anchor("gem_5", at, pose);
        // The column upward and the line down to the target show over h5 - 3..h5 + 22.
        float col = smooth(ramp(time, h5 - 3, h5 + 2)) * (1 - smooth(ramp(t, 10, 22)));
        if (col > 0.01f) {
            d.tube(gem, gem.add(0, 120 * p, 0), 1.5 * p, 5 * p, 4, GEM[5], 0.5f * col, 0.05f * col);
            d.tube(gem, tg.add(0, 1, 0), 0.4 * p, 1.6 * p, 4, GEM_C[5], 0.6f * col, 0.4f * col);
        }
        for (int k = 0; k < 3; k++) {
            shock(d, tg, t - k * 5, 30, r * (1.1 - k * 0.15), k == 1 ? GEM_C[5] : GEM[5]);
        }
        int n = Quality.count(60);
        for (int i = 0; i < n; i++) {
            double ang = 2 * Math.PI * MultiverseLayouts.hash(seed, 740, i);
            double rr = r * Math.sqrt(MultiverseLayouts.hash(seed, 741, i));
            // Sparks further out start later
            double start = rr / r * 14;
            // A spark at the rim starts 14 ticks after one at the centre. Each lives 30 ticks,
            // rising 0.35 * p per tick and swaying in x.
            float tl = t - (float) start;
            if (tl < 0 || tl > 30) {
                continue;
            }
            double x = tg.x + Math.cos(ang) * rr, z = tg.z + Math.sin(ang) * rr;
            double y = ground(x, z, target.y) + tl * 0.35 * p;
            x += Math.sin(tl * 0.3 + i) * 0.6 * p;
            float fa = (1 - tl / 30f) * a;
            MultiverseFx.cube(d, x, y, z, 0.45 * p, i % 4 == 0 ? WHITE : GEM[5], 0.8f * fa);
            MultiverseFx.cube(d, x, y - 0.9 * p, z, 0.25 * p, GEM_C[5], 0.5f * fa);
        }
        MultiverseFx.glow(d, tg.add(0, 4, 0), r * 0.8, GEM[5], 0.2f * a);
    }

    // ---- the sky split ------------------------------------------------------------

    /** How open the sky crack is. */
    private float crackOpen(float time) {
        // Opens over 594..610 and shuts fast over 650..654, as the hurled bolt strikes.
        return smooth(ramp(time, 594, 610)) * (1 - smooth(ramp(time, 650, 654)));
    }

    /** The sky crack opening from its middle outward, bolts falling from it, the last bolt
     *  caught in the fist and hurled back into the crack. */
    private void skySplit(Draw d, BoxModel.Placement at, BoxModel.Pose pose, float time) {
        // The window 593..684 covers the crack, seven bolts, the hold, the hurl and the 30-tick
        // ring after 654.
        if (time < 593 || time > 684) {
            return;
        }
        float o = crackOpen(time);
        float run = smooth(ramp(time, 594, 606));
        int mid = CRACK / 2;
        if (o > 0.01f) {
            for (int i = 0; i < CRACK - 1; i++) {
                // A segment's reach is its distance from the middle as a fraction of 13: segment
                // 12 (points 12 to 13) is about 0.04 and segment 0 about 0.96. As run goes 0 to 1
                // over 594..606, the crack grows outward.
                double reach = Math.abs(i + 0.5 - mid) / (double) mid;
                if (reach > run) {
                    continue;   // the crack runs out from the middle
                }
                Vec3 a = crack[i], b = crack[i + 1];
                // Width runs from about 4.6 * p near the middle to about 2.3 * p at the far end,
                // times o; outer and inner tubes use 1.8 and 0.6 of it.
                double w = (2.2 + 2.4 * (1 - reach)) * p * o;
                // knee is the horizontal midpoint of a and b at a's height, so each segment is
                // drawn as two tubes: a flat one, then a sloping one.
                Vec3 knee = new Vec3(b.x, a.y, b.z).add(a.subtract(new Vec3(b.x, a.y, b.z)).scale(0.5));
                d.tube(a, knee, w * 1.8, w * 1.8, 4, VOID, 0.45f * o, 0.45f * o);
                d.tube(knee, b, w * 1.8, w * 1.8, 4, VOID, 0.45f * o, 0.45f * o);
                d.tube(a, knee, w * 0.6, w * 0.6, 4, WHITE, 0.95f * o, 0.95f * o);
                d.tube(knee, b, w * 0.6, w * 0.6, 4, WHITE, 0.95f * o, 0.95f * o);
                if (i % 3 == 0) {
                    MultiverseFx.glow(d, a, w * 7, VOIDC, 0.35f * o);
                }
            }
            // Sparks falling out of the crack
            int n = Quality.count(30);
            for (int i = 0; i < n; i++) {
                double u = MultiverseLayouts.hash(seed, 970, i);
                double ph = (time * 0.02 + MultiverseLayouts.hash(seed, 971, i)) % 1;
                // Each spark falls up to 70 * p from a seeded crack point, cycling at 0.02 per
                // tick and fading as it drops.
                Vec3 src = crack[Math.min(CRACK - 1, (int) (u * CRACK))];
                Vec3 q = src.add(0, -ph * 70 * p, 0)
                        .add(face.scale((MultiverseLayouts.hash(seed, 972, i) - 0.5) * 10 * p));
                MultiverseFx.cube(d, q.x, q.y, q.z, 0.6 * p, i % 3 == 0 ? WHITE : VOIDC,
                        0.7f * o * (float) (1 - ph));
            }
        }
        Vec3 fist = titan.anchor("fist", at, pose);
        for (int b = 0; b < 7; b++) {
            float t = time - VoidConquerorLayouts.bolt(b);
            if (t < -3 || t > 34) {
                continue;
            }
            // Bolt b starts at crack point 3, 6 … 21.
            Vec3 from = crack[(3 + b * 3) % CRACK];
            boolean caught = b == 6;   // the seventh bolt is caught in the fist, the rest hit the ground
            Vec3 to = caught ? fist : boltG[b];
            // Uncaught bolts fade in over the 3 ticks before their tick and fade out over 2..8
            // after it.
            float a = t < 0 ? smooth(ramp(t, -3, 0)) : 1 - ramp(t, 2, 8);
            if (a > 0.01f && !caught) {
                // The bolt seeds change every 2 or 3 ticks, so the jagged shape flickers.
                d.bolt(from, to, 12, 7 * p, 0.9 * p, VOIDC, a, seed + b * 13 + (long) (time / 2));
                d.bolt(from, to, 12, 9 * p, 0.4 * p, VOID, 0.6f * a, seed + b * 17 + (long) (time / 3));
            }
            if (caught) {
                // The caught bolt stays on the fist until the hurl starts at 646 and is gone by
                // 648.
                float c = t < 0 ? smooth(ramp(t, -3, 0)) : 1 - ramp(time, 646, 648);
                if (c > 0.01f) {
                    d.bolt(from, to, 12, 7 * p, 1.1 * p, VOIDC, c, seed + 99 + (long) (time / 2));
                }
            } else if (t >= 0) {
                // Flash, shock ring and burst where the bolt lands
                Vec3 g = boltG[b];
                if (t < 8) {
                    MultiverseFx.glow(d, g.add(0, 2 * p, 0), 18 * p, WHITE, 0.9f * (1 - t / 8f));
                }
                shock(d, g, t, 24, 24 * p, b % 2 == 0 ? VOIDC : VOID);
                burst(d, g, t, 24, 2.4, VOIDC, 400 + b);
            }
        }
        // While the caught bolt is held: six gem rings wheel round the fist
        float hold = smooth(ramp(time, VoidConquerorLayouts.bolt(6), VoidConquerorLayouts.bolt(6) + 3))
                * (1 - smooth(ramp(time, 648, 654)));
        // hold runs from the catch until it fades over 648..654. Six gem rings of growing radius
        // turn at different rates.
        if (hold > 0.01f) {
            Vec3 n = gemFacing(at, pose);
            for (int g = 0; g < 6; g++) {
                MultiverseFx.ringTurned(d, fist, n, (2.4 + g * 0.9) * p, (2.9 + g * 0.9) * p,
                        GEM[g], 0.7f * hold, time * (0.08 + g * 0.03));
            }
            MultiverseFx.glow(d, fist, 9 * p, VOIDC, 0.6f * hold);
        }
        // The hurl beam runs over 646..658 from the fist to the crack's middle, with gem rings
        // sliding up it.
        float hurl = smooth(ramp(time, 646, 648)) * (1 - smooth(ramp(time, 653, 658)));
        if (hurl > 0.01f) {   // the hurl: a beam from the fist up into the crack
            Vec3 up = crack[mid];
            d.tube(fist, up, 2.2 * p, 5 * p, 4, VOID, 0.7f * hurl, 0.6f * hurl);
            d.tube(fist, up, 0.9 * p, 2 * p, 4, WHITE, 0.95f * hurl, 0.9f * hurl);
            for (int g = 0; g < 6; g++) {
                double f = (time * 0.1 + g / 6.0) % 1;
                MultiverseFx.ringTurned(d, Sky.lerp(fist, up, f), up.subtract(fist).normalize(),
                        3 * p, 4 * p, GEM[g], 0.6f * hurl, g);
            }
        }
        float ts = time - 654;
        // From 654: a white glow for 10 ticks, and a ring widening from 40..50 * p to 240..260 * p
        // over 30 ticks.
        if (ts >= 0 && ts < 30) {
            Vec3 c = crack[mid];
            if (ts < 10) {
                MultiverseFx.glow(d, c, 120 * p, WHITE, 0.9f * (1 - ts / 10f));
            }
            double f = ts / 30.0;
            MultiverseFx.ringTurned(d, c, Draw.UP, 40 * p + 200 * p * f, 50 * p + 210 * p * f,
                    VOIDC, 0.6f * (float) (1 - f), 0);
        }
    }

    /** The snap: the gems brighten, a white flash with six colored rays, then two shock rings. */
    private void snapLight(Draw d, BoxModel.Placement at, BoxModel.Pose pose, float time) {
        float t = time - 710;
        if (time >= 700 && t < 0) {   // the gauntlet brightens before the snap
            Vec3 fist = titan.anchor("fist", at, pose);
            float c = ramp(time, 700, 710);
            for (int g = 0; g < 6; g++) {
                MultiverseFx.glow(d, titan.anchor("gem_" + g, at, pose), (0.8 + 2.0 * c) * p,
                        GEM[g], 0.8f);
            }
            MultiverseFx.glow(d, fist, (2 + 6 * c) * p, WHITE, 0.4f + 0.4f * c);
        }
        // After 710 come 70 ticks of aftermath: the flash and six rays for 14 ticks, and two shock
        // rings of 48 ticks each.
        if (t < 0 || t > 70) {
            return;
        }
        Vec3 fist = titan.anchor("fist", at, pose);
        if (t < 14) {   // the snap flash
            MultiverseFx.glow(d, fist, (6 + 30 * t / 14) * p, WHITE, 1 - t / 14f);
            for (int g = 0; g < 6; g++) {   // six rays fan out from the fist
                // Six rays at 60° steps, tilted up by 0.3 before normalising, growing from 20 * p
                // to 140 * p long.
                Vec3 n = new Vec3(Math.cos(g * Math.PI / 3), 0.3, Math.sin(g * Math.PI / 3)).normalize();
                d.tube(fist, fist.add(n.scale((20 + 120 * t / 14) * p)), 0.8 * p, 0.1 * p, 4,
                        GEM[g], 0.7f * (1 - t / 14f), 0);
            }
        }
        double reach = 64 * p;
        shock(d, tg, t, 48, reach * 1.05, WHITE);
        shock(d, tg, t - 5, 48, reach * 0.95, 0xC8C8D0);
    }

    /** The dusting: figures crumble from the top down while ash blows off downwind. */
    private void ashFigures(Draw d, float time) {
        float t = time - 714;
        if (t < -4 || t > 60) {
            return;
        }
        double[] f = figs();
        // The wind blows mostly along side, with some along face.
        Vec3 wind = side.scale(0.9).add(face.scale(0.4)).normalize();
        for (int i = 0; i < FIGS; i++) {
            if (!Quality.keep(i)) {
                continue;
            }
            double x = f[i * 6], y = f[i * 6 + 1], z = f[i * 6 + 2];
            double sz = f[i * 6 + 4] * p, yaw = f[i * 6 + 5];
            int kind = (int) f[i * 6 + 3];
            // The crumble delay is hash * 16 from the salt-705 hash, the same one lastFig ranks
            // by; each figure then crumbles over 22 ticks.
            float start = (float) (MultiverseLayouts.hash(seed, 705, i) * 16);
            float c = clamp01((t - start) / 22);
            Vec3 fw = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
            Vec3 sd = new Vec3(-fw.z, 0, fw.x);
            if (c < 1) {
                figure(d, new Vec3(x, y, z), fw, sd, sz, kind, c);
            }
            // Ash flakes lifting and drifting downwind, shrinking as they go
            float ta = t - start;
            if (ta > 0 && ta < 44) {
                // At least three flakes per figure, whatever Quality.count returns.
                int n = Math.max(3, Quality.count(9));
                for (int k = 0; k < n; k++) {
                    double ph = MultiverseLayouts.hash(seed, 706 + k, i);
                    // Flakes start sz * (0.4 + 1.6 ph) up and keep climbing. They drift downwind
                    // by ta * (0.18 + 0.12 ph) * p and shrink to nothing over 44 ticks.
                    double up = sz * (0.4 + ph * 1.6) + ta * 0.06 * p * (0.6 + ph);
                    double out = ta * (0.18 + 0.12 * ph) * p;
                    double h = 0.22 * sz * (1 - ta / 44.0);
                    if (h < 0.02) {
                        continue;
                    }
                    Vec3 q = new Vec3(x, y + up, z).add(wind.scale(out))
                            .add(sd.scale((ph - 0.5) * sz));
                    d.box(q, new Vec3(h, 0, 0), new Vec3(0, h, 0), new Vec3(0, 0, h),
                            k % 3 == 0 ? ASHD : ASHC, light);
                }
            }
        }
    }

    /** The ash wall: a ring of ash columns spreading out from the strike. */
    private void ashWall(Draw d, float time) {
        float t = time - 710;
        if (t < 0 || t > 58) {
            return;
        }
        // f reaches 1 at 48 ticks. r = 64 p f (1 - 0.4 (1 - f)²) is 28.8 * p at f = 0.5 and 64 * p
        // at f = 1.
        double f = Math.min(1, t / 48.0);
        double r = 64 * p * (1 - (1 - f) * (1 - f) * 0.4) * f;
        float fade = 1 - ramp(t, 42, 58);
        if (r < 2) {
            return;
        }
        // About 2.2 columns per unit of radius, at least 16, capped by Quality.count(150).
        int n = (int) Math.min(Quality.count(150), Math.max(16, r * 2.2));
        double s = 1.1 * p;
        for (int i = 0; i < n; i++) {
            double a = i * 2 * Math.PI / n + MultiverseLayouts.hash(seed, 980, i) * 0.04;
            double jit = (MultiverseLayouts.hash(seed, 981, i) - 0.5) * 3 * p;
            double x = target.x + Math.cos(a) * (r + jit);
            double z = target.z + Math.sin(a) * (r + jit);
            // Columns within 8 * p of the camera horizontally are skipped (squared distance
            // against 64 * p²).
            if ((x - d.cam.x) * (x - d.cam.x) + (z - d.cam.z) * (z - d.cam.z) < 64 * p * p) {
                continue;   // skip columns right at the camera
            }
            double g = ground(x, z, target.y);
            double tall = (2.0 + 5.0 * MultiverseLayouts.hash(seed, 982, i)) * p * fade * (1 - 0.4 * f);
            // Stacked bricks shrinking toward the top
            int layers = (int) Math.max(1, Math.round(tall / (s * 2)));
            // Each layer shrinks by 0.18 of s and steps 0.6 * p inward. h would reach zero around
            // k = 6, and the loop stops once it drops under 0.15.
            for (int k = 0; k < layers; k++) {
                double h = s * (1 - k * 0.18);
                if (h < 0.15) {
                    break;
                }
                // Layers stack 2 s apart with a small sine wobble per column and layer.
                double y = g + s + k * s * 2 + Math.sin(time * 0.3 + i + k) * 0.3 * p;
                d.box(new Vec3(x - Math.cos(a) * k * 0.6 * p,
                                y, z - Math.sin(a) * k * 0.6 * p),
                        new Vec3(h, 0, 0), new Vec3(0, h, 0), new Vec3(0, 0, h),
                        (i + k) % 3 == 0 ? ASHD : ASHC, light);
            }
        }
    }

    /** One ash figure from local boxes, cut away from the top as c goes 0 to 1. */
    private void figure(Draw d, Vec3 at, Vec3 fw, Vec3 sd, double s, int kind, float c) {
        // Each kind's full height (2 s, 1.2 s or 0.8 s) times keep is the cut height passed to
        // part.
        double keep = 1 - c;   // remaining height fraction
        int rgb = ASHC, dark = ASHD;
        if (kind == 0) {   // standing
            double top = 2.0 * s * keep;
            part(d, at, fw, sd, 0, 0.75 * s, 0, 0.30 * s, 0.75 * s, 0.20 * s, dark, top);   // legs
            part(d, at, fw, sd, 0, 1.25 * s, 0, 0.32 * s, 0.32 * s, 0.18 * s, rgb, top);    // torso
            part(d, at, fw, sd, 0, 1.75 * s, 0, 0.26 * s, 0.25 * s, 0.26 * s, rgb, top);    // head
        } else if (kind == 1) {   // four-legged animal
            double top = 1.2 * s * keep;
            for (int q = 0; q < 4; q++) {
                part(d, at, fw, sd, (q < 2 ? 0.45 : -0.45) * s, 0.3 * s, (q % 2 == 0 ? 0.25 : -0.25) * s,
                        0.10 * s, 0.30 * s, 0.10 * s, dark, top);
            }
            part(d, at, fw, sd, 0, 0.80 * s, 0, 0.65 * s, 0.25 * s, 0.32 * s, rgb, top);    // body
            part(d, at, fw, sd, 0.8 * s, 0.95 * s, 0, 0.22 * s, 0.22 * s, 0.22 * s, rgb, top);
        } else {   // small and low
            double top = 0.8 * s * keep;
            part(d, at, fw, sd, 0, 0.30 * s, 0, 0.32 * s, 0.25 * s, 0.22 * s, rgb, top);
            part(d, at, fw, sd, 0.36 * s, 0.5 * s, 0, 0.16 * s, 0.16 * s, 0.16 * s, dark, top);
        }
    }

    /** One local box, clipped to the shrinking height. */
    private void part(Draw d, Vec3 at, Vec3 fw, Vec3 sd, double f, double u, double s,
                      double hf, double hu, double hs, int rgb, double top) {
        // The box spans u - hu..u + hu, with its top clipped to top; once the cut is below its
        // bottom, the part is not drawn.
        double lo = u - hu, hi = Math.min(u + hu, top);
        if (hi <= lo) {
            return;
        }
        double mid = (lo + hi) / 2, half = (hi - lo) / 2;
        d.box(at.add(fw.scale(f)).add(sd.scale(s)).add(0, mid, 0),
                fw.scale(hf), new Vec3(0, half, 0), sd.scale(hs), rgb, light);
    }

    /** Grey ash settling on the ground in square tiles, spreading out from the strike. */
    private void ashTiles(Draw d, float time) {
        float t = time - 710;
        if (t < 0) {
            return;
        }
        double[] s = tiles();
        // The front crosses the tile disc over 710..758.
        float front = ramp(time, 710, 758);
        // fade drops to 0.4 over 820..860, then to 0 over 920..940.
        float fade = 1 - smooth(ramp(time, 820, 860)) * 0.6f - smooth(ramp(time, 920, 940)) * 0.4f;
        double h = 1.4 * p;
        d.begin(Draw.Mode.ALPHA, true);
        for (int i = 0; i < s.length / 4; i++) {
            if (s[i * 4 + 3] > front) {
                continue;
            }
            double x = s[i * 4], y = s[i * 4 + 1], z = s[i * 4 + 2];
            // Alpha ramps in over 0.18 of the radius behind the front, capped at 0.72, and is
            // halved at the rim by 1 - d²/2.
            float a = (float) Math.min(0.72, (front - s[i * 4 + 3]) * 4) * fade
                    * (float) (1 - s[i * 4 + 3] * s[i * 4 + 3] * 0.5);
            // An integer hash of the tile position: one tile in four takes the darker grey.
            int rgb = ((int) (x * 7 + z * 13) & 3) == 0 ? 0x6E6E74 : 0x8C8C92;
            d.quad(new Vec3(x - h, y, z - h), new Vec3(x + h, y, z - h),
                    new Vec3(x + h, y, z + h), new Vec3(x - h, y, z + h),
                    rgb, a, a, a, a);
        }
        d.end();
    }

    // ---- the star ---------------------------------------------------------------

    /** The star's size: grows, then shrinks down before the throw. */
    private float starSize(float time) {
        float grow = smooth(ramp(time, 770, 794));
        float shrink = smooth(ramp(time, 798, 810));
        // Grows over 770..794, then shrinks to 10% over 798..810.
        return grow * (1 - 0.9f * shrink);
    }

    private Vec3 starAt(float time) {
        // Falls from starC to 2 * p above the target over 812..820, speeding up with f², and lands
        // on the blast tick.
        float f = ramp(time, 812, 820);
        return Sky.lerp(starC, tg.add(0, 2 * p, 0), f * f);
    }

    private void starPower(Draw d, BoxModel.Placement at, BoxModel.Pose pose, float time) {
        // Window 762..820; beams from all six gems feed the star over 764..806.
        if (time < 762 || time > 820) {
            return;
        }
        Vec3 c = starAt(time);
        double R = 22 * p;
        float size = starSize(time);
        float hot = smooth(ramp(time, 798, 812));
        // A beam from each gem feeds the star
        float beams = smooth(ramp(time, 764, 770)) * (1 - smooth(ramp(time, 798, 806)));
        if (beams > 0.01f) {
            for (int g = 0; g < 6; g++) {
                Vec3 gem = titan.anchor("gem_" + g, at, pose);
                d.tube(gem, c, 0.35 * p, 1.2 * p, 4, GEM[g], 0.6f * beams, 0.5f * beams);
            }
        }
        // The star itself: a shell of cubes, turning white as it heats up
        double r = R * Math.max(0.08, size);
        int res = 4;
        double cell = r / res;
        for (int x = -res; x <= res; x++) {
            for (int y = -res; y <= res; y++) {
                for (int z = -res; z <= res; z++) {
                    double dd = Math.sqrt(x * x + y * y + z * z);
                    // Keeps cells between 2.7 and 4.2 cells from the centre, a hollow shell on the
                    // 9×9×9 grid.
                    if (dd > res + 0.2 || dd < res - 1.3) {
                        continue;
                    }
                    // i is unique for x, y and z in -7..7, wider than the -4..4 used here, and
                    // feeds both keep and the colour hash.
                    int i = (x + 7) * 225 + (y + 7) * 15 + z + 7;
                    if (!Quality.keep(i)) {
                        continue;
                    }
                    int g = (int) (MultiverseLayouts.hash(seed, 990, i) * 6);
                    // Once hot passes 0.5, every cube turns white.
                    int rgb = hot > 0.5f ? WHITE : (i % 3 == 0 ? VOIDC : GEM[g]);
                    double pulse = 1 + 0.08 * Math.sin(time * 0.5 + i);
                    MultiverseFx.cube(d, c.x + x * cell * pulse, c.y + y * cell * pulse,
                            c.z + z * cell * pulse, cell * 0.45, rgb, 0.7f);
                }
            }
        }
        MultiverseFx.glow(d, c, r * 2.6, VOID, 0.55f);
        MultiverseFx.glow(d, c, r * 1.2, WHITE, 0.5f + 0.5f * hot);
        double spin = time * (0.04 + 0.25 * hot);   // rings spin faster as it heats
        for (int g = 0; g < 6; g++) {
            Vec3 n = new Vec3(Math.cos(g * 1.05), 0.6 + 0.4 * Math.sin(g * 2.1), Math.sin(g * 1.05)).normalize();
            double rr = r * (1.5 + 0.25 * g);
            MultiverseFx.ringTurned(d, c, n, rr, rr * 1.07, GEM[g], 0.7f, spin * (1 + g * 0.2));
        }
        // Particles drawn in toward the star
        if (time >= 792 && time < 812) {
            int n = Quality.count(60);
            for (int i = 0; i < n; i++) {
                // Particles start 5 R out and move in as ph rises, brightening as they near the
                // star.
                double ph = (time * 0.05 + MultiverseLayouts.hash(seed, 991, i)) % 1;
                double a = MultiverseLayouts.hash(seed, 992, i) * Math.PI * 2;
                double e = (MultiverseLayouts.hash(seed, 993, i) - 0.5) * 2;
                Vec3 dir = new Vec3(Math.cos(a) * Math.sqrt(1 - e * e), e,
                        Math.sin(a) * Math.sqrt(1 - e * e));
                Vec3 q = c.add(dir.scale(R * 5 * (1 - ph)));
                MultiverseFx.cube(d, q.x, q.y, q.z, 0.5 * p,
                        i % 2 == 0 ? WHITE : GEM[i % 6], 0.8f * (float) ph);
            }
        }
        // The throw: a trail above the falling star
        if (time >= 812) {
            // From 812, a trail above the falling star.
            Sky.trail(d, c, Draw.UP, 3 * p, 50 * p, VOIDC, 1);
            MultiverseFx.glow(d, c, 12 * p, WHITE, 0.9f);
        }
    }

    private void blastLight(Draw d, float time) {
        float t = time - 820;
        if (t < 0 || t > 120) {
            return;
        }
        double r = 24 * p;
        // White glow for 12 ticks, then two bursts, five shocks 7 ticks apart, a 220 * p pillar
        // fading over 20..60 and three rising rings.
        if (t < 12) {
            MultiverseFx.glow(d, tg.add(0, 10 * p, 0), 120 * p, WHITE, 1 - t / 12f);
        }
        burst(d, tg, t / 1.3f, 40, 14.0, VOIDC, 500);
        burst(d, tg, (t - 4) / 1.3f, 40, 16.0, VOID, 501);
        for (int k = 0; k < 5; k++) {
            shock(d, tg, t - k * 7, 70, r * (6 + k * 1.6), k % 2 == 0 ? VOID : 0xC890FF);
        }
        float pillar = ramp(t, 0, 3) * (1 - ramp(t, 20, 60));
        d.tube(tg, tg.add(0, 220 * p, 0), 14 * p, 30 * p, 4, VOID, 0.5f * pillar, 0.08f * pillar);
        d.tube(tg, tg.add(0, 220 * p, 0), 5 * p, 12 * p, 4, WHITE, 0.85f * pillar, 0.15f * pillar);
        for (int k = 0; k < 3; k++) {
            double f = ramp(t - k * 8, 0, 50);
            if (f <= 0 || f >= 1) {
                continue;
            }
            MultiverseFx.ringTurned(d, tg.add(0, (20 + 30 * k) * p * f, 0), Draw.UP,
                    r * (1 + 4 * f), r * (1.15 + 4.2 * f),
                    k == 1 ? VOIDC : VOID, 0.6f * (float) (1 - f), k);
        }
    }

    // ---- sunrise and the fade ------------------------------------------------------

    private Vec3 sunDir() {
        // Mixes face and -side at 0.8 and 0.6, which is unit length before normalize when face and
        // side are unit and at right angles.
        return face.scale(0.8).add(side.scale(-0.6)).normalize();
    }

    /** The sun rising at dawn. */
    private void sun(Draw d, float time) {
        float dawn = smooth(ramp(time, 846, 916));
        if (dawn <= 0.01f) {
            return;
        }
        // The sun is placed at 80% of the sky radius, capped at 520.
        double far = Math.min(FxManager.skyRadius() * 0.8, 520);
        float out = 1 - smooth(ramp(time, 926, 940));
        Vec3 base = standG.add(sunDir().scale(far));
        // Rises from 30 below the base to 40 above as dawn goes 0 to 1, scaled down when far is
        // under 400.
        Vec3 c = base.add(0, (-30 + 70 * dawn) * Math.min(1, far / 400), 0);
        // Disc radius is 7.5% of the distance.
        double s = far * 0.075;
        MultiverseFx.glow(d, base.add(0, s * 0.4, 0), s * 7, 0xFF7A3A, 0.35f * dawn * out);
        MultiverseFx.glow(d, c, s * 3.2, 0xFFB050, 0.45f * dawn * out);
        MultiverseFx.ringTurned(d, c, sunDir().scale(-1), 0, s, 0xFFD27A, 0.9f * dawn * out, 0);
        MultiverseFx.ringTurned(d, c, sunDir().scale(-1), 0, s * 0.7, 0xFFF4D0, 0.9f * dawn * out, 0);
        MultiverseFx.ringTurned(d, c, sunDir().scale(-1), s * 1.15, s * 1.3,
                0xFFB050, 0.5f * dawn * out, 0);
    }

    /** The titan blowing away as dust, from the top down. */
    private void fadeDust(Draw d, BoxModel.Placement at, BoxModel.Pose pose, float time) {
        if (time < 898 || time > 958) {
            return;
        }
        Vec3 o = feet(time);
        double crown = titan.anchor("crown", at, pose).y + 2 * p;
        double foot = o.y - 1;
        Vec3 wind = side.scale(0.8).add(dh.scale(-0.3)).add(0, 0.25, 0).normalize();
        int n = Quality.count(160);
        double w = 7 * p;
        for (int i = 0; i < n; i++) {
            double frac = MultiverseLayouts.hash(seed, 995, i);
            // Dust born over 900..928 starts at the height render's clip plane has reached by
            // then, crown to foot.
            float born = 900 + (float) (frac * 28);   // later-born dust starts lower on the body
            float age = time - born;
            if (age < 0 || age > 30) {
                continue;
            }
            double fb = (born - 900) / 28.0;
            double y = crown - (crown - foot) * fb;
            double a = MultiverseLayouts.hash(seed, 996, i) * Math.PI * 2;
            double rr = w * Math.sqrt(MultiverseLayouts.hash(seed, 997, i));
            // Scattered within 7 * p of the feet and carried by the wind; each mote lives 30
            // ticks.
            Vec3 q = new Vec3(o.x + Math.cos(a) * rr, y, o.z + Math.sin(a) * rr)
                    .add(wind.scale(age * (0.4 + 0.3 * MultiverseLayouts.hash(seed, 998, i)) * p));
            float fa = 1 - age / 30f;
            MultiverseFx.cube(d, q.x, q.y + age * 0.08 * p, q.z, (0.25 + 0.35 * fa) * p,
                    i % 3 == 0 ? VOIDC : (i % 3 == 1 ? VOID : 0x9A9AA8), 0.75f * fa);
        }
    }

    // ---- primitives -------------------------------------------------------------

    private void burst(Draw d, Vec3 at, float t, float dur, double size, int rgb, int salt) {
        if (t < 0 || t > dur) {
            return;
        }
        // Radius grows with the square root of the elapsed fraction. For example, size 2.2 at half
        // time gives 3.2 * p * 2.2 * 0.707 ≈ 4.98 * p.
        double r = 3.2 * p * size * Math.sqrt(t / dur);
        float a = 1 - t / dur;
        MultiverseFx.glow(d, at.add(0, r * 0.4, 0), r * 1.3, rgb, 0.5f * a);
        // Sizes above 3 use up to 80 cubes and others up to 10, never fewer than 4.
        int n = Math.max(4, Quality.count(size > 3 ? 80 : 10));
        for (int k = 0; k < n; k++) {
            // A golden-angle spiral (2.39996 rad) offset by salt spreads the cubes evenly around
            // the centre.
            double ang = k * 2.39996 + salt;
            double up = MultiverseLayouts.hash(seed, salt, k);
            double rr = r * (0.5 + 0.5 * MultiverseLayouts.hash(seed, salt + 1, k));
            MultiverseFx.cube(d, at.x + Math.cos(ang) * rr, at.y + up * r * 1.2 + 0.4, at.z + Math.sin(ang) * rr,
                    (0.35 + 0.5 * (1 - t / dur)) * p * Math.sqrt(size), k % 4 == 0 ? WHITE : rgb, 0.75f * a);
        }
    }

    /** Expanding ring of cubes along the ground. */
    private void shock(Draw d, Vec3 c, float t, float dur, double maxR, int rgb) {
        // Default cap of 160 cubes.
        shock(d, c, t, dur, maxR, rgb, 160);
    }

    private void shock(Draw d, Vec3 c, float t, float dur, double maxR, int rgb, int most) {
        if (t < 0 || t > dur) {
            return;
        }
        double f = t / dur;
        // Eases out: r = maxR (1 - (1 - f)²), e.g. 75% of maxR at f = 0.5.
        double r = maxR * (1 - (1 - f) * (1 - f));   // fast out, slow in
        // Cube size scales with maxR, with a floor of 0.6; e.g. maxR 24 gives 0.6 and maxR 100
        // gives 1.2.
        double s = Math.max(0.6, maxR * 0.012);
        // Count is the circumference over 2.4 s, at least 12, capped by most through
        // Quality.count.
        int n = (int) Math.min(Quality.count(most), Math.max(12, 2 * Math.PI * r / (s * 2.4)));
        for (int i = 0; i < n; i++) {
            double a = i * 2 * Math.PI / n;
            // Positions snap to a 2 s grid so cubes line up like blocks; neighbouring angles can
            // land on the same cell.
            double x = Math.round((c.x + Math.cos(a) * r) / (s * 2)) * s * 2;
            double z = Math.round((c.z + Math.sin(a) * r) / (s * 2)) * s * 2;
            // Skip large cubes close to the camera.
            if (s > 1.2
                    && (x - d.cam.x) * (x - d.cam.x) + (z - d.cam.z) * (z - d.cam.z) < s * s * 36) {
                continue;
            }
            // Raised s above the sampled ground, with alpha falling as f grows.
            MultiverseFx.cube(d, x, ground(x, z, c.y) + s, z, s, rgb, (float) (1 - f) * 0.8f);
        }
    }
}
