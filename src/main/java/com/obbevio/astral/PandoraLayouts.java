package com.obbevio.astral;

import net.minecraft.world.phys.Vec3;

/**
 * Pandora's box timebase and spots: the cracks, the four chain anchors and their eruption, hook,
 * tug and break ticks, and the souls and bolts let loose once the lid flies open at 210. Random
 * bits are hashed from (seed, index).
 */
public final class PandoraLayouts {
    private PandoraLayouts() {}

    // the clock
    public static final int ERUPT0 = 48;        // first chain bursts out of the ground
    public static final int ERUPT_GAP = 6;
    public static final int HOOK_FLIGHT = 12;   // a chain's climb from its anchor to its corner
    public static final int HAUL = 86;          // the haul starts; one tug per step
    public static final int TUGS = 7;
    public static final int TUG_GAP = 8;        // 7 steps over 86..142
    public static final int BREAK0 = 158;
    public static final int BREAK_GAP = 14;     // the last chain snaps at 200, ten ticks before the lid
    public static final int OPEN = 210;
    public static final int SPIRITS = 24;
    public static final int SPIRIT0 = OPEN + 4;
    public static final int SPIRIT_GAP = 6;
    public static final int SPIRIT_FLIGHT = 40;
    public static final int BOLTS = 16;
    public static final int BOLT0 = 272;
    public static final int BOLT_GAP = 8;
    public static final int COLLAPSE = 408;

    // geometry
    public static final double HOLD = 34;       // box centre over the target once hauled down
    public static final double ANCHOR = 26;     // anchors sit this far out along dh and along side
    public static final int CRACKS = 7;
    public static final double SPIRIT_R = 42;
    public static final double BOLT_R = 56;

    /** Where the box hangs from the end of the haul to the collapse. */
    public static Vec3 box(Vec3 target, double power) {
        return target.add(0, HOLD * power, 0);
    }

    /** Horizontal unit direction of crack k: a seventh of a turn apart, jittered. */
    public static Vec3 crackDir(long seed, int k) {
        double a = MultiverseLayouts.hash(seed, 600, 0) * Math.PI * 2 + k * Math.PI * 2 / CRACKS
                + (MultiverseLayouts.hash(seed, 601, k) - 0.5) * 0.6;
        return new Vec3(Math.cos(a), 0, Math.sin(a));
    }

    /**
     * Ground anchor of chain i, under the box corner it hooks: bit 0 picks +dh or -dh and bit 1
     * +side or -side, the same bits PandoraFx uses for the corners.
     */
    public static Vec3 anchor(Vec3 target, Vec3 dir, int i, double power) {
        Vec3 dh = WarLayouts.flat(dir);
        double a = (i & 1) == 0 ? 1 : -1, b = (i & 2) == 0 ? 1 : -1;
        return target.add(dh.scale(a * ANCHOR * power)).add(Layouts.side(dh).scale(b * ANCHOR * power));
    }

    /** Chains erupt at 48, 54, 60 and 66, while the box still hangs high. */
    public static int erupt(int i) { return ERUPT0 + i * ERUPT_GAP; }

    /** Chain i hooks its corner HOOK_FLIGHT later: 60..78, all before the haul at 86. */
    public static int hook(int i) { return erupt(i) + HOOK_FLIGHT; }

    /** Tug k opens step k of the haul: 86, 94, ..., 134. */
    public static int tug(int k) { return HAUL + k * TUG_GAP; }

    /** Chain i snaps at 158, 172, 186 and 200. */
    public static int chainBreak(int i) { return BREAK0 + i * BREAK_GAP; }

    /** Soul k leaves the box: 214, 220, ..., 352. */
    public static int spiritLaunch(int k) { return SPIRIT0 + k * SPIRIT_GAP; }

    /** Soul k lands SPIRIT_FLIGHT after leaving: 254..392, before the collapse at 408. */
    public static int spiritLand(int k) { return spiritLaunch(k) + SPIRIT_FLIGHT; }

    /** Where soul k lands, 14..42 out, fanned on the golden angle. */
    public static Vec3 spirit(Vec3 target, long seed, int k, double power) {
        double a = k * 2.39996 + MultiverseLayouts.hash(seed, 610, k) * 0.8;
        double d = (14 + (SPIRIT_R - 14) * Math.sqrt(MultiverseLayouts.hash(seed, 611, k))) * power;
        return new Vec3(target.x + Math.cos(a) * d, target.y, target.z + Math.sin(a) * d);
    }

    /** Bolt j strikes at 272, 280, ..., 392. */
    public static int bolt(int j) { return BOLT0 + j * BOLT_GAP; }

    /** Where bolt j strikes, 12..56 out. */
    public static Vec3 boltAt(Vec3 target, long seed, int j, double power) {
        double a = MultiverseLayouts.hash(seed, 620, j) * Math.PI * 2;
        double d = (12 + (BOLT_R - 12) * Math.sqrt(MultiverseLayouts.hash(seed, 621, j))) * power;
        return new Vec3(target.x + Math.cos(a) * d, target.y, target.z + Math.sin(a) * d);
    }
}
