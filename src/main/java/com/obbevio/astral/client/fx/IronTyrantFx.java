/*
 * Draws a scripted, tick-timed strike cinematic in three parts: onTick fires one-off shakes,
 * flashes and sounds on exact integer ticks, camera and caption pick a shot and a text key by time
 * band, and render draws a whole frame for a float time t. Nearly every position is a pure
 * function of t built from ramp and smooth blends, so any frame can be drawn without stepping
 * through earlier ones. The exceptions are the lazily filled, ground-pinned caches (perches, shot
 * points, seals) and throneY, which are filled on first use and then reused. render writes cutY
 * each frame before the citadel is drawn, because cbox and citadelLights clip against it. World
 * damage is planned once on a Havoc in the constructor and drawn from render every frame.
 */
package com.obbevio.astral.client.fx;

import com.obbevio.astral.AstralSounds;
import com.obbevio.astral.IronTyrantLayouts;
import com.obbevio.astral.Layouts;
import com.obbevio.astral.MultiverseLayouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.BoxModel;
import com.obbevio.astral.client.BoxModels;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.Quality;
import com.obbevio.astral.client.StrikeFx;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * Iron Tyrant strike cinematic: the rift opens and a flying citadel comes
 * through, the tyrant descends, drones drop and fire, sorcery hurls a chunk
 * of ground, a legion lands, marches and fires a volley and a barrage, a
 * sky seal calls down a storm, a charged beam ends in a cataclysm, and the
 * tyrant sits on a throne before leaving.
 */
public class IronTyrantFx extends StrikeFx {

    // ================================================================
    // Palette.
    // ================================================================
    private static final int EM   = 0x46FF96;
    private static final int EMC  = 0xC8FFDC;
    private static final int EMD  = 0x16A054;
    private static final int CRIM = 0xB4FF5A;
    private static final int SKY  = 0x08040E;
    private static final int ORANGE = 0xFF9A3A;

    // citadel palette
    private static final int STONE  = 0x3A3630;
    private static final int STONE2 = 0x4A443C;
    private static final int IRON   = 0x6E6E76;
    private static final int IRON2  = 0x84848C;
    private static final int ROOF   = 0x2E3842;
    private static final int GOLD   = 0xB08434;
    private static final int BANNER = 0x1E5A2A;
    private static final int BANNER2 = 0x2E7A3A;
    private static final int DARK   = 0x26262C;

    // far-band drone colours
    private static final int LOD_MASK  = 0x9A9AA4;
    private static final int LOD_TUNIC = 0x2E6A34;
    private static final int LOD_CAPE  = 0x1C4824;
    private static final int LOD_LEG   = 0x4A4A54;

    // the throne, by the model's palette indices
    private static final int[] THRONE_RGB = { 0x2E2A32, 0xC4C4CA, 0x2EC060, 0xF0C030, 0x1E1428 };
    /**
     * Colour ramp handed to Mushroom.blocky for the cataclysm cloud from tick 780; the smaller
     * volley cloud at 481 uses Toon.GREEN_RAMP instead.
     */
    private static final int[] DOOM_RAMP = { 0x0E3A1E, 0x1A6A2C, 0x2EA83A, 0xFF8A1E, 0xFFD23C, 0xFFF8D8 };

    // ================================================================
    // Counts.
    // ================================================================
    private static final int N = 24;
    /**
     * Rack slots per ring drone, the second index of shotAt and the bound of every fire/hit loop;
     * even slots fire an instant beam to one shot point, odd slots fire two missiles, one to each
     * of the slot's two shot points.
     */
    private static final int K = 6;
    /**
     * Legion size; with COLS = 8 this gives six groups (j / COLS from 0 to 5), matching the c < 6
     * and r < 6 loops in onTick and legionFire and legionLand(5) in the camera. The camera and
     * onTick also read legion indices 3, 4, 20, 24 and 44, so L must stay above 44.
     */
    private static final int L = 48;
    /**
     * Group width for the legion: j / COLS picks the group that shares launch, land and chain
     * ticks, and j % COLS the slot across it (called row in legionAt). For j = 19, the group is 2
     * and the slot 3.
     */
    private static final int COLS = 8;

    private final BoxModel tyrant;
    private final BoxModel drone;
    /**
     * dh is the horizontal strike direction and side its perpendicular from Layouts.side; face is
     * −dh and is the tyrant's default facing; light is the key light passed to every solid box and
     * model.
     */
    private final Vec3 dh, side, face, light;
    /**
     * Fixed points computed once in the constructor: hover and orbit are the tyrant's two airborne
     * stations, citadel is the citadel's resting centre (citadelAt adds its entry and exit
     * offset), from is where the chunk is lifted, and sky, 80 power above target, is the sky
     * seal's centre.
     */
    private final Vec3 hover, orbit, citadel, portal, from, sky;
    /**
     * p is power as a double and appears in almost every size; ks and kd are the tyrant and drone
     * model scales handed to each Placement, and kd / 16 is used as one drone model unit in
     * blocks; ts scales throne-local sizes.
     */
    private final double ks, kd, p, ts;

    /** Drone perches, lazily pinned to ground. */
    private final Vec3[] dronePos = new Vec3[N];
    /**
     * Filled together with dronePos in drone(i) as the flat unit vector from the perch toward
     * target. render, dronePlace, droneShots and legionLights read droneFwd[i] directly, and in
     * each of them drone(i) or droneAt(i, t) is evaluated first for that index, which fills it.
     */
    private final Vec3[] droneFwd = new Vec3[N];
    /** Shot points, per drone per rack slot, lazily grounded. */
    private final Vec3[][][] shotAt = new Vec3[N][K][2];
    /** Sorcery bolt endpoints. */
    private final Vec3[] boltAt = new Vec3[IronTyrantLayouts.bolts()];
    /**
     * Per-index caches for legion end points, volley targets, storm strikes, great bolts and
     * barrage shots; each is filled by its accessor (legionEnd, legionShot, rain, great,
     * barragePt), which samples the ground height once and keeps it.
     */
    private final Vec3[] legionEnd = new Vec3[L];
    private final Vec3[] legionShotAt = new Vec3[L];
    private final Vec3[] rainAt = new Vec3[IronTyrantLayouts.rains()];
    private final Vec3[] greatAt = new Vec3[4];
    /**
     * Nine barrage waves of seven shots each, matching the m < 9 and c < 7 loops in legionArm,
     * onTick and legionFire.
     */
    private final Vec3[][] barrageAt = new Vec3[9][7];
    /** The ground seal: packed {x, y, z, order} quadruples. */
    private double[] seal;

    /** The sky seal: packed {x, z, order, kind} quadruples around the sky point. */
    private double[] skySeal;
    /** The chunk's voxels: {x, y, z, rgb}. */
    private final List<double[]> chunk = new ArrayList<>();

    /** The throne's boxes in throne-local block coordinates. */
    private final List<int[]> throne;
    /**
     * Flat throne orientation as {x, z} from IronTyrantLayouts.throneBack; tBack, tRight and tFace
     * are all built from it in the constructor.
     */
    private final int[] throneBack;
    /**
     * Integer block coordinates of the throne; every use adds 0.5 to reach the block centre.
     */
    private final int throneX, throneZ;
    /**
     * tRight is tBack turned a quarter turn in the horizontal plane, (x, z) to (−z, x), and tFace
     * is −tBack; thronePoint measures u along tRight and w along tBack.
     */
    private final Vec3 tBack, tRight, tFace;

    /**
     * NaN marks "not yet sampled"; throneY(t) fills it and keeps refreshing it until tick 823.
     */
    private double throneY = Double.NaN;

    /**
     * Starts unbounded, so nothing is clipped until render assigns portal.y + 3·power on its first
     * frame.
     */
    private double cutY = Double.POSITIVE_INFINITY;
    private final Havoc havoc;

    // ================================================================
    /** Box clipped at cutY: anything above the line is not drawn. */
    private void cbox(Draw d, Vec3 c, Vec3 x, Vec3 y, Vec3 z, int rgb, Vec3 lit) {
        // Only y.y is read, so the y axis is taken to be vertical and the box spans c.y ± h; the x
        // and z half axes pass through unchanged.
        double h = y.y;
        double top = c.y + h, bot = c.y - h;
        // The whole box lies at or above the cut, so nothing is drawn.
        if (bot >= cutY) return;
        // The box straddles the cut: keep the part from bot up to cutY, recentre it and rebuild a
        // vertical half axis. Example: c.y = 10, h = 4, cutY = 12 gives bot 6, new h = 3 and
        // centre 9, so the box now spans 6 to 12.
        if (top > cutY) {
            h = (cutY - bot) / 2;
            // A remainder thinner than 0.04 blocks is skipped rather than drawn as a sliver.
            if (h < 0.02) return;
            c = new Vec3(c.x, bot + h, c.z);
            y = Draw.UP.scale(h);
        }
        d.box(c, x, y, z, rgb, lit);
    }

    /**
     * open runs over ticks 22–70 and aside over 900–920; the offset is 100·p·((1 − open) + aside),
     * so the citadel starts 100 power above its rest point, sits at citadel once open is full, and
     * is lifted 100 power again once aside is full.
     */
    private Vec3 citadelAt(float t) {
        float open = smooth(ramp(t, 22, 70));
        float aside = smooth(ramp(t, 900, 920));
        // Comes down out of the rift, and goes back up at the end.
        return citadel.add(0, (1 - open) * 100 * p + aside * 100 * p, 0);
    }

    /**
     * Everything that does not depend on t is computed here: anchor points, throne frame, chunk
     * voxels and the world-damage plan; ground() is sampled now for the havoc hit points, so those
     * do not follow later terrain changes.
     */
    public IronTyrantFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.IRON_TYRANT, target, dir, seed, power, caster);
        this.tyrant = BoxModels.get("iron_tyrant");
        this.drone = BoxModels.get("tyrant_drone");
        this.p = power;
        this.dh = dirH();
        this.side = Layouts.side(dh);
        this.face = dh.scale(-1);
        this.light = keyLight();

        this.hover = IronTyrantLayouts.hover(target, dir, power);
        this.orbit = IronTyrantLayouts.orbit(target, dir, power);
        this.citadel = IronTyrantLayouts.citadel(target, dir, power);
        // The rift plane, 62 power above the citadel's rest point; render sets cutY 3 power above
        // it, so the citadel is only visible below the portal while it passes through.
        this.portal = citadel.add(0, 62.0f * power, 0);
        this.from = IronTyrantLayouts.chunkFrom(target, dir, power);
        this.sky = target.add(0, 80 * power, 0);
        // The values 22 and 5 times power go through Champ.scale; the results are the Placement
        // scales used for the tyrant and every drone model.
        this.ks = Champ.scale(tyrant, 22 * power);
        this.kd = Champ.scale(drone, 5 * power);
        this.ts = IronTyrantLayouts.throneScale(power);
        this.throne = IronTyrantLayouts.throneBoxes(power);
        this.throneBack = IronTyrantLayouts.throneBack(dir);
        // throneAt returns {x, z} block coordinates; tp[0] and tp[1] are unpacked into the final
        // fields.
        int[] tp = IronTyrantLayouts.throneAt(target, dir, power);
        this.throneX = tp[0];
        this.throneZ = tp[1];
        this.tBack = new Vec3(throneBack[0], 0, throneBack[1]);
        this.tRight = new Vec3(-throneBack[1], 0, throneBack[0]);
        this.tFace = tBack.scale(-1);

        // The chunk: a disc of radius 6.5 at 1.5-block pitch, thickest in
        // the middle. Grass on top, earth and stone below.
        double b = 1.5 * power, r = 6.5 * power;
        // At power 1 the pitch is 1.5 and the radius 6.5, so rim = ceil(6.5 / 1.5) = 5 and the
        // grid runs from −5 to 5 on both axes, keeping only cells whose distance in blocks is at
        // most 6.5.
        int rim = (int) Math.ceil(r / b);
        for (int x = -rim; x <= rim; x++) {
            for (int z = -rim; z <= rim; z++) {
                double dist = Math.sqrt(x * x + z * z) * b;
                if (dist > r) continue;
                // Thickness falls off linearly toward the rim, plus a seeded jitter. For a hash
                // value h at the centre (dist 0) the column has 1 + round(5 + 1.5h) layers, so h =
                // 0.5 gives 7; near the rim the linear term is close to 0 and only the jitter adds
                // layers.
                int thick = 1 + (int) Math.round((1 - dist / r) * 5
                        + MultiverseLayouts.hash(seed, 950, x * 31 + z) * 1.5);
                for (int y = 0; y < thick; y++) {
                    // Layer 0 is the top and layer 1 the next; deeper layers alternate between two
                    // colours according to (x + z + y) % 3.
                    int rgb = y == 0 ? 0x5C9A3A : y < 2 ? 0x6E4C30 : (x + z + y) % 3 == 0 ? 0x5E5E66 : 0x76767E;
                    // Offsets are stored relative to the chunk centre with depth going downward
                    // (−y·b); chunk() maps them through its spinning axes each frame, so the list
                    // is never rebuilt.
                    chunk.add(new double[] { x * b, -y * b, z * b, rgb });
                }
            }
        }
        // World damage: the chunk smash, the volley, the four great bolts
        // and the cataclysm, with the citadel lane and the throne kept clear.
        this.havoc = new Havoc(target, power, seed, 924);
        // Ground under target, sampled once here for the damage plan; render, sorcery, legionFire
        // and finale sample the same point again each frame.
        Vec3 g0 = new Vec3(target.x, ground(target.x, target.z, target.y), target.z);
        // Tick 374 is the chunk impact, the tick at which chunkAt reaches the ground and onTick
        // flashes and shakes.
        havoc.hit(374, g0, 19 * p, 46 * p, 6, seed + 3);
        // Tick 481 is the volley impact; hit returns the Hit record, so its debris count can be
        // halved after the call.
        havoc.hit(481, g0, 14 * p, 34 * p, 5, seed + 4).debris /= 2;
        // One hit per great bolt at its own storm tick, then its debris, peel, fire, smoke, dust
        // and slab counts are overwritten with fixed values.
        for (int g = 0; g < 4; g++) {
            Vec3 gp = IronTyrantLayouts.greatAt(target, dir, g, power);
            // The ground is sampled at the bolt's xz with target.y as the fallback height, the
            // same call great(g) makes later.
            Havoc.Hit h = havoc.hit(IronTyrantLayouts.great(g),
                    new Vec3(gp.x, ground(gp.x, gp.z, target.y), gp.z), 9 * p, 20 * p, 3, seed + 600 + g);
            h.debris = 26;
            h.peel = 20;
            h.fires = 14;
            h.smoke = 2;
            h.dust = 12;
            h.slabs = 6;
        }
        // The cataclysm at tick 780 gets the largest radii, and its height is raised to 1.3 after
        // the call.
        havoc.hit(780, g0, 54 * p, 120 * p, 12, seed + 5).height = 1.3;
        Vec3 fl = IronTyrantLayouts.flat(dir), sd = Layouts.side(fl);
        double thx = throneX + 0.5, thz = throneZ + 0.5;
        // Returns true where damage is suppressed: a lane behind target along fl (40 to 104 power
        // back, under 30 power sideways) and a disc around the throne centre of radius 34 power,
        // whose square is 1156·power². At power 1, a point 50 blocks back and 10 across is kept
        // clear; one 30 blocks back is not.
        havoc.keepOut = (x, z) -> {
            double ox = x - target.x, oz = z - target.z;
            double along = ox * fl.x + oz * fl.z, across = ox * sd.x + oz * sd.z;
            if (along < -40 * power && along > -104 * power && Math.abs(across) < 30 * power) return true;
            return (x - thx) * (x - thx) + (z - thz) * (z - thz) < 1156 * power * power;
        };
        havoc.grove(30, 40 * power, 150 * power, 4, 30 * power, 54 * power);
    }

    /**
     * Opens over ticks 8–34, stays at 1, and closes over 910–924; render skips the portal below
     * 0.01, and citadelLights returns early at the same threshold.
     */
    private float portalOpen(float t) {
        return smooth(ramp(t, 8, 34)) * (1 - smooth(ramp(t, 910, 924)));
    }

    // ================================================================
    // Frames.
    // ================================================================

    /** The ground height under the throne; re-sampled until the throne has risen. */
    private double throneY(float t) {
        // Before tick 823 each call re-reads the ground under the throne centre; from 823 on, the
        // value from the last call is kept, so the seated tyrant, the throne boxes and the throne
        // lights stop following terrain changes.
        if (Double.isNaN(throneY) || t < 823) throneY = ground(throneX + 0.5, throneZ + 0.5, target.y);
        return throneY;
    }

    /** A throne-local point in the world; u is across, v is up, w is back. */
    private Vec3 thronePoint(float t, double u, double v, double w) {
        // Starts at the centre of the throne block at ground height, adds u along tRight and w
        // along tBack, then v straight up; (0, seatTop, 0) is the seat point used by the camera
        // and the light column.
        return new Vec3(throneX + 0.5, throneY(t), throneZ + 0.5).add(tRight.scale(u)).add(tBack.scale(w))
                .add(0, v, 0);
    }

    private Vec3 seatFeet(float t) {
        // The hip anchor's height is scaled by ks / 16, the same conversion as the drone unit, and
        // is subtracted so the hips, not the feet, rest on the seat top.
        double sit = tyrant.anchorAt("hip_r").y * ks / 16;
        // The seat top is raised by half a throne-scale unit and pushed back by seatBack along
        // tBack, then lowered by the hip height computed above.
        return thronePoint(t, 0, IronTyrantLayouts.seatTop(p) + 0.5 * ts - sit, IronTyrantLayouts.seatBack(p));
    }

    /** Where the tyrant stands this frame. */
    private Vec3 feet(float t) {
        // Launch point hanging below the citadel; the exit branch aims 30 power above it, so he
        // rises back past where he came from.
        Vec3 tall = citadel.add(0, -18.700000000000003 * p - 22 * p, 0);
        // A slow vertical bob of ±0.5 power, faded out while he sits.
        double bob = 0.5 * p * Math.sin(t * 0.07);
        Vec3 at;
        // Time bands: descend and hold at hover until 680, move to orbit over 680–712, fly to the
        // seat over 806–840, and rise away over 880–912.
        if (t < 680) {
            float r = ramp(t, 64, 142);
            // Ease-out cubic, 1 − (1 − r)³: halfway through the ramp (r = 0.5) he has covered 1 −
            // 0.125 = 87.5% of the drop, so the descent slows into hover.
            at = Sky.lerp(tall, hover, 1 - (1 - r) * (1 - r) * (1 - r));
        } else if (t < 806) {
            at = Sky.lerp(hover, orbit, smooth(ramp(t, 680, 712)));
        } else if (t < 880) {
            float rl = smooth(ramp(t, 806, 840));
            at = Sky.lerp(orbit, seatFeet(t), rl);
            // Scales the bob down as he lands, so the seated pose is still.
            bob *= 1 - rl;
        } else {
            at = Sky.lerp(seatFeet(t), tall.add(0, 30 * p, 0), smooth(ramp(t, 880, 912)));
            // The bob returns over 880–890 while he lifts off the throne.
            bob *= ramp(t, 880, 890);
        }
        return at.add(0, bob, 0);
    }

    /** Facing: toward the strike, turning to the throne's front as he sits. */
    private Vec3 facing(float t) {
        // Over ticks 806–830 the strike-facing vector is blended into the throne's front and
        // renormalized; before 806 face is returned untouched.
        float sitting = smooth(ramp(t, 806, 830));
        if (sitting <= 0) return face;
        return face.scale(1 - sitting).add(tFace.scale(sitting)).normalize();
    }

    /** Whether the tyrant stands in the world this frame. */
    private boolean tyrantHere(float t) {
        // He appears at 64, when the descent begins under the citadel, and is removed at 912, when
        // the exit rise is complete.
        return t >= 64 && t < 912;
    }

    // ---- drones ----------------------------------------------------

    private Vec3 drone(int i) {
        // The first call per index fixes the perch: layout xz, the ground height under it, and a
        // flat forward toward target. Later calls return the cached point even if the terrain
        // changes.
        if (dronePos[i] == null) {
            Vec3 xz = IronTyrantLayouts.drone(target, dir, seed, i, power);
            dronePos[i] = new Vec3(xz.x, ground(xz.x, xz.z, target.y), xz.z);
            Vec3 f = target.subtract(dronePos[i]);
            droneFwd[i] = new Vec3(f.x, 0, f.z).normalize();
        }
        return dronePos[i];
    }

    /** Position this frame: out of the citadel's hatch, falling to the perch. */
    private Vec3 droneAt(int i, float t) {
        Vec3 g = drone(i);
        // Fraction of the fall from the drone's drop tick to its land tick; once it reaches 1 the
        // drone stands on its perch.
        float r = ramp(t, IronTyrantLayouts.drop(i), IronTyrantLayouts.land(i));
        if (r >= 1) return g;
        // Spaces the hatch exits around a circle of 7 power by a fixed step of 2.39996 radians per
        // drone, so drone 0 leaves at angle 0 and drone 1 at about 2.4 radians.
        double a = i * 2.39996;
        Vec3 from = citadel.add(Math.cos(a) * 7 * p, -20.4 * p, Math.sin(a) * 7 * p);
        // Height eases out with 1 − (1 − r)² while xz follows smooth(r), so the drone drops fast
        // at first and slides sideways later; at r = 0.5 it has made 75% of the fall.
        double arc = from.y + (g.y - from.y) * (1 - (1 - r) * (1 - r));
        Vec3 xz = Sky.lerp(from, g, smooth(r));
        return new Vec3(xz.x, arc, xz.z);
    }

    private Vec3 shot(int i, int c, int l) {
        // Two shot points per slot (l = 0 and 1): beam slots use only l = 0, missile slots use
        // both, one per missile.
        if (shotAt[i][c][l] == null) {
            Vec3 xz = IronTyrantLayouts.shot(target, seed, i, c, l, power);
            shotAt[i][c][l] = new Vec3(xz.x, ground(xz.x, xz.z, target.y), xz.z);
        }
        return shotAt[i][c][l];
    }

    private Vec3 bolt(int j) {
        if (boltAt[j] == null) {
            Vec3 xz = IronTyrantLayouts.boltAt(target, seed, j, power);
            boltAt[j] = new Vec3(xz.x, ground(xz.x, xz.z, target.y), xz.z);
        }
        return boltAt[j];
    }

    private Vec3 onGround(Vec3 xz) {
        // Not cached: each call samples the ground again, so callers that need a stable point
        // store the result in one of the cache arrays.
        return new Vec3(xz.x, ground(xz.x, xz.z, target.y), xz.z);
    }

    private Vec3 rain(int k) {
        if (rainAt[k] == null) rainAt[k] = onGround(IronTyrantLayouts.rainAt(target, seed, k, power));
        return rainAt[k];
    }

    private Vec3 great(int g) {
        if (greatAt[g] == null) greatAt[g] = onGround(IronTyrantLayouts.greatAt(target, dir, g, power));
        return greatAt[g];
    }

    private Vec3 barragePt(int m, int c) {
        if (barrageAt[m][c] == null)
            barrageAt[m][c] = onGround(IronTyrantLayouts.barrageAt(target, dir, seed, m, c, power));
        return barrageAt[m][c];
    }

    private Vec3 legionShot(int j) {
        if (legionShotAt[j] == null) legionShotAt[j] = onGround(IronTyrantLayouts.legionShot(target, seed, j, power));
        return legionShotAt[j];
    }

    /** Where a legion drone stands once the march is over. */
    private Vec3 legionEnd(int j) {
        if (legionEnd[j] == null) legionEnd[j] = onGround(IronTyrantLayouts.legion(target, dir, j, 1, power));
        return legionEnd[j];
    }

    private Vec3 legionAt(int j, float t) {
        // col picks the launch group and row the place across it; legionFwd, legionHere and
        // legionPlace all use j / COLS in the same way.
        int col = j / COLS, row = j % COLS;
        double walk = IronTyrantLayouts.march(t);
        // The march fraction comes from IronTyrantLayouts.march(t); once it reaches 1 the cached
        // end point is reused, otherwise the walking point is re-grounded each frame.
        Vec3 g = walk >= 1 ? legionEnd(j) : onGround(IronTyrantLayouts.legion(target, dir, j, walk, power));
        float land = IronTyrantLayouts.legionLand(col);
        if (t >= land) return g;
        // Flight fraction from the group's launch tick to its land tick; at or after land the
        // grounded point is returned above.
        float r = ramp(t, IronTyrantLayouts.legionOut(col), land);
        // Hatch exit as a grid under the citadel: rows 3 power apart sideways, centred on 3.5, and
        // groups 2 power apart along dh, centred on 2.5. Row 0 sits at −10.5 power and row 7 at
        // +10.5 power.
        Vec3 from = citadel.add(side.scale((row - 3.5) * 3 * p))
                .add(dh.scale((col - 2.5) * 2 * p))
                .add(0, -20.4 * p, 0);
        Vec3 xz = Sky.lerp(from, g, smooth(r));
        // Height uses a quadratic ease-in plus a sin(πr)·16·power hop: at r = 0.5 the drone is a
        // quarter of the way down and 16 power above that line.
        return new Vec3(xz.x, from.y + (g.y - from.y) * r * r + Math.sin(r * Math.PI) * 16 * p, xz.z);
    }

    /** Facing while flying down: turning from the citadel's face to the side. */
    private Vec3 legionFwd(int j, float t) {
        int col = j / COLS;
        float r = ramp(t, IronTyrantLayouts.legionOut(col), IronTyrantLayouts.legionLand(col));
        // The turn fills the last part of the flight (r from 0.45 to 0.95) and sweeps the angle
        // from 0 to π, through +side for even j and −side for odd j. It ends at −face, which is
        // dh, the heading legionPlace uses after landing, so there is no jump at the land tick.
        double a = Math.PI * smooth(ramp(r, 0.45f, 0.95f));
        return face.scale(Math.cos(a)).add(side.scale(Math.sin(a) * (j % 2 == 0 ? 1 : -1))).normalize();
    }

    private boolean legionHere(int j, float t) {
        // Present from the group's launch tick until its chain tick, when the group is destroyed.
        return t >= IronTyrantLayouts.legionOut(j / COLS) && t < IronTyrantLayouts.legionChain(j / COLS);
    }

    /** The ground seal: two rings and two triangles, sampled at 1.6 blocks
        and snapped to that grid. Computed once. */
    private double[] seal() {
        // Built on the first call and kept; the ground heights are frozen at that moment.
        if (seal != null) return seal;
        List<double[]> pts = new ArrayList<>();
        // At power 1 the outer ring has radius 34 and the sampling pitch is 1.6 blocks.
        double r = 34 * p, sp = 1.6 * p;
        for (int ring = 0; ring < 2; ring++) {
            double rr = ring == 0 ? r : r * 0.86;
            // Points per ring are the circumference over the pitch, rounded down: at power 1 the
            // outer ring gets floor(2π·34 / 1.6) = 133 and the inner one (radius 29.24) gets 114.
            int n = (int) (2 * Math.PI * rr / sp);
            for (int k = 0; k < n; k++) {
                double a = k * Math.PI * 2 / n;
                // The third value is a draw order in [0, 1): sealDraw shows a point once grow
                // passes it, so each ring sweeps round from angle 0.
                pts.add(new double[] { target.x + Math.cos(a) * rr, target.z + Math.sin(a) * rr, (double) k / n });
            }
        }
        double ri = r * 0.86;
        for (int tri = 0; tri < 2; tri++) {
            for (int e = 0; e < 3; e++) {
                // Triangle corners lie on the inner ring; the second triangle is turned by π/3, so
                // together they form a six-pointed star.
                double a0 = tri * Math.PI / 3 + e * Math.PI * 2 / 3;
                double a1 = a0 + 2 * Math.PI / 3;
                double x0 = Math.cos(a0) * ri, z0 = Math.sin(a0) * ri;
                double x1 = Math.cos(a1) * ri, z1 = Math.sin(a1) * ri;
                // An edge is the inner radius times √3: at power 1, 29.24·√3 ≈ 50.6, so n = 31 and
                // k runs from 0 to 31. Each corner is sampled twice, at the end of one edge and
                // the start of the next.
                int n = (int) (Math.hypot(x1 - x0, z1 - z0) / sp);
                for (int k = 0; k <= n; k++) {
                    pts.add(new double[] { target.x + x0 + (x1 - x0) * k / n,
                            target.z + z0 + (z1 - z0) * k / n, (e + (double) k / n) / 3 });
                }
            }
        }
        // Packs four doubles per point, {x, y, z, order}, which is the stride sealDraw reads.
        seal = new double[pts.size() * 4];
        for (int i = 0; i < pts.size(); i++) {
            double[] q = pts.get(i);
            // Snapping to the pitch grid can put neighbouring samples on the same cell; such
            // duplicates stay in the array and are drawn twice.
            double gx = Math.round(q[0] / sp) * sp, gz = Math.round(q[1] / sp) * sp;
            seal[i * 4] = gx;
            // just above the ground so the quads do not z-fight
            seal[i * 4 + 1] = ground(gx, gz, target.y) + 0.08;
            // The order value is carried over unchanged from the point list.
            seal[i * 4 + 2] = gz;
            seal[i * 4 + 3] = q[2];
        }
        return seal;
    }

    /** The sky seal: three rings, a turned star and an inner square, in
        offsets from the sky point. Computed once. */
    private double[] skySeal() {
        if (skySeal != null) return skySeal;
        List<double[]> pts = new ArrayList<>();
        // At power 1 the outer radius is 46 and the pitch 1.8. Entries are offsets from the sky
        // point, not world coordinates, because skySealDraw turns and spreads them each frame.
        double r = 46 * p, sp = 1.8 * p;
        // Relative radii of the three rings: the outer rim, a ring at 0.86 and one at half the
        // radius.
        double[] rings = {1, 0.86, 0.5};
        for (int ring = 0; ring < 3; ring++) {
            double rr = r * rings[ring];
            int n = (int) (2 * Math.PI * rr / sp);
            for (int k = 0; k < n; k++) {
                double a = k * Math.PI * 2 / n;
                // The fourth value, kind, is the ring index 0, 1 or 2; the star is kind 3 and the
                // square kind 4.
                pts.add(new double[] { Math.cos(a) * rr, Math.sin(a) * rr, (double) k / n, ring == 0 ? 0 : ring == 1 ? 1 : 2 });
            }
        }
        double ri = r * 0.86;
        for (int tri = 0; tri < 2; tri++) {
            for (int e = 0; e < 3; e++) {
                // The extra π/6 turns this star 30° against the ground seal's star.
                double a0 = tri * Math.PI / 3 + e * Math.PI * 2 / 3 + Math.PI / 6;
                double a1 = a0 + 2 * Math.PI / 3;
                double x0 = Math.cos(a0) * ri, z0 = Math.sin(a0) * ri;
                double x1 = Math.cos(a1) * ri, z1 = Math.sin(a1) * ri;
                int n = (int) (Math.hypot(x1 - x0, z1 - z0) / sp);
                for (int k = 0; k <= n; k++)
                    pts.add(new double[] { x0 + (x1 - x0) * k / n, z0 + (z1 - z0) * k / n, (e + (double) k / n) / 3, 3 });
            }
        }
        // The square's corners sit at 0, π/2, π and 3π/2 on half the radius, so its edges are
        // chords between them, drawn in order (e + k/n) / 4.
        double rs = r * 0.5;
        for (int e = 0; e < 4; e++) {
            double a0 = e * Math.PI / 2, a1 = a0 + Math.PI / 2;
            double x0 = Math.cos(a0) * rs, z0 = Math.sin(a0) * rs;
            double x1 = Math.cos(a1) * rs, z1 = Math.sin(a1) * rs;
            int n = (int) (Math.hypot(x1 - x0, z1 - z0) / sp);
            for (int k = 0; k <= n; k++)
                pts.add(new double[] { x0 + (x1 - x0) * k / n, z0 + (z1 - z0) * k / n, (e + (double) k / n) / 4, 4 });
        }
        skySeal = new double[pts.size() * 4];
        // Every entry holds exactly four values, so each is copied whole into consecutive slots.
        for (int i = 0; i < pts.size(); i++) System.arraycopy(pts.get(i), 0, skySeal, i * 4, 4);
        return skySeal;
    }

    /** Chunk position: lifted out of the ground, carried over the target,
        then dropped onto it. */
    private Vec3 chunkAt(float t) {
        // The lift point's ground is re-sampled each call.
        Vec3 g = new Vec3(from.x, ground(from.x, from.z, target.y), from.z);
        Vec3 cruise = g.add(0, 46 * p, 0);
        Vec3 over = target.add(dh.scale(6 * p)).add(0, 56 * p, 0);
        Vec3 hit = new Vec3(target.x, ground(target.x, target.z, target.y) + 2 * p, target.z);
        // Ticks 330–356: rises 46 power straight up from the ground at from.
        if (t < 356) return Sky.lerp(g, cruise, smooth(ramp(t, 330, 356)));
        // Ticks 356–362: carried to a point 6 power along dh and 56 power above target, wobbling
        // slightly as it goes.
        if (t < 362) {
            float rr = ramp(t, 356, 362);
            return Sky.lerp(cruise, over, smooth(rr)).add(0, Math.sin(t * 0.3) * 0.6 * p, 0);
        }
        float dr = ramp(t, 362, 374);
        // Ticks 362–374: falls toward 2 power above the ground at target with a squared ease, so
        // it is only a quarter of the way down at dr = 0.5 and speeds up into the impact tick,
        // 374.
        return Sky.lerp(over, hit, Math.pow(dr, 2));
    }

    // ================================================================
    // Posing.
    // ================================================================

    private BoxModel.Pose pose(float t) {
        // Arms and cloak flare while he is moving through the air.
        float hoist = t < 142
                ? 1 - smooth(ramp(t, 122, 142))
                : t < 806
                ? 0.6f * smooth(ramp(t, 680, 690)) * (1 - smooth(ramp(t, 712, 722)))
                : t < 880
                ? smooth(ramp(t, 806, 814)) * (1 - smooth(ramp(t, 828, 840)))
                : smooth(ramp(t, 880, 890));

        // Right hand raised for the drone summon.
        float pull = smooth(ramp(t, 160, 172)) * (1 - smooth(ramp(t, 252, 262)));
        // Right arm pointing: the drone volley, then the barrage.
        float aim = smooth(ramp(t, 252, 262)) * (1 - smooth(ramp(t, 288, 300)))
                + smooth(ramp(t, 460, 470)) * (1 - smooth(ramp(t, IronTyrantLayouts.barrage(8), 542)));
        // Both palms out for the sorcery.
        float sorcery = smooth(ramp(t, 288, 300)) * (1 - smooth(ramp(t, 374, 382)));
        // Palms lifted while the chunk is raised.
        float carry = smooth(ramp(t, 330, 356)) * (1 - smooth(ramp(t, 362, 367)));
        // Both arms up to the sky seal.
        float skyward = smooth(ramp(t, 540, 554)) * (1 - smooth(ramp(t, 676, 690)));
        // A downward thrust for each great bolt.
        double thrust = 0;
        // Each great bolt gives a half-sine pulse from 3 ticks before its tick to 3 after, peaking
        // on the strike itself; overlapping pulses keep the larger value.
        for (int g = 0; g < 4; g++) {
            float rt = t - (IronTyrantLayouts.great(g) - 3);
            if (rt >= 0 && rt < 6) thrust = Math.max(thrust, Math.sin(rt / 6f * Math.PI));
        }
        // The charge of the core, and the push that fires it.
        float charge = smooth(ramp(t, 704, 720)) * (1 - smooth(ramp(t, 790, 804)));
        // Stays at 1 after 756, but only acts through charge, which fades out over 790–804.
        float eject = smooth(ramp(t, 752, 756));
        float trophy = smooth(ramp(t, 790, 804)) * (1 - smooth(ramp(t, 816, 830)));
        float seat = smooth(ramp(t, 826, 840)) * (1 - smooth(ramp(t, 880, 890)));
        double breath = Math.sin(t * 0.16);
        double breath2 = Math.sin(t * 0.16 - 1.1);

        // Cloak segments: streaming back in flight, hanging when seated.
        double streamUp  = -6 - 26 * hoist - 10 * charge + 3 * breath;
        // Cloak angles grow more negative with hoist and charge, and breath adds a slow sway with
        // a phase lag between the upper and lower segments.
        double streamDn  = -4 - 18 * hoist - 8 * charge + 5 * breath2;
        // seat blends the streaming angles into hanging ones; at seat = 1 only the hanging terms
        // remain.
        double streamTop = streamUp * (1 - seat) + (-2 + breath) * seat;
        double streamBot = streamDn * (1 - seat) + (6 + 2 * breath2) * seat;

        // Rest arm rotations, spread wider while hoisted. Each mix below is applied in time order
        // on top of the previous result, so the latest active phase wins, and moving a mix earlier
        // would let a later phase override it.
        Vec3 armR = new Vec3(4, 0, -12 - 14 * hoist);
        Vec3 armL = new Vec3(4, 0, 12 + 14 * hoist);
        Vec3 foreR = new Vec3(10, 0, 0), foreL = new Vec3(10, 0, 0);
        armR = Champ.mix(armR, new Vec3(168, 0, -6), pull);
        foreR = Champ.mix(foreR, new Vec3(-6, 0, 0), pull);
        // aim is the sum of two pulses, so it is clamped to 1 before mixing.
        armR = Champ.mix(armR, new Vec3(84, 0, 4), Math.min(1f, aim));
        foreR = Champ.mix(foreR, new Vec3(0, 0, 0), Math.min(1f, aim));

        Vec3 spellR = Champ.mix(new Vec3(64, 0, -30), new Vec3(132, 0, -26), carry);
        Vec3 spellL = Champ.mix(new Vec3(64, 0, 30), new Vec3(132, 0, 26), carry);
        armR = Champ.mix(armR, spellR, sorcery);
        armL = Champ.mix(armL, spellL, sorcery);
        foreR = Champ.mix(foreR, new Vec3(14, 0, 0), sorcery);
        foreL = Champ.mix(foreL, new Vec3(14, 0, 0), sorcery);
        // thrust bends the raised arms down on each great bolt: at thrust 1 the first angle drops
        // from 160 to 90 and the spread widens by 10.
        armR = Champ.mix(armR, new Vec3(160 - 70 * thrust, 0, -24 - 10 * thrust), skyward);
        armL = Champ.mix(armL, new Vec3(160 - 70 * thrust, 0, 24 + 10 * thrust), skyward);
        foreR = Champ.mix(foreR, new Vec3(-4, 0, 0), skyward);
        foreL = Champ.mix(foreL, new Vec3(-4, 0, 0), skyward);
        // eject, the push at 756, closes the charge pose: at eject 1 the first angle goes from 46
        // to 32 and the forearm from 26 to 8.
        armR = Champ.mix(armR, new Vec3(46 - 14 * eject, 0, 24 - 10 * eject), charge);
        armL = Champ.mix(armL, new Vec3(46 - 14 * eject, 0, -24 + 10 * eject), charge);
        foreR = Champ.mix(foreR, new Vec3(26 - 18 * eject, 0, 0), charge);
        foreL = Champ.mix(foreL, new Vec3(26 - 18 * eject, 0, 0), charge);
        armR = Champ.mix(armR, new Vec3(20, 0, -62), trophy);
        armL = Champ.mix(armL, new Vec3(20, 0, 62), trophy);
        // Seated: forearms along the throne's arms.
        armR = Champ.mix(armR, new Vec3(14, 0, -16), seat);
        armL = Champ.mix(armL, new Vec3(14, 0, 16), seat);
        foreR = Champ.mix(foreR, new Vec3(62, 0, 0), seat);
        foreL = Champ.mix(foreL, new Vec3(62, 0, 0), seat);

        // Copied into new locals that are never reassigned, so the lambda below can capture them.
        Vec3 aR = armR, aL = armL, fR = foreR, fL = foreL;
        // Head angle sums each phase's nod with its weight; for example, fully seated with nothing
        // else active it is −8 + 4 = −4.
        double head = -8 * (1 - hoist) + 10 * trophy - 4 * sorcery
                + 8 * charge - 10 * skyward + 4 * seat;
        double body = 3 * hoist + 10 * charge + 4 * trophy - 6 * seat;
        double legLift = 4 * hoist;
        double sitS = seat;

        // Returns a lookup by bone name, evaluated per bone; any bone not listed gets null.
        return b -> switch (b) {
            case "arm_r" -> aR;
            case "arm_l" -> aL;
            case "fore_r" -> fR;
            case "fore_l" -> fL;
            case "head" -> new Vec3(head, 0, 0);
            case "body" -> new Vec3(body, 0, 0);
            case "cloak" -> new Vec3(streamTop, 0, 0);
            case "cloak_low" -> new Vec3(streamBot, 0, 0);
            // Seated: thighs forward, shins straight down.
            case "leg_r" -> new Vec3((legLift + 3) * (1 - sitS) + 86 * sitS, 0, -2 * (1 - sitS) - 4 * sitS);
            // The left leg mirrors the right with slightly different rest angles; seated, both
            // thighs go to 86 and the shins to −84.
            case "leg_l" -> new Vec3((-legLift - 2) * (1 - sitS) + 86 * sitS, 0, 2 * (1 - sitS) + 4 * sitS);
            case "shin_r" -> new Vec3((-6 - legLift) * (1 - sitS) - 84 * sitS, 0, 0);
            case "shin_l" -> new Vec3(-10 * (1 - sitS) - 84 * sitS, 0, 0);
            default -> null;
        };
    }

    private BoxModel.Placement placement(float t) {
        return new BoxModel.Placement(feet(t), facing(t), Draw.UP, ks);
    }

    /** The charged core, held between the palms. */
    private Vec3 core(BoxModel.Placement pl, BoxModel.Pose pose) {
        // Both palm anchors are read from the current placement and pose, so the core follows his
        // hands frame by frame.
        Vec3 a = tyrant.anchor("palm_r", pl, pose);
        Vec3 b = tyrant.anchor("palm_l", pl, pose);
        // The midpoint of the palms, nudged 1.5 power along face and 2.5 power down; finale draws
        // the core here, and the feed beams and the main beam start from it.
        return a.add(b).scale(0.5).add(face.scale(1.5 * p)).add(0, -2.5 * p, 0);
    }

    /** Core size this frame, 0 when absent. */
    private double coreSize(float t) {
        // Grows from 0.4 power to 6 power over 710–756 and shrinks to 0 over 780–786; before 710
        // it is 0.4 power, but finale also requires t ≥ 710 before drawing.
        double grow = smooth(ramp(t, 710, 756));
        double fade = 1 - smooth(ramp(t, 780, 786));
        return (0.4 + grow * 5.6) * p * fade;
    }

    /** Drone arm pitch: hanging, aimed with recoil, then raised to feed the core. */
    private double droneArm(int i, float t) {
        // 1 until 6 ticks before the drone's landing, 0 from landing on; it widens the hanging
        // arms while falling.
        float falling = 1 - ramp(t, IronTyrantLayouts.land(i) - 6, IronTyrantLayouts.land(i));
        // The aiming window for the drone volley: up over 254–262, down over 300–310.
        float aim = smooth(ramp(t, 254, 262))
                * (1 - smooth(ramp(t, 300, 310)));
        float taken = feed(t);
        double kick = 0;
        // Later slots overwrite kick, so the most recent slot fired within 5 ticks sets the
        // recoil, starting at −14 and easing back linearly to 0.
        for (int k = 0; k < K; k++) {
            float nf = t - IronTyrantLayouts.fire(i, k);
            if (nf >= 0 && nf < 5) kick = -14 * (1 - nf / 5);
        }
        // The arm starts at −10 while falling and −6 once landed, is pulled toward 86 + kick by
        // aim, then toward 150 by feed. Example: landed, fully aimed, kick −7 gives −6 + (79 +
        // 6)·1 = 79.
        double a = -6 - 4 * falling;
        a += (86 + kick - a) * aim;
        return a + (150 - a) * taken;
    }

    /** How far the drones and legion are raised to feed the core. */
    private float feed(float t) {
        // Raises over 710–720 and drops over 780–786, so the feeding arms drop together with the
        // core's fade.
        return smooth(ramp(t, 710, 720)) * (1 - smooth(ramp(t, 780, 786)));
    }

    private BoxModel.Pose dronePose(int i, float t) {
        float falling = 1 - ramp(t, IronTyrantLayouts.land(i) - 6, IronTyrantLayouts.land(i));
        // 1 just after landing, easing to 0 over 9 ticks; 0 before landing. It drives the crouch
        // here and the matching height drop in dronePlace.
        float landed = t > IronTyrantLayouts.land(i) ? 1 - smooth(ramp(t, IronTyrantLayouts.land(i),
                IronTyrantLayouts.land(i) + 9)) : 0;
        float taken = feed(t);
        double ax = droneArm(i, t);
        // Arms spread while falling, closing as they come up to aim.
        double az = 50 * falling * (1 - Math.min(1, ax / 86));
        // Landing crouch.
        double k = 0.7 * landed;
        // Body leans back while falling and forward while feeding the core.
        double lean = -10 * falling + 6 * taken;
        return b -> switch (b) {
            // The spread az opens the arms while falling and closes as ax approaches 86; ax = −10
            // while falling gives 50·(1 + 10/86) ≈ 55.8, and any ax of 86 or more gives no spread.
            case "arm_r" -> new Vec3(ax, 0, -az);
            case "arm_l" -> new Vec3(ax, 0, az);
            // Forearms straighten once the arm is raised past 40 and bend by 10 below that.
            case "fore_r", "fore_l" -> new Vec3(ax > 40 ? 0 : 10, 0, 0);
            case "body" -> new Vec3(lean, 0, 0);
            case "head" -> new Vec3(-14 * taken, 0, 0);
            // While landed > 0 the legs and shins come from Champ.crouch; otherwise they fold back
            // in proportion to falling.
            case "leg_l", "leg_r" ->
                    k > 0 ? Champ.crouch(b, k) : new Vec3(-6 * falling, 0, 0);
            case "shin_l", "shin_r" ->
                    k > 0 ? Champ.crouch(b, k) : new Vec3(-8 * falling, 0, 0);
            default -> null;
        };
    }

    /** Whether the drone exists in the world this frame. */
    private boolean droneHere(int i, float t) {
        return t >= IronTyrantLayouts.drop(i) && t < IronTyrantLayouts.chain(i);
    }

    private BoxModel.Placement dronePlace(int i, float t) {
        Vec3 at = droneAt(i, t);
        // Lowered by the crouch so the feet stay on the ground.
        float landed = t > IronTyrantLayouts.land(i) ? 1 - smooth(ramp(t, IronTyrantLayouts.land(i),
                IronTyrantLayouts.land(i) + 9)) : 0;
        // Champ.drop's lowering for the crouch is in model units, so kd / 16 converts it to
        // blocks; the placement drops by that amount while the legs bend.
        double k = landed > 0 ? Champ.drop(drone, 0, 0.7 * landed) * kd / 16 : 0;
        return new BoxModel.Placement(at.add(0, -k, 0), droneFwd[i], Draw.UP, kd);
    }

    private double legionArm(int j, float t) {
        int col = j / COLS;
        float falling = 1 - ramp(t, IronTyrantLayouts.legionLand(col) - 6, IronTyrantLayouts.legionLand(col));
        // Aims over 466–476 and lowers over the 12 ticks after the last barrage impact,
        // barrage(8).
        float aim = smooth(ramp(t, 466, 476))
                * (1 - smooth(ramp(t, IronTyrantLayouts.barrage(8),
                        IronTyrantLayouts.barrage(8) + 12)));
        double kick = 0;
        // Volley recoil at tick 478: −18 easing to 0 over 6 ticks.
        float nf = t - 478;
        if (nf >= 0 && nf < 6) kick = -18 * (1 - nf / 6);
        // Scans all 63 barrage shots for the ones this drone fires; each recoil starts 9 ticks
        // before that shot's impact, which is the launch tick go used in legionFire.
        for (int m = 0; m < 9; m++)
            for (int c = 0; c < 7; c++)
                if (IronTyrantLayouts.barrageShooter(m, c) == j) {
                    float bf = t - (IronTyrantLayouts.barrage(m) - 9);
                    if (bf >= 0 && bf < 5) kick = -16 * (1 - bf / 5);
                }
        // −38 while falling, so the arms trail back in flight; feed then raises them toward 155.
        double a = -8 - 30 * falling;
        a += (80 + kick - a) * aim;
        return a + (155 - a) * feed(t);
    }

    /** Stride phase while marching, NaN otherwise. */
    private double legionStride(float t) {
        // The march runs from 438 to 510, and the phase grows by 1 every 10 ticks, so the 72-tick
        // march covers 7.2 stride units; onTick's step shakes, every 10 ticks, land on whole
        // phases.
        if (t < 438 || t > 510) return Double.NaN;
        return (t - 438) / 10.0;
    }

    private BoxModel.Pose legionPose(int j, float t) {
        int col = j / COLS;
        float land = IronTyrantLayouts.legionLand(col);
        float falling = 1 - ramp(t, land - 6, land);
        float landed = t > land ? 1 - smooth(ramp(t, land, land + 9)) : 0;
        double ax = legionArm(j, t);
        double phase = legionStride(t);
        double r = 0.7 * landed;
        double lean = 22 * falling + 6 * feed(t);
        // A bounce with each step of the march.
        double stepY = Double.isNaN(phase) ? 0 : 2 * Math.abs(Math.sin(phase * Math.PI));
        // One bounce per stride unit: |sin(π·phase)| is 0 at whole phases and peaks at 2 halfway
        // between them, and the bounce is added to the body angle.
        return b -> {
            switch (b) {
                case "arm_r" -> { return new Vec3(ax, 0, -6 - 20 * falling); }
                case "arm_l" -> { return new Vec3(ax, 0, 6 + 20 * falling); }
                case "fore_r", "fore_l" -> { return new Vec3(ax > 40 ? 0 : 10, 0, 0); }
                case "body" -> { return new Vec3(lean + stepY, 0, 0); }
                case "head" -> { return new Vec3(-14 * feed(t), 0, 0); }
            }
            // Bones not handled by the switch: the landing crouch takes priority over the march,
            // and the march over the flight pose.
            if (r > 0) return Champ.crouch(b, r);
            if (!Double.isNaN(phase)) {
                if (b.startsWith("arm")) return null;
                return Champ.walk(b, phase, 24);
            }
            // In flight: legs folded back.
            if (b.startsWith("leg")) return new Vec3(-10 * falling, 0, 0);
            if (b.startsWith("shin")) return new Vec3(-18 * falling, 0, 0);
            return null;
        };
    }

    private BoxModel.Placement legionPlace(int j, float t) {
        float land = IronTyrantLayouts.legionLand(j / COLS);
        float landed = t > land ? 1 - smooth(ramp(t, land, land + 9)) : 0;
        double k = landed > 0 ? Champ.drop(drone, 0, 0.7 * landed) * kd / 16 : 0;
        return new BoxModel.Placement(legionAt(j, t).add(0, -k, 0),
                t < land ? legionFwd(j, t) : dh, Draw.UP, kd);
    }

    // ================================================================
    // Ticks.
    // ================================================================

    @Override
    protected void onTick(int t) {
        // t is an integer tick here, so each equality test fires once per tick reached; repeated
        // cues use ranges with a modulo step.
        if (t == 8) FxManager.shake(3, null);
        if (t == 64) filmSound(AstralSounds.DOOM_DESCEND, 1, 0.7f);
        if (t == 142) FxManager.shake(5, hover);
        if (t == 160) filmSound(AstralSounds.DOOM_SUMMON, 1, 0.7f);
        if (t == 166) FxManager.flash(0.25f, EM, hover);
        for (int i = 0; i < N; i++) {
            // Only every third landing, one in five drone-slot pairs of hits, and every second
            // chain gets a shake, which thins out the cues.
            if (t == IronTyrantLayouts.land(i) && i % 3 == 0) FxManager.shake(1.5f, drone(i));
            for (int k = 0; k < K; k++)
                if (t == IronTyrantLayouts.hit(i, k) && (i + k) % 5 == 0) FxManager.shake(2f, shot(i, k, 0));
            if (t == IronTyrantLayouts.chain(i) && i % 2 == 0) FxManager.shake(3, drone(i));
        }
        if (t == 300) filmSound(AstralSounds.DOOM_SPELL, 1, 0.6f);
        for (int j = 0; j < boltAt.length; j++) {
            // Every second sorcery bolt gets a flash on its tick.
            if (t == IronTyrantLayouts.bolt(j) && j % 2 == 0) FxManager.flash(0.12f, EMC, bolt(j));
        }
        if (t == 330) FxManager.shake(6, from);
        if (t == 374) {
            FxManager.flash(0.5f, 0xFFFFFF, target);
            FxManager.shake(11, target);
        }
        if (t == 380) {
            filmSound(AstralSounds.DOOM_SUMMON, 0.8f, 0.6f);
        }
        for (int c = 0; c < 6; c++) {
            // Each group's shakes are anchored at its fourth member, c·COLS + 3, both when it
            // lands and when it is destroyed.
            if (t == IronTyrantLayouts.legionLand(c)) FxManager.shake(2.5f, legionEnd(c * COLS + 3));
            if (t == IronTyrantLayouts.legionChain(c)) FxManager.shake(4f, legionEnd(c * COLS + 3));
        }
        if (t == 438) filmSound(AstralSounds.DOOM_MARCH, 1, 0.8f);
        // Shakes at 448, 458, ..., 508 during the march, anchored at legion drone 24, the first
        // member of group 3.
        if (t > 438 && t <= 510 && (t - 438) % 10 == 0) FxManager.shake(1.2f, legionAt(24, t));
        if (t == 478) filmSound(AstralSounds.DOOM_VOLLEY, 1, 0.9f);
        if (t == 481) {
            FxManager.flash(0.6f, EMC, target);
            FxManager.shake(12, target);
        }
        for (int m = 0; m < 9; m++)
            if (t == IronTyrantLayouts.barrage(m)) FxManager.shake(3.5f, barragePt(m, 3));
        if (t == 548) {
            filmSound(AstralSounds.DOOM_SIGIL, 1, 0.8f);
            FxManager.flash(0.2f, EM, sky);
        }
        if (t == 580) filmSound(AstralSounds.DOOM_ARCANE, 1, 0.8f);
        for (int k = 0; k < rainAt.length; k++) {
            // Rain cues fire 5 ticks after the strike tick, when storm() brings the bolt head to
            // the ground, and only for every third strike.
            if (t == IronTyrantLayouts.rain(k) + 5 && k % 3 == 0) {
                FxManager.flash(0.1f, EMC, rain(k));
                FxManager.shake(1.8f, rain(k));
            }
        }
        for (int g = 0; g < 4; g++) {
            if (t == IronTyrantLayouts.great(g)) {
                FxManager.flash(0.45f, EMC, great(g));
                FxManager.shake(8, great(g));
            }
        }
        if (t == 680) FxManager.shake(3, hover);
        if (t == 710) filmSound(AstralSounds.DOOM_BEAM, 1, 0.8f);
        if (t == 756) {
            FxManager.flash(0.55f, EMC, target);
            FxManager.shake(8, target);
        }
        // Rumbles on every fourth tick while the beam is firing, between 756 and 780.
        if (t > 756 && t < 780 && t % 4 == 0)
            FxManager.shake(2.5f, target);
        if (t == 780) {
            FxManager.flash(1.0f, 0xFFF6E0, target);
            FxManager.shake(26, target);
            filmSound(AstralSounds.DOOM_CATACLYSM, 1, 1);
        }
        // The orange afterglow decays linearly over 20 ticks: 0.7125 at 781 and 0.375 at 790.
        if (t > 780 && t < 800)
            FxManager.flash(0.75f * (1 - (t - 780) / 20f), ORANGE, target);
        if (t == 800) filmSound(AstralSounds.DOOM_THRONE, 1, 0.8f);
        // Rumbles at 804, 808, ..., 820 while the throne rises, then a heavier shake at 824, when
        // the rise is complete.
        if (t > 800 && t < 824 && t % 4 == 0)
            FxManager.shake(2f, thronePoint(t, 0, 0, 0));
        if (t == 824) FxManager.shake(5, thronePoint(t, 0, 0, 0));
    }

// ================================================================
// Camera.
// ================================================================

    @Override
    public String caption(float t) {
        // Bands are checked in order, so each key covers from the previous bound up to its own; at
        // t = 900 every test fails and the last key is returned.
        if (t < 64) return "caption.astralordnance.rift_opening";
        if (t < 178) return "caption.astralordnance.iron_tyrant_descends";
        if (t < 262) return "caption.astralordnance.iron_tyrant_drones";
        if (t < 300) return "caption.astralordnance.firing";
        if (t < 384) return "caption.astralordnance.iron_tyrant_sorcery";
        if (t < 466) return "caption.astralordnance.iron_tyrant_legion";
        if (t < 548) return "caption.astralordnance.iron_tyrant_barrage";
        if (t < 580) return "caption.astralordnance.iron_tyrant_seal";
        if (t < 680) return "caption.astralordnance.iron_tyrant_rain";
        if (t < 710) return "caption.astralordnance.iron_tyrant_ascends";
        if (t < 780) return "caption.astralordnance.iron_tyrant_charge";
        if (t < 790) return "caption.astralordnance.impact";
        if (t < 804) return "caption.astralordnance.iron_tyrant_chain";
        if (t < 880) return "caption.astralordnance.iron_tyrant_throne";
        return "caption.astralordnance.iron_tyrant_leaves";
    }

    @Override
    public CameraShot camera(float t) {
        // No shot before tick 8, the tick of the opening shake and the start of the portal.
        if (t < 8) return null;
        float eye = filmBlend(t, 8, 14, 20);
        // A height above the tyrant's feet for look targets, used as 0.5h to 1.25h.
        double h = 22 * p;

        // The rift opening and the citadel coming through, from far off.
        if (t < 86) {
            float s = ramp(t, 8, 86);
            // 105 power behind target and 62 up, drifting from 34 to 20 power to one side over the
            // shot.
            Vec3 pos = clearOfGround(target.add(dh.scale(-105 * p)).add(side.scale((-34 + 14 * s) * p))
                    .add(0, 62 * p, 0), 3);
            // Looks 85% of the way from a point above target to the moving citadel.
            Vec3 look = Sky.lerp(target.add(0, 40 * p, 0), citadelAt(t), 0.85);
            // Follow the tyrant once he drops out of the citadel.
            if (t > 64)
                look = Sky.lerp(look, feet(t), 0.5 * smooth(ramp(t, 64, 86)));
            return CameraShot.look(pos, look, eye);
        }

        // The descent, looking up from the ground.
        if (t < 146) {
            // hover's xz at target's height, so the camera sits near the ground beneath him and
            // looks up.
            Vec3 g = new Vec3(hover.x, target.y, hover.z);
            Vec3 pos = clearOfGround(g.add(face.scale(30 * p)).add(side.scale(11 * p)).add(0, 2, 0), 2);
            return CameraShot.look(pos, feet(t).add(0, h * 0.6, 0), eye);
        }

        // Close on his face, pulling back as he raises his hand.
        if (t < 184) {
            BoxModel.Placement pl = placement(t);
            Vec3 eyes = tyrant.anchor("eyes", pl, pose(t));
            // Distance in front of the eyes: 8 power, easing to 5.5 by tick 160, then growing by
            // up to 16 power as he raises his hand over 160–180, ending 21.5 power out.
            double rf = (8 - 2.5 * ramp(t, 142, 160)) * p;
            float r = smooth(ramp(t, 160, 180));
            rf += 16 * p * r;
            Vec3 pos = eyes.add(face.scale(rf)).add(side.scale((2 + 5 * r) * p)).add(0, (-1 - 4 * r) * p, 0);
            return CameraShot.look(pos, eyes.add(0, 3 * p * r, 0), eye);
        }

        // Low at the target, tilting down as the drones fall.
        if (t < 216) {
            Vec3 pos = clearOfGround(target.add(dh.scale(-26 * p)).add(side.scale(30 * p))
                    .add(0, 3 * p, 0), 2);
            // The look point drops from 62 to 22 power above the ground as the drones fall.
            float s = ramp(t, 184, 216);
            return CameraShot.look(pos, target.add(dh.scale(22 * p))
                    .add(0, (62 - 40 * s) * p, 0), eye);
        }

        // Behind one drone of the ring, tracking along it.
        if (t < 262) {
            float s = ramp(t, 216, 262);
            // Drone 18 is the tracked perch; out is the flat direction from target to it, and
            // along is perpendicular to out, so the camera slides past the ring.
            Vec3 d0 = drone(18);
            Vec3 out = d0.subtract(target);
            out = new Vec3(out.x, 0, out.z).normalize();
            Vec3 along = new Vec3(-out.z, 0, out.x);
            Vec3 pos = clearOfGround(d0.add(out.scale(9 * p))
                    .add(along.scale((-6 + 12 * s) * p)).add(0, 2.5 * p, 0), 1.5);
            return CameraShot.look(pos, target.add(0, 4 * p, 0).add(along.scale(-10 * p)), eye);
        }

        // The drone fire, low across the field.
        if (t < 300) {
            float s = ramp(t, 262, 300);
            Vec3 pos = clearOfGround(target.add(dh.scale(-49 * p)).add(side.scale((8 - 16 * s) * p))
                    .add(0, 4.5 * p, 0), 2);
            return CameraShot.look(pos, target.add(dh.scale(8 * p)).add(0, 5 * p, 0), eye);
        }

        // The sorcery and the chunk, from the side.
        if (t < 380) {
            float s = ramp(t, 300, 380);
            // Side view from −side, moving 10 power closer along dh and 6 power lower over the
            // shot.
            Vec3 pos = clearOfGround(target.add(dh.scale((-52 + 10 * s) * p)).add(side.scale(-42 * p))
                    .add(0, (26 - 6 * s) * p, 0), 6);
            return CameraShot.look(pos, target.add(side.scale(10 * p)).add(dh.scale(6 * p)).add(0, 16 * p, 0), eye);
        }

        // The legion landing.
        float last = IronTyrantLayouts.legionLand(5) - 6;
        if (t < last) {
            // s is measured up to legionLand(5), but this band ends at last, 6 ticks earlier, so s
            // never reaches 1 here.
            float s = ramp(t, 380, IronTyrantLayouts.legionLand(5));
            Vec3 pos = clearOfGround(target.add(dh.scale((-20 - 30 * s) * p)).add(side.scale(42 * p))
                    .add(0, 5 * p, 0), 2);
            // Drone 20 is in group 2; its position is frozen at that group's landing time once
            // that tick has passed.
            Vec3 lead = legionAt(20, Math.min(t, IronTyrantLayouts.legionLand(2)));
            return CameraShot.look(pos, Sky.lerp(lead, legionEnd(20).add(0, 4 * p, 0), 0.4 * s), eye);
        }

        // In front of the first row as it marches.
        if (t < 466) {
            float s = ramp(t, last, 466);
            // Midpoint of legion drones 3 and 4, the middle pair of the first group, recomputed
            // each frame as they march.
            Vec3 mid = legionAt(3, t).add(legionAt(4, t)).scale(0.5);
            Vec3 pos = clearOfGround(mid.add(dh.scale((13 + 3 * s) * p))
                    .add(side.scale((7 - 4 * s) * p)).add(0, 1.6 * p, 0), 1.2);
            return CameraShot.look(pos,
                    mid.add(dh.scale(-10 * p)).add(0, 3.6 * p, 0), eye);
        }

        // The volley, over the back row.
        if (t < 500) {
            float s = ramp(t, 466, 500);
            // Drone 44 is in the last group (44 / 8 = 5), so the camera rides behind the back of
            // the formation.
            Vec3 back = legionAt(44, t);
            Vec3 pos = clearOfGround(back.add(dh.scale((-10 + 6 * s) * p)).add(side.scale(-5 * p))
                    .add(0, 9 * p, 0), 2);
            return CameraShot.look(pos, target.add(0, 6 * p, 0), eye);
        }

        // The barrage, wide from the side.
        if (t < 548) {
            float s = ramp(t, 500, 548);
            Vec3 pos = clearOfGround(target.add(side.scale(-66 * p)).add(dh.scale((-40 + 22 * s) * p))
                    .add(0, 16 * p, 0), 4);
            return CameraShot.look(pos, target.add(dh.scale((-22 + 30 * s) * p)).add(0, 6 * p, 0), eye);
        }

        // The sky seal, tilting from him up to the sky.
        if (t < 584) {
            float s = ramp(t, 548, 580);
            Vec3 pos = clearOfGround(hover.add(face.scale(62 * p)).add(side.scale((26 - 8 * s) * p))
                    .add(0, -8 * p, 0), 2);
            // The look point moves from 15% to 45% of the way from his chest up to the sky point.
            Vec3 look = Sky.lerp(feet(t).add(0, h * 0.6, 0), sky, 0.15 + 0.3 * smooth(s));
            return CameraShot.look(pos, look, eye);
        }

        // The storm, wide.
        if (t < 652) {
            float s = ramp(t, 584, 652);
            Vec3 pos = clearOfGround(target.add(dh.scale(-120 * p)).add(side.scale((44 - 28 * s) * p))
                    .add(0, 20 * p, 0), 4);
            return CameraShot.look(pos, target.add(0, 40 * p, 0), eye);
        }

        // The great bolts, closer.
        if (t < 680) {
            float s = ramp(t, 652, 680);
            Vec3 pos = clearOfGround(target.add(dh.scale(-58 * p)).add(side.scale((-24 + 12 * s) * p))
                    .add(0, 13 * p, 0), 2);
            return CameraShot.look(pos, target.add(0, (14 + 10 * s) * p, 0), eye);
        }

        // From here on the placement and pose are computed once and shared by the remaining bands.
        BoxModel.Placement pl = placement(t);
        BoxModel.Pose pose = pose(t);
        // The ascent.
        if (t < 716) {
            float s = ramp(t, 680, 716);
            // Not passed through clearOfGround, since this shot sits 46 to 70 power above target.
            Vec3 pos = target.add(face.scale(44 * p)).add(side.scale(-44 * p)).add(0, (46 + 24 * s) * p, 0);
            return CameraShot.look(pos, feet(t).add(0, h * 0.5, 0), eye);
        }
        // Close on the chest while the core charges.
        if (t < 740) {
            Vec3 chest = tyrant.anchor("chest", pl, pose);
            float s = ramp(t, 716, 740);
            // Close on the chest, easing slightly out and across over 716–740.
            Vec3 pos = chest.add(face.scale((13 + 3 * s) * p)).add(side.scale((-15 + 3 * s) * p))
                    .add(0, -4 * p, 0);
            return CameraShot.look(pos, chest.add(face.scale(2 * p)).add(0, -4 * p, 0), eye);
        }
        // Over his shoulder, down at the target.
        if (t < 756) {
            Vec3 pos = feet(t).add(dh.scale(10 * p)).add(side.scale(-18 * p)).add(0, h * 1.25, 0);
            // Looks 55% of the way from the core down to target, framing both.
            return CameraShot.look(pos, Sky.lerp(core(pl, pose), target, 0.55), eye);
        }
        // The beam, from the side.
        if (t < 780) {
            float s = ramp(t, 756, 780);
            Vec3 pos = clearOfGround(target.add(side.scale(-120 * p)).add(dh.scale((-36 + 10 * s) * p))
                    .add(0, 36 * p, 0), 4);
            return CameraShot.look(pos, target.add(0, 52 * p, 0), eye);
        }

        // The cataclysm, from far away.
        if (t < 806) {
            float s = ramp(t, 780, 806);
            // 190 power behind target, the widest shot, with its look point lifting from 34 to 60
            // power as the cloud rises.
            Vec3 pos = clearOfGround(target.add(dh.scale(-190 * p)).add(side.scale((70 - 12 * s) * p))
                    .add(0, 34 * p, 0), 8);
            return CameraShot.look(pos, target.add(0, (34 + 26 * s) * p, 0), eye);
        }
        // The seat centre, the anchor for the throne shots and for the exit light column.
        Vec3 seat = thronePoint(t, 0, IronTyrantLayouts.seatTop(p), 0);
        // The throne rising and the tyrant taking it.
        if (t < 846) {
            float s = ramp(t, 806, 846);
            // From the throne's right side and front, closing in and dropping as he sits.
            Vec3 pos = clearOfGround(seat.add(tRight.scale((40 - 8 * s) * p)).add(tFace.scale(14 * p))
                    .add(0, (16 - 6 * s) * p, 0), 2);
            return CameraShot.look(pos,
                    Sky.lerp(seat.add(0, 6 * p, 0), feet(t).add(0, h * 0.5, 0), 0.25 * (1 - s)), eye);
        }
        // Seated.
        if (t < 880) {
            float s = ramp(t, 846, 880);
            Vec3 pos = clearOfGround(seat.add(tRight.scale((40 + 6 * s) * p)).add(tFace.scale((12 - 4 * s) * p))
                    .add(0, 9 * p, 0), 2);
            return CameraShot.look(pos,
                    seat.add(tFace.scale((9 + 4 * s) * p)).add(0, (14 + 6 * s) * p, 0), eye);
        }

        // The departure, high and wide.
        {
            float s = smooth(ramp(t, 880, 924));
            // High and wide; s is smoothed over 880–924, so this last shot keeps moving until the
            // portal has closed.
            Vec3 pos = clearOfGround(target.add(dh.scale((-70 + 10 * s) * p))
                    .add(side.scale((136 - 10 * s) * p)).add(0, (92 + 18 * s) * p, 0), 8);
            // The look point shifts from near target toward the citadel as it leaves.
            return CameraShot.look(pos, Sky.lerp(target.add(dh.scale(24 * p)).add(0, 4 * p, 0),
                    citadelAt(t), 0.12 + 0.3 * s), eye);
        }
    }

    // ================================================================
    // Geometry.
    // ================================================================

    @Override
    public void render(Draw d, float t) {
        // The sky darkens from the start and clears at the end.
        float dim = smooth(ramp(t, 0, 40)) * (1 - smooth(ramp(t, 894, 924)));
        // The sky is darkened by up to 62% while dim is full, from tick 40 to 894.
        Toon.sky(d, SKY, 0.62f * dim);

        float open = portalOpen(t);
        // The portal disc's radius scales with portalOpen, up to 46 power.
        if (open > 0.01f) d.portal(portal, Sky.DOWN, 46 * p * open, t, EM);

        Vec3 cit = citadelAt(t);
        // Must be set before citadel(d, cit) and citadelLights run, because both clip against it.
        this.cutY = portal.y + 3 * p;

        // ---- level of detail: the nearest drones get the full model ----
        boolean here = tyrantHere(t);
        BoxModel.Placement pl = placement(t);
        BoxModel.Pose pose = pose(t);
        // Radius for full models: 44 power, cut to 60% at quality level 0, compared squared
        // against distanceToSqr; at power 1 and level 0 that is 26.4 blocks.
        double lod = 44 * p * (Quality.level() == 0 ? 0.6 : 1);
        double lod2 = lod * lod;
        // Cap on full models: 22 at level 2, 6 at level 0, 14 at any other level.
        int full = Quality.level() == 2 ? 22 : Quality.level() == 0 ? 6 : 14;
        boolean[] nearRing = new boolean[N];
        boolean[] nearLegion = new boolean[L];
        // This frame's legion positions; an entry stays null when that legion drone is absent, and
        // later loops use that as the presence test.
        Vec3[] lp = new Vec3[L];
        // One candidate list for both kinds: ring drones are stored as i and legion drones as N +
        // j.
        double[] dist = new double[N + L];
        int[] idx = new int[N + L];
        int cand = 0;
        for (int i = 0; i < N; i++) {
            if (droneHere(i, t)) {
                double q = droneAt(i, t).distanceToSqr(d.cam);
                if (q < lod2) {
                    dist[cand] = q;
                    idx[cand++] = i;
                }
            }
        }
        for (int j = 0; j < L; j++) {
            if (legionHere(j, t)) {
                lp[j] = legionAt(j, t);
                double q = lp[j].distanceToSqr(d.cam);
                if (q < lod2) {
                    dist[cand] = q;
                    idx[cand++] = N + j;
                }
            }
        }
        // Partial selection sort: only the first `full` nearest are marked.
        for (int k = 0; k < Math.min(full, cand); k++) {
            int best = k;
            for (int m = k + 1; m < cand; m++) if (dist[m] < dist[best]) best = m;
            double du = dist[k]; dist[k] = dist[best]; dist[best] = du;
            int iu = idx[k]; idx[k] = idx[best]; idx[best] = iu;
            // Marks the k-th nearest after swapping it forward; the loop stops after min(full,
            // cand) picks, so it costs about full·cand comparisons.
            if (idx[k] < N) nearRing[idx[k]] = true;
            else nearLegion[idx[k] - N] = true;
        }
        // Guards the drone.begin/end pair below, so an empty batch is never opened.
        boolean anyNear = cand > 0 && full > 0;

        // Solid pass: citadel, chunk, throne, far-band drones, smoke and rubble; havoc and the
        // full models draw after it closes.
        d.begin(Draw.Mode.SOLID, true);
        citadel(d, cit);
        // The same window in which chunkAt carries the chunk, 330 up to the impact at 374.
        if (t >= 330 && t < 374)
            chunk(d, t);
        if (t >= 800) throne(d, t);

        for (int i = 0; i < N; i++)
            if (droneHere(i, t) && !nearRing[i])
                far(d, droneAt(i, t), droneFwd[i], droneArm(i, t), Double.NaN);
        double stride = legionStride(t);
        // lp[j] is non-null only for legion drones present this frame, so this also filters by
        // legionHere.
        for (int j = 0; j < L; j++)
            if (lp[j] != null && !nearLegion[j])
                far(d, lp[j], t < IronTyrantLayouts.legionLand(j / COLS) ? legionFwd(j, t) : dh, legionArm(j, t), stride);

        // Smoke where drones and legion have been destroyed.
        for (int i = 0; i < N; i++) {
            // Smoke for 50 ticks after each drone's chain tick.
            float bt = t - IronTyrantLayouts.chain(i);
            if (bt < 0 || bt > 50) continue;
            smoke(d, drone(i), bt, 50, 3.2 * p, seed + i * 7);
        }
        // Only every second legion drone gets smoke, which halves the count.
        for (int j = 0; j < L; j += 2) {
            float bt = t - IronTyrantLayouts.legionChain(j / COLS);
            if (bt < 0 || bt > 50) continue;
            smoke(d, legionEnd(j), bt, 50, 3.0 * p, seed + 11L * j + 3);
        }

        // Rubble: chunk smash, chunk lift, volley, cataclysm, throne.
        float tc = t - 374;
        // Each rubble call gets the ticks since its event (374, 330, 481, 780 and 800 below), a
        // duration, a count scaled by quality, a radius and a size.
        Sky.rubble(d, target, tc, 70, Quality.count(50), 110 * p, 1.4 * p, earth(), light, seed + 3);
        Sky.rubble(d, new Vec3(from.x, ground(from.x, from.z, target.y), from.z),
                t - 330, 50, Quality.count(24), 50 * p, 1.0 * p, earth(), light, seed + 5);
        Sky.rubble(d, target, t - 481, 60, Quality.count(30), 80 * p, 1.2 * p, earth(), light, seed + 7);
        float tf = t - 780;
        Sky.rubble(d, target, tf, 64, Quality.count(130), 300 * p, 1.8 * p, earth(), light, seed + 9);
        if (t >= 800 && t < 854)
            Sky.rubble(d, thronePoint(t, 0, 0, 0), t - 800, 50,
                    Quality.count(26), 30 * p, 1.0 * p, earth(), light, seed + 13);
        d.end();
        // Havoc draws after the solid pass has been closed.
        havoc.render(d, t, mc.level, cinematic, light, earth());

        // Full models draw through BoxModel; the near drones are batched between drone.begin and
        // drone.end.
        if (here) tyrant.render(d, pl, light, pose);
        if (anyNear) {
            drone.begin(d);
            for (int i = 0; i < N; i++) if (nearRing[i]) drone.draw(d, dronePlace(i, t), light, dronePose(i, t));
            for (int j = 0; j < L; j++) if (nearLegion[j]) drone.draw(d, legionPlace(j, t), light, legionPose(j, t));
            drone.end(d);
        }
        // Mushroom clouds for the volley and the cataclysm.
        float tl = t - 481;
        // Ground under target, shared by both mushroom clouds.
        Vec3 g0 = new Vec3(target.x, ground(target.x, target.z, target.y), target.z);
        if (tl >= 0 && tl < 90)
            Mushroom.blocky(d, g0, tl, 90, 13 * p, Toon.GREEN_RAMP, Toon.DUST_RAMP, 0.4, light, seed + 21, 0.55);
        if (tf >= 0)
            Mushroom.blocky(d, g0, tf, 174, 57.6 * p, DOOM_RAMP, Toon.DUST_RAMP, 1.0, light, seed + 31, 1.25);
        // A dust burst over the first 60 ticks after the chunk impact.
        if (tc >= 0 && tc < 60) Toon.burst(d, target, tc, 60, 5 * p, Quality.count(14), Toon.DUST, light, seed + 41);

        // ---- the light -----------------------------------------------------
        d.begin(Draw.Mode.ADD, true);

        // Window lights and hatch rings, scaled by the same portal opening as the rift.
        citadelLights(d, cit, t, open);

        if (here) tyrantLights(d, pl, pose, t);
        for (int i = 0; i < N; i++) {
            if (droneHere(i, t)) {
                // Near drones use their full-model anchors for the eye glow; far ones use the
                // fixed head offset from farEyes.
                if (nearRing[i]) droneLights(d, i, t);
                else farEyes(d, droneAt(i, t), droneFwd[i], 1f);
            }
            // Called whether or not the drone is present, so impacts at its shot points are still
            // drawn; droneShots checks presence only for the muzzle flash.
            droneShots(d, i, t);
            float bt = t - IronTyrantLayouts.chain(i);
            // Destruction burst for 30 ticks after the chain tick, every third one in CRIM, with a
            // white flash over the first 6.
            if (bt >= 0 && bt < 30) {
                burst(d, drone(i).add(0, 1.5 * p, 0), bt, 30, 2.2,
                        i % 3 == 0 ? CRIM : EM, 20 + i);
                if (bt < 6) MultiverseFx.glow(d, drone(i).add(0, 2 * p, 0), 9 * p, 0xFFFFFF, 1 - bt / 6);
            }
        }
        legionLights(d, lp, nearLegion, t, pl, pose);
        sealDraw(d, t);
        sorcery(d, pl, pose, t);
        legionFire(d, lp, t);

        skySealDraw(d, t);
        storm(d, t);

        finale(d, pl, pose, t, lp);

        throneLights(d, t);
        d.end();
    }

    /** Missile path from a drone to its shot point, arcing up and aside. */
    private Vec3 missile(int i, int c, int l, double f) {
        // Starts 3.5 power above the perch, whether or not the full model is drawn.
        Vec3 a = drone(i).add(0, 3.5 * p, 0), b = shot(i, c, l);
        Vec3 s = Sky.lerp(a, b, f);
        // The sideways and upward offsets are zero at both ends and peak at f = 0.5: 2 power to
        // −side for l = 0 or +side for l = 1, and 9 power up.
        return s.add(side.scale((l == 0 ? -1 : 1) * Math.sin(f * Math.PI) * 2 * p))
                .add(0, Math.sin(f * Math.PI) * 9 * p, 0);
    }

    /** Far-band drone: a handful of boxes instead of the full model. */
    private void far(Draw d, Vec3 feet, Vec3 fwd, double arm, double stride) {
        // One model unit in blocks; every offset below is in model units times u, so the far band
        // scales with the full model.
        double u = kd / 16;
        Vec3 f = fwd, r = new Vec3(-f.z, 0, f.x), up = Draw.UP;

        // Legs, swinging with the stride.
        double leg = stride;
        // Legs swing up to 24° by sin(π·stride); NaN stride gives no swing.
        double swing = Double.isNaN(leg) ? 0 : Math.toRadians(24) * Math.sin(leg * Math.PI);
        // s = −1 and +1 are the two sides; each leg swings in the opposite sense to the other.
        for (int s = -1; s <= 1; s += 2) {
            double a = swing * s;
            // Turns the down vector toward fwd by a; across turns with it, so the box stays square
            // to the leg.
            Vec3 axis = up.scale(-Math.cos(a)).add(f.scale(Math.sin(a)));
            Vec3 across = f.scale(Math.cos(a)).add(up.scale(Math.sin(a)));
            // Hip at 28 units; the leg box is centred 14 units along its axis with a 14-unit half
            // length, so an unswung leg reaches down to feet.
            Vec3 hip = feet.add(r.scale(s * 3.8 * u)).add(0, 28 * u, 0);
            d.box(hip.add(axis.scale(14 * u)), r.scale(1.9 * u), axis.scale(14 * u),
                    across.scale(2.1 * u), LOD_LEG, light);
        }

        // Torso.
        d.box(feet.add(0, 37 * u, 0), r.scale(6.5 * u), up.scale(8.5 * u),
                f.scale(3.6 * u), LOD_TUNIC, light);

        // Cape.
        d.box(feet.add(f.scale(-4.4 * u)).add(0, 30 * u, 0),
                r.scale(7.2 * u), up.scale(14 * u), f.scale(0.9 * u), LOD_CAPE, light);

        // Head and hood.
        d.box(feet.add(0, 51 * u, 0), r.scale(4 * u), up.scale(4.6 * u),
                f.scale(4 * u), LOD_MASK, light);
        // The hood box sits 1.4 units behind the head and 1.4 higher, slightly wider, so it covers
        // the back of the mask.
        d.box(feet.add(f.scale(-1.4 * u)).add(0, 52.4 * u, 0),
                r.scale(4.6 * u), up.scale(4.6 * u), f.scale(3.2 * u), LOD_TUNIC, light);

        // Arms at the given pitch.
        double ar = Math.toRadians(arm);
        // Same rotation as the legs, driven by the arm pitch instead of the stride.
        Vec3 axis = up.scale(-Math.cos(ar)).add(f.scale(Math.sin(ar)));
        Vec3 across = f.scale(Math.cos(ar)).add(up.scale(Math.sin(ar)));
        for (int s = -1; s <= 1; s += 2) {
            // Shoulder at 43 units and 8.5 units to each side; the arm box reaches 15 units along
            // its axis, the point farPalm returns.
            Vec3 sh = feet.add(r.scale(s * 8.5 * u)).add(0, 43 * u, 0);
            d.box(sh.add(axis.scale(7.5 * u)), r.scale(1.9 * u),
                    axis.scale(7.5 * u), across.scale(1.9 * u), LOD_MASK, light);
        }
    }

    /** Eye glow for a far-band drone. */
    private void farEyes(Draw d, Vec3 feet, Vec3 fwd, float a) {
        double u = kd / 16;
        // Same height as the far model's head (52 units), pushed 4.2 units forward so the glow
        // sits on the face.
        MultiverseFx.glow(d, feet.add(fwd.scale(4.2 * u)).add(0, 52 * u, 0),
                0.45 * p, EM, 0.85f * a);
    }

    /** Hand position of a far-band drone's arm in world space. */
    private Vec3 farPalm(Vec3 feet, Vec3 fwd, double arm, int side) {
        // The parameter side shadows the field of the same name and is +1 for the right arm or −1
        // for the left.
        double u = kd / 16;
        double ar = Math.toRadians(arm);
        Vec3 r = new Vec3(-fwd.z, 0, fwd.x);
        Vec3 axis = Draw.UP.scale(-Math.cos(ar)).add(fwd.scale(Math.sin(ar)));
        // Shoulder as in far(), then 15 units along the arm axis, the end of its
        // 7.5-unit-half-length box; feed beams, volley beams and barrage shots start here.
        return feet.add(r.scale(side * 8.5 * u)).add(0, 43 * u, 0).add(axis.scale(15 * u));
    }

    // ================================================================
    // Solids: the citadel, the chunk, the throne.
    // ================================================================

    private void citadel(Draw d, Vec3 C) {
        // Every dimension below is a fraction of s, 34 power.
        double s = 34 * p;
        // X runs along dh and Z along side; every box goes through cbox, so whatever lies above
        // cutY is dropped while the citadel passes through the portal.
        Vec3 X = dh.scale(1), Z = side, U = Draw.UP;

        // The foundation: five stepped plates.
        for (int k = 0; k < 5; k++) {
            // Plates shrink by 18% per step, so k = 0 is full width and k = 4 is 28%; with half
            // height h and centres at −h − 2kh they stack below C without gaps.
            double w = s * (1 - 0.18 * k), h = s * 0.07;
            Vec3 at = C.add(0, -h - k * 2 * h, 0);
            cbox(d, at, X.scale(w), U.scale(h), Z.scale(w * (k % 2 == 0 ? 0.94 : 1)),
                    k % 2 == 0 ? STONE : STONE2, light);
        }
        // Six pillars hanging under it.
        for (int k = 0; k < 6; k++) {
            // Pillars 60° apart, offset 0.3 radians, on a circle of 0.55 s.
            double a = k * Math.PI / 3 + 0.3;
            Vec3 at = C.add(X.scale(Math.cos(a) * s * 0.55)).add(Z.scale(Math.sin(a) * s * 0.55))
                    .add(0, -s * 0.6, 0);
            cbox(d, at, X.scale(s * 0.07), U.scale(s * 0.22), Z.scale(s * 0.07), STONE, light);
        }

        // The wall ring with crenellations.
        double wall = s * 0.72, wh = s * 0.14;
        // e picks the four outward normals; t is the wall's long axis.
        for (int e = 0; e < 4; e++) {
            Vec3 n = e == 0 ? X : e == 1 ? X.scale(- 1) : e == 2 ? Z : Z.scale(- 1);
            Vec3 t = e < 2 ? Z : X;
            cbox(d, C.add(n.scale(wall)).add(0, wh, 0), n.scale(s * 0.04), U.scale(wh), t.scale(wall),
                    IRON, light);
            // Seven merlons per wall, spaced wall / 3.5 apart, so the outer ones sit at ±0.86 of
            // the half length.
            for (int k = -3; k <= 3; k++) {
                cbox(d, C.add(n.scale(wall)).add(t.scale(k * wall / 3.5)).add(0, wh * 2 + s * 0.03, 0),
                        n.scale(s * 0.05), U.scale(s * 0.03), t.scale(s * 0.05), IRON2, light);
            }
        }

        // The corner towers with stepped roofs and gold finials.
        for (int t = 0; t < 4; t++) {
            // Corners at (±wall, ±wall) in the X–Z frame.
            Vec3 at = C.add(X.scale((t % 2 == 0 ? 1 : -1) * wall))
                    .add(Z.scale((t < 2 ? 1 : -1) * wall));
            double th = s * 0.36;
            cbox(d, at.add(0, th, 0), X.scale(s * 0.11), U.scale(th), Z.scale(s * 0.11), IRON2, light);
            cbox(d, at.add(0, th * 2 + s * 0.02, 0), X.scale(s * 0.135), U.scale(s * 0.025),
                    Z.scale(s * 0.135), IRON, light);
            for (int k = 0; k < 6; k++) { // roof steps
                // Each roof step is 0.019 s narrower than the one below and alternates between
                // ROOF and DARK.
                double w = s * (0.12 - k * 0.019);
                cbox(d, at.add(0, th * 2 + s * (0.075 + k * 0.06), 0), X.scale(w),
                        U.scale(s * 0.03), Z.scale(w), k % 2 == 0 ? ROOF : DARK, light);
            }
            cbox(d, at.add(0, th * 2 + s * 0.48, 0), X.scale(s * 0.012),
                    U.scale(s * 0.06), Z.scale(s * 0.012), GOLD, light);
        }
        // The gatehouse: gate block, two small towers and the dark doorway.
        Vec3 front = C.add(X.scale(-wall));
        // The gate block on the −X face: with half depth 0.07 s, its outer face is 0.07 s beyond
        // the wall line.
        cbox(d, front.add(0, s * 0.2, 0), X.scale(s * 0.07), U.scale(s * 0.2), Z.scale(s * 0.16), IRON2, light);
        for (int w = -1; w <= 1; w += 2) {
            Vec3 t = front.add(Z.scale(w * s * 0.17));
            cbox(d, t.add(0, s * 0.26, 0), X.scale(s * 0.06), U.scale(s * 0.26), Z.scale(s * 0.06), IRON, light);
            for (int k = 0; k < 3; k++)
                cbox(d, t.add(0, s * (0.55 + k * 0.05), 0), X.scale(s * (0.065 - k * 0.02)),
                        U.scale(s * 0.025), Z.scale(s * (0.065 - k * 0.02)), ROOF, light);
        }
        // The doorway is offset 0.072 s outward, 0.002 s proud of the gate's outer face, so it
        // shows in front.
        cbox(d, front.add(X.scale(-s * 0.072)).add(0, s * 0.1, 0), X.scale(s * 0.004),
                U.scale(s * 0.1), Z.scale(s * 0.06), DARK, light);

        // The keep, its banners and its stepped dome.
        double kh = s * 0.5;
        // The keep stands 2·kh tall from C, with a wider cap plate on top.
        cbox(d, C.add(0, kh, 0), X.scale(s * 0.28), U.scale(kh), Z.scale(s * 0.28), IRON, light);
        cbox(d, C.add(0, kh * 2 + s * 0.03, 0), X.scale(s * 0.31), U.scale(s * 0.03), Z.scale(s * 0.31), IRON2, light);
        for (int t = 0; t < 8; t++) { // banners, two per face
            Vec3 n = t < 2 ? X : t < 4 ? X.scale(- 1) : t < 6 ? Z : Z.scale(- 1);
            Vec3 tt = t < 4 ? Z : X;
            // Two banners per face at ±0.15 s across it, hanging at 1.7·kh.
            double a = (t % 2 == 0 ? -1 : 1) * s * 0.15;
            Vec3 at = C.add(n.scale(s * 0.285)).add(tt.scale(a)).add(0, kh * 1.7, 0);
            cbox(d, at, n.scale(s * 0.006), U.scale(s * 0.2), tt.scale(s * 0.05), BANNER, light);
            // The emblem is set 0.007 s out from the face, just proud of the banner, whose half
            // thickness is 0.006 s.
            cbox(d, at.add(0, s * 0.12, 0).add(n.scale(s * 0.007)), n.scale(s * 0.003),
                    U.scale(s * 0.035), tt.scale(s * 0.03), GOLD, light); // emblem
            cbox(d, at.add(0, -s * 0.21, 0), n.scale(s * 0.006), U.scale(s * 0.012),
                    tt.scale(s * 0.035), BANNER2, light);                 // hem
        }
        for (int k = 0; k < 8; k++) { // dome
            // Dome steps shrink by 0.023 s each and climb 0.075 s apart, capped by a gold spire.
            double w = s * (0.20 - k * 0.023);
            cbox(d, C.add(0, kh * 2 + s * (0.09 + k * 0.075), 0), X.scale(w),
                    U.scale(s * 0.038), Z.scale(w), k % 2 == 0 ? ROOF : DARK, light);
        }
        cbox(d, C.add(0, kh * 2 + s * 0.78, 0), X.scale(s * 0.015),
                U.scale(s * 0.10), Z.scale(s * 0.015), GOLD, light);
    }

    private void citadelLights(Draw d, Vec3 C, float t, float open) {
        // Nothing is lit while the portal is closed, which also hides these lights before tick 8
        // and after 924.
        if (open < 0.01f) return;
        double s = 34 * p;
        Vec3 X = dh, Z = side;
        // Every light here is scaled by the portal's opening, to at most 0.8.
        float a = 0.8f * open;
        // Window lights on the keep, flickering.
        for (int e = 0; e < 4; e++) {
            Vec3 n = e == 0 ? X : e == 1 ? X.scale(- 1) : e == 2 ? Z : Z.scale(- 1);
            Vec3 tt = e < 2 ? Z : X;
            for (int t0 = 0; t0 < 3; t0++)
                for (int w = -1; w <= 1; w++) {
                    Vec3 at = C.add(n.scale(s * 0.285)).add(tt.scale(w * s * 0.075))
                            .add(0, s * (0.25 + t0 * 0.17), 0);
                    // Windows above the cut are skipped, as cbox skips the boxes there.
                    if (at.y >= cutY) continue;
                    MultiverseFx.ringTurned(d, at, n, 0, s * 0.03, EM,
                            a * (0.6f + 0.4f * (float) Math.sin(t * 0.2 + t0 + w)), 0);
                }
        }
        // The beacon on the spire.
        if (C.y + s * 1.9 < cutY) MultiverseFx.glow(d, C.add(0, s * 1.9, 0), s * 0.12, EM, a);

        // The hatch centre, 0.72 s below the citadel's centre.
        Vec3 under = C.add(0, -s * 0.72, 0);
        // The hatch underneath brightens while drones and legion drop out.
        float hatch = 0.4f + 0.6f * Math.max(
                smooth(ramp(t, 164, 174))
                        * (1 - smooth(ramp(t, IronTyrantLayouts.land(N - 1),
                                IronTyrantLayouts.land(N - 1) + 20))),
                smooth(ramp(t, 370, 380))
                        * (1 - smooth(ramp(t, IronTyrantLayouts.legionLand(5),
                                IronTyrantLayouts.legionLand(5) + 20))));
        // Three counter-turning rings whose alpha follows hatch: 0.4 at rest, up to 1 while the
        // ring drones drop (from 164 to 20 ticks after drone N − 1 lands) or the legion drops
        // (from 370 to 20 ticks after group 5 lands).
        for (int k = 0; k < 3; k++) {
            double rr = s * (0.25 + 0.12 * k);
            MultiverseFx.ringTurned(d, under, Sky.DOWN, rr * 0.92, rr,
                    k == 1 ? CRIM : EM, a * hatch, t * 0.03 * (k % 2 == 0 ? 1 : -1) + k);
        }
        MultiverseFx.glow(d, under, s * 0.4, EM, 0.4f * a * hatch);
    }

    private void tyrantLights(Draw d, BoxModel.Placement pl, BoxModel.Pose pose, float t) {
        // Eyes flare at the summon and at the sky seal.
        float flare = 1 + 1.5f * (smooth(ramp(t, 154, 160))
                * (1 - smooth(ramp(t, 172, 186))))
                + 1.2f * smooth(ramp(t, 542, 548))
                * (1 - smooth(ramp(t, 558, 578)));
        // The flare multiplies the eye glow size: up to 2.5 at the summon (154–186) and up to 2.2
        // at the sky seal (542–578).
        for (String e : new String[]{"eye_r", "eye_l"}) {
            Vec3 eye = tyrant.anchor(e, pl, pose);
            MultiverseFx.glow(d, eye, 0.32 * p * flare, EM, 0.85f);
            MultiverseFx.glow(d, eye, 0.13 * p * flare, EMC, 1);
        }
        // Glowing palms with small crackling arcs.
        for (String h : new String[]{"palm_r", "palm_l"}) {
            Vec3 hand = tyrant.anchor(h, pl, pose);
            MultiverseFx.glow(d, hand, 1.1 * p, EM, 0.6f);
            // fr changes every 2 ticks, so the arcs re-roll at half the frame rate; the left
            // palm's offset of 77 gives it different hashes.
            long fr = (long) (t / 2) + (h.equals("palm_r") ? 0 : 77);
            for (int k = 0; k < 2; k++) {
                // The arc's direction around the hand and its height come from two seeded hashes
                // per arc.
                double a = MultiverseLayouts.hash(seed, (int) fr, k) * Math.PI * 2;
                double b = MultiverseLayouts.hash(seed, (int) fr, k + 9) - 0.5;
                Vec3 to = hand.add(Math.cos(a) * 1.6 * p, b * 2.4 * p, Math.sin(a) * 1.6 * p);
                d.bolt(hand, to, 3, 0.3 * p, 0.05 * p, EM, 0.9f, fr * 13 + k);
            }
        }
        // The light column from the citadel: during the descent, and again
        // down to the throne when he leaves.
        float rise = t < 152
                ? smooth(ramp(t, 58, 70)) * (1 - smooth(ramp(t, 142, 152)))
                : smooth(ramp(t, 874, 884));
        // rise covers the descent (58–152) and, from 874, the exit.
        if (rise > 0.01f) {
            Vec3 f = feet(t);
            Vec3 top = citadel.add(0, -20.4 * p, 0);
            // After 680 the column ends at the seat; before, it ends at the lower of 4 power under
            // his feet and 2 blocks above target, so it reaches the ground while he is still high.
            Vec3 low = t > 680
                    ? thronePoint(t, 0, IronTyrantLayouts.seatTop(p), 0)
                    : new Vec3(f.x, Math.min(f.y - 4 * p, target.y + 2), f.z);
            d.tube(low, top, 6 * p, 7 * p, 4, EM, 0.22f * rise, 0.10f * rise);
            d.tube(low, top, 2.5 * p, 3 * p, 4, EMC, 0.35f * rise, 0.15f * rise);
            for (int k = 0; k < 5; k++) {
                // Each of five rings climbs from low to top over 45 / 0.8 ≈ 56 ticks, the rings
                // spaced by 9 in phase, fading as they rise.
                double ph = ((t * 0.8 + k * 9) % 45) / 45;
                Vec3 rp = Sky.lerp(low, top, ph);
                MultiverseFx.ringTurned(d, rp, Draw.UP, 6.5 * p, 7.5 * p, EM, 0.5f * rise * (float) (1 - ph), t * 0.05 + k);
            }
        }
        // A trail under his feet while he climbs.
        float settle = ramp(t, 680, 712);
        // The trail shows only while the move from hover to orbit (680–712) is under way.
        if (settle > 0 && settle < 1) {
            Vec3 f = feet(t);
            for (int k = 0; k < 6; k++) {
                // Six cubes spaced 3.5 power straight down from his feet, shrinking and fading
                // with distance.
                double back = k * 3.5 * p;
                MultiverseFx.cube(d, f.x, f.y - back, f.z, (0.9 - k * 0.12) * p,
                        k < 2 ? EMC : EM, 0.7f * (1 - k / 6f));
            }
        }
    }

    private void droneLights(Draw d, int i, float t) {
        BoxModel.Placement pl = dronePlace(i, t);
        BoxModel.Pose pose = dronePose(i, t);
        // Eyes dim in flight, light up after landing with a short flash.
        float on = t < IronTyrantLayouts.land(i) ? 0.35f
                : 0.35f + 0.65f * smooth(ramp(t, IronTyrantLayouts.land(i) + 3, IronTyrantLayouts.land(i) + 8));
        // A 1.8× flash of the eyes from 3 to 6 ticks after landing, while on brightens from 0.35
        // to 1 over 3–8.
        float flick = t > IronTyrantLayouts.land(i) + 3 && t < IronTyrantLayouts.land(i) + 6 ? 1.8f : 1;
        MultiverseFx.glow(d, drone.anchor("eyes", pl, pose), 0.42 * p * flick, EM, on);
        // Jet flames while falling.
        if (t < IronTyrantLayouts.land(i) + 4) {
            // Jet length grows from half to full over the last 14 ticks of the fall, and the jets
            // stay on until 4 ticks after landing.
            float b = 0.5f + 0.5f * ramp(t, IronTyrantLayouts.land(i) - 14, IronTyrantLayouts.land(i));
            for (String j : new String[]{"jet_r", "jet_l"}) {
                Vec3 jet = drone.anchor(j, pl, pose);
                d.tube(jet, jet.add(0, -2.6 * p * b, 0), 0.32 * p, 0.04 * p, 4, EM, 0.8f, 0);
                MultiverseFx.glow(d, jet, 0.7 * p, EM, 0.6f);
            }
        }
    }

    private void droneShots(Draw d, int i, float t) {
        if (t < 260 || t > 380) return;
        for (int k = 0; k < K; k++) {
            float f = t - IronTyrantLayouts.fire(i, k);
            // Each slot is drawn from 1 tick before its fire tick until 40 after.
            if (f < -1 || f > 40) continue;
            Vec3 muzzle = null;
            // Muzzle flash on the full model.
            if (f >= 0 && f < 3 && droneHere(i, t)) {
                BoxModel.Placement pl = dronePlace(i, t);
                BoxModel.Pose pose = dronePose(i, t);
                // The slot picks the barrel: multiples of 4 use muzzle_r, every other slot
                // muzzle_l.
                muzzle = drone.anchor(k % 4 == 0 ? "muzzle_r" : "muzzle_l", pl, pose);
                MultiverseFx.glow(d, muzzle, 1.3 * p, EMC, 1 - f / 3);
            }
            if (k % 2 == 0) {
                // Even slots: an instant beam to the shot point.
                if (f >= 0 && f < 7) {
                    // After the first 3 ticks, or when the drone is not present, the muzzle falls
                    // back to 0.8 power in front of the perch and 3.1 power up.
                    if (muzzle == null) muzzle = drone(i).add(droneFwd[i].scale(0.8 * p)).add(0, 3.1 * p, 0);
                    float k0 = 1 - f / 7;
                    d.tube(muzzle, shot(i, k, 0), 0.35 * p, 0.45 * p, 4, EM, 0.75f * k0, 0.85f * k0);
                    d.tube(muzzle, shot(i, k, 0), 0.12 * p, 0.16 * p, 4, 0xFFFFFF, 0.9f * k0, 0.9f * k0);
                }
            } else {
                // Odd slots: two missiles with trails.
                float f0 = ramp(t, IronTyrantLayouts.fire(i, k), IronTyrantLayouts.hit(i, k));
                if (f0 > 0 && f0 < 1) {
                    for (int l = 0; l < 2; l++) {
                        Vec3 pm = missile(i, k, l, f0);
                        MultiverseFx.cube(d, pm.x, pm.y, pm.z, 0.45 * p, 0xFFFFFF, 0.95f);
                        MultiverseFx.cube(d, pm.x, pm.y, pm.z, 0.75 * p, EM, 0.6f);
                        for (int q = 1; q <= 4; q++) {
                            // Trail samples fall 0.05 behind the head in f and stop once they
                            // would reach the drone.
                            double back = f0 - q * 0.05;
                            if (back <= 0) break;
                            Vec3 tp = missile(i, k, l, back);
                            MultiverseFx.cube(d, tp.x, tp.y, tp.z, (0.25 + q * 0.12) * p,
                                    q < 2 ? EMC : CRIM, 0.6f * (1 - q / 5f));
                        }
                    }
                }
            }
            float hf = t - IronTyrantLayouts.hit(i, k);
            if (hf >= 0 && hf < 22) {
                // One impact burst for a beam slot, two for a missile slot, each lasting 22 ticks
                // from the hit tick.
                for (int l = 0; l < (k % 2 == 0 ? 1 : 2); l++)
                    burst(d, shot(i, k, l), hf, 22, k % 2 == 0 ? 0.9 : 1.1,
                            k % 2 == 0 ? EM : CRIM, (i * 13 + k * 3 + l));
            }
        }
    }

    private void legionLights(Draw d, Vec3[] lp, boolean[] near, float t, BoxModel.Placement tp, BoxModel.Pose tpose) {
        // Feed beams to the tyrant's core while it charges.
        float feed = smooth(ramp(t, 714, 722))
                * (1 - smooth(ramp(t, 756, 760)));
        // The core is computed only while feed beams show, over 714–760, a shorter window than
        // feed().
        Vec3 core = feed > 0.01f ? core(tp, tpose) : null;
        for (int j = 0; j < L; j++) {
            if (lp[j] == null) continue;
            int col = j / COLS;
            float land = IronTyrantLayouts.legionLand(col);
            Vec3 fwd = t < land ? legionFwd(j, t) : dh;
            if (near[j]) {
                BoxModel.Placement pl = legionPlace(j, t);
                BoxModel.Pose pose = legionPose(j, t);
                // Near legion drones glow at their full-model eye anchor; the far band uses
                // farEyes with the same heading.
                MultiverseFx.glow(d, drone.anchor("eyes", pl, pose), 0.42 * p, EM, 0.9f);
                if (t < land + 3) // jets while flying
                    for (String j2 : new String[]{"jet_r", "jet_l"}) {
                        Vec3 jet = drone.anchor(j2, pl, pose);
                        d.tube(jet, jet.add(0, -3 * p, 0).add(fwd.scale(-1.5 * p)), 0.32 * p, 0.04 * p, 4, EM, 0.8f, 0);
                    }
            } else {
                farEyes(d, lp[j], fwd, 1f);
                if (t < land + 3) MultiverseFx.cube(d, lp[j].x, lp[j].y - 0.6 * p, lp[j].z, 0.5 * p, EM, 0.8f);
            }
            // Every fourth legion drone (j % 4 == 1) sends a feed beam; the palm always comes from
            // farPalm, even for near drones.
            if (core != null && j % 4 == 1) {
                Vec3 m = farPalm(lp[j], fwd, legionArm(j, t), 1);
                d.tube(m, core, 0.14 * p, 0.24 * p, 4, EM, 0.28f * feed, 0.45f * feed);
            }
        }
        if (core != null)
            for (int i = 0; i < N; i += 3) {
                if (!droneHere(i, t)) continue;
                Vec3 m = farPalm(drone(i), droneFwd[i], droneArm(i, t), 1);
                d.tube(m, core, 0.14 * p, 0.24 * p, 4, EM, 0.30f * feed, 0.45f * feed);
            }
    }

    private void legionFire(Draw d, Vec3[] lp, float t) {
        // Nothing in this method starts before 476.
        if (t < 476) return;
        // The volley: every legion drone fires at once.
        float sf = t - 478;
        if (sf >= 0 && sf < 8) {
            float f = 1 - sf / 8;
            for (int j = 0; j < L; j++) {
                if (lp[j] == null) continue;
                // Even drones fire from the right arm and odd ones from the left, using the
                // far-band palm position.
                Vec3 m = farPalm(lp[j], dh, legionArm(j, t), j % 2 == 0 ? 1 : -1);
                d.tube(m, legionShot(j), 0.32 * p, 0.42 * p, 4, EM, 0.7f * f, 0.85f * f);
                if (j % 2 == 0) d.tube(m, legionShot(j), 0.10 * p, 0.14 * p, 4, 0xFFFFFF, 0.9f * f, 0.9f * f);
                if (sf < 3)
                    MultiverseFx.glow(d, m, 1.2 * p, EMC, 1 - sf / 3);
            }
        }
        // The volley's impact at the target.
        float bt = t - 481;
        // Volley impact at target over 50 ticks from 481: two bursts, two shock rings six ticks
        // apart and a white flash over the first 8.
        if (bt >= 0 && bt < 50) {
            Vec3 g = new Vec3(target.x, ground(target.x, target.z, target.y), target.z);
            burst(d, g, bt, 40, 6, EMC, 600);
            burst(d, g, bt - 3, 40, 5, ORANGE, 601);
            shock(d, g, bt, 36, 80 * p, EM);
            shock(d, g, bt - 6, 36, 56 * p, CRIM);
            if (bt < 8) MultiverseFx.glow(d, g.add(0, 5 * p, 0), 36 * p, 0xFFFFFF, 1 - bt / 8);
            // Every third volley target gets its own small burst.
            for (int j = 0; j < L; j += 3)
                burst(d, legionShot(j), bt, 20, 1.1, EM, 620 + j);
        }
        // The barrage: nine waves of seven arcing shots.
        for (int m = 0; m < 9; m++) {
            int bl = IronTyrantLayouts.barrage(m);
            // Each shot launches 9 ticks before its wave's impact tick; legionArm starts the
            // recoil on the same tick.
            int go = bl - 9;
            if (t < go - 1 || t > bl + 26) continue;
            for (int c = 0; c < 7; c++) {
                Vec3 to = barragePt(m, c);
                int sh = IronTyrantLayouts.barrageShooter(m, c);
                float f = ramp(t, go, bl);
                if (f > 0 && f < 1 && lp[sh] != null) {
                    // The muzzle uses the arm angle at launch tick go, so the start point stays
                    // put while the arm recoils.
                    Vec3 mz = farPalm(lp[sh], dh, legionArm(sh, go), 1);
                    for (int q = 0; q <= 4; q++) {
                        double back = f - q * 0.06;
                        if (back <= 0) break;
                        // The arc reaches 14 power at its middle; the trail samples sit 0.06
                        // behind the head, and all stop at the muzzle.
                        Vec3 h = Sky.lerp(mz, to, back).add(0, Math.sin(back * Math.PI) * 14 * p, 0);
                        MultiverseFx.cube(d, h.x, h.y, h.z, (q == 0 ? 0.55 : 0.30 + q * 0.1) * p,
                                q == 0 ? 0xFFFFFF : q < 2 ? EMC : EM, (q == 0 ? 0.95f : 0.6f) * (1 - q / 5f));
                    }
                }
                float tb = t - bl;
                if (tb >= 0 && tb < 24) {
                    // Impacts alternate between ORANGE and EM by shot index, with a white flash
                    // over the first 4 ticks.
                    burst(d, to, tb, 24, 1.5, c % 2 == 0 ? ORANGE : EM, 700 + m * 13 + c);
                    if (tb < 4) MultiverseFx.glow(d, to.add(0, 2 * p, 0), 7 * p, 0xFFFFFF, 1 - tb / 4);
                }
            }
        }
        // Each legion row destroyed in turn.
        for (int r = 0; r < 6; r++) {
            // r is a group index as in j / COLS, and its eight members burst together at that
            // group's chain tick.
            float ct = t - IronTyrantLayouts.legionChain(r);
            if (ct < 0 || ct >= 30) continue;
            for (int c = 0; c < COLS; c++) {
                Vec3 at = legionEnd(r * COLS + c);
                burst(d, at.add(0, 1.5 * p, 0), ct, 30, 2.0,
                        c % 3 == 0 ? CRIM : c % 3 == 1 ? ORANGE : EM, 800 + r * COLS + c);
                if (ct < 6) MultiverseFx.glow(d, at.add(0, 2 * p, 0), 8 * p, 0xFFFFFF, 1 - ct / 6);
            }
        }
    }

    private void sealDraw(Draw d, float t) {
        // The seal fills over 300–326 in the order values stored by seal().
        float grow = ramp(t, 300, 326);
        if (grow <= 0) return;
        // Fades over 481–511, after the volley impact.
        float fade = 1 - smooth(ramp(t, 481, 511));
        if (fade < 0.01f) return;
        double[] s = seal();
        // Each point is a flat quad 1.44 power across, slightly under the 1.6-power grid pitch,
        // leaving small gaps.
        double hw = 0.72 * p;
        float pulse = 0.7f + 0.3f * (float) Math.sin(t * 0.25);
        for (int k = 0; k < s.length / 4; k++) {
            if (s[k * 4 + 3] > grow) continue;
            double x = s[k * 4], y = s[k * 4 + 1], z = s[k * 4 + 2];
            // Every ninth point is EMC and other multiples of four CRIM, so k = 36 is EMC, not
            // CRIM.
            int rgb = k % 9 == 0 ? EMC : k % 4 == 0 ? CRIM : EM;
            float a = 0.85f * fade * pulse;
            d.quad(new Vec3(x - hw, y, z - hw), new Vec3(x + hw, y, z - hw),
                    new Vec3(x + hw, y, z + hw), new Vec3(x - hw, y, z + hw), rgb, a, a, a, a);
        }
        // Twelve floating runes around the seal.
        Vec3 g = new Vec3(target.x, ground(target.x, target.z, target.y), target.z);
        int n = 12;
        for (int k = 0; k < n; k++) {
            // Runes appear in order as grow passes k / 12.
            if ((double) k / n > grow) continue;
            double a = k * Math.PI * 2 / n + t * 0.01;
            // 36.72 is 34 × 1.08, just outside the outer ring of the seal.
            double r = 36.72 * p;
            Vec3 at = g.add(Math.cos(a) * r, 1.6 * p + 0.4 * p * Math.sin(t * 0.2 + k),
                    Math.sin(a) * r);
            MultiverseFx.ringTurned(d, at, new Vec3(Math.cos(a), 0, Math.sin(a)), 0.6 * p, 1.2 * p, EM, 0.8f * fade, t * 0.05 + k);
        }
        MultiverseFx.glow(d, g.add(0, 1, 0), 34 * p * 0.8, EM, 0.12f * fade * grow);
    }

    /** The sky seal: drawn in over the sky point, turning, and breaking
        apart and falling at the cataclysm. */
    private void skySealDraw(Draw d, float t) {
        // Draws in over 548–576; kind decides the order below.
        float grow = ramp(t, 548, 576);
        if (grow <= 0) return;
        // Breaks over 780–806, the cataclysm, and is gone once that is complete.
        float br = smooth(ramp(t, 780, 806));
        if (br >= 1) return;
        double[] s = skySeal();
        // Turns slowly, faster once the core charges.
        double turn = (t - 548) * 0.006
                + (t > 710 ? (t - 710) * 0.01 : 0);
        // turn grows by 0.006 radians per tick from 548 and by another 0.01 per tick after 710; at
        // tick 760 it is 212·0.006 + 50·0.01 = 1.772.
        double cs = Math.cos(turn), sn = Math.sin(turn);
        // The pieces spread outward to 1.7 times their offsets as the seal breaks.
        double spread = 1 + 0.7 * br;
        double hw = 0.85 * p;
        float pulse = 0.75f + 0.25f * (float) Math.sin(t * 0.3);
        float flare = 1 + 0.6f * smooth(ramp(t, 756, 760));
        // flare reaches 1.6 at the beam, but the alpha multiplier is capped at 1.4.
        float a = 0.85f * pulse * (1 - br) * Math.min(1.4f, flare);
        for (int k = 0; k < s.length / 4; k++) {
            double order = s[k * 4 + 2];
            int kind = (int) s[k * 4 + 3];
            // Rings draw first, the star and square after.
            double show = kind < 3 ? order * 0.7 : 0.45 + order * 0.55;
            // Rings appear over the first 70% of grow; the star and the square over the last 55%,
            // overlapping the rings' end.
            if (show > grow) continue;
            double lx = s[k * 4] * spread, lz = s[k * 4 + 1] * spread;
            // Rotates the spread offset by turn about the sky point.
            double x = sky.x + lx * cs - lz * sn, z = sky.z + lx * sn + lz * cs;
            // Pieces fall at different speeds as the seal breaks.
            double y = sky.y - br * 30f * p * (0.5 + 0.5 * MultiverseLayouts.hash(seed, 960, k));
            // The star is CRIM and every seventh other point EMC.
            int rgb = kind == 3 ? CRIM : k % 7 == 0 ? EMC : EM;
            d.quad(new Vec3(x - hw, y, z - hw), new Vec3(x + hw, y, z - hw),
                    new Vec3(x + hw, y, z + hw), new Vec3(x - hw, y, z + hw),
                    rgb, a, a, a, a);
        }
        // Sixteen runes around the rim.
        int n = 16;
        for (int k = 0; k < n; k++) {
            if ((double) k / n > grow) continue;
            double ang = k * Math.PI * 2 / n + turn;
            // 49.22 is 46 × 1.07, just outside the outer ring, and spreads with the pieces.
            double r = 49.220000000000006 * p * spread;
            Vec3 at = sky.add(Math.cos(ang) * r, 0, Math.sin(ang) * r);
            MultiverseFx.ringTurned(d, at, new Vec3(Math.cos(ang), 0, Math.sin(ang)),
                    0.9 * p, 1.8 * p, EM, 0.8f * (1 - br), t * 0.05 + k);
        }
        MultiverseFx.glow(d, sky, 46 * p * 0.9, EM, 0.1f * grow * (1 - br));
    }

    /** The storm from the sky seal: small lightning strikes, then four great bolts. */
    private void storm(Draw d, float t) {
        // Nothing before 578 or more than 40 ticks after the last great bolt.
        if (t < 578 || t > IronTyrantLayouts.great(3) + 40) return;
        for (int b = 0; b < rainAt.length; b++) {
            float rt = t - IronTyrantLayouts.rain(b);
            if (rt < 0 || rt > 25) continue;
            Vec3 to = rain(b);
            Vec3 top = new Vec3(to.x, sky.y, to.z);
            if (rt < 7) {
                // The bolt head runs from the sky point to the ground over 5 ticks and fades over
                // ticks 5–7.
                float f = Math.min(1f, rt / 5f);
                Vec3 head = Sky.lerp(top, to, f);
                float a = rt < 5 ? 1 : 1 - (rt - 5) / 2f;
                d.bolt(top, head, 10, 1.6 * p, 0.22 * p, EM, 0.85f * a, b * 41L + (long) (rt / 2));
                MultiverseFx.cube(d, head.x, head.y, head.z, 0.7 * p, 0xFFFFFF, 0.95f * a);
                MultiverseFx.cube(d, head.x, head.y, head.z, 1.2 * p, EM, 0.6f * a);
                MultiverseFx.glow(d, top, 3 * p, EMC, 0.6f * a);
            }
            // Impact starts 5 ticks after the strike tick, the same tick onTick flashes and
            // shakes.
            float th = rt - 5;
            if (th >= 0) {
                burst(d, to, th, 20, 1.3, b % 3 == 0 ? CRIM : EM, 900 + b);
                if (th < 4) MultiverseFx.glow(d, to.add(0, 2 * p, 0), 7 * p, EMC, 1 - th / 4);
                shock(d, to, th, 16, 9 * p, EM);
            }
        }
        for (int g = 0; g < 4; g++) {
            float gt = t - IronTyrantLayouts.great(g);
            if (gt < -4 || gt > 40) continue;
            Vec3 to = great(g);
            Vec3 top = new Vec3(to.x, sky.y, to.z);
            // A great bolt's beam grows over the 4 ticks before its tick and fades over ticks 3 to
            // 9 after it.
            float beam = smooth(ramp(gt, -4, 0)) * (1 - smooth(ramp(gt, 3, 9)));
            if (beam > 0.01f) {
                d.tube(top, to, 3 * p, 3.6 * p, 4, EM, 0.55f * beam, 0.7f * beam);
                d.tube(top, to, 1.2 * p, 1.5 * p, 4, 0xFFFFFF, 0.9f * beam, 0.9f * beam);
                d.bolt(top, to, 14, 4 * p, 0.3 * p, EMC, 0.8f * beam, g * 97L + (long) (gt / 2));
            }
            if (gt >= 0) {
                burst(d, to, gt, 34, 3.5, EMC, 950 + g);
                burst(d, to, gt - 2, 34, 3.0, ORANGE, 960 + g);
                shock(d, to, gt, 30, 40 * p, EM);
                if (gt < 6) MultiverseFx.glow(d, to.add(0, 4 * p, 0), 22 * p, 0xFFFFFF, 1 - gt / 6);
            }
        }
    }

    /** The sorcery: bolts from the palms, the chunk's binding rings and its impact. */
    private void sorcery(Draw d, BoxModel.Placement pl, BoxModel.Pose pose, float t) {
        // Covers the sorcery bolts, the chunk and its impact, from 316 to 426.
        if (t < 316 || t > 426) return;
        for (int b = 0; b < boltAt.length; b++) {
            float bt = t - IronTyrantLayouts.bolt(b);
            if (bt < 0 || bt > 6) continue;
            // Even bolts leave the right palm and odd ones the left.
            Vec3 hand = tyrant.anchor(b % 2 == 0 ? "palm_r" : "palm_l", pl, pose);
            Vec3 to = bolt(b);
            float a = 1 - bt / 6;
            long fr = b * 31L + (long) (bt / 2);
            d.bolt(hand, to, 12, 2.6 * p, 0.35 * p, EM, a, fr);
            d.bolt(hand, to, 8, 3.5 * p, 0.18 * p, EMC, 0.7f * a, fr + 5);
            MultiverseFx.glow(d, to.add(0, 1, 0), 5 * p, EM, a);
            // bt is tripled, so the 18-tick burst plays out over the bolt's 6 ticks.
            burst(d, to, bt * 3, 18, 0.8, EMC, 300 + b);
        }
        if (t >= 330 && t < 374) {
            Vec3 c = chunkAt(t);
            float a = smooth(ramp(t, 330, 338));
            for (int k = 0; k < 3; k++) {
                // Three binding rings, 1.25 to 1.65 times the chunk radius, stacked 2.5 power
                // apart.
                double rr = 6.5 * p * (1.25 + 0.2 * k);
                MultiverseFx.ringTurned(d, c.add(0, (k - 1) * 2.5 * p, 0), Draw.UP, rr * 0.93, rr,
                        k == 1 ? CRIM : EM, 0.7f * a, t * 0.06 * (k % 2 == 0 ? 1 : -1) + k);
            }
            MultiverseFx.glow(d, c, 13 * p, EM, 0.25f * a);
            // Tethers from the palms while he lifts it.
            if (t < 364) {
                for (String h : new String[]{"palm_r", "palm_l"}) {
                    Vec3 hand = tyrant.anchor(h, pl, pose);
                    d.bolt(hand, c, 10, 1.5 * p, 0.15 * p, EM, 0.6f * a, (long) (t / 2) + h.length());
                }
            }
            // Dirt falling off the underside.
            for (int q = 0; q < Quality.count(12); q++) {
                double fx = MultiverseLayouts.hash(seed, 960, q) - 0.5;
                double fz = MultiverseLayouts.hash(seed, 961, q) - 0.5;
                // Each dirt cube falls 14 power over a 20/0.9 ≈ 22-tick cycle, the cubes offset by
                // 7 in phase, fading as they fall.
                double fall = (t * 0.9 + q * 7) % 20 / 20;
                MultiverseFx.cube(d, c.x + fx * 8 * p, c.y - 6 * p - fall * 14 * p, c.z + fz * 8 * p,
                        0.4 * p, 0x8A7A5A, 0.5f * (float) (1 - fall));
            }
        }
        float th = t - 374;
        // Impact at target from 374: two bursts, two shock rings five ticks apart and a white
        // flash over the first 8 ticks.
        if (th >= 0 && th < 50) {
            Vec3 g = new Vec3(target.x, ground(target.x, target.z, target.y), target.z);
            burst(d, g, th, 40, 5, EM, 400);
            burst(d, g, th - 3, 40, 4, 0xFFB050, 401);
            shock(d, g, th, 34, 70 * p, EM);
            shock(d, g, th - 5, 34, 50 * p, CRIM);
            if (th < 8) MultiverseFx.glow(d, g.add(0, 4 * p, 0), 30 * p, 0xFFFFFF, 1 - th / 8);
        }
    }

    private void chunk(Draw d, float t) {
        Vec3 c = chunkAt(t);
        // Spins once it is carried, and wobbles the whole time.
        double spin = 0;
        // Spins from 356, when the carry starts, at 0.035 radians per tick.
        if (t > 356) spin = (t - 356) * 0.035;
        double slant = 0.18 * Math.sin(t * 0.11);
        Vec3 X = new Vec3(Math.cos(spin), 0, Math.sin(spin));
        Vec3 Z = new Vec3(-Math.sin(spin), 0, Math.cos(spin));
        // Tilts the up axis toward X by slant, then rebuilds X and Z with cross products so all
        // three axes stay unit length and perpendicular.
        Vec3 Y = Draw.UP.add(X.scale(slant)).normalize();
        X = Y.cross(Z).normalize();
        Z = X.cross(Y).normalize();
        // Half size 0.75 power matches the 1.5-power pitch, so neighbouring voxels touch.
        double h = 0.75 * p;
        Vec3 hx = X.scale(h), hy = Y.scale(h), hz = Z.scale(h);
        for (double[] q : chunk) {
            Vec3 at = c.add(X.scale(q[0])).add(Y.scale(q[1])).add(Z.scale(q[2]));
            d.box(at, hx, hy, hz, (int) q[3], light);
        }
    }

    private void throne(Draw d, float t) {
        // Rising out of the ground.
        float rise = smooth(ramp(t, 800, 824));
        // The throne starts 31·ts + 3 blocks down and rises to 0 over 800–824.
        double sink = -(31 * ts + 3) * (1 - rise);
        for (int[] b : throne) {
            // Boxes are inclusive block ranges {u0, u1, v0, v1, w0, w1, palette}; the centre is
            // the mean of each range, with half a block added on v because the vertical origin is
            // the ground and not a block centre.
            double u = (b[0] + b[1]) / 2.0, v = (b[2] + b[3] + 1) / 2.0 + sink,
                    w = (b[4] + b[5]) / 2.0;
            // Boxes whose top is still more than a block below the ground are skipped while the
            // throne rises.
            if (v + (b[3] - b[2] + 1) / 2.0 < -1) continue;
            Vec3 c = thronePoint(t, u, v, w);
            // Each half size is cut by 0.02, leaving a 0.04 gap between neighbouring boxes.
            double hu = (b[1] - b[0] + 1) / 2.0 - 0.02, hv = (b[3] - b[2] + 1) / 2.0 - 0.02,
                    hw = (b[5] - b[4] + 1) / 2.0 - 0.02;
            d.box(c, tRight.scale(hu), Draw.UP.scale(hv), tBack.scale(hw), THRONE_RGB[b[6]], light);
        }
    }

    private void throneLights(Draw d, float t) {
        if (t < 800) return;
        float rise = smooth(ramp(t, 800, 824));
        float fresh = 1 - smooth(ramp(t, 824, 854));
        // Same sink as throne(), so the gems rise with the backrest.
        double sink = -(31 * ts + 3) * (1 - rise);
        Vec3 g = thronePoint(t, 0, 0.1, 0);
        // Rings on the ground fading once the throne is up.
        for (int k = 0; k < 3; k++) {
            // Three ground rings from 12 to 20 throne units, fading over 824–854 once the throne
            // is up.
            double rr = (12 + 4 * k) * ts;
            MultiverseFx.ringTurned(d, g, Draw.UP, rr * 0.9, rr, k == 1 ? CRIM : EM,
                    0.6f * fresh, t * 0.04 * (k % 2 == 0 ? 1 : -1) + k);
        }
        // Gems on the backrest.
        MultiverseFx.glow(d, thronePoint(t, 0, 22 * ts + sink, 2.5 * ts), 3 * ts, EM, 0.7f);
        MultiverseFx.glow(d, thronePoint(t, 0, 26 * ts + sink, 3.5 * ts), 2.2 * ts, EMC, 0.6f);
    }

    /** The charged core, the beam, and the cataclysm. */
    private void finale(Draw d, BoxModel.Placement pl, BoxModel.Pose pose, float t, Vec3[] lp) {
        double core = coreSize(t);
        // The core draws only from tick 710 and while it is larger than 0.05.
        if (t >= 710 && core > 0.05) {
            Vec3 c = core(pl, pose);
            // Three nested cubes turning at different rates and in different directions.
            glowCube(d, c, core * 0.55, t * 0.05, EMC, 0.95f);
            glowCube(d, c, core * 0.85, -t * 0.035, EM, 0.55f);
            glowCube(d, c, core * 1.15, t * 0.02, EMD, 0.30f);
            for (int k = 0; k < 3; k++) {
                Vec3 n = k == 0 ? Draw.UP : k == 1 ? dh : side;
                MultiverseFx.ringTurned(d, c, n, core * 1.5, core * 1.7, k == 1 ? CRIM : EM,
                        0.7f, t * 0.04 * (k + 1));
            }
            MultiverseFx.glow(d, c, core * 2.6, EM, 0.35f);
            // Motes drawn in toward the core until the beam fires.
            if (t < 756) {
                int n = Quality.count(36);
                for (int k = 0; k < n; k++) {
                    // Each mote cycles every 25 ticks from a seeded phase, moving inward from 22
                    // power and brightening as it nears the core.
                    double ph = (t * 0.04 + MultiverseLayouts.hash(seed, 970, k)) % 1;
                    double a = MultiverseLayouts.hash(seed, 971, k) * Math.PI * 2;
                    // e is the vertical position on a unit sphere, and √(1 − e²) scales the
                    // horizontal part so the motes start on a sphere of radius r.
                    double e = MultiverseLayouts.hash(seed, 972, k) * 2 - 1;
                    double r = (1 - ph) * 22 * p;
                    Vec3 pt = c.add(Math.cos(a) * r * Math.sqrt(1 - e * e), e * r,
                            Math.sin(a) * r * Math.sqrt(1 - e * e));
                    MultiverseFx.cube(d, pt.x, pt.y, pt.z, 0.35 * p, k % 3 == 0 ? CRIM : EM,
                            0.7f * (float) ph);
                }
            }
        }

        // The beam from the core to the target, widening through the sky seal.
        float bm = smooth(ramp(t, 756, 759))
                * (1 - smooth(ramp(t, 782, 790)));
        // The beam shows from 756, fully on by 759, and fades over 782–790.
        if (bm > 0.01f) {
            Vec3 c = core(pl, pose);
            Vec3 g = new Vec3(target.x, ground(target.x, target.z, target.y), target.z);
            double wide = 1 + 0.5 * ramp(t, 756, 780);
            // Where the core-to-ground line crosses the sky seal's height: the fraction is (c.y −
            // sky.y) / (c.y − g.y), and max(1, ...) keeps the divisor at least 1. With c.y 100,
            // sky.y 80 and g.y 0, the fraction is 0.2.
            Vec3 lens = Sky.lerp(c, g, (c.y - sky.y) / Math.max(1, c.y - g.y));
            lens = new Vec3(lens.x, sky.y, lens.z);
            d.tube(c, lens, 3 * p * wide, 4 * p * wide, 4, EM, 0.55f * bm, 0.60f * bm);
            d.tube(lens, g, 6 * p * wide, 8 * p * wide, 4, EM, 0.55f * bm, 0.65f * bm);
            d.tube(c, g, 1.6 * p * wide, 3 * p * wide, 4, 0xFFFFFF, 0.9f * bm, 0.9f * bm);
            Vec3 along = g.subtract(c).normalize();
            // Rings running down the beam.
            for (int k = 0; k < 8; k++) {
                double fr = (t * 0.10 + k / 8.0) % 1;
                Vec3 rp = Sky.lerp(c, g, fr);
                // Rings are wider below the seal than above it, matching the wider lower beam
                // section.
                double rr = (rp.y > sky.y ? 4.5 : 8.5) * p * wide;
                MultiverseFx.ringTurned(d, rp, along, rr, rr * 1.3,
                        k % 2 == 0 ? EM : CRIM, 0.6f * bm, t * 0.10 + k);
            }
            // Rings where the beam passes the sky seal.
            for (int k = 0; k < 3; k++)
                MultiverseFx.ringTurned(d, lens, Draw.UP, (9 + 5 * k) * p * wide,
                        (10.5 + 5 * k) * p * wide, k == 1 ? CRIM : EMC, 0.75f * bm, -t * 0.08 * (k + 1));
            MultiverseFx.glow(d, lens, 22 * p, EMC, 0.60f * bm);
            MultiverseFx.glow(d, g.add(0, 2, 0), 22 * p * wide, EMC, 0.85f * bm);
            // Repeating shock rings at the impact.
            for (int k = 0; k < 2; k++) {
                // Two shock rings repeat every 16 ticks, the second 8 ticks behind; in its first 8
                // ticks rt is negative and shock draws nothing.
                float rt = (t - 756 - k * 8) % 16;
                shock(d, g, rt, 16, 20 * p, k == 0 ? EM : ORANGE);
            }
        }

        // The cataclysm: bursts, wide shock rings and a pillar of light.
        float bt = t - 780;
        if (bt >= 0) {
            Vec3 g = new Vec3(target.x, ground(target.x, target.z, target.y), target.z);
            // The burst times are divided, so these 40-tick bursts last about 80 ticks or more.
            burst(d, g, bt / 2, 40, 11, 0xFFFFFF, 500);
            burst(d, g, (bt - 3) / 2, 40, 14, ORANGE, 501);
            burst(d, g, (bt - 8) / 2.4f, 40, 12, EM, 502);
            // Four shock rings 6 ticks apart, from 280 to 430 power.
            for (int k = 0; k < 4; k++)
                shock(d, g, bt - k * 6, 75, (280 + k * 50) * p,
                        k == 0 ? ORANGE : k == 1 ? 0xFFFFFF : k == 2 ? EM : CRIM);
            // The pillar rises over 4 ticks, holds to tick 24 and fades by tick 70.
            float pch = ramp(bt, 0, 4) * (1 - ramp(bt, 24, 70));
            d.tube(g, g.add(0, 280 * p, 0), 18 * p, 40 * p, 4, EM, 0.55f * pch, 0.10f * pch);
            d.tube(g, g.add(0, 280 * p, 0), 7 * p, 16 * p, 4, 0xFFFFFF, 0.8f * pch, 0.2f * pch);
            if (bt < 14) MultiverseFx.glow(d, g.add(0, 12 * p, 0), 110 * p, 0xFFFFFF, 1 - bt / 14);
        }
    }

// ================================================================
// Primitives.
// ================================================================

    /** A glowing cube of half size h about a center, turned and slightly tilted. */
    private static void glowCube(Draw d, Vec3 c, double h, double turn, int rgb, float a) {
        // Half-size axes turned by turn about the vertical.
        Vec3 x = new Vec3(Math.cos(turn), 0, Math.sin(turn)).scale(h);
        Vec3 y = new Vec3(0, h, 0);
        Vec3 z = new Vec3(-Math.sin(turn), 0, Math.cos(turn)).scale(h);
        Vec3 tilt = x.add(y).scale(0.35);
        // Leans the vertical axis by 0.105 of x + y, so the cube is skewed rather than upright.
        y = y.add(tilt.scale(0.3));
        Vec3[] ax = { x, y, z };
        // For each axis two opposite faces are drawn at ±n, spanned by the other two axes.
        for (int f = 0; f < 3; f++) {
            Vec3 n = ax[f], u = ax[(f + 1) % 3], w = ax[(f + 2) % 3];
            for (int s = -1; s <= 1; s += 2) {
                Vec3 m = c.add(n.scale(s));
                d.quad(m.add(u).add(w), m.subtract(u).add(w),
                        m.subtract(u).subtract(w), m.add(u).subtract(w), rgb, a, a, a, a);
            }
        }
    }

    /** Point burst: a glow plus a spray of cubes. */
    private void burst(Draw d, Vec3 at, float t, float dur, double size, int rgb, int salt) {
        if (t < 0 || t > dur) return;
        // The radius grows with the square root of time: a quarter of the way through it is half
        // the final size.
        double r = 3.2 * p * size * Math.sqrt(t / dur);
        float a = 1 - t / dur;
        MultiverseFx.glow(d, at.add(0, r * 0.4, 0), r * 1.3, rgb, 0.5f * a);
        // 80 cubes before quality scaling for bursts larger than 3, otherwise 10, and never fewer
        // than 4.
        int n = Math.max(4, Quality.count(size > 3 ? 80 : 10));
        for (int k = 0; k < n; k++) {
            // Cubes are spread around by a fixed angular step offset by salt, so each salt gives a
            // different pattern.
            double ang = k * 2.39996 + salt;
            double up = MultiverseLayouts.hash(seed, salt, k);
            double rr = r * (0.5 + 0.5 * MultiverseLayouts.hash(seed, salt + 1, k));
            MultiverseFx.cube(d, at.x + Math.cos(ang) * rr, at.y + up * r * 1.2 + 0.4,
                    at.z + Math.sin(ang) * rr, (0.35 + 0.5 * (1 - t / dur)) * p * Math.sqrt(size),
                    k % 4 == 0 ? 0xFFFFFF : rgb, 0.75f * a);
        }
    }

    /**
     * A ground shock ring drawn as grid-snapped cubes sitting on the ground.
     */
    private void shock(Draw d, Vec3 c, float t, float dur, double maxR, int rgb) {
        if (t < 0 || t > dur) return;
        // Ease-out radius: at f = 0.5 the ring is at 75% of maxR.
        double f = t / dur, r = maxR * (1 - (1 - f) * (1 - f));
        // Cube half size is at least 1.2 and grows with the ring's final size.
        double s = Math.max(1.2, maxR * 0.012);
        // The count follows the circumference over the cube pitch, at least 12 and at most the
        // quality-scaled 160.
        int n = (int) Math.min(Quality.count(160), Math.max(12, 2 * Math.PI * r / (s * 2.4)));
        for (int k = 0; k < n; k++) {
            double a = k * Math.PI * 2 / n;
            // Snapped to a grid of twice the cube size, so cubes sit on a regular lattice; nearby
            // samples can share a cell.
            double x = Math.round((c.x + Math.cos(a) * r) / (s * 2)) * s * 2;
            double z = Math.round((c.z + Math.sin(a) * r) / (s * 2)) * s * 2;
            // Each cube sits one half size above the local ground.
            MultiverseFx.cube(d, x, ground(x, z, c.y) + s, z, s, rgb, (float) (1 - f) * 0.8f);
        }
    }

    /**
     * Rising smoke boxes that shrink as they climb.
     */
    private void smoke(Draw d, Vec3 at, float t, float dur, double size, long salt) {
        float f = t / dur;
        int n = Math.max(3, Quality.count(7));
        for (int k = 0; k < n; k++) {
            // Seeded direction and distance out, so the same salt gives the same plume each frame.
            double a = MultiverseLayouts.hash(salt, 980, k) * Math.PI * 2, out = MultiverseLayouts.hash(salt, 981, k) * size;
            // Cubes shrink from 0.45 to 0.10 of size over the duration, with a per-cube factor of
            // 0.6 to 1.
            double h = size * (0.45 - 0.35 * f) * (0.6 + 0.4 * MultiverseLayouts.hash(salt, 982, k));
            if (h < 0.05) continue;
            // Rises from half a size to 2.9 sizes over the duration, each later cube a little
            // higher.
            Vec3 c = at.add(Math.cos(a) * out, size * (0.5 + 2.4 * f) + k * 0.4 * size * f, Math.sin(a) * out);
            d.box(c, new Vec3(h, 0, 0), new Vec3(0, h, 0), new Vec3(0, 0, h), k % 3 == 0 ? 0x2A2A2E : 0x46464C, light);
        }
    }
}
