package com.obbevio.astral;

import net.minecraft.world.phys.Vec3;

/**
 * Timing and geometry of the Planet-Eater and the gravity-shredder sequences.
 */
public final class DevourLayouts {

    private DevourLayouts() {}

    /** Planet-Eater keyframe ticks. */
    public static final int PE_ARRIVE = 72, PE_JAW = 66, PE_SIPHON0 = 84, PE_SIPHON1 = 196,
            PE_FIELD0 = 164, PE_PORTALS0 = 178, PE_PORTALS1 = 200,
            PE_LASER0 = 202, PE_LASER1 = 230, PE_LUNGE0 = 234, PE_BITE = 256, PE_RISE1 = 288,
            PE_FORGE0 = PE_BITE + 26,
            PE_LAUNCH = 318, PE_LEAVE = 560;
    public static final double PE_K = 64;
    /** Where the eater hangs: height above the target, distance ahead and sideways offset. */
    public static final double PE_ALT = 300, PE_FWD = 200, PE_SIDE = 50;

    public static final double PE_SIPHON_R = 70, PE_SIPHON_DEPTH = 34,
            PE_LASER_R = 10, PE_ROCK = 60,
            PE_BITE_R = 50, PE_BITE_DEEP = 40, PE_BITE_FWD = 45, PE_CRATER = 90, PE_CRATER_DEEP = 62,
            PE_SCORCH = 220, PE_HURT = 200, PE_SHOCK = 250;

    /** Gravity-shredder keyframe ticks. */
    public static final int GS_ARRIVE = 46, GS_RIP0 = 50, GS_RIP1 = 150, GS_CRUSH0 = 168,
            GS_SLAM = 210, GS_LEAVE = 420;
    public static final double GS_ALT = 300, GS_R = 70, GS_RIP_DEPTH = 10, GS_ORBIT_Y = 90,
            GS_ORBIT_R = 80, GS_CRATER = 60, GS_CRATER_DEPTH = 150, GS_BALL = 20, GS_K = 60,
            GS_HURT = 160;

    /** Horizontal unit direction; straight +Z when the input has no horizontal part. */
    public static Vec3 flat(Vec3 dir) {
        Vec3 h = new Vec3(dir.x, 0, dir.z);
        // A horizontal length under 0.01 counts as straight up or down, and +Z stands in so every
        // offset built on it still points somewhere fixed.
        return h.lengthSqr() < 0.0001 ? new Vec3(0, 0, 1) : h.normalize();
    }

    /** Ahead of the target, off to the side and high above it. */
    public static Vec3 eaterAt(Vec3 at, Vec3 begin) {
        Vec3 h = flat(begin);
        // With begin along +X, the eater sits 200 along +X, 50 along Layouts.side of that, and 300
        // up.
        return at.add(h.scale(PE_FWD)).add(Layouts.side(h).scale(PE_SIDE)).add(0, PE_ALT, 0);
    }

    /** Slightly ahead of the target, high above it. */
    public static Vec3 engineAt(Vec3 at, Vec3 begin) {
        return at.add(flat(begin).scale(30)).add(0, 300, 0);
    }

    public static Vec3 orbitAt(Vec3 at) {
        // The 90 equals GS_ORBIT_Y but is written out, so a change to one leaves the other as is.
        return at.add(0, 90, 0);
    }

    /** Where the bite lands, ahead of the target along the horizontal direction. */
    public static Vec3 biteAt(Vec3 at, Vec3 begin, double scale) {
        // Scale stretches only the forward offset; scale 2 puts the bite 90 ahead.
        return at.add(flat(begin).scale(PE_BITE_FWD * scale));
    }

}
