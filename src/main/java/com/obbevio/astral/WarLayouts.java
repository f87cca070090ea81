package com.obbevio.astral;

import net.minecraft.world.phys.Vec3;

/**
 * War titans and the Sunkiller: which titans take the field, where they walk or drop, their
 * weapon windows and hit points, and the Sunkiller's branch impacts. The strike and the film
 * both read these, so they agree on every tick and spot. Random bits are hashed from
 * (seed, index).
 */
public final class WarLayouts {
    private WarLayouts() {}

    /** the direction flattened onto the horizontal plane */
    public static Vec3 flat(Vec3 dir) { return CosmicLayouts.flat(dir); }

    // === the walk: in along -dh to the stand, turn round after the finale, walk off along dh ===
    public static final double STAND = 64;      // stand point past the target along dh
    public static final double WALK = 60;       // ground covered in WALK_IN ticks
    public static final int WALK_IN = 96;
    public static final int STRIDE = 12;        // one footfall every STRIDE ticks
    public static final double FOOT = 7;        // feet sit this far either side of the hull
    public static final int TURN = 44;          // the turn starts this long after impact
    public static final int TURN_TICKS = 36;
    /** A pod lands DROP_LAND after its titan's lag, so the walk cycle is spent inside the pod. */
    public static final int DROP_LAND = 86;

    // === weapons ===
    public static final int WINDOW = 36;        // ticks a weapon window stays open
    public static final int SHOTS = 3;          // cannon rounds per window
    public static final int SHOT_FIRST = 6;
    public static final int SHOT_GAP = 9;
    public static final int ROCKET_FIRST = 3;
    public static final int ROCKET_GAP = 2;
    public static final int ROCKET_FLIGHT = 34;
    public static final int FINAL_ROCKETS = 10;
    public static final double LASER_HALF = 36;
    public static final double SHOT_AREA = 34;
    public static final double ROCKET_AREA = 48;

    /** What a titan carries and which box model draws it. */
    public enum Loadout {
        WAR("war_titan", 2, 6, true, true),
        STORM("storm_titan", 6, 0, false, false),
        SIEGE("siege_titan", 1, 12, true, false);

        public final String model;
        public final int streams;
        public final int rockets;   // per window
        public final boolean cannon;
        public final boolean laser;

        Loadout(String model, int streams, int rockets, boolean cannon, boolean laser) {
            this.model = model;
            this.streams = streams;
            this.rockets = rockets;
            this.cannon = cannon;
            this.laser = laser;
        }
    }

    /**
     * One titan: its loadout, its lag behind the shared clock, its sideways place in the line
     * (blocks at power 1) and its weapon windows as {open, close, open, close, ...} ticks.
     */
    public static final class Titan {
        public final int index;
        public final Loadout kind;
        public final int lag;
        public final double side;
        public final int[] windows;

        Titan(int index, Loadout kind, int lag, double side, int[] windows) {
            this.index = index;
            this.kind = kind;
            this.lag = lag;
            this.side = side;
            this.windows = windows;
        }

        public int windowCount() { return windows.length / 2; }
    }

    /** count windows of WINDOW ticks, the first opening at first, one every every ticks */
    private static int[] plan(int first, int count, int every) {
        int[] w = new int[count * 2];
        for (int k = 0; k < count; k++) {
            w[2 * k] = first + k * every;
            w[2 * k + 1] = first + k * every + WINDOW;
        }
        return w;
    }

    /**
     * The titans a weapon fields. A lone titan opens fire at 120 and its third window closes at
     * 260; the legion's last window closes at 236 and the drop's at 256, so an impactTick of 290
     * or more leaves the 30-tick aim at the finale clear of every window.
     */
    public static Titan[] titans(WeaponType type) {
        return switch (type) {
            case STORM_TITAN -> new Titan[] { new Titan(0, Loadout.STORM, 0, 0, plan(120, 3, 52)) };
            case SIEGE_TITAN -> new Titan[] { new Titan(0, Loadout.SIEGE, 0, 0, plan(120, 3, 52)) };
            // Three war titans abreast, 8 ticks apart; the walk-in of the last (lag 16) is over
            // by tick 112, before the stand is read at 116.
            case TITAN_LEGION -> new Titan[] {
                    new Titan(0, Loadout.WAR, 0, -56, plan(124, 2, 60)),
                    new Titan(1, Loadout.WAR, 8, 0, plan(132, 2, 60)),
                    new Titan(2, Loadout.WAR, 16, 56, plan(140, 2, 60)) };
            // Pods land at 90, 100 and 110; each titan is out of its pod 44 ticks later and opens
            // fire 2 ticks after that.
            case TITAN_DROP -> new Titan[] {
                    new Titan(0, Loadout.STORM, 4, -56, plan(140, 2, 60)),
                    new Titan(1, Loadout.WAR, 14, 0, plan(150, 2, 60)),
                    new Titan(2, Loadout.SIEGE, 24, 56, plan(160, 2, 60)) };
            // WAR_TITAN: one war titan
            default -> new Titan[] { new Titan(0, Loadout.WAR, 0, 0, plan(120, 3, 52)) };
        };
    }

    private static boolean group(WeaponType type) {
        return type == WeaponType.TITAN_LEGION || type == WeaponType.TITAN_DROP;
    }

    public static boolean drops(WeaponType type) { return type == WeaponType.TITAN_DROP; }

    public static int dropLand(Titan t) { return t.lag + DROP_LAND; }

    public static int titanTurn(WeaponType type) { return type.impactTick + TURN; }

    public static int titanLeave(WeaponType type) { return titanTurn(type) + TURN_TICKS; }

    /** The hull's ground point at age: walks in over WALK_IN ticks, stands, walks off after the turn. */
    public static Vec3 titanAt(Vec3 target, Vec3 dir, Titan t, WeaponType type, double power, double age) {
        Vec3 dh = flat(dir);
        Vec3 stand = target.add(dh.scale(STAND * power)).add(Layouts.side(dh).scale(t.side * power));
        double a = age - t.lag;
        // Walkers come in from WALK further out along dh; dropped titans stand where they landed.
        double in = drops(type) ? 0 : 1 - unit(a / WALK_IN);
        // After the turn it sets off at the same pace, away along dh.
        double out = Math.max(0, a - titanLeave(type)) / WALK_IN;
        return stand.add(dh.scale((in + out) * WALK * power));
    }

    /**
     * Step number k > 0 when a foot comes down this tick, else 0: steps 1..8 on the walk in
     * (none for dropped titans), then from the turn on until the end.
     */
    public static int titanFootfall(Titan t, WeaponType type, int age) {
        int a = age - t.lag;
        if (!drops(type) && a > 0 && a <= WALK_IN && a % STRIDE == 0) return a / STRIDE;
        int b = a - titanTurn(type);
        if (b > 0 && age < type.endTick && b % STRIDE == 0) return WALK_IN / STRIDE + b / STRIDE;
        return 0;
    }

    /** Where step k lands: odd steps on one side, even on the other, half a stride ahead. */
    public static Vec3 titanFoot(Vec3 target, Vec3 dir, Titan t, WeaponType type, int age, int k, double power) {
        Vec3 dh = flat(dir);
        // Heading -dh on the walk in, +dh once turned.
        double ahead = (age - t.lag < titanTurn(type) ? -1 : 1) * WALK / WALK_IN * STRIDE * 0.5;
        double across = k % 2 == 1 ? -FOOT : FOOT;
        return titanAt(target, dir, t, type, power, age).add(dh.scale(ahead * power))
                .add(Layouts.side(dh).scale(across * power));
    }

    /** The open window at age, or -1. */
    public static int titanWindow(Titan t, double age) {
        for (int w = 0; w < t.windowCount(); w++) {
            if (age >= t.windows[2 * w] && age < t.windows[2 * w + 1]) return w;
        }
        return -1;
    }

    /** Where gun stream s is hosing at age: a point wheeling and breathing in and out round the target. */
    public static Vec3 titanGun(Vec3 target, long seed, Titan t, WeaponType type, int s, double age, double power) {
        double reach = (type == WeaponType.STORM_TITAN ? 44 : 34) * power;
        // Even streams wheel one way, odd streams the other.
        double a = MultiverseLayouts.hash(seed, 700 + t.index, s) * Math.PI * 2
                + (s % 2 == 0 ? 1 : -1) * age * 0.023;
        double r = reach * (0.3 + 0.35 * (1 + Math.sin(age * 0.051 + s * 1.9)));
        return new Vec3(target.x + Math.cos(a) * r, target.y, target.z + Math.sin(a) * r);
    }

    /**
     * The laser's spot at age in window w: one straight pass across the target with a weave,
     * from 4 ticks after the window opens to 4 ticks before it closes.
     */
    public static Vec3 titanLaser(Vec3 target, long seed, Titan t, int w, double age, double power) {
        double from = t.windows[2 * w] + 4, to = t.windows[2 * w + 1] - 4;
        double f = unit((age - from) / (to - from));
        double a = MultiverseLayouts.hash(seed, 710 + 2 * t.index, w) * Math.PI * 2;
        Vec3 u = new Vec3(Math.cos(a), 0, Math.sin(a)), v = new Vec3(-Math.sin(a), 0, Math.cos(a));
        double off = (MultiverseLayouts.hash(seed, 711 + 2 * t.index, w) - 0.5) * 16;
        double weave = off + Math.sin(f * Math.PI * 3) * 6;
        return target.add(u.scale((-1 + 2 * f) * LASER_HALF * power)).add(v.scale(weave * power));
    }

    public static int titanShotTick(Titan t, int w, int i) { return t.windows[2 * w] + SHOT_FIRST + i * SHOT_GAP; }

    public static Vec3 titanShot(Vec3 target, long seed, Titan t, int w, int i, double power) {
        int n = w * SHOTS + i;
        double a = MultiverseLayouts.hash(seed, 720 + 2 * t.index, n) * Math.PI * 2;
        // Kept at least a fifth of SHOT_AREA off the dot, which the finale has to itself.
        double d = (0.2 + 0.8 * Math.sqrt(MultiverseLayouts.hash(seed, 721 + 2 * t.index, n))) * SHOT_AREA * power;
        return new Vec3(target.x + Math.cos(a) * d, target.y, target.z + Math.sin(a) * d);
    }

    /** Crater radius of cannon round i; the first of each burst is the heaviest. */
    public static double titanShotSize(int i, double power) { return (i == 0 ? 6.5 : 4.5) * power; }

    public static int titanRocketTick(Titan t, int w, int i) { return t.windows[2 * w] + ROCKET_FIRST + i * ROCKET_GAP; }

    public static Vec3 titanRocket(Vec3 target, long seed, Titan t, int w, int i, double power) {
        int n = w * 16 + i;
        double a = MultiverseLayouts.hash(seed, 730 + 2 * t.index, n) * Math.PI * 2;
        double d = Math.sqrt(MultiverseLayouts.hash(seed, 731 + 2 * t.index, n)) * ROCKET_AREA * power;
        return new Vec3(target.x + Math.cos(a) * d, target.y, target.z + Math.sin(a) * d);
    }

    /** The siege barrage: launched 2 ticks apart so the ten land from impact - 12 to impact + 6. */
    public static int titanFinalRocketTick(WeaponType type, int i) {
        return type.impactTick - ROCKET_FLIGHT - 12 + i * 2;
    }

    public static Vec3 titanFinalRocket(Vec3 target, long seed, Titan t, int i, double power) {
        double a = MultiverseLayouts.hash(seed, 740 + 2 * t.index, 0) * Math.PI * 2 + i * Math.PI * 2 / FINAL_ROCKETS;
        double d = (14 + 20 * MultiverseLayouts.hash(seed, 741 + 2 * t.index, i)) * power;
        return new Vec3(target.x + Math.cos(a) * d, target.y, target.z + Math.sin(a) * d);
    }

    /** The finale's hit: the dot for the centre titan, a third of the way out toward each flank. */
    public static Vec3 titanFinal(Vec3 target, Vec3 dir, Titan t, WeaponType type, double power) {
        return target.add(Layouts.side(flat(dir)).scale(t.side * 0.35 * power));
    }

    /** Finale crater radius: smaller when several titans share the finale. */
    public static double titanFinalSize(WeaponType type, double power) {
        return (group(type) ? 10 : 14) * power;
    }

    // === SUNKILLER: the beam splits onto the target and nine branches round it ===
    public static final int BRANCHES = 9;
    public static final int BRANCH_FIRST = 4;
    public static final int BRANCH_GAP = 3;

    /** Branch i lands BRANCH_FIRST + i * BRANCH_GAP after the impact: impact + 4 to impact + 28. */
    public static int sunBranchTick(int impact, int i) { return impact + BRANCH_FIRST + i * BRANCH_GAP; }

    /** Branch i: a ninth of a turn apart with some jitter, 62..92 out, clear of the 30-block centre crater. */
    public static Vec3 sunBranch(Vec3 target, long seed, int i, double power) {
        double a = MultiverseLayouts.hash(seed, 760, 0) * Math.PI * 2 + i * Math.PI * 2 / BRANCHES
                + (MultiverseLayouts.hash(seed, 761, i) - 0.5) * 0.35;
        double d = (62 + 30 * MultiverseLayouts.hash(seed, 762, i)) * power;
        return new Vec3(target.x + Math.cos(a) * d, target.y, target.z + Math.sin(a) * d);
    }

    private static double unit(double f) {
        return Math.max(0, Math.min(1, f));
    }
}
