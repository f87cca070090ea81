package com.obbevio.astral;

import net.minecraft.world.phys.Vec3;

// Shared geometry for the planets: each ball emerges from a rift high above the target and slants
// down towards it.

public final class PlanetLayouts {

	private PlanetLayouts() {}

	// timings (ticks airborne)
	public static final int RIFT_OPEN = 26;
	public static final int EMERGE_FROM = 14;     // the ball starts to emerge
	public static final int EMERGE_TICKS = 80;
	public static final int RIFT_CLOSE = 130;
	public static final int RIFT_CLOSE_TICKS = 50;

	// geometry, anchor-relative
	public static final double RIFT_WIDTH = 2.1;
	public static final double RIFT_HANG = 1.25;  // the ball starts this many radii below the rift
	public static final double MARS_RADIUS = 56;
	public static final double MARS_FAR = 120;
	public static final double MARS_HIGH = 520;

	private static double unit(double f) { return Math.max(0, Math.min(1, f)); }

	// deterministic angle from a seed (both sides compute the same value from it)
	private static double turn(long seed) { return Math.floorMod(seed, 628) * 0.01; }

	// the slanted fall: slow at first, speeding up towards the target
	public static double drop(double f) { f = unit(f); return f * (0.28 + 0.72 * f); }

	/**
	 * drop starts at slope 0.28 and ends at 1.72. Halfway it has covered 0.32 of the way.
	 */
	private static Vec3 slant(Vec3 from, Vec3 to, double f) {
		return from.add(to.subtract(from).scale(drop(f)));
	}

	// how far the ball has emerged from the rift (0 → 1)
	public static double emerge(double age) {
		double f = unit((age - EMERGE_FROM) / EMERGE_TICKS);
		// Smoothstep over ages 14..94.
		return f * f * (3 - 2 * f);
	}

	// ── Mars: rift → ball → falling moons ─────────────────────────────────

	public static final int[] MARS_MOON_HIT = {176, 208};   // the two moons' impact ticks
	public static final double[] MARS_MOON_RADIUS = {7.0, 4.6};
	public static final int MARS_STORM_TICKS = 110;
	public static final double MARS_STORM_REACH = 190;

	// the rift Mars emerges from
	public static Vec3 marsRift(Vec3 anchor, Vec3 dirH, double reach) {
		return anchor.add(dirH.scale(MARS_FAR * reach)).add(0, MARS_HIGH * reach, 0);
	}

	public static Vec3 marsStart(Vec3 anchor, Vec3 dirH, double reach) {
		// 1.25 × 56 = 70 blocks below the rift, which puts it 450 above the anchor at reach 1.
		return marsRift(anchor, dirH, reach).add(0, -MARS_RADIUS * reach * RIFT_HANG, 0);
	}

	public static Vec3 marsCentre(Vec3 anchor, Vec3 dirH, int impact, double age, double reach) {
		// The centre ends 0.45 radii (25.2 blocks) above the anchor, so most of the ball sits
		// below it.
		Vec3 end = anchor.add(0, MARS_RADIUS * reach * 0.45, 0);
		// impact is the arrival tick. After it f clamps to 1 and the ball holds.
		double f = unit(age / impact);
		return slant(marsStart(anchor, dirH, reach), end, f);
	}

	public static Vec3 marsMoonHit(Vec3 anchor, Vec3 dirH, long seed, int i, double reach) {
		// i must be 0 or 1. Moon 1 is also mirrored to the other side.
		double a = turn(seed) * 0.3 + (i == 0 ? 0.7 : -1.1);
		double d = (i == 0 ? 48 : 58) * reach;
		Vec3 side = Layouts.side(dirH);
		return anchor.add(dirH.scale(Math.cos(a) * d * 0.6)).add(side.scale(Math.sin(a) * d * (i == 0 ? 1 : -1)));
	}

	public static Vec3 marsMoon(Vec3 anchor, Vec3 dirH, long seed, int i, double age, double reach) {
		Vec3 to = marsMoonHit(anchor, dirH, seed, i, reach);
		// Starts 0.75 or 0.85 radii to either side of the rift and two moon radii below it.
		Vec3 from = marsRift(anchor, dirH, reach)
			.add(Layouts.side(dirH).scale((i == 0 ? 0.75 : -0.85) * MARS_RADIUS * reach))
			.add(0, -MARS_MOON_RADIUS[i] * reach * 2.0, 0);
		double f = unit(age / MARS_MOON_HIT[i]);
		return slant(from, to, f);
	}

	// ── Jupiter ───────────────────────────────────────────────────────────

	public static final double JUPITER_RADIUS = 150, JUPITER_HIGH = 640;
	public static final int JUPITER_STORM_TICKS = 130;
	public static final int JUPITER_FRONT_TICKS = 70;
	public static final double JUPITER_FRONT_REACH = 210;
	public static final int JUPITER_BOLTS = 18;

	// The ball's altitude above the anchor: slants down from the rift and holds once it has arrived.
	public static double jupiterHeight(int impact, double age, double reach) {
		double r = JUPITER_RADIUS * reach;
		// 640 - 1.25 × 150 = 452.5 at reach 1.
		double from = JUPITER_HIGH * reach - r * RIFT_HANG;   // anchor-relative, straight up
		double f = unit(age / impact);
		// Settles at 0.8 radii, 120 blocks. Halfway, drop is 0.32, giving about 346.
		return r * 0.8 + (from - r * 0.8) * (1 - drop(f));
	}

	/**
	 * Bolts come every 6 ticks from impact + 8. With 18 bolts the last is at impact + 110.
	 */
	public static int jupiterBoltTick(int impact, int i) { return impact + 8 + i * 6; }

	public static Vec3 jupiterBolt(Vec3 anchor, long seed, int i, double reach) {
		// turn gives 0 to 6.27 rad, and floorMod keeps negative seeds in range. Each bolt steps
		// 2.39996 rad (about 137.5°) from the last.
		double a = turn(seed) + i * 2.39996;
		// % binds before × 11, giving distances 24, 68, 112, 35 for i = 0..3, always within
		// 24..134.
		double d = (24 + (i * 37) % 11 * 11) * reach;
		return new Vec3(anchor.x + Math.cos(a) * d, anchor.y, anchor.z + Math.sin(a) * d);
	}

	// the front's radius around the anchor, eased out
	public static double jupiterFront(double t, double reach) {
		double f = unit(t / JUPITER_FRONT_TICKS);
		// Ease-out: at tick 35 the front is at 157.5 blocks.
		return JUPITER_FRONT_REACH * reach * (1 - (1 - f) * (1 - f));
	}

	// ── Saturn ────────────────────────────────────────────────────────────

	public static final double SATURN_RADIUS = 46, SATURN_HIGH = 600;
	public static final double SATURN_RING_IN = 1.24, SATURN_RING_OUT = 2.27;   // × radius
	public static final double SATURN_CUT = 92, SATURN_RIFT = 2.9;
	public static final int SATURN_RING_BREAK = 186, SATURN_RING_HIT = 232;
	public static final int SATURN_CUTS = 28;

	public static double saturnHeight(int impact, double age, double reach) {
		double r = SATURN_RADIUS * reach;
		double from = SATURN_HIGH * reach - r * RIFT_HANG;
		double f = unit(age / impact);
		// Settles half a radius, 23 blocks, above the anchor.
		return r * 0.5 + (from - r * 0.5) * (1 - drop(f));
	}

	// The ring's altitude: from the ball's height at the break down to just above the anchor.
	public static double saturnRingHeight(int impact, double age, double reach) {
		// Starts from the ball's height at the break tick.
		double from = saturnHeight(impact, SATURN_RING_BREAK, reach);
		double f = unit((age - SATURN_RING_BREAK) / (SATURN_RING_HIT - SATURN_RING_BREAK));
		// Ease-in fall that bottoms out at SATURN_RING_HIT. The extra block is not scaled by
		// reach.
		return from * (1 - f * f) + 1;   // settles one block above the anchor
	}

	public static double saturnRingRadius(int impact, double age, double reach) {
		double f = unit((age - SATURN_RING_BREAK) / (SATURN_RING_HIT - SATURN_RING_BREAK));
		// The mid-ring radius is 46 × 1.755 ≈ 80.7. It widens linearly to SATURN_CUT, so the ring
		// lands on the cut circle.
		double from = SATURN_RADIUS * reach * (SATURN_RING_IN + SATURN_RING_OUT) * 0.5;
		return from + (SATURN_CUT * reach - from) * f;
	}

	public static Vec3 saturnCut(Vec3 anchor, long seed, int i, double reach) {
		// 28 cuts spaced evenly about 12.9° apart, rotated by the seed.
		double a = turn(seed) + i * Math.PI * 2 / SATURN_CUTS;
		return new Vec3(anchor.x + Math.cos(a) * SATURN_CUT * reach, anchor.y, anchor.z + Math.sin(a) * SATURN_CUT * reach);
	}
}
