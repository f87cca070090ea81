package com.obbevio.astral;

import net.minecraft.world.phys.Vec3;

// The Phoenix's flight, as pure functions of tick.
//
//   10       IGNITE
//   42       BURST
//   80..82   UNFOLDED, SCREECH
//  130..158  PASS 1   the first strafe; IMPACT at its start
//  208..236  PASS 2   the second strafe
//  298..324  APEX → NOVA  the fall from the top key down onto the target
//  324..384           no bird (null)
//  384..424  REBIRTH → RISEN  rising up over the target
//  424..480  GONE     flying away

public final class PhoenixLayouts {

	private PhoenixLayouts() {}

	public static final int IGNITE = 10, BURST = 42, UNFOLDED = 80, SCREECH = 82;
	public static final int PASS1_FROM = 130, PASS1_TO = 158;
	public static final int PASS2_FROM = 208, PASS2_TO = 236;
	public static final int APEX = 298, NOVA = 324, REBIRTH = 384, RISEN = 424, GONE = 480;
	/**
	 * Impact is tied to the start of the first strafe.
	 */
	public static final int IMPACT = PASS1_FROM;
	public static final int END = 495;

	// ticks between blasts along a pass
	public static final int BLAST_GAP = 2;
	/**
	 * Pass 0 gives (158 - 130) / 2 + 1 = 15 blasts, with the first and last on the pass's end
	 * ticks. Any other pass counts as the second.
	 */
	public static int blasts(int pass) { return (pass == 0 ? PASS1_TO - PASS1_FROM : PASS2_TO - PASS2_FROM) / BLAST_GAP + 1; }
	public static int blastTick(int pass, int k) { return (pass == 0 ? PASS1_FROM : PASS2_FROM) + k * BLAST_GAP; }

	public static final double NOVA_CRATER = 15.0;
	public static final double BLAST_R = 3.2;
	public static final double STRAFE_HALF = 62;
	public static final double LOW = 15;

	// tick, ahead, up, side — the flight from birth to the apex, as a Catmull-Rom spline
	private static final double[][] KEYS = {
		{95,    40,  150,    0},
		{116,   12,  105, -112},
		{PASS1_FROM, 0, 17, -62},   // ── first strafe ──
		{PASS1_TO,   0, 15,  62},
		{176,  -40,   72,  128},
		{193, -128,   82,   88},
		{PASS2_FROM, -62, 17, 30},  // ── second strafe ──
		{PASS2_TO,    62, 15, -30},
		{256,  122,   78,  -44},
		{278,   50,  180,   -6},
		{APEX,   0,  228,    0},
	};

	/**
	 * A quarter turn of dh in the horizontal plane: (1, 0, 0) gives (0, 0, 1).
	 */
	public static Vec3 side(Vec3 dh) { return new Vec3(-dh.z, 0, dh.x); }

	private static Vec3 at(Vec3 anchor, Vec3 dh, double f, double u, double s, double reach) {
		Vec3 side = side(dh);
		return anchor.add(dh.scale(f * reach)).add(side.scale(s * reach)).add(0, u * reach, 0);
	}

	public static Vec3 birth(Vec3 anchor, Vec3 dh, double reach) {
		return at(anchor, dh, KEYS[0][1], KEYS[0][2], KEYS[0][3], reach);
	}

	private static Vec3 key(Vec3 anchor, Vec3 dh, int i, double reach) {
		// Clamping repeats the first and last key, so the spline passes through both ends.
		i = Math.max(0, Math.min(KEYS.length - 1, i));
		return at(anchor, dh, KEYS[i][1], KEYS[i][2], KEYS[i][3], reach);
	}

	// the bird's centre, or null between the nova and the rebirth
	public static Vec3 bird(Vec3 anchor, Vec3 dh, double reach, double t) {
		// Up to the first key tick the bird bobs 2 blocks at the birth point.
		if (t <= KEYS[0][0]) return birth(anchor, dh, reach).add(0, Math.sin(t * 0.09) * 2.0 * reach, 0);
		if (t < APEX) {   // spline through the keys; speed is the key spacing
			int i = 0;
			while (i < KEYS.length - 2 && t > KEYS[i + 1][0]) i++;
			// Key ticks must rise strictly, or this divides by zero.
			double u = (t - KEYS[i][0]) / (KEYS[i + 1][0] - KEYS[i][0]);
			return catmull(
				key(anchor, dh, i - 1, reach), key(anchor, dh, i, reach),
				key(anchor, dh, i + 1, reach), key(anchor, dh, i + 2, reach), u);
		}
		if (t <= NOVA) {   // accelerating fall from the apex onto the target
			double f = (t - APEX) / (double) (NOVA - APEX);
			// 3 blocks above the anchor, not scaled by reach.
			Vec3 judge = anchor.add(0, 3, 0);
			// Ease-in: halfway through the fall the bird has covered only 0.5^2.1 ≈ 23%.
			double e = Math.pow(f, 2.1);
			Vec3 from = key(anchor, dh, KEYS.length - 1, reach);
			return from.add(judge.subtract(from).scale(e));
		}
		// Strictly between NOVA and REBIRTH there is no bird, so callers must handle null.
		if (t < REBIRTH) return null;
		// rise up over the target, then fly away
		double f = Math.min(1.0, (t - REBIRTH) / (double) (RISEN - REBIRTH));
		// Ease-out from 4 to 50 blocks. Halfway it is at 38.5.
		Vec3 up = anchor.add(0, (4 + 46 * (1 - (1 - f) * (1 - f))) * reach, 0);
		if (t <= RISEN) return up;
		// g is not clamped, so after GONE the bird keeps going past the away point; at END g ≈
		// 1.27.
		double g = (t - RISEN) / (double) (GONE - RISEN);
		Vec3 away = at(anchor, dh, 300, 300, -90, reach);
		return up.add(away.subtract(up).scale(0.8 * (g * g) + 0.2 * g));
	}

	private static Vec3 catmull(Vec3 c0, Vec3 c1, Vec3 c2, Vec3 c3, double u) {
		double u2 = u * u, u3 = u2 * u;
		double a = -0.5 * u3 + u2 - 0.5 * u;
		double b = 1.5 * u3 - 2.5 * u2 + 1;
		double c = -1.5 * u3 + 2 * u2 + 0.5 * u;
		double d = 0.5 * u3 - 0.5 * u2;
		// The weights sum to 1 at every u, and give c1 at u = 0 and c2 at u = 1.
		return new Vec3(c0.x * a + c1.x * b + c2.x * c + c3.x * d,
			c0.y * a + c1.y * b + c2.y * c + c3.y * d,
			c0.z * a + c1.z * b + c2.z * c + c3.z * d);
	}

	// blast k of a pass: under the bird, wobbled ahead (pass 0) or sideways (pass 1), at the target's height
	public static Vec3 blast(Vec3 anchor, Vec3 dh, double reach, int pass, int k) {
		// One tick before the blast, which for k below blasts(pass) is before APEX, so never null.
		Vec3 b = bird(anchor, dh, reach, blastTick(pass, k) - 1);
		double wob = Math.sin(k * 2.7 + pass) * 4.0 * reach;
		Vec3 sd = side(dh);
		// The first strafe flies along the side axis and the second mostly along dh, so each
		// wobble runs roughly across its own track.
		Vec3 off = pass == 0 ? dh.scale(wob) : sd.scale(wob);
		return new Vec3(b.x + off.x, anchor.y, b.z + off.z);
	}
}
