package com.obbevio.astral;

import net.minecraft.world.phys.Vec3;

// The Patriot's choreography, as pure functions of airborne tick.
//
//   12..52   DESCEND  from the orbit point down into the hover
//   92..100  CROUCH   a short dip
//   100..150 LIFT     up to the space point
//   180..384 DRAW     the face, stroke by stroke
//   424..476 DIVE     plunge onto the target
//   492..512 UP       rise to sweep height
//   512..632 SWEEP    the spiralling sweep
//   632..660 CHARGE   rise to charge height
//   740..800 RISE     climb to the top point
//   850..900 LEAVE    straight up and away

public final class PatriotLayouts {
	/**
	 * Not instantiable; every member is a static function of the tick.
	 */
	private PatriotLayouts() {}

	// ── timings ────────────────────────────────────────────────────────────
	public static final int BOOM        = 4;

	public static final int DESCEND     = 12;
	public static final int LAND        = 52;
	public static final int CROUCH      = 92;
	public static final int LIFT        = 100;
	public static final int ORBIT_IN    = 150;
	public static final int GLOW        = 160;
	public static final int DRAW_0      = 180;    // face strokes
	public static final int DRAW_1      = 384;
	/**
	 * Start and end ticks pair up by index and stay inside DRAW_0..DRAW_1. The ticks between one
	 * stroke's end and the next start draw nothing, because stroke() returns -1 there.
	 */
	public static final int[] STROKE_0  = {180, 286, 310, 334};   // outline, eye, eye, mouth
	public static final int[] STROKE_1  = {280, 304, 328, 384};
	public static final int DIVE_0      = 424;
	public static final int DIVE_HIT    = 476;
	public static final int UP_0        = 492;
	public static final int SWEEP_0     = 512;
	public static final int SWEEP_1     = 632;
	public static final int SPINS       = 3;      // full turns of the sweep
	public static final int CHARGE_1    = 660;
	public static final int FINAL_0     = 676;
	public static final int FINAL_HIT   = 692;
	public static final int RISE_0      = 740;
	public static final int RISE_1      = 800;
	public static final int LEAVE       = 850;
	public static final int IMPACT      = 180;
	public static final int END         = 900;

	// ── measurements (blocks; face-local: x along the side, y ahead) ───────
	public static final double HEIGHT   = 12.0;
	public static final double HOVER    = 18.0;
	public static final double ORBIT_H  = 140.0;
	public static final double SWEEP_H  = 7.0;    // height of the sweep above the target
	public static final double CHARGE_H = 30.0;

	public static final double FACE_R   = 36.0;   // the face outline
	public static final double EYE_X    = 12.0, EYE_Y = 12.0, EYE_R = 4.0;
	public static final double MOUTH_Y  = 3.0, MOUTH_R = 22.0;
	public static final double MOUTH_A0 = Math.toRadians(-152.0);
	public static final double MOUTH_A1 = Math.toRadians(-28.0);
	public static final double LINE_W   = 5.0;    // stroke breadth

	public static final double SWEEP_IN  = 10.0;  // sweep tip radius, start and end
	public static final double SWEEP_OUT = 50.0;

	public static final double DIVE_R   = 14.0;
	public static final double FINAL_R  = 26.0;

	public static final double DIVE_HOLE  = 22.0, DIVE_DEEP  = 18.0;
	public static final double FINAL_HOLE = 42.0, FINAL_DEEP = 36.0;
	public static final double DIVE_SCORCH = 58.0, DIVE_RAZE = 48.0;
	public static final double FINAL_SCORCH = 110.0, FINAL_RAZE = 86.0;

	public static final double SWEEP_PIT = 4.6;

	// ── envelopes ──────────────────────────────────────────────────────────
	private static double unit(double f) { return f < 0 ? 0 : Math.min(1.0, f); }

	private static double smooth(double f) { f = unit(f); return f * f * (3 - 2 * f); }

	private static Vec3 lerp(Vec3 a, Vec3 b, double f) { return a.add(b.subtract(a).scale(f)); }

	// ── fixed anchors ──────────────────────────────────────────────────────
	public static Vec3 hover(Vec3 anchor, double reach) {
		return anchor.add(0, HOVER * reach, 0);
	}

	public static Vec3 orbit(Vec3 anchor, Vec3 dh, double reach) {
		// 70 blocks behind, 36 to the side and 230 above the anchor, all times reach.
		return anchor.add(dh.scale(-70 * reach)).add(Layouts.side(dh).scale(36 * reach))
			.add(0, 230 * reach, 0);
	}

	public static Vec3 space(Vec3 anchor, Vec3 dh, double reach) {
		// 12 blocks behind and 140 above the anchor.
		return anchor.add(dh.scale(-12 * reach)).add(0, 140 * reach, 0);
	}

	// ── drawing: which stroke is being drawn, and where ────────────────────
	public static int stroke(float t) {
		// Windows are inclusive at both ends, and the first match wins.
		for (int k = 0; k < STROKE_0.length; k++) if (t >= STROKE_0[k] && t <= STROKE_1[k]) return k;
		return -1;
	}

	// local (x, y) for the point "f" of the way along stroke k
	public static double[] strokePoint(int k, double f) {
		switch (k) {
			case 0: {   // the outline: a little over one full turn
				// Starts straight ahead at (0, FACE_R) and runs 1.03 turns, so the end overlaps
				// the start by about 0.03 × 2π × 36 ≈ 6.8 blocks and closes the outline.
				double a = Math.PI / 2 - (2 * Math.PI * 1.03) * f;
				return new double[]{Math.cos(a) * FACE_R, Math.sin(a) * FACE_R};
			}
			case 1: case 2: {   // the eyes: a shrinking spiral around each
				// Stroke 1 is the eye on the negative side, stroke 2 the one on the positive side.
				double cx = k == 1 ? -EYE_X : EYE_X;
				double a = Math.PI / 2 - (2.5 * Math.PI) * f;
				// The radius shrinks from 4 to 2.6 blocks over 1.25 turns.
				double r = EYE_R * (1 - 0.35 * f);
				return new double[]{cx + Math.cos(a) * r, EYE_Y + Math.sin(a) * r};
			}
			// Any k other than 0, 1 or 2 draws the mouth.
			default: {   // the mouth arc
				// Runs from -152° to -28°, left to right. The lowest point is at y = 3 - 22 = -19.
				double a = MOUTH_A0 + (MOUTH_A1 - MOUTH_A0) * f;
				return new double[]{Math.cos(a) * MOUTH_R, MOUTH_Y + Math.sin(a) * MOUTH_R};
			}
		}
	}

	/**
	 * The face lies flat at the anchor's height: x runs along the side vector and z along dh, both
	 * scaled by reach.
	 */
	public static Vec3 onFace(Vec3 anchor, Vec3 dh, double reach, double x, double z) {
		Vec3 s = Layouts.side(dh);
		return anchor.add(s.scale(x * reach)).add(dh.scale(z * reach));
	}

	// progress along stroke k at tick t
	public static double strokeF(int k, float t) {
		// k must be 0..3. A tick outside the window clamps to the stroke's start or end.
		double f = unit((double) (t - STROKE_0[k]) / (STROKE_1[k] - STROKE_0[k]));
		// The slope is 0.88 at both ends and 1.06 in the middle, so the tip never stalls.
		return 0.88 * f + 0.12 * smooth(f);   // near-linear with slight easing at either end
	}

	public static Vec3 drawTip(Vec3 anchor, Vec3 dh, double reach, float t) {
		int k = stroke(t);
		// Null between strokes and outside 180..384, so callers must check for it.
		if (k < 0) return null;
		double[] q = strokePoint(k, strokeF(k, t));
		return onFace(anchor, dh, reach, q[0], q[1]);
	}

	// the sweep's tip, spiralling outward
	public static double sweepAngle(Vec3 dh, float t) {
		double f = unit((t - SWEEP_0) / (double) (SWEEP_1 - SWEEP_0));
		double turn = SPINS * 2 * Math.PI;
		// The start angle is dh's heading in the XZ plane.
		double a = Math.atan2(dh.z, dh.x);   // dead ahead
		// SPINS is a whole number of turns, so the tip ends facing the way it started.
		return a + turn * (0.92 * f + 0.08 * smooth(f));
	}

	public static Vec3 sweepTip(Vec3 anchor, Vec3 dh, double reach, float t) {
		double f = unit((t - SWEEP_0) / (double) (SWEEP_1 - SWEEP_0));
		double a = sweepAngle(dh, t);
		// The radius grows linearly from 10 to 50 blocks times reach. At tick 572 it is 30.
		double r = (SWEEP_IN + (SWEEP_OUT - SWEEP_IN) * f) * reach;
		// The tip stays at the anchor's height while the body flies 7 blocks above.
		return anchor.add(Math.cos(a) * r, 0, Math.sin(a) * r);
	}

	public static boolean sweepOn(float t) { return t >= SWEEP_0 && t <= SWEEP_1; }

	// ── the whole flight ──────────────────────────────────────────────────
	public static Vec3 at(Vec3 anchor, Vec3 dh, double reach, float t) {
		Vec3 hov = hover(anchor, reach);

		// Branches test the ticks in ascending order, so each needs only an upper bound. The
		// timing constants must keep that order.
		if (t < LAND) {
			// Before DESCEND, f clamps to 0 and holds at the orbit point. The ease-out cubic
			// arrives gently at the hover.
			double f = unit((t - DESCEND) / (double) (LAND - DESCEND));
			double e = 1 - Math.pow(1 - f, 3);
			return lerp(orbit(anchor, dh, reach), hov, e);
		}
		if (t < LIFT) {
			// A single dip that peaks 1.6 blocks down at tick 96, and is zero before CROUCH.
			double dip = Math.sin(Math.PI * unit((t - CROUCH) / (double) (LIFT - CROUCH))) * 1.6 * reach;
			return hov.add(0, Math.sin(t * 0.08) * 0.4 * reach - dip, 0);
		}

		Vec3 sky = space(anchor, dh, reach);
		if (t < ORBIT_IN) {
			double f = unit((t - LIFT) / (double) (ORBIT_IN - LIFT));
			return lerp(hov, sky, 1 - Math.pow(1 - f, 2.6));
		}
		if (t < DIVE_0) return sky.add(0, Math.sin(t * 0.06) * 0.6 * reach, 0);

		// the plunge from space down onto the target
		if (t < DIVE_HIT) {
			double f = (t - DIVE_0) / (double) (DIVE_HIT - DIVE_0);
			// f × 3 confines the lift to the first third of the dive. It peaks at 6 blocks at f =
			// 1/6, about tick 433.
			double dip = Math.sin(Math.PI * unit(f * 3.0)) * 6.0 * reach;   // a small lift early in the dive
			// No travel for the first 15% of the dive (until about tick 432). A squared ease-in
			// then reaches the anchor exactly at DIVE_HIT.
			double e = unit((f - 0.15) / 0.85);
			return lerp(sky, anchor, e * e).add(0, dip, 0);
		}
		// held on the ground
		if (t < UP_0) return anchor;

		Vec3 sweep = anchor.add(0, SWEEP_H * reach, 0);
		if (t < SWEEP_0) {
			double f = smooth((t - UP_0) / (double) (SWEEP_0 - UP_0));
			return lerp(anchor, sweep, f);
		}
		if (t < SWEEP_1) return sweep.add(0, Math.sin((t - SWEEP_0) * 0.1) * 0.5 * reach, 0);

		// rise to charge height over the target
		Vec3 charge = anchor.add(0, CHARGE_H * reach, 0);
		if (t < RISE_0) {
			// f clamps to 1 after CHARGE_1, holding charge height until RISE_0.
			double f = smooth((t - SWEEP_1) / (double) (CHARGE_1 - SWEEP_1));
			return lerp(sweep, charge, f).add(0, Math.sin(t * 0.07) * 0.4 * reach, 0);
		}
		Vec3 high = top(anchor, dh, reach);
		if (t < LEAVE) {
			// Reaches the top point at RISE_1 and holds it until LEAVE.
			double f = smooth((t - RISE_0) / (double) (RISE_1 - RISE_0));
			return lerp(charge, high, f).add(0, Math.sin(t * 0.07) * 0.5 * reach, 0);
		}
		double up = t - LEAVE;   // accelerates straight up
		// Quadratic climb: 220 blocks above the top point 10 ticks after LEAVE, and 5500 by END,
		// times reach.
		return high.add(0, up * up * 2.2 * reach, 0);
	}

	// the high point climbed to before leaving
	public static Vec3 top(Vec3 anchor, Vec3 dh, double reach) {
		// 50 blocks behind the anchor and 78 above it.
		return anchor.add(dh.scale(-50 * reach)).add(0, 78 * reach, 0);
	}
}
