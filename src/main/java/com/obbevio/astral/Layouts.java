package com.obbevio.astral;

import java.util.Random;

import net.minecraft.world.phys.Vec3;

/**
 * Deterministic geometry and timing for the weapon effects: every position and tick is derived
 * from the target, the approach direction, a seed and the weapon's power.
 */
public final class Layouts {
    /**
     * Holds only static geometry and timing. Every Random here is rebuilt from its seed on each
     * call, so the same eid and index always give the same result however often it is asked.
     */
    private Layouts() {
    }

    /** Horizontal right-hand perpendicular of the approach direction (portal row axis). */
    public static Vec3 side(Vec3 dirH) {
        // This keeps the length of dirH and drops its y. For example dirH (1, 0, 0) gives (0, 0,
        // 1). Callers that scale this rely on dirH being a unit vector.
        return new Vec3(-dirH.z, 0, dirH.x);
    }

    // ---- BARRAGE: 7 portals, missiles launch from BARRAGE_FIRST, GAP apart ----
    public static final int BARRAGE_PORTALS = 7;
    public static final int BARRAGE_MISSILES = 28;   // total count (shots 0..27)
    public static final int BARRAGE_FIRST = 60;
    public static final int BARRAGE_GAP = 5;
    public static final int BARRAGE_FLIGHT = 30;
    public static final double BARRAGE_PORTAL_RADIUS = 6.0;

    public static Vec3 barragePortal(Vec3 target, Vec3 dirH, int i) {
        // i must be 0..6: i = 3 gives s = 0, and the ends give s = ±1.
        double s = (i - 3.0) / 3.0;                 // -1..1 across the arc
        double dip = 1.0 - s * s;                   // centre portals bulge up
        // For example, the centre portal (dip 1) sits 76 blocks back and 84 up, and the end
        // portals (dip 0) sit 62 back, 62 up and 58 to the side.
        return target.add(dirH.scale(-62 - dip * 14))
                .add(side(dirH).scale(s * 58))
                .add(0, 62 + dip * 22, 0);
    }

    public static int barrageLaunchTick(int k) {
        return BARRAGE_FIRST + k * BARRAGE_GAP;
    }

    /** Seeded portal that fires shot k. */
    public static int barragePortalOf(long eid, int k) {
        // The seed is computed in long arithmetic, so eid * 31 cannot wrap int. The result is
        // always 0..6, a valid portal index for barragePortal.
        return new java.util.Random(eid * 31L + k * 7919L).nextInt(BARRAGE_PORTALS);
    }

    /** Deterministic impact point for shot k of salvo eid. */
    public static Vec3 barrageImpact(Vec3 target, long eid, int k, double power) {
        Random r = new Random(eid * 131L + k * 104729L);
        // The sqrt of a uniform draw makes impacts evenly dense over the 26 × power disc; without
        // it they would bunch at the centre. The first draw is the angle and the second the
        // radius, so swapping them moves every impact. The other seeded disc scatters follow the
        // same pattern.
        double ang = r.nextDouble() * Math.PI * 2.0, rad = Math.sqrt(r.nextDouble()) * 26.0 * power;
        return new Vec3(target.x + Math.cos(ang) * rad, target.y, target.z + Math.sin(ang) * rad);
    }

    // ---- STARFALL: one big meteor streaks in, crashes on the dot ----
    public static final int STARFALL_PORTAL_OPEN = 80;   // portal appears
    public static final int STARFALL_EMERGE = 100;       // meteor emerges / flies
    public static Vec3 starfallStart(Vec3 target, Vec3 dirH) {
        // The meteor starts 180 blocks back along the approach and 240 up.
        return target.add(dirH.scale(-180)).add(0, 240, 0);
    }
    /** Linear streak from the portal to the ground between EMERGE and impact. */
    public static Vec3 starfallPos(Vec3 target, Vec3 dirH, double t) {
        // impactTick must be greater than 100, or the divisor is zero or negative. The clamp holds
        // the meteor at the start before emerging and on the dot after impact.
        double f = (t - STARFALL_EMERGE) / (WeaponType.STARFALL.impactTick - STARFALL_EMERGE);
        f = Math.max(0, Math.min(1, f));
        Vec3 start = starfallStart(target, dirH);
        return start.add(target.subtract(start).scale(f));
    }

    public static final double RAIL_LENGTH = 300.0;
    public static final int RAIL_SPEED = 20;

    // ---- SINGULARITY: orb spawns over the target and collapses ----
    public static final int SINGULARITY_COLLAPSE = 200;
    public static final int SUNFIRE_SPREAD_TICKS = 80;
    /** Black-hole centre, 12 blocks above the impact dot. */
    public static Vec3 singularityCenter(Vec3 target) {
        return target.add(0, 12, 0);
    }

    // ---- HELL: 44 meteors from one portal high over the dot ----
    public static final int HELL_COUNT = 44;
    public static final int HELL_FIRST = BARRAGE_FIRST;   // 3 s
    public static final int HELL_GAP = 4;
    public static final int HELL_FLIGHT = 26;             // portal->ground flight before burst
    public static final int HELL_FINAL = 262;
    public static final double HELL_NETHER = 120.0;
    public static final int HELL_SPREAD = 120;

    public static Vec3 hellPortal(Vec3 target) {
        return target.add(0, 110, 0);
    }

    public static int hellLaunchTick(int k) {
        return HELL_FIRST + k * HELL_GAP;
    }

    public static Vec3 hellImpact(Vec3 target, long eid, int k, double power) {
        Random r = new Random(eid * 211L + k * 15485863L);
        double ang = r.nextDouble() * Math.PI * 2.0, rad = Math.sqrt(r.nextDouble()) * 46.0 * power;
        return new Vec3(target.x + Math.cos(ang) * rad, target.y, target.z + Math.sin(ang) * rad);
    }

    public static double hellSize(long eid, int k) {
        return 3.5 + new Random(eid * 17L + k * 32452843L).nextDouble() * 2.0;   // 3.5–5.5 b
    }

    // ---- NOVA_ORB: the orb drifts in and implodes onto the target ----
    public static final int ORB_LAUNCH = 40;
    public static Vec3 orbPos(Vec3 target, Vec3 dirH, double t) {
        Vec3 start = target.add(dirH.scale(-110.0)).add(0, 45.0, 0);
        double f = (t - ORB_LAUNCH) / (WeaponType.NOVA_ORB.impactTick - ORB_LAUNCH);
        f = Math.max(0, Math.min(1, f));
        // Raising f to 1.5 gives 0.354 of the path at half time, so the last part of the drift is
        // fastest.
        f = Math.pow(f, 1.5);   // slow drift, then implode
        return start.add(target.subtract(start).scale(f));
    }

    public static final double BLADE_HALF = 46.0;

    public static final int TEMPEST_COUNT = 36;  public static final int TEMPEST_FIRST = 50;   public static final int TEMPEST_GAP = 6;
    public static int tempestTick(int k) { return TEMPEST_FIRST + k * TEMPEST_GAP; }
    public static Vec3 tempestImpact(Vec3 target, long eid, int k, double power) {
        java.util.Random r = new java.util.Random(eid * 389L + k * 49979687L);
        double ang = r.nextDouble() * Math.PI * 2.0, rad = Math.sqrt(r.nextDouble()) * 42.0 * power;
        return new Vec3(target.x + Math.cos(ang) * rad, target.y, target.z + Math.sin(ang) * rad);
    }

    public static final int GLACIER_APPEAR = 60;  public static final int GLACIER_SPREAD = 60;
    /** Great cold front falling onto the impact point. */
    public static Vec3 glacierPos(Vec3 target, Vec3 dirH, double t) {
        Vec3 start = target.add(dirH.scale(-130.0)).add(0, 230, 0);
        double f = (t - GLACIER_APPEAR) / (WeaponType.GLACIER.impactTick - GLACIER_APPEAR);
        f = Math.max(0, Math.min(1, f));
        return start.add(target.subtract(start).scale(f));
    }

    public static final int ROD_COUNT = 9;   // 1 centre + ring of 8

    /** Launch tick of rod i — they leave in a quick salvo from impact. */
    public static int rodTick(int i) { return WeaponType.KINETIC_RODS.impactTick + i * 3; }
    /** Where rod i lands. */
    public static Vec3 rodPos(Vec3 target, int i, double power) {
        if (i == 0) return target;
        // Rods 1..8 sit every 45° on an 18 × power ring measured on world x/z, independent of
        // dirH. Rod 1 lies on +x.
        double ang = Math.PI * 2.0 * (i - 1) / (ROD_COUNT - 1);
        return target.add(Math.cos(ang) * 18.0 * power, 0, Math.sin(ang) * 18.0 * power);
    }

    // ---- ALL_SEEING_EYE: the eye hangs over the range and fires a spiral of shots ----
    public static final int EYE_SHOTS = 28;
    public static final int EYE_GAP = 5;
    /**
     * The shots take 28 × 5 = 140 ticks, and the last fires at impactTick + 135, so the eye ends
     * 15 ticks after the final shot.
     */
    public static final int EYE_FINAL = WeaponType.ALL_SEEING_EYE.impactTick + EYE_SHOTS * EYE_GAP + 10;

    public static Vec3 eyePos(Vec3 target, Vec3 dirH) {
        return target.add(dirH.scale(42.0)).add(0, 68.0 + 6.0, 0);
    }

    public static int eyeShotTick(int k) { return WeaponType.ALL_SEEING_EYE.impactTick + k * EYE_GAP; }

    /** Spiral pattern of impact points around the target. */
    public static Vec3 eyeShot(Vec3 target, int k, double power) {
        double ang = k * 0.62;
        // The radius grows 1.15 per shot while the angle steps 0.62 rad: shot 0 is at 7 and shot
        // 27 at 38.05, times power.
        double r = (7.0 + k * 1.15) * power;
        return new Vec3(target.x + Math.cos(ang) * r, target.y, target.z + Math.sin(ang) * r);
    }

    // ---- DREADNOUGHT: flagship hovers, shots fall from impact ----
    public static final int DREAD_COUNT = 60;  public static final int DREAD_GAP = 3;
    public static final int DREAD_FLIGHT = 12;
    /**
     * 180 is DREAD_COUNT × DREAD_GAP. The last shot fires at +177, so the ship ends 33 ticks
     * later.
     */
    public static final int DREAD_FINAL = WeaponType.DREADNOUGHT.impactTick + 180 + 30;

    /** Hover point of the flagship. */
    public static Vec3 dreadHover(Vec3 target, Vec3 dirH) {
        return target.add(dirH.scale(12.0)).add(0, 125.0, 0);
    }

    public static int dreadShotTick(int k) { return WeaponType.DREADNOUGHT.impactTick + k * DREAD_GAP; }
    public static Vec3 dreadImpact(Vec3 target, long eid, int k, double power) {
        java.util.Random r = new java.util.Random(eid * 577L + k * 86028121L);
        double ang = r.nextDouble() * Math.PI * 2.0, rad = Math.sqrt(r.nextDouble()) * 48.0 * power;
        return new Vec3(target.x + Math.cos(ang) * rad, target.y, target.z + Math.sin(ang) * rad);
    }
    public static double dreadSize(long eid, int k) {
        return 3.0 + new java.util.Random(eid * 29L + k * 53L).nextDouble() * 2.5;   // 3.0–5.5 b
    }

    // ---- ANNIHILATION: sterile zone from the impact point, growing ----
    public static final int ANNI_GROW = 80;
    public static final double ANNI_RADIUS = 45.0;
    public static double anniRadius(double t, double power) {
        double f = (t - WeaponType.ANNIHILATION.impactTick) / (double) ANNI_GROW;
        // The radius is zero before impact and reaches 45 × power after 80 ticks.
        return ANNI_RADIUS * power * Math.max(0, Math.min(1, f));
    }

    public static final int CARPET_COUNT = 42;   // 14 waves of 3 bombs
    /** Staggered bomb ticks: one group of 3 bombs every 5 ticks. */
    public static int carpetTick(int k) { return WeaponType.CARPET_BOMBING.impactTick + (k / 3) * 5; }

    /** Bomb impact points: 3 lanes, moving along dirH. */
    public static Vec3 carpetImpact(Vec3 target, Vec3 dirH, int k, double power) {
        // The along offset is not scaled by power: waves step 12 blocks from -20 to +136. Only the
        // lane spacing grows with power.
        int along = -20 + (k / 3) * 12, lane = ((k % 3) - 1) * 12;
        return target.add(dirH.scale(along)).add(side(dirH).scale(lane * power));
    }

    /** Plane position at time t: sweeps along dirH past ground zero, outer lanes trailing. */
    public static Vec3 planePos(Vec3 target, Vec3 dirH, int lane, double t, double power) {
        // At 2.4 blocks a tick the plane keeps pace with the bomb waves (12 blocks every 5 ticks).
        // At impactTick - 18 the centre plane is at -20, where wave 0 lands at impactTick, so the
        // centre plane stays 18 × 2.4 = 43.2 blocks ahead of the landing line. lane is -1, 0 or 1
        // here, on the same 12-block spacing carpetImpact uses, and each outer lane runs 14 blocks
        // behind.
        double along = -20 + (t - (WeaponType.CARPET_BOMBING.impactTick - 18)) * 2.4 - Math.abs(lane) * 14;
        return target.add(dirH.scale(along)).add(side(dirH).scale(lane * 12 * power)).add(0, 85, 0);
    }

    public static final int BLADE_COUNT = 30;
    /** Blade tick: one blade every 3 ticks from impact. */
    public static int bladeTick(int k) { return WeaponType.BLADE_RAIN.impactTick + k * 3; }
    public static Vec3 bladeImpact(Vec3 target, long eid, int k, double power) {
        java.util.Random r = new java.util.Random(eid * 733L + k * 122949829L);
        double ang = r.nextDouble() * Math.PI * 2.0;
        double rad = Math.sqrt(r.nextDouble()) * 36.0 * power;
        return new Vec3(target.x + Math.cos(ang) * rad, target.y, target.z + Math.sin(ang) * rad);
    }

    public static final double FISSURE_LENGTH = 120.0;
    public static final int FISSURE_TICKS = 60;

    /** Fissure centreline point at length s along dirH. */
    public static Vec3 fissurePoint(Vec3 target, Vec3 dirH, long eid, double s, double power) {
        double ph = fissurePhase(eid), wob = Math.sin(s * 0.21 + ph) * 8.0 + Math.sin(s * 0.63 + ph * 2.0) * 3.5;
        // The wobble ramps in over the first 12 blocks, so s = 0 has no sideways offset.
        wob = wob * power * Math.min(1.0, s / 12.0);   // origin stays on the dot
        return target.add(dirH.scale(s - 6.0)).add(side(dirH).scale(wob));
    }
    public static double fissureWidth(long eid, double s, double power) {
        double fade = Math.min(1.0, s / 8.0) * Math.min(1.0, (FISSURE_LENGTH - s) / 12.0);
        // The width fades in over 8 blocks and out over the last 12. max(0, fade) covers s past
        // FISSURE_LENGTH, where the second factor goes negative. The width never drops below 1
        // block.
        return Math.max(1.0, (5.5 + Math.sin(s * 0.33 + fissurePhase(eid)) * 2.0) * power * Math.max(0, fade));
    }
    /**
     * floorMod keeps the phase in 0..6.27, roughly one turn, even for a negative eid. turn and
     * tornadoPos use the same mapping.
     */
    private static double fissurePhase(long eid) { return Math.floorMod(eid, 628) / 100.0; }

    public static final double TSUNAMI_SPEED = 1.6;  // blocks/tick
    public static final double TSUNAMI_HALF = 50.0;  // lateral half-size
    public static final double TSUNAMI_END = 150.0;

    /** Front position (along dirH, from the dot) at time age >= impactTick — sub-block precise. */
    public static double tsunamiFront(double age) {
        // The front is -30 at impactTick and moves 1.6 blocks a tick. It reaches TSUNAMI_END (150)
        // 112.5 ticks later and is not clamped.
        return -30.0 + (age - WeaponType.TSUNAMI.impactTick) * TSUNAMI_SPEED;
    }

    public static final int TORNADO_END = 260;
    public static final double GRAVITY_RADIUS = 38.0;

    /** Tornado wandering around the target on two slow sine paths. */
    public static Vec3 tornadoPos(Vec3 target, long eid, double t, double power) {
        double ph = Math.floorMod(eid, 628) / 100.0;
        return target.add(26.0 * power * Math.sin(t * 0.031 + ph), 0,
                26.0 * power * Math.sin(t * 0.043 + ph * 2.0));
    }

    public static final int GRAVITY_SLAM = WeaponType.GRAVITY_WELL.impactTick + 80;
    public static final int BUSTER_BLAST = WeaponType.BUNKER_BUSTER.impactTick + 26;
    public static final int HALO_TICKS = 120;
    public static final double HALO_RADIUS = 40.0;
    public static final int SWARM_TICKS = 200;
    public static final double SWARM_RADIUS = 30.0;
    public static final int WYRM_START = 50;
    public static final int WYRM_END = 230;
    public static final int LATTICE_HALF = 24;
    public static final int LATTICE_BELOW = 16;
    public static final int LATTICE_ABOVE = 32;
    public static final int LATTICE_PITCH = 8;
    public static final int VOLCANO_RISE = 60;
    public static final int VOLCANO_BOMBS = 30;
    public static final int VOLCANO_FLIGHT = 34;
    public static final double VOLCANO_BASE = 26.0;
    public static final double VOLCANO_HEIGHT = 30.0;
    public static final int SLING_LAND = 48;
    public static final int SLING_FLIGHT = 30;
    public static final int SLING_SHOTS = 3;

    /** Bunker buster falling (accelerating) onto the target until impact. */
    public static Vec3 busterPos(Vec3 target, Vec3 dirH, double t) {
        // Squaring f gives a constant acceleration: at half time the buster has covered a quarter
        // of the 80-back, 230-up path. impactTick must be positive.
        double f = Math.max(0, Math.min(1, t / WeaponType.BUNKER_BUSTER.impactTick));
        Vec3 start = target.add(dirH.scale(80.0)).add(0, 230.0, 0);
        return start.add(target.subtract(start).scale(f * f));
    }

    /** Halo sweep angle: one full turn over HALO_TICKS after impact. */
    public static double haloAngle(double t) {
        return Math.PI * 2.0 * Math.max(0, Math.min(1, (t - WeaponType.HALO.impactTick) / (double) HALO_TICKS));
    }

    public static Vec3 haloPoint(Vec3 target, Vec3 dirH, double angle, double power) {
        Vec3 s = side(dirH);
        // Angle 0 puts the point HALO_RADIUS behind the dot, against dirH. At π/2 it is on the
        // right-hand side.
        return target.add(dirH.scale(-Math.cos(angle) * HALO_RADIUS * power)).add(s.scale(Math.sin(angle) * HALO_RADIUS * power));
    }

    public static double swarmRadius(double t, double power) {
        double f = Math.max(0, Math.min(1, (t - WeaponType.GREY_SWARM.impactTick) / (double) SWARM_TICKS));
        // The radius starts at 0.2 of its size (6 × power) at impact and reaches 30 × power after
        // 200 ticks.
        return SWARM_RADIUS * power * (0.2 + 0.8 * f);
    }

    /** Wyrm head position along dirH, from -130 to +130 between WYRM_START and WYRM_END. */
    public static double wyrmAlong(double t) {
        // 180 is WYRM_END - WYRM_START. The result is not clamped, so it runs past ±130 outside
        // that window.
        return -130.0 + (t - WYRM_START) / 180.0 * 260.0;
    }

    public static Vec3 wyrmPoint(Vec3 target, Vec3 dirH, double along) {
        return target.add(dirH.scale(along)).add(side(dirH).scale(14.0 * Math.sin(along * 0.045)))
                .add(0, 62.0 + 9.0 * Math.sin(along * 0.06), 0);
    }

    public static int volcanoBombTick(int k) {
        // Bombs start 70 ticks after impact, 6 apart, so bomb 29 falls at impactTick + 244.
        return WeaponType.VOLCANO.impactTick + VOLCANO_RISE + 10 + k * 6;
    }

    public static Vec3 volcanoBomb(Vec3 target, long eid, int k, double power) {
        Random r = new Random(eid * 911L + k * 179424673L);
        // The radius is uniform in 24..74 × power with no sqrt, so bombs fall in a ring and never
        // within 24 × power of the dot.
        double ang = r.nextDouble() * Math.PI * 2.0, rad = (24.0 + r.nextDouble() * 50.0) * power;
        return new Vec3(target.x + Math.cos(ang) * rad, target.y, target.z + Math.sin(ang) * rad);
    }

    public static Vec3 volcanoTop(Vec3 target, double power) {
        return target.add(0, VOLCANO_HEIGHT * power * 0.75, 0);
    }

    public static final double[] BIRD_SIZE = { 2.6, 3.6, 5.2 };
    public static final int IDOL_RISE_START = 20;
    public static final int IDOL_GAZE_TICKS = 150;
    public static final double IDOL_RADIUS = 44.0;
    public static final int GUNSHIP_ARRIVE = 20;
    public static final int GUNSHIP_LEAVE = 262;
    public static final double GUNSHIP_RADIUS = 110.0;
    public static final double GUNSHIP_HEIGHT = 72.0;

    public static Vec3 slingPos(Vec3 target, Vec3 dirH) { return target.add(dirH.scale(-44.0)); }

    /**
     * Shot 0 leaves one flight time early so it lands at impactTick. Later shots follow 55 ticks
     * apart.
     */
    public static int slingLaunchTick(int k) { return WeaponType.SLINGSHOT.impactTick - SLING_FLIGHT + k * 55; }

    /** Bird on its parabola from the pouch to the target at progress f. */
    public static Vec3 birdPos(Vec3 pouch, Vec3 target, double f) {
        // The arc adds 46 × f(1 - f), which is 11.5 blocks above the straight line at f = 0.5 and
        // zero at both ends.
        return pouch.add(target.subtract(pouch).scale(f)).add(0, 46.0 * f * (1.0 - f), 0);
    }

    public static Vec3 idolPos(Vec3 target, Vec3 dirH) { return target.add(dirH.scale(34.0)); }

    /** Idol's gaze spot: spirals outward from the dot over IDOL_GAZE_TICKS. */
    public static Vec3 idolGaze(Vec3 target, double t, double power) {
        double f = Math.max(0, Math.min(1, (t - WeaponType.STONE_IDOL.impactTick) / (double) IDOL_GAZE_TICKS));
        // 7π is three and a half turns. The sqrt radius keeps the spiral's sweep even over the
        // area, reaching 44 × power.
        double ang = f * Math.PI * 7.0;
        double r = IDOL_RADIUS * power * Math.sqrt(f);
        return target.add(Math.cos(ang) * r, 0, Math.sin(ang) * r);
    }

    /** Gunship circling the target, one lap every 240 ticks. */
    public static Vec3 gunshipPos(Vec3 target, Vec3 dirH, double t) {
        // The angle starts at π, so at GUNSHIP_ARRIVE the ship is 110 blocks behind the dot on the
        // approach side.
        double ang = Math.PI + (t - GUNSHIP_ARRIVE) * Math.PI * 2.0 / 240.0;
        Vec3 s = side(dirH);
        return target.add(dirH.scale(Math.cos(ang) * GUNSHIP_RADIUS)).add(s.scale(Math.sin(ang) * GUNSHIP_RADIUS))
                .add(0, GUNSHIP_HEIGHT, 0);
    }

    public static Vec3 gunshipHit(Vec3 target, long eid, int tick, double power) {
        // This is seeded by tick rather than shot index, so any given tick always hits the same
        // spot.
        Random r = new Random(eid * 71L + tick * 1299709L);
        double ang = r.nextDouble() * Math.PI * 2.0, rad = Math.sqrt(r.nextDouble()) * 30.0 * power;
        return new Vec3(target.x + Math.cos(ang) * rad, target.y, target.z + Math.sin(ang) * rad);
    }

    public static final int LEV_DIVE = 150;
    public static Vec3 levDive(Vec3 target, Vec3 dirH) {
        return target.add(dirH.scale(96.0));
    }
    /** Leap along a high arc from the target to the dive point (vertex mid-way). */
    public static Vec3 levArc(Vec3 target, Vec3 dirH, double f) {
        Vec3 p0 = levDive(target, dirH);
        // The peak is 70 blocks above the line at f = 0.5.
        return target.add(p0.subtract(target).scale(f)).add(0, 280.0 * f * (1.0 - f), 0);
    }
    public static double levParam(double age) {
        // The result is 0 at impactTick and 1 at LEV_DIVE. It is not clamped, and LEV_DIVE must
        // differ from impactTick.
        return (age - WeaponType.LEVIATHAN.impactTick) / (double) (LEV_DIVE - WeaponType.LEVIATHAN.impactTick);
    }
    public static final int ANVILS = 48, ANVIL_DROP = 64, ANVIL_SWEEP = 210;
    public static int anvilTick(int k) { return WeaponType.ANVIL_RAIN.impactTick + k * 3; }
    public static Vec3 anvilSpot(Vec3 target, long eid, int k, double power) {
        java.util.Random r = new java.util.Random(eid * 37L + k * 6700417L);
        double ang = r.nextDouble() * Math.PI * 2.0, rad = Math.sqrt(r.nextDouble()) * 30.0 * power;
        return new Vec3(target.x + Math.cos(ang) * rad, target.y, target.z + Math.sin(ang) * rad);
    }

    public static final int SUN_LEAVE = 280;
    /** Star's height above the dot: descends 442→42 by impact, hovers until 280, then rises away. */
    public static final double SUN_HOVER = 42.0;
    public static double sunHeight(double age) {
        int impactTick = WeaponType.LITTLE_SUN.impactTick;
        if (age < impactTick) {
            // A negative age clamps to f = 0, which is 442 blocks up. The eased fall reaches 42
            // exactly at impact.
            double f = Math.max(0, age / (double) impactTick);
            return SUN_HOVER + (400 + 0) * (1 - f) * (1 - f);
        }
        if (age < 280) return SUN_HOVER + Math.sin(age * 0.05) * 1.5;
        // Climbing 500 f² from 280, the star is 542 blocks up at age 360.
        double f = (age - 280) / 80.0;
        return SUN_HOVER + 500 * f * f;
    }

    // ---- GHOST_TRAIN: the train rolls in along dirH ----
    public static final double SUN_RADIUS = 34.0;
    public static final double TRAIN_START = -70.0, TRAIN_SPEED = 1.5, TRAIN_LENGTH = 92.0;
    public static final int TRAIN_END = 200;
    public static double trainFront(double age) {
        return TRAIN_START + (age - WeaponType.GHOST_TRAIN.impactTick) * TRAIN_SPEED;
    }

    // ---- CHAOS_DIE: bounce heights of the die ----
    public static final int DIE_SETTLE = WeaponType.CHAOS_DIE.impactTick;
    /** Die height above ground: a fall and 3 bounces (60→18→7→2.5), then rests at its size. */
    public static double dieHeight(double age, double size) {
        double[] edges = { 0, 28, 40, 48, 54, 58, 62, 70 };
        double[] peaks = { 60, 18, 7, 2.5 };
        // Before the drop starts the die hangs at its full fall height above its resting size.
        if (age <= 0) return size + 60;
        for (int b = 0; b < 4; b++) {
            // Segment b runs from edges[2b] to edges[2b+1]. The fall from 60 uses 1 - f² over
            // ticks 0..28. Each bounce is the parabola 4f(1 - f), which peaks at peaks[b] halfway
            // through its segment and is zero at both ends.
            if (age <= edges[b * 2 + 1]) {
                double f = Math.max(0, (age - edges[b * 2]) / (edges[b * 2 + 1] - edges[b * 2]));
                return size + peaks[b] * (b == 0 ? 1 - f * f : 4 * f * (1 - f));
            }
        }
        // After tick 70 the die rests with its centre one size above the ground.
        return size;
    }

    // ---- BEHEMOTH: the beast stands along dirH and sweeps its beam across ----
    public static final int BEHEMOTH_SWEEP = 110, BEHEMOTH_LEAVE = 250;
    public static Vec3 behemothPos(Vec3 target, Vec3 dirH) { return target.add(dirH.scale(72.0)); }
    /** Beam spot at sweep progress f: across ±55 a side, a slow weave of 8. */
    public static Vec3 behemothBeam(Vec3 target, Vec3 dirH, double age, double power) {
        double f = Math.max(0, Math.min(1, (age - WeaponType.BEHEMOTH.impactTick) / (double) BEHEMOTH_SWEEP));
        // The beam crosses -55..+55 × power over 110 ticks. sin(3πf) gives one and a half weave
        // cycles along dirH.
        double across = (-55 + 110 * f) * power, weave = 8.0 * Math.sin(f * Math.PI * 3.0) * power;
        return target.add(side(dirH).scale(across)).add(dirH.scale(weave));
    }

    public static final int ARAZ_TENTACLES = 6;
    public static final int ARAZ_OUT = 62;
    public static final int ARAZ_PLUNGE = 160;      // tentacles begin pulling back
    public static final int ARAZ_SPIKE_START = 190; // first crystal column roots
    public static final int ARAZ_SPIKE_SPAN = 26;   // sweep-out duration
    public static final int ARAZ_SPIKES = 46;
    public static final int ARAZ_VANISH = 270;
    public static final double ARAZ_FIELD = 30.0;
    public static final int ARAZ_PILLAR_EVERY = 3;

    /** Slam window: 7 staggered strikes. */
    public static final int[] ARAZ_SLAMS = { 88, 99, 110, 119, 128, 136, 144 };
    private static final double[] ARAZ_SLAM_ACROSS = { 16, -17, 7, -9, 20, -4, 3 };
    private static final double[] ARAZ_SLAM_ALONG = { 6, -2, -12, 10, -14, 4, -5 };
    public static Vec3 arazPos(Vec3 target, Vec3 dirH) { return target.add(dirH.scale(30.0)); }
    /** Which tentacle hits for slam i. */
    public static int arazSlammer(int i) { return i % 6; }
    /** Impact point of slam i. */
    public static Vec3 arazSlam(Vec3 target, Vec3 dirH, int i, double power) {
        return target.add(side(dirH).scale(ARAZ_SLAM_ACROSS[i] * power)).add(dirH.scale(ARAZ_SLAM_ALONG[i] * power));
    }
    /** Rest point of tentacle j, deep in the field. */
    public static Vec3 arazPlunge(Vec3 target, Vec3 dirH, int j, double power) {
        // Tentacles alternate sides at 3, 7.5 and 12 across, and step 12, 15 and 18 along.
        double across = (j % 2 == 0 ? 1 : -1) * (3 + (j / 2) * 4.5), along = 12 + (j % 3) * 3;
        return target.add(side(dirH).scale(across * power)).add(dirH.scale(along * power));
    }

    /** Crystal forest: seeded columns sweeping outward from the dot; {x, z, height, radius, tick}. */
    public static double[] arazSpike(Vec3 target, long eid, int k, double power) {
        java.util.Random r = new java.util.Random(eid * 31L + k * 7919L);
        // The sqrt of (k + jitter) / 46 spaces the columns evenly by area rather than by radius,
        // and t stays below 1. k == 0 skips this draw, so spike 0 stands exactly on the dot and
        // its angle comes from the first draw instead of the second.
        double t = k == 0 ? 0 : Math.sqrt((k + r.nextDouble()) / (double) ARAZ_SPIKES);
        double ang = r.nextDouble() * Math.PI * 2.0, rad = t * ARAZ_FIELD * power;
        // At t = 0 the height factor is 1.35 and at t = 1 it is 0.75, so a 9–22 base gives about
        // 12–30 at the dot and 7–16.5 at the rim, times power.
        double height = (9 + r.nextDouble() * 13) * (1.35 - 0.6 * t) * power;   // tall at the dot, stubby at the rim
        double rr = (1.1 + r.nextDouble() * 0.9) * (1.2 - 0.4 * t) * power;
        // Tick grows with t, so rim columns root up to 26 (+2 jitter) ticks after the centre one:
        // 190 at the dot, about 216–218 at the rim.
        int tick = ARAZ_SPIKE_START + (int) (t * ARAZ_SPIKE_SPAN) + r.nextInt(3);
        // The tick is stored as a double beside the coordinates, so callers read it back with a
        // cast. The order {x, z, height, radius, tick} is the contract.
        return new double[] { target.x + Math.cos(ang) * rad, target.z + Math.sin(ang) * rad, height, rr, tick };
    }

    public static final int TRADE_FALL = 50;
    public static final int TRADE_HEIGHT = 130;
    public static final int TRADE_LEAVE = 200;
    public static final int CREEPER_WALK_START = 30;
    public static final int CREEPER_WALK_END = 88;

    public static Vec3 villagerPos(Vec3 target, Vec3 dirH) { return target.add(dirH.scale(46.0)); }
    public static Vec3 creeperPos(Vec3 target, Vec3 dirH, double t) {
        // 58 is CREEPER_WALK_END - CREEPER_WALK_START.
        double f = Math.max(0, Math.min(1, (t - 30) / 58.0));
        return target.add(dirH.scale(64.0 * (1 - f)));   // walks in from 64 b out to the dot
    }
    public static Vec3 ghastPos(Vec3 target, Vec3 dirH, double t) {
        return target.add(dirH.scale(58.0)).add(0, 60.0 + Math.sin(t * 0.06) * 3.0, 0);
    }

    public static final int GHAST_SHOTS = 6;   // 5 near-misses + 1 direct hit (#5)
    public static final int GHAST_GAP = 26;
    public static final int GHAST_FLIGHT = 24;
    public static final int GHAST_LEAVE = 250;
    public static int ghastShotTick(int k) { return WeaponType.GHAST_BARRAGE.impactTick + k * GHAST_GAP; }
    public static Vec3 ghastShot(Vec3 target, long eid, int k, double power) {
        // Shot 5, the last of six, lands on the dot. The others fall on a 10–28 × power ring.
        if (k == 5) return target;
        java.util.Random r = new java.util.Random(eid * 53L + k * 7919L);
        double ang = r.nextDouble() * Math.PI * 2.0, rad = (10 + r.nextDouble() * 18) * power;
        return new Vec3(target.x + Math.cos(ang) * rad, target.y, target.z + Math.sin(ang) * rad);
    }

    public static final int GOLEM_RAISE = 60;   // 3 s to rise
    public static final int GOLEM_LEAVE = 180;
    public static Vec3 golemPos(Vec3 target, Vec3 dirH) { return target.add(dirH.scale(24.0)); }

    public static final int WITHER_SKULLS = 10;
    public static final int WITHER_GAP = 12;
    public static final int WITHER_FLIGHT = 20;
    public static final int WITHER_LEAVE = 250;
    public static Vec3 witherPos(Vec3 target, Vec3 dirH, double t) {
        return target.add(dirH.scale(42.0)).add(0, 48.0 + Math.sin(t * 0.07) * 2.5, 0);
    }
    public static int witherShotTick(int k) { return WeaponType.WITHER.impactTick + k * WITHER_GAP; }
    public static Vec3 witherShot(Vec3 target, long eid, int k, double power) {
        // Shot 9, the last of ten, lands on the dot. The others step about 2.4 rad apart with up
        // to 0.5 rad jitter.
        if (k == 9) return target;
        java.util.Random r = new java.util.Random(eid * 61L + k * 104729L);
        double ang = k * 2.399963 + r.nextDouble() * 0.5, rad = (12 + r.nextDouble() * 20) * power;
        return new Vec3(target.x + Math.cos(ang) * rad, target.y, target.z + Math.sin(ang) * rad);
    }

    public static final int WARDEN_RISE_END = 50;
    public static final int WARDEN_LEAVE = 190;
    public static final double SONIC_LENGTH = 150.0;
    public static final double WARDEN_CHEST = 31.0;
    public static Vec3 wardenPos(Vec3 target, Vec3 dirH) { return target.add(dirH.scale(34.0)); }
    public static Vec3 endermanPos(Vec3 target, Vec3 dirH) { return target.add(dirH.scale(17.0)); }

    public static final int GRAB_LIFT_END = 110;
    public static final int GRAB_VANISH = 130;
    public static final int GRAB_DROP = 150;
    public static final int GRAB_LAND = 180;
    public static final double GRAB_HALF = 9.0;

    // ---- TNT cluster & planet saw ----
    public static final double GRAB_BELOW = 12.0, GRAB_ABOVE = 6.0, GRAB_HEIGHT = 120.0;
    public static final int TNT_DROP_START = 20; public static final int TNT_LAND = 50; public static final int TNT_CLUSTER = 8; public static final int TNT_CLUSTER_DELAY = 34; public static final double TNT_HEIGHT = 110.0;
    public static final int SAW_LIFT = 34;       // planet finishes rising
    public static final int SAW_CUT_TICKS = 60;  // one sweep across the disc
    public static final int SAW_LEAVE = 200;
    public static final double SAW_HALF = 60.0, SAW_HEIGHT = 110.0, SAW_DEPTH = 24.0, SAW_SCALE = 20.0;

    /** TNT cluster bomb impact points — 8 in a ring around the target. */
    public static Vec3 tntCluster(Vec3 target, long eid, int k, double power) {
        java.util.Random r = new java.util.Random(eid * 43L + k * 15485863L);
        // The eight bombs are spaced evenly with up to 0.4 rad jitter, on a 40–52 × power ring.
        double ang = k * Math.PI * 2.0 / TNT_CLUSTER + r.nextDouble() * 0.4, rad = (40 + r.nextDouble() * 12) * power;
        return new Vec3(target.x + Math.cos(ang) * rad, target.y, target.z + Math.sin(ang) * rad);
    }

    private static double unit(double f) {
        return Math.max(0, Math.min(1, f));
    }

    private static double turn(long eid) {
        return Math.floorMod(eid, 628) * 0.01;
    }

    public static Vec3 sawPlanet(Vec3 target, Vec3 dirH) {
        return target.add(dirH.scale(-84.0)).add(0, SAW_HEIGHT, 0);
    }

    /** Saw blade's along-offset (from the dot) at age, one sweep of SAW_CUT_TICKS. */
    public static double sawAlong(int impactTick, double age) {
        // The blade goes from -60 to +60 over 60 ticks and holds at either end.
        return -SAW_HALF + 2 * SAW_HALF * unit((age - impactTick) / (double) SAW_CUT_TICKS);
    }

    // ---- Planet alignment: 7 element planets in a row over the target ----
    public static final int ALIGN_PLANETS = 7;
    public static final int AL_FIRE = 0;
    public static final int AL_LIGHTNING = 1;
    public static final int AL_ICE = 2;
    public static final int AL_WIND = 3;
    public static final int AL_LAVA = 4;
    public static final int AL_GRAVITY = 5;
    public static final int AL_ALL = 6;

    /** Sideways slot of each planet, in units of ALIGN_GAP. */
    public static final int[] ALIGN_SLOT = { -3, -2, -1, 1, 2, 3, 0 };

    /** Height of the planet row above the target. */
    public static final double ALIGN_HEIGHT = 150.0;

    /** Distance of the planet row ahead of the target along dirH. */
    public static final double ALIGN_AHEAD = 20.0;
    public static final double ALIGN_GAP = 38.0;
    public static final double[] ALIGN_SCALE = { 9.0, 15.0, 11.0, 11.0, 10.0, 12.0, 12.0 };
    public static final double ALIGN_AREA = 36.0;

    /** First rift opens at this tick; the next follow ALIGN_RIFT_GAP apart. */
    public static final int ALIGN_RIFT = 6;
    public static final int ALIGN_RIFT_GAP = 6;

    public static final int ALIGN_LOCKED = 92;
    public static final int ALIGN_FROST = 6;
    public static final double ALIGN_FROST_R = 30.0;

    /** Ticks a planet takes to emerge from its rift. */
    public static final int ALIGN_EMERGE = 34;

    public static Vec3 alignPlanet(Vec3 target, Vec3 dirH, int slot, double power) {
        return target.add(dirH.scale(ALIGN_AHEAD * power))
                .add(side(dirH).scale(ALIGN_SLOT[slot] * ALIGN_GAP * power))
                .add(0, ALIGN_HEIGHT * Math.max(0.7, power), 0);
    }

    /** Rift mouth position above planet slot. */
    public static Vec3 alignRift(Vec3 target, Vec3 dirH, int slot, double power) {
        return alignPlanet(target, dirH, slot, power).add(0, (ALIGN_SCALE[slot] * 1.6 + 8.0) * power, 0);
    }

    public static final int ALIGN_BEAT = 100;
    public static final int ALIGN_WAKE = 8;
    public static final int ALIGN_ROCK_FALL = 10;
    public static final int ALIGN_BOLTS = 12;
    public static final int ALIGN_SHARD_FALL = 8;
    public static final int ALIGN_WIND_TICKS = 26;
    public static final int ALIGN_DROP_FALL = 10;
    public static final int ALIGN_CRUSH = 20;
    public static final double ALIGN_CRATER = 13.0;   // impact crater radius
    public static final int ALIGN_GATHER = 316;
    public static final int ALIGN_FIRE = 348;
    public static final int ALIGN_BLAST = 354;
    public static final double ALIGN_BLAST_R = 22.0;
    public static final double ALIGN_BLAST_RING = 56.0;

    /** Tick at which slot's rift opens. */
    public static int alignRiftTick(int slot) {
        return ALIGN_RIFT + slot * ALIGN_RIFT_GAP;
    }

    /** Where slot s is mid-emergence at age a: 0 = inside its rift, 1 = in place. */
    public static double alignEmerge(int slot, double age) {
        // Emergence starts 12 ticks after the rift opens and lasts 34 ticks. The last slot (6)
        // opens at 42 and is fully out by 42 + 12 + 34 = 88, before ALIGN_LOCKED at 92.
        return unit((age - alignRiftTick(slot) - 12.0) / ALIGN_EMERGE);
    }

    /** Start tick of beat k. */
    public static int alignBeat(int k) {
        // Beat k starts at 100 + 36k. Strikes fall 8 ticks later: 108, 144, 180, 216, 252, 288. A
        // seventh beat would start at 316, which is ALIGN_GATHER.
        return ALIGN_BEAT + k * ALIGN_BEAT_LEN;
    }

    public static final int ALIGN_BEAT_LEN = 36;
    public static int alignStrike(int axiom) {
        return alignBeat(axiom) + 8;
    }

    /** Rock k of the first strike. */
    public static int alignRockTick(int k) {
        // The 14 rocks fall on ticks 112, 114, …, 138.
        return alignStrike(0) + 4 + 2 * k;
    }

    public static final int ALIGN_ROCKS = 14;

    /** Bolt k of the second strike. */
    public static int alignBoltTick(int k) {
        // The 12 bolts fall on ticks 146, 148, …, 168.
        return alignStrike(1) + 2 + 2 * k;
    }

    /** Shard k of the third strike. */
    public static int alignShardTick(int k) {
        // Integer division packs the 18 shards about three per two ticks, on ticks 182..193 (k =
        // 17 → 34 / 3 = 11).
        return alignStrike(2) + 2 + (2 * k) / 3;
    }

    public static final int ALIGN_SHARDS = 18;

    /** Drop k of the fifth strike. */
    public static int alignDropTick(int k) {
        // The 12 drops fall on ticks 254..276.
        return alignStrike(4) + 2 + 2 * k;
    }

    public static final int ALIGN_DROPS = 12;
    /** Eruption of vent n, ALIGN_ERUPT_GAP apart. */
    public static int alignEruptTick(int vent) {
        // The three vents erupt at 256, 263 and 270.
        return alignStrike(4) + 4 + ALIGN_ERUPT_GAP * vent;
    }
    public static final int ALIGN_ERUPTIONS = 3, ALIGN_ERUPT_GAP = 7;

    /** Gravity crush after the sixth strike. */
    public static int alignCrushTick() {
        // 288 + 20 = 308, eight ticks before ALIGN_GATHER.
        return alignStrike(5) + ALIGN_CRUSH;
    }

    /** Seeded landing spot k of an element, spread over the ALIGN_AREA disc. */
    public static Vec3 alignSpot(Vec3 target, long eid, int axiom, int k, double power) {
        // axiom is part of the seed, so each element gets its own scatter for the same eid and k.
        // The radius factor 0.18..1 keeps every spot at least 6.48 × power from the dot.
        java.util.Random r = new java.util.Random(eid * 73L + axiom * 1009L + k * 7919L);
        double ang = k * 2.39996 + r.nextDouble() * 0.9, rad = (0.18 + 0.82 * Math.sqrt(r.nextDouble())) * ALIGN_AREA * power;
        return new Vec3(target.x + Math.cos(ang) * rad, target.y, target.z + Math.sin(ang) * rad);
    }

    /** Vent k, a third of a turn apart and further out each time. */
    public static Vec3 alignVent(Vec3 target, long eid, int k, double power) {
        double ang = turn(eid) + k * 2.0944, rad = (10 + 6 * k) * power;
        return new Vec3(target.x + Math.cos(ang) * rad, target.y, target.z + Math.sin(ang) * rad);
    }

    /** Wind path at progress f: crosses the area sideways with a weave along dirH. */
    public static Vec3 alignWind(Vec3 target, Vec3 dirH, long eid, double f, double power) {
        f = unit(f);
        double across = (-1.0 + 2.0 * f) * ALIGN_AREA * power;
        double along = (10.0 * Math.sin(f * Math.PI * 2.0 + turn(eid)) + 6.0 * (f - 0.5)) * power;
        return target.add(side(dirH).scale(across)).add(dirH.scale(along));
    }

    public static double alignWindF(double age) {
        // This value is not clamped and goes negative before the wind strike and above 1 after 26
        // ticks. alignWind clamps it.
        return (age - alignStrike(3)) / (double) ALIGN_WIND_TICKS;
    }

    // ---- Orrery: planets circle the target and fall one by one, the sun last ----
    public static final int ORRERY_PLANETS = 8;
    public static final int ORRERY_ARRIVE = 14;
    public static final int ORRERY_GAP = 42;
    public static final int ORRERY_FALL = 72;
    public static final int ORRERY_SUN_FALL = 240;
    public static final double ORRERY_SCALE = 3.2;
    public static final double ORRERY_HEIGHT = 330.0;
    public static final double[] ORRERY_ORBIT = { 44.800000000000004, 67.2, 89.60000000000001, 112.0, 156.8, 214.4,
            262.40000000000003, 304.0 };
    public static final int ORRERY_SHARDS = 10;
    public static final int ORRERY_SHARD_DELAY = 26;
    public static final int ORRERY_SHARD_GAP = 5;

    public static int orreryArriveTick(int k) { return 24 + k * ORRERY_ARRIVE; }
    public static int orreryHitTick(int impactTick, int k) { return impactTick + k * ORRERY_GAP; }
    public static int orrerySunTick(int impactTick) {
        // 7 × 42 + 20 + 240 = impactTick + 554. The sun's fall therefore starts at impactTick +
        // 314, 20 ticks after the last planet hits at impactTick + 294.
        return impactTick + (ORRERY_PLANETS - 1) * ORRERY_GAP + 20 + ORRERY_SUN_FALL;
    }
    /** Sun's fall progress (0..1, accelerating) over the ORRERY_SUN_FALL ticks before it hits. */
    public static double orrerySunDrop(int impactTick, double age) {
        int hit = orrerySunTick(impactTick);
        double f = unit((age - (hit - ORRERY_SUN_FALL)) / (double) ORRERY_SUN_FALL);
        // This cubic runs from 0 to exactly 1 (0.12 + 0.28 + 0.6 = 1) and speeds up. For example f
        // = 0.5 gives 0.205.
        return f * (0.12 + f * (0.28 + 0.6 * f));
    }
    /** Orbit angle of planet k; outer planets turn slower. */
    public static double orreryAngle(long eid, int k, double age) {
        // Angular speed is 0.06 / sqrt(1 + k), so planet 0 turns 0.06 rad a tick and planet 3
        // turns 0.03.
        return turn(eid) + k * 2.1 + age * 0.06 / Math.sqrt(1 + k);
    }
    public static Vec3 orreryHit(Vec3 target, long eid, int k, int impactTick, double power) {
        // The angle is taken ORRERY_FALL ticks before the hit, so the planet falls from where it
        // was in orbit when it left. The ground radius 34 + 15k is separate from ORRERY_ORBIT.
        double ang = orreryAngle(eid, k, orreryHitTick(impactTick, k) - ORRERY_FALL), rad = (34 + k * 15) * power;
        return new Vec3(target.x + Math.cos(ang) * rad, target.y, target.z + Math.sin(ang) * rad);
    }
    public static int orreryShardTick(int impactTick, int i) {
        return orrerySunTick(impactTick) + ORRERY_SHARD_DELAY + i * ORRERY_SHARD_GAP;
    }
    public static Vec3 orreryShard(Vec3 target, long eid, int i, double power) {
        // Operator order makes the offset ((i * 37) % 5) * 20. Because 37 and 5 share no factor,
        // every five shards use each of the offsets 0, 20, 40, 60 and 80 once. For example i =
        // 1..5 gives 40, 80, 20, 60, 0, so radii run 78..158 × power.
        double ang = turn(eid) + 0.7 + i * 2.39996, rad = (78 + i * 37 % 5 * 20) * power;
        return new Vec3(target.x + Math.cos(ang) * rad, target.y, target.z + Math.sin(ang) * rad);
    }

    public static final int BREAK_CRACK = 40;
    public static final int BREAK_BURST = 90;
    public static final int BREAK_PIECES = 8;
    public static final int BREAK_GAP = 5;
    public static final int BREAK_CORE_DELAY = 50;
    public static final double BREAK_HEIGHT = 140.0;
    public static final double BREAK_SCALE = 26.0;

    public static int breakHitTick(int impactTick, int k) { return impactTick + k * BREAK_GAP; }
    /** Piece k lands in one of 8 skewed directions; bit 1 picks the near or far ring. */
    public static Vec3 breakHit(Vec3 target, Vec3 dirH, int k, double power) {
        double sx = (k & 1) != 0 ? 1.0 : -1.0;
        double sz = (k & 4) != 0 ? 1.0 : -1.0;
        // 0.7071 scales the (±1, ±1) diagonal to about unit length. Bit 0 sets the side sign, bit
        // 2 the along sign, and bit 1 the ring distance (25 or 44).
        double d = ((k & 2) != 0 ? 44 : 25) * power * 0.7071;
        double skew = (k & 2) != 0 ? 0.35 : -0.2;
        Vec3 out = side(dirH).scale(sx * (1.0 + skew * sz)).add(dirH.scale(sz * (1.0 - skew * sx)));
        return target.add(out.scale(d));
    }

    public static final int COMET_PLOUGH = 30;
    public static final double COMET_RUN = 40.0;

    /** Comet diving in along dirH until impact, then ploughing on for COMET_PLOUGH ticks. */
    public static Vec3 cometPos(Vec3 target, Vec3 dirH, int impactTick, double age) {
        if (age < impactTick) {
            double f = impactTick - age;
            // f is the number of ticks left. The comet closes 3.4 blocks along and 1.6 down per
            // tick and reaches -40 on the ground at impact, where the plough phase starts, so the
            // path is continuous.
            return target.add(dirH.scale(-COMET_RUN - f * 3.4)).add(0, f * 1.6, 0);
        }
        return target.add(dirH.scale(-COMET_RUN + 2 * COMET_RUN * unit((age - impactTick) / (double) COMET_PLOUGH)));
    }

    public static final int ECLIPSE_START = 20;
    public static final int ECLIPSE_BURN = 100;
    public static final int ECLIPSE_PASS = 270;
    public static final double ECLIPSE_UMBRA = 12.0;
    public static final double ECLIPSE_REACH = 46.0;

    public static double eclipseFront(int impactTick, double age, double power) {
        // The shadow grows from 12 to 46 × power over the 80 ticks after impact.
        return (ECLIPSE_UMBRA + (ECLIPSE_REACH - ECLIPSE_UMBRA) * unit((age - impactTick) / 80.0)) * power;
    }

    public static final int MOON_DEBRIS = 6;
    public static final int MOON_DEBRIS_GAP = 9;
    public static final int MOON_DEBRIS_FALL = 24;
    public static final double MOON_HEIGHT = 430.0;
    public static final double MOON_SCALE = 34.0;

    /** Moon centre height: falls from MOON_HEIGHT until it rests half-sunk at impact. */
    public static double moonHeight(int impactTick, double age, double power) {
        double half = MOON_SCALE * power;
        double f = unit(age / impactTick);
        // The moon comes to rest with its centre at 0.55 of its half-size, 18.7 blocks at power 1.
        // impactTick must be positive.
        return half * 0.55 + (MOON_HEIGHT - half * 0.55) * (1.0 - f * f);
    }
    public static int moonDebrisTick(int impactTick, int i) { return impactTick + 18 + i * MOON_DEBRIS_GAP; }
    public static Vec3 moonDebris(Vec3 target, long eid, int i, double power) {
        Random r = new Random(eid * 71L + i * 104729L);
        double ang = turn(eid) + i * Math.PI * 2.0 / MOON_DEBRIS + r.nextDouble() * 0.5, rad = (62.0 + r.nextDouble() * 22.0) * power;
        return new Vec3(target.x + Math.cos(ang) * rad, target.y, target.z + Math.sin(ang) * rad);
    }

    public static final int BELT_ROCKS = 24;
    public static final int BELT_GAP = 7;
    public static final int BELT_FALL = 26;
    public static final double BELT_HEIGHT = 52.0;
    public static final double BELT_RADIUS = 60.0;

    public static int beltHitTick(int impactTick, int k) { return impactTick + k * BELT_GAP; }
    public static Vec3 beltOrbit(Vec3 target, long eid, int k, double age, double power) {
        // π/12 per rock spreads the 24 rocks over exactly one turn. The ring turns 0.045 rad a
        // tick.
        double ang = turn(eid) + k * 0.2617993877991494 + age * 0.045;
        return target.add(Math.cos(ang) * BELT_RADIUS * power, BELT_HEIGHT + 5.0 * Math.sin(k * 1.9), Math.sin(ang) * BELT_RADIUS * power);
    }
    /** Rock k lands closer to the dot the later it falls; the last one hits it. */
    public static Vec3 beltHit(Vec3 target, long eid, int k, double power) {
        if (k == BELT_ROCKS - 1) return target;
        // 23 is BELT_ROCKS - 1: rock 0 falls 46 × power out and later rocks close in toward 6.
        double ang = turn(eid) + k * 2.39996, rad = (6.0 + 40.0 * Math.pow(1.0 - k / 23.0, 0.7)) * power;
        return new Vec3(target.x + Math.cos(ang) * rad, target.y, target.z + Math.sin(ang) * rad);
    }

    public static final int UFO_ARRIVE = 40;
    public static final int ABDUCT_TICKS = 110;
    public static final int ABDUCT_LEAVE = 196;
    public static final double UFO_HEIGHT = 44.0;
    public static final double ABDUCT_RADIUS = 13.0;
    public static final double UFO_SCALE = 14.0;

    // ---- The ship sails in over the dot ----
    public static final int SHIP_OVERHEAD = 76, SHIP_OPEN = 100, SHIP_BEAM_TICKS = 30, SHIP_LEAVE = 236;
    public static final double SHIP_HEIGHT = 124.0, SHIP_SCALE = 28.0;
    public static Vec3 shipPos(Vec3 target, Vec3 dirH, double age) {
        double approach = 1.0 - unit(age / SHIP_OVERHEAD), away = unit((age - SHIP_LEAVE) / 54.0);
        // The ship comes in from 330 blocks ahead along dirH, cubic-eased to overhead at tick 76.
        // After SHIP_LEAVE it climbs up to 300 over 54 ticks.
        return target.add(dirH.scale(approach * approach * approach * 330.0)).add(0, SHIP_HEIGHT + away * away * 300.0, 0);
    }

    // ---- The swarm flies along dirH over the dot, firing as it goes ----
    public static final int SWARM_SHIPS = 7, SWARM_SHOTS = 30, SWARM_GAP = 3, SWARM_FLIGHT = 8;
    public static final double SWARM_HEIGHT = 36.0, SWARM_HALF = 56.0, SWARM_SCALE = 9.0;
    public static int swarmShotTick(int impactTick, int k) { return impactTick + k * SWARM_GAP; }
    public static Vec3 swarmHit(Vec3 target, Vec3 dirH, long eid, int k, double power) {
        java.util.Random r = new java.util.Random(eid * 97L + k * 7919L);
        // The 30 hits are evenly spaced from -56 to +56, about 3.86 blocks apart, with seeded
        // sideways jitter of ±20 × power.
        double along = -SWARM_HALF + 2 * SWARM_HALF * k / (double) (SWARM_SHOTS - 1);
        double across = (r.nextDouble() * 2 - 1) * 20.0 * power;
        return target.add(dirH.scale(along)).add(side(dirH).scale(across));
    }
    public static Vec3 swarmShip(Vec3 target, Vec3 dirH, int impactTick, int i, double age) {
        double along = -SWARM_HALF + (age - impactTick) * (2 * SWARM_HALF / 87.0);
        int row = (i + 1) / 2;   // 0,1,1,2,2,3,3
        double wing = i == 0 ? 0 : (i % 2 == 1 ? 1 : -1);
        // Ship 0 leads. Odd ships fly on the right and even on the left, each row 15 back, 14 out
        // and 3 higher.
        return target.add(dirH.scale(along - row * 15)).add(side(dirH).scale(wing * row * 14)).add(0, 36 + row * 3, 0);
    }

    // ---- Tripod walks in from the side to stand beside the dot ----
    public static final int TRIPOD_WALK_START = 20, TRIPOD_WALK_END = 84, TRIPOD_RAY_TICKS = 80;
    public static final int TRIPOD_TURN = 196, TRIPOD_LEAVE = 216, TRIPOD_GONE = 296;
    public static final double TRIPOD_GATE = 98.0, TRIPOD_SCALE = 13.0;
    public static Vec3 tripodAt(Vec3 target, Vec3 dirH, double age) {
        double f = unit((age - TRIPOD_WALK_START) / (double) (TRIPOD_WALK_END - TRIPOD_WALK_START));
        double leave = unit((age - TRIPOD_LEAVE) / 80.0);
        // The tripod walks in from 92 to 46 blocks to the side, then after TRIPOD_LEAVE retreats
        // to 122 over 80 ticks.
        return target.add(side(dirH).scale(46 + 46 * (1 - f) + 76 * leave));
    }
    /** Spot the ray is on at the given age: sweeps along dirH across the dot. */
    public static Vec3 tripodRay(Vec3 target, Vec3 dirH, int impactTick, double age, double power) {
        double f = unit((age - impactTick) / (double) TRIPOD_RAY_TICKS);
        return target.add(dirH.scale((-44 + 88 * f) * power));
    }

    // ---- Crop formation centred on the dot ----
    public static final int CROP_DRAW_START = 30, CROP_FLASH = 40;
    public static final double CROP_RADIUS = 38.0;
    /** Is crop-plot cell (along, across rel. dot) part of the pattern? */
    public static boolean cropLine(double along, double across, double power) {
        // Dividing by power scales the whole pattern, so power must not be zero. Rings sit at 13
        // and 22 around a radius-5 centre.
        double a = along / power, b = across / power, d = Math.hypot(a, b);
        if (d > CROP_RADIUS) return false;
        double w = 1.3;
        if (d < 5 || Math.abs(d - 13.0) < w || Math.abs(d - 22.0) < w) return true;
        for (int k = 0; k < 6; k++) {
            double ang = k * Math.PI / 3, cx = Math.cos(ang), cy = Math.sin(ang);
            if (Math.hypot(a - cx * 31, b - cy * 31) < 2.2 || Math.abs(Math.hypot(a - cx * 31, b - cy * 31) - 5) < 1.1) return true;   // six hub crops
            double t = a * cx + b * cy, d2 = Math.abs(-a * cy + b * cx);
            // Each arm runs 22..26 out along its hub direction, joining the outer ring to the hub.
            if (t > 22 && t < 26 && d2 < 1.1) return true;   // arms
        }
        return false;
    }

    // ---- Pod opens, xenomorphs spread out from the dot ----
    public static final int POD_OPEN = 20, XENO_SPREAD = 150;
    public static final double POD_HEIGHT = 130.0, XENO_RADIUS = 44.0;
    public static double xenoFront(int impactTick, double age, double power) {
        // The front starts POD_OPEN ticks after impact and reaches 44 × power over 150.
        return XENO_RADIUS * power * unit((age - impactTick - POD_OPEN) / (double) XENO_SPREAD);
    }

    // ---- Visitor stands beside the dot and fires 3 zaps ----
    public static final int VISITOR_ARRIVE = 8, VISITOR_AIM = 80, VISITOR_ZAPS = 3, VISITOR_GAP = 22, VISITOR_LEAVE = 196;
    public static final double VISITOR_SCALE = 18.0;
    public static Vec3 visitorPos(Vec3 target, Vec3 dirH) {
        return target.add(side(dirH).scale(40)).add(dirH.scale(10));   // to the right of the approach line
    }
    public static int visitorZapTick(int impactTick, int k) { return impactTick + k * VISITOR_GAP; }
    public static Vec3 visitorZap(Vec3 target, Vec3 dirH, int k, double power) {
        // Two miss either side, the third hits the dot.
        return k == 0 ? target.add(dirH.scale(-15 * power)) : k == 1 ? target.add(dirH.scale(15 * power)) : target;
    }

    public static final int COLOSSUS_RISE = 100, COLOSSUS_LEAP = 200;
    public static final double COLOSSUS_SCALE = 56.0;
    public static Vec3 colossusPos(Vec3 target, Vec3 dirH) { return target.add(dirH.scale(26.0)); }

    // ---- Cinder giant throws 3 fireball volleys ----
    public static final int CINDER_SHOTS = 3, CINDER_GAP = 25, CINDER_FLIGHT = 12, CINDER_WAVE = 85, CINDER_SINK = 215;
    public static final double CINDER_SCALE = 26.0;
    public static Vec3 cinderPos(Vec3 target, Vec3 dirH) {
        // Stands on the right-hand side of the approach line.
        return target.add(side(dirH).scale(40)).add(dirH.scale(10));
    }
    public static int cinderHitTick(int impactTick, int k) { return impactTick + k * CINDER_GAP; }
    public static Vec3 cinderHit(Vec3 target, Vec3 dirH, int k, double power) {
        // Two volleys graze past the dot, the third sticks.
        return k == 0 ? target.add(dirH.scale(-17 * power)).add(side(dirH).scale(-6 * power))
                : k == 1 ? target.add(dirH.scale(17 * power)).add(side(dirH).scale(-4 * power)) : target;
    }

    public static final int BRUTE_IN = 50, BRUTE_TURN = 150, BRUTE_LEAVE = 168, BRUTE_GONE = 232;
    public static final double BRUTE_SCALE = 24.0, BRUTE_REACH = 56.0;
    public static Vec3 brutePos(Vec3 target, Vec3 dirH) { return target.add(dirH.scale(24.0)); }

    // ---- Prism raises a field of spikes around the dot ----
    public static final int PRISM_IN = 54, PRISM_SPIKES = 60, PRISM_TURN = 184, PRISM_LEAVE = 202, PRISM_GONE = 264;
    public static final double PRISM_SCALE = 22.0, PRISM_RADIUS = 34.0;
    public static Vec3 prismPos(Vec3 target, Vec3 dirH) { return target.add(dirH.scale(15.0)); }
    public static Vec3 prismSpike(Vec3 target, long eid, int k, double power) {
        // The radius runs from 5 to 34 (PRISM_RADIUS) × power.
        double ang = turn(eid) + k * 2.39996, rad = (5 + 29 * Math.sqrt(k / (double) (PRISM_SPIKES - 1))) * power;
        return new Vec3(target.x + Math.cos(ang) * rad, target.y, target.z + Math.sin(ang) * rad);
    }
    public static int prismSpikeHeight(long eid, int k) {
        // The height is 6..15, plus 7 on every seventh spike (k = 0, 7, 14, …).
        return 6 + new java.util.Random(eid * 31L + k * 977L).nextInt(10) + (k % 7 == 0 ? 7 : 0);
    }

    public static final int BLUR_PASSES = 6, BLUR_GAP = 18, BLUR_CROSS = 8;
    public static final double BLUR_HALF = 46.0;
    public static Vec3 blurDir(long eid, int k) {   // horizontal unit vector
        double ang = turn(eid) + k * 2.1;
        return new Vec3(Math.cos(ang), 0, Math.sin(ang));
    }
    public static int blurTick(int impactTick, int k) { return impactTick + k * BLUR_GAP; }

    // ---- Boulder bounces along dirH across the dot ----
    public static final int BOUNCES = 5, BOUNCE_GAP = 22;
    public static final double BOUNCE_STEP = 24.0, BOULDER_SCALE = 14.0;
    public static int bounceTick(int impactTick, int k) { return impactTick + k * BOUNCE_GAP; }
    public static Vec3 bounceAt(Vec3 target, Vec3 dirH, int k, double power) {
        // Bounces land at -48, -24, 0, 24 and 48 × power.
        return target.add(dirH.scale((k - 2) * BOUNCE_STEP * power));   // bounce 2 lands on the dot
    }

    // ---- Moth passes along dirH and breathes five fireballs ----
    public static final int MOTH_BREATHS = 5, MOTH_GAP = 14;
    public static final double MOTH_HEIGHT = 28.0, MOTH_SPACING = 20.0, MOTH_SCALE = 15.0;
    public static double mothAlong(int impactTick, double age) {
        // At 10/7 blocks a tick the moth is at -40 at impactTick. Breath k fires at impactTick +
        // 14k, when the moth is at 20k - 40. At power 1 that is exactly where mothBreath puts it
        // (k = 0 → -40, k = 4 → +40), so at other powers the two drift apart.
        return (age - impactTick) * (10.0 / 7.0) - 40.0;
    }
    public static int mothBreathTick(int impactTick, int k) { return impactTick + k * MOTH_GAP; }
    public static Vec3 mothBreath(Vec3 target, Vec3 dirH, int k, double power) {
        return target.add(dirH.scale((k - 2) * MOTH_SPACING * power));   // straddles the dot
    }

    // ---- 12 voices in a ring around the dot ----
    public static final int CHORUS_VOICES = 12, CHORUS_SING = 30;
    public static final double CHORUS_RING = 26.0, CHORUS_SCALE = 6.0;
    public static Vec3 chorusPos(Vec3 target, long eid, int i, double power) {
        double ang = turn(eid) + 3.141592653589793 * 2.0 * i / CHORUS_VOICES;
        return new Vec3(target.x + Math.cos(ang) * CHORUS_RING * power, target.y, target.z + Math.sin(ang) * CHORUS_RING * power);
    }

    public static final int BLOOM_SPREAD = 130, BLOOM_FIRE = 170, BLOOM_GRID = 6;
    public static final double BLOOM_RADIUS = 40.0, BLOOM_HEIGHT = 110.0;
    public static double bloomFront(int impactTick, double age, double power) {
        // The front starts 10 ticks after impact and reaches 40 × power after 130 more.
        return BLOOM_RADIUS * power * unit((age - impactTick - 10.0) / (double) BLOOM_SPREAD);
    }

    // ---- Root spires twist inward and up over the dot ----
    public static final int ROOTS = 10, ROOT_GROW = 34, ROOT_SQUEEZE = 50;
    public static final double ROOT_RING = 13.0, ROOT_HEIGHT = 17.0;
    public static Vec3 rootPoint(Vec3 target, long eid, int i, double f, double power) {
        double ang = turn(eid) + 3.141592653589793 * 2.0 * i / ROOTS + f * 0.9;   // twisted helix
        double r = ROOT_RING * power * (1 - f * f);
        // As f goes 0→1 the ring shrinks to zero, the height rises to 17 × power, and each root
        // twists 0.9 rad.
        return new Vec3(target.x + Math.cos(ang) * r, target.y + ROOT_HEIGHT * power * Math.sin(f * Math.PI / 2), target.z + Math.sin(ang) * r);
    }

    public static final int PUNCH_LEAVE = 150;
    public static final double CONQUEROR_SCALE = 11.0;
    public static final int PIERCE_DIVE = 15, PIERCE_EXIT = 56, PIERCE_LEAVE = 180;
    public static final double PIERCE_HEIGHT = 90.0, PIERCE_OUT = 34.0;
    public static Vec3 pierceExit(Vec3 target, Vec3 dirH, double power) {
        return target.add(dirH.scale(PIERCE_OUT * power));
    }

    // ---- Three clashes on the dot, then the final slam ----
    public static final int CLASHES = 3, CLASH_GAP = 26, CLASH_FALL = 12, CLASH_RISE = 125, CLASH_LAST = 142;
    public static final double CLASH_HEIGHT = 50.0;
    public static int clashTick(int impactTick, int i) { return impactTick + i * CLASH_GAP; }
    /**
     * impactTick + 78 + 12 = 90, one fall time after the third clash slot.
     */
    public static int clashSlamTick(int impactTick) { return impactTick + CLASHES * CLASH_GAP + CLASH_FALL; }

    public static final int TIME_REWIND = 50;
    public static final int TIME_BACK = 90;
    public static final int TIME_BLAST = 110;
    public static final double TIME_RADIUS = 30.0;
    public static final double TIME_HEIGHT = 120.0;

    // ---- Jaeger stands behind the dot and fires 4 shots, the last on the dot ----
    public static final int JAEGER_RISE = 24, JAEGER_AIM = 64, JAEGER_FIRE = 96, JAEGER_SHOTS = 4,
            JAEGER_GAP = 16, JAEGER_FLIGHT = 6, JAEGER_LEAVE = 190;
    public static final double JAEGER_BACK = 64.0, JAEGER_TALL = 90.0;
    public static Vec3 jaegerPos(Vec3 target, Vec3 dirH) {
        return target.add(dirH.scale(JAEGER_BACK));
    }
    public static int jaegerShotTick(int impactTick, int k) { return impactTick + JAEGER_FIRE + k * JAEGER_GAP; }
    public static Vec3 jaegerShot(Vec3 target, long eid, int k, double power) {
        // The last of the four shots lands on the dot. The other three are a third of a turn
        // apart, 16 × power out.
        if (k == JAEGER_SHOTS - 1) return target;
        double ang = turn(eid) + k * Math.PI * 2.0 / (JAEGER_SHOTS - 1);
        return target.add(Math.cos(ang) * 16.0 * power, 0, Math.sin(ang) * 16.0 * power);
    }

    // ---- Seismic wave spreading from the dot ----
    public static final int SEISMIC_HUSH = 16, SEISMIC_SPREAD = 14;
    public static final double SEISMIC_RADIUS = 64.0, SEISMIC_HEIGHT = 130.0;
    public static double seismicFront(int impactTick, double age, double power) {
        // The ground is quiet for 16 ticks, then the front reaches 64 × power in 14.
        return SEISMIC_RADIUS * power * unit((age - impactTick - SEISMIC_HUSH) / (double) SEISMIC_SPREAD);
    }

    // ---- Eraser strokes sweep back and forth ----
    public static final int ERASER_STROKES = 5, ERASER_STROKE = 22;
    public static final double ERASER_HALF = 36.0, ERASER_WIDTH = 9.0;
    public static double eraserAlong(double sinceFirstStroke) {
        double s = sinceFirstStroke / ERASER_STROKE;
        if (s <= 0) return -1;
        if (s >= ERASER_STROKES) return 1;
        int i = (int) s;
        double f = s - i;
        // Smoothstep eases each stroke. Even strokes go -1→1 and odd ones back, so after five
        // strokes the eraser ends at +1, matching the s ≥ 5 case.
        f = f * f * (3 - 2 * f);
        return i % 2 == 0 ? -1 + 2 * f : 1 - 2 * f;
    }

    public static final int GLITCH_TICKS = 130;
    public static final double GLITCH_RADIUS = 34.0;

    public static final int FISSION_GATHER = 30, FISSION_THROW = 90, FISSION_FLIGHT = 10, FISSION_LEAVE = 165;
    public static final double FISSION_BACK = 44.0, FISSION_TALL = 40.0, FISSION_HOVER = 14.0, FISSION_RADIUS = 30.0;
    public static Vec3 fissionPos(Vec3 target, Vec3 dirH) {
        return target.add(dirH.scale(FISSION_BACK));
    }

    public static final int CELESTIAL_VOTE = 30, CELESTIAL_ACT = 100, CELESTIAL_GROW = 44, CELESTIAL_LEAVE = 215;
    public static final double CELESTIAL_RADIUS = 96.0, CELESTIAL_HOVER = 122.0, CELESTIAL_TALL = 56.0;
    public static double celestialFront(int impactTick, double age, double power) {
        // The front starts 100 ticks after impact and grows to 96 × power over 44.
        return CELESTIAL_RADIUS * power * unit((age - impactTick - CELESTIAL_ACT) / (double) CELESTIAL_GROW);
    }

    public static final int RED_FALL = 56;
    public static final double RED_RADIUS = 36.0;
    public static final int CUT_STILL = 9;
    public static final double CUT_HALF = 90.0;
    public static final int DRUM_BEATS = 5, DRUM_GAP = 14;
    public static int drumTick(int impactTick, int i) { return impactTick + i * DRUM_GAP; }
    /** Four beats around the dot, the fifth on it. */
    public static Vec3 drumPoint(Vec3 target, long eid, int i, double power) {
        // The fifth beat lands on the dot. The first four are 90° apart, 24 × power out.
        if (i == DRUM_BEATS - 1) return target;
        double ang = turn(eid) + i * Math.PI * 2.0 / 4.0;
        return target.add(Math.cos(ang) * 24.0 * power, 0, Math.sin(ang) * 24.0 * power);
    }

    public static final int BLUE_FOLD = 16;
    public static final double BLUE_RADIUS = 32.0, BLUE_HEIGHT = 46.0;
    public static final int ABYSS_ENTER = 70, ABYSS_EXIT = 250;
    public static final int EMBER_ENTER = 60, EMBER_EXIT = 270;
    public static final int VOID_ENTER = 60, VOID_EXIT = 250, VOID_BREATH = 60, VOID_BURSTS = 7;
    public static int voidTick(int fire0, int i) { return fire0 + i * 9; }
    public static Vec3 voidPoint(Vec3 target, Vec3 dirH, int i, double power) {
        // Bursts step 22 × power along dirH, from -40 to +92 for i = 0..6.
        return target.add(dirH.scale((-40 + i * 22) * power));
    }

    public static final int FUSE_RINGS = 5, FUSE_GAP = 12, FUSE_FUSE = 62;
    public static final double FUSE_HEIGHT = 70.0;
    public static int fuseDrop(int r) { return 20 + r * FUSE_GAP; }
    public static double fuseRadius(int r, double power) { return (8 + 10 * r) * power; }
    /**
     * Ring r drops at 20 + 12r, sits at radius 8 + 10r and has 8 + 6r bombs. For example, r = 4
     * drops at 68 with 32 bombs 48 × power out.
     */
    public static int fuseCount(int r) { return 8 + 6 * r; }

    public static final int ARROW_FROM = 40, ARROW_TO = 110, ARROW_PER_TICK = 9;
    public static final double ARROW_RADIUS = 28.0, ARROW_HEIGHT = 60.0;
    public static final double UPROOT_R = 20.0, UPROOT_DEPTH = 16.0, UPROOT_LIFT = 70.0;

    public static final int WOLF_COUNT = 24, WOLF_DROP = 30;
    /** Deterministic wolf landing spots, spread evenly over the disc. */
    public static Vec3 wolfSpot(Vec3 target, long eid, int i, double power) {
        double ang = turn(eid) + i * 2.39996;   // golden-angle spiral => even coverage
        // The (i + 0.5) / 24 term evens out the area. Radii run about 5.1..14.9 × power.
        double r = (4.0 + 11.0 * Math.sqrt((i + 0.5) / (double) WOLF_COUNT)) * power;
        return target.add(Math.cos(ang) * r, 0, Math.sin(ang) * r);
    }
}
