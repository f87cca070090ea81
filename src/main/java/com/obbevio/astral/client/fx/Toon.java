package com.obbevio.astral.client.fx;

import com.obbevio.astral.AstralConfig;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.Quality;

import java.util.Random;

import net.minecraft.world.phys.Vec3;

/**
 * Shared toon-style building blocks for strikes: stepped (banded) colour,
 * cel-shaded puffs lit from the key light, mushroom clouds and plumes, cube
 * bursts, full-screen frames and jagged lightning ribbons.
 * Colours come from flat palettes and ramps stepped to a handful of bands.
 */
final class Toon {
	private Toon() {
	}

	/** 5-stop colour palettes, brightest first. */
	static final int[] FIRE = { 0xFFF6C8, 0xFFD23C, 0xFF8A1E, 0xC8501E, 0x6A3A4A };

	static final int[] BLUE = { 0xF2FBFF, 0x9FE0FF, 0x3C9CFF, 0x2450C8, 0x2A2A5A };

	static final int[] ASH = { 0xF2F2F2, 0xD0D0D0, 0x9A9AA2, 0x66666E, 0x44444C };

	/** Dust cloud palette: light tan fading to dark brown. */
	static final int[] DUST = { 0xB09878, 0x9A8262, 0x80684C, 0x66523C, 0x4E3E2E };

	/** Frame style indices. */
	static final int RED = 0, GOLD = 1, INK = 2, INVERT = 3;

	private static final int[] ORDER = { 0, 1, 0, 3, 1, 0, 2, 3, 1, 0 };

	/**
	 * Three-colour cloud: dark body, a mid-tone orb and a lit orb, each
	 * shifted further toward the light.
	 */
	static void puff(Draw d, Vec3 c, double r, int dark, int mid, int lit, Vec3 L) {
		// Puffs with a radius under 0.05 draw nothing.
		if (r < 0.05) {
			return;
		}
		orb(d, c, r, dark);
		// Each inner orb is pushed along L in proportion to r. For r = 10 the mid orb sits 2.2
		// along L with radius 9, and the lit orb sits 5.5 along L with radius 6.
		orb(d, c.add(L.scale(r * 0.22)), r * 0.9, mid);
		orb(d, c.add(L.scale(r * 0.55)), r * 0.6, lit);
	}

	/** Flat-shaded sphere centred at c - LOD-aware so it thins with distance. */
	static void orb(Draw d, Vec3 c, double r, int rgb) {
		orb(d, c.x, c.y, c.z, r, rgb);
	}

	/** Flat-shaded sphere at the given point - LOD-aware so it thins with distance. */
	static void orb(Draw d, double x, double y, double z, double r, int rgb) {
		// Segment counts come from Quality.segs and drop as the sphere gets farther from the
		// camera.
		int lat = Quality.segs(9, 4, d.cam, x, y, z, r);
		int lon = Quality.segs(14, 6, d.cam, x, y, z, r);
		// The loops read index i + 1 and j + 1, so these tables must hold lat + 1 and lon + 1
		// entries.
		double[] st = Draw.arcSin(lat), ct = Draw.arcCos(lat);
		double[] cp = Draw.ringCos(lon), sp = Draw.ringSin(lon);
		// Unpacks 0xRRGGBB into 0..1 channels. For example, 0xFF8A1E gives 1.0, 0.541 and 0.118.
		float cr = ((rgb >> 16) & 0xFF) / 255f, cg = ((rgb >> 8) & 0xFF) / 255f, cb = (rgb & 0xFF) / 255f;
		for (int i = 0; i < lat; i++) {
			double s0 = st[i] * r, s1 = st[i + 1] * r;
			double y0 = y + ct[i] * r, y1 = y + ct[i + 1] * r;
			for (int j = 0; j < lon; j++) {
				// Four corners per cell in ring order, emitted as one quad at full alpha.
				d.vertex(x + s0 * cp[j], y0, z + s0 * sp[j], cr, cg, cb, 1);
				d.vertex(x + s0 * cp[j + 1], y0, z + s0 * sp[j + 1], cr, cg, cb, 1);
				d.vertex(x + s1 * cp[j + 1], y1, z + s1 * sp[j + 1], cr, cg, cb, 1);
				d.vertex(x + s1 * cp[j], y1, z + s1 * sp[j], cr, cg, cb, 1);
			}
		}
	}

	/** Smoothstep of f clamped to 0..1. */
	private static float smooth(float f) {
		f = f < 0 ? 0 : Math.min(1, f);
		// This is 3f² − 2f³: 0.25 gives 0.156 and 0.5 gives 0.5.
		return f * f * (3 - 2 * f);
	}

	/** 6-stop colour ramps, darkest first. */
	static final int[] FIRE_RAMP = { 0x4A2A3A, 0x8A3A2A, 0xD0541E, 0xFF8A1E, 0xFFD23C, 0xFFF8D8 };
	static final int[] BLUE_RAMP = { 0x1E2050, 0x2440B0, 0x2E7CF0, 0x66BEFF, 0xB4E8FF, 0xFFFFFF };
	static final int[] ASH_RAMP = { 0x38383E, 0x55555C, 0x7A7A82, 0xA4A4AA, 0xD0D0D4, 0xF4F4F4 };
	static final int[] RED_RAMP = { 0x4A0808, 0x7A0E0E, 0xB01812, 0xE02A1E, 0xFF4A34, 0xFF8A6A };
	static final int[] GOLD_RAMP = { 0x9A5A08, 0xD08A14, 0xF2B21E, 0xFFD23C, 0xFFF0A0, 0xFFFFFF };
	static final int[] PINK_RAMP = { 0xC01830, 0xE0283C, 0xF04A5A, 0xFF7AC0, 0xFF9AD8, 0xFFC8EC };
	static final int[] ICE_RAMP = { 0x24507A, 0x3C82BE, 0x62B4EC, 0x96D8FF, 0xC8F0FF, 0xFFFFFF };
	static final int[] GREEN_RAMP = { 0x0E3A1E, 0x1A6A2C, 0x2EA83A, 0x5EDC4A, 0xA8FF7A, 0xEFFFD8 };
	static final int[] DUST_RAMP = { 0x4E3E2E, 0x66523C, 0x80684C, 0x9A8262, 0xB09878, 0xC8B090 };

	/** Picks the ramp band for heat 0..1, clamped to the ramp's ends. */
	private static int step(int[] ramp, double heat) {
		// Math.round rounds halves up. On a 6-stop ramp, heat 0.5 gives 2.5, which rounds to band
		// 3.
		int i = (int) Math.round(heat * (ramp.length - 1));
		return ramp[i < 0 ? 0 : Math.min(ramp.length - 1, i)];
	}

	/** Flat-shaded ovoid: the unit sphere mapped onto the axes ax/ay/az around c. */
	static void ovoid(Draw d, Vec3 c, Vec3 ax, Vec3 ay, Vec3 az, int rgb) {
		// The longest axis sets the LOD size, so a stretched ovoid is not under-tessellated.
		double reach = Math.sqrt(Math.max(ax.lengthSqr(), Math.max(ay.lengthSqr(), az.lengthSqr())));
		int lat = Quality.segs(6, 4, d.cam, c, reach);
		int lon = Quality.segs(9, 6, d.cam, c, reach);
		double[] st = Draw.arcSin(lat), ct = Draw.arcCos(lat);
		double[] cp = Draw.ringCos(lon), sp = Draw.ringSin(lon);
		// Each row keeps a duplicate seam column (j = lon) so the last quad closes the ring.
		int row = lon + 1;
		int n = (lat + 1) * row * 3;
		// The buffer only ever grows and is shared across calls, so ovoid calls must not overlap.
		if (ovoidPts.length < n) {
			ovoidPts = new double[n];
		}
		double[] p = ovoidPts;
		for (int i = 0; i <= lat; i++) {
			double sn = st[i], cs = ct[i];
			for (int j = 0; j <= lon; j++) {
				double a = sn * cp[j], b = sn * sp[j];
				int k = (i * row + j) * 3;
				// ay is the pole axis (cosine of latitude), while ax and az span the equator.
				p[k] = c.x + ax.x * a + ay.x * cs + az.x * b;
				p[k + 1] = c.y + ax.y * a + ay.y * cs + az.y * b;
				p[k + 2] = c.z + ax.z * a + ay.z * cs + az.z * b;
			}
		}
		float cr = ((rgb >> 16) & 0xFF) / 255f, cg = ((rgb >> 8) & 0xFF) / 255f, cb = (rgb & 0xFF) / 255f;
		for (int i = 0; i < lat; i++) {
			for (int j = 0; j < lon; j++) {
				// The corners are (i, j), (i, j + 1), (i + 1, j + 1) and (i + 1, j), stored as
				// three doubles per point.
				int a = (i * row + j) * 3, b = a + 3, e = a + row * 3 + 3, f = a + row * 3;
				d.vertex(p[a], p[a + 1], p[a + 2], cr, cg, cb, 1);
				d.vertex(p[b], p[b + 1], p[b + 2], cr, cg, cb, 1);
				d.vertex(p[e], p[e + 1], p[e + 2], cr, cg, cb, 1);
				d.vertex(p[f], p[f + 1], p[f + 2], cr, cg, cb, 1);
			}
		}
	}

	/** Reused vertex buffer for {@link #ovoid}. */
	private static double[] ovoidPts = new double[0];

	/**
	 * Two offset flat ovoids along axis `along` - a darker outer lobe and a
	 * smaller, hotter inset lobe shifted toward the light.
	 */
	static void lobe(Draw d, Vec3 c, Vec3 along, double len, double rad, int[] ramp, double heat, Vec3 L) {
		// A near-zero axis has no direction to build a basis from.
		if (rad < 0.05 || along.lengthSqr() < 1.0e-8) {
			return;
		}
		// A factor below 1 shrinks the lobe proportionally, and below 0.02 the lobe is dropped.
		double near = Billow.near(d.cam, c.x, c.y, c.z, Math.max(rad, len));
		if (near < 0.02) {
			return;
		}
		if (near < 1) {
			rad *= near;
			len *= near;
		}
		Vec3 a = along.normalize();
		Vec3[] e = Draw.basis(a);
		// The outer lobe is one band cooler than the inner one. At heat 0.5 on a 6-stop ramp, 0.38
		// → band 2 and 0.6 → band 3.
		ovoid(d, c, e[0].scale(rad), a.scale(len), e[1].scale(rad), step(ramp, heat - 0.12));
		ovoid(d, c.add(L.scale(rad * 0.3)), e[0].scale(rad * 0.8), a.scale(len * 0.82), e[1].scale(rad * 0.8), step(ramp, heat + 0.1));
	}

	/** Mushroom cloud in the given palette, with {@link #DUST_RAMP} for the dust. */
	static void mushroom(Draw d, Vec3 base, float t, float dur, double size, int[] pal, Vec3 L, long seed) {
		Mushroom.draw(d, base, t, dur, size, pal, DUST_RAMP, L, seed, 1.0);
	}

	/** Blocky plume column rising from base, coloured by ramp and dust. */
	static void plume(Draw d, Vec3 base, float t, float dur, double size, int[] ramp, int[] dust, double detail, Vec3 L, long seed) {
		Mushroom.blocky(d, base, t, dur, size, ramp, dust, detail, L, seed);
	}

	/** Expanding dome of lit cubes snapped to a grid, shrinking as it fades out. */
	static void burst(Draw d, Vec3 at, float t, float dur, double size, int count, int[] pal, Vec3 L,
			long seed) {
		if (t < 0 || t > dur) {
			return;
		}
		float f = t / dur;
		// The fixed seed gives the same layout every frame. All four random draws happen before
		// the skip, so dropped pieces don't shift later ones.
		Random rnd = new Random(seed);
		double k = Quality.pieceScale();
		// fade is 1 until f = 0.55, then eases to 0 at f = 1; for example, f = 0.775 gives 0.5.
		float fade = 1 - smooth((f - 0.55f) / 0.45f);
		// Grid step is 10% of size, but never under 0.2. Size 10 gives g = 1.
		double g = Math.max(0.2, size * 0.1);
		d.begin(Draw.Mode.SOLID, true);
		for (int i = 0; i < count; i++) {
			double a = rnd.nextDouble() * Math.PI * 2;
			// Ease-out: 1 − (1 − f)² is already 0.75 at f = 0.5.
			double reach = size * (0.4 + rnd.nextDouble()) * (1 - (1 - f) * (1 - f)) * 1.6;
			double up = size * (0.3 + rnd.nextDouble() * 1.4) * f;
			// Size ramps in over the first sixth of the run, and fading shrinks it to 40%, not
			// zero.
			double r = size * (0.3 + 0.3 * rnd.nextDouble()) * smooth(f * 6) * (0.4 + 0.6 * fade);
			if (!Quality.keep(i) || r < 0.05) {
				continue;
			}
			r *= k;
			double x = at.x + Math.cos(a) * reach, y = at.y + up, z = at.z + Math.sin(a) * reach;
			double near = Billow.near(d.cam, x, y, z, r * 2);
			if (near < 0.02) {
				continue;
			}
			// The half-edge is snapped to multiples of g/2, with g/2 as the minimum. For g = 1, r
			// = 2 and near = 1: 1.44 / 0.5 = 2.88, which rounds to 3, giving h = 1.5.
			double h = Math.max(g * 0.5, Math.round(r * 0.72 * near / (g * 0.5)) * g * 0.5);
			x = Math.round(x / g) * g;
			y = Math.round(y / g) * g;
			z = Math.round(z / g) * g;
			Mushroom.cube(d, x, y, z, h, pal[0], pal[1], pal[3], L);
			// h comes in steps of g/2, so this means h is at least g: the smallest cubes get no
			// cap.
			if (h > g * 0.6) {
				Mushroom.cube(d, x + Math.signum(L.x) * h * 0.5, y + h * 1.5, z + Math.signum(L.z) * h * 0.5, h * 0.5,
						pal[0], pal[1], pal[2], L);
			}
		}
		d.end();
	}

	/** Translucent sphere around the camera that tints the whole sky. */
	static void sky(Draw d, int rgb, float alpha) {
		if (alpha < 0.01f) {
			return;
		}
		d.begin(Draw.Mode.ALPHA, true);
		d.sphere(d.cam, FxManager.skyRadius(), rgb, alpha);
		d.end();
	}

	/** Camera-facing ribbon of constant width through a polyline. */
	static void ribbon(Draw d, Vec3[] pts, double width, int rgb, float alpha) {
		Vec3 prevA = null, prevB = null;
		for (int i = 0; i < pts.length; i++) {
			// Central-difference tangent, one-sided at the two ends.
			Vec3 tan = pts[Math.min(pts.length - 1, i + 1)].subtract(pts[Math.max(0, i - 1)]);
			// Crossing with the view direction keeps the ribbon facing the camera.
			Vec3 side = tan.cross(d.cam.subtract(pts[i]));
			// Points where the path runs straight at the camera are skipped. The next kept point
			// joins back to the last kept edge.
			if (side.lengthSqr() < 1.0e-8) {
				continue;
			}
			side = side.normalize().scale(width);
			Vec3 a = pts[i].add(side), b = pts[i].subtract(side);
			if (prevA != null) {
				// A quad needs a previous edge. The ribbon spans width on each side, so 2 × width
				// in all.
				d.quad(prevA, a, b, prevB, rgb, alpha, alpha, alpha, alpha);
			}
			prevA = a;
			prevB = b;
		}
	}

	/** Straight line from a to b split into segs, inner points jittered sideways - the lightning polyline. */
	static Vec3[] jagged(Vec3 a, Vec3 b, int segs, double jitter, long seed) {
		Random rnd = new Random(seed);
		Vec3[] e = Draw.basis(b.subtract(a).normalize());
		// segs must be at least 1. The endpoints stay exactly on a and b.
		Vec3[] out = new Vec3[segs + 1];
		for (int i = 0; i <= segs; i++) {
			Vec3 p = a.add(b.subtract(a).scale(i / (double) segs));
			if (i > 0 && i < segs) {
				// Inner points are offset in the plane across a→b, each axis uniform within
				// ±jitter.
				p = p.add(e[0].scale((rnd.nextDouble() * 2 - 1) * jitter))
						.add(e[1].scale((rnd.nextDouble() * 2 - 1) * jitter));
			}
			out[i] = p;
		}
		return out;
	}

	/** Full lightning bolt: dark outer ribbon, coloured body, white core. */
	static void bolt(Draw d, Vec3 from, Vec3 to, double width, int rgb, long seed) {
		// Eleven segments give 12 points, with jitter at five times the width.
		Vec3[] path = jagged(from, to, 11, width * 5, seed);
		d.begin(Draw.Mode.ALPHA, true);
		// Widths are 1.7×, 1× and 0.36×, drawn widest first.
		ribbon(d, path, width * 1.7, 0x0A0A0A, 1);
		ribbon(d, path, width, rgb, 1);
		ribbon(d, path, width * 0.36, 0xFFFFFF, 1);
		d.end();
	}

	/** Frame style per tick; -1 shows no frame. */
	private static final int[] RUN = {
			2, 2,
			0, 0, 0,
			-1, 1, 1, 1,
			3, 3, 3,
			2, 0, 0, 0,
			-1, -1,
			1, 1, 3, 3,
			0, 0
	};

	/**
	 * Draws the frame for tick t of {@link #RUN}; for styles other than 2 the
	 * subject and the marks are drawn over it.
	 */
	static void frames(Draw d, Vec3 at, float t, long seed, Subject subject) {
		// RUN covers ticks 0 to 23; later ticks and disabled screen effects show nothing.
		if (t < 0 || t >= RUN.length || !AstralConfig.INSTANCE.screenEffects) {
			return;
		}
		int i = (int) t;
		int style = RUN[i];
		if (style < 0) {
			return;
		}
		// a run of equal styles shares one seed so the frame holds still
		int first = i;
		// Walks back to the first tick of this run. For example, ticks 2 to 4 (style 0) all use
		// seed + 62.
		while (first > 0 && RUN[first - 1] == style) {
			first--;
		}
		frame(d, at, style, seed + first * 31L);
		// Style 2 shows the frame alone. Style 0 uses RED_RAMP, style 1 GOLD_RAMP and style 3
		// PINK_RAMP.
		if (subject != null && style != 2) {
			int[] ramp = style == 0 ? RED_RAMP : style == 1 ? GOLD_RAMP : PINK_RAMP;
			subject.draw(d, ramp, ramp);
			marks(d, at, style, seed + first * 31L);
		}
	}

	/** Frames without a subject. */
	static void frames(Draw d, Vec3 at, float t, long seed) {
		frames(d, at, t, seed, null);
	}

	/** Drawable shown over a frame - see {@link #frames(Draw, Vec3, float, long, Subject)}. */
	interface Subject {
		/** @param ramp the style's colour ramp, darkest first */
		void draw(Draw d, int[] ramp, int[] halo);
	}

	/** Bolts and zoom lines drawn over a frame's subject. */
	private static void marks(Draw d, Vec3 at, int style, long seed) {
		Vec3 n = d.cam.subtract(at);
		double dist = n.length();
		// Within 1 block of the camera the view direction is too short to normalize, so nothing is
		// drawn.
		if (dist < 1) {
			return;
		}
		Vec3[] u = Draw.basis(n.scale(1 / dist));
		// The XOR gives a different stream from frame(), which uses the plain seed.
		Random rnd = new Random(seed ^ 0x5f3759dfL);
		d.begin(Draw.Mode.ALPHA, false);
		// Style 0 gets 8 bolts, style 3 gets 3, and the rest none.
		int bolts = style == 0 ? 8 : style == 3 ? 3 : 0;
		for (int i = 0; i < bolts; i++) {
			double a = rnd.nextDouble() * Math.PI * 2;
			// Bolts run from 0.05–0.25 × dist out to 0.7–1.7 × dist, swinging 0.4 rad around.
			double r0 = dist * (0.05 + 0.2 * rnd.nextDouble());
			double r1 = dist * (0.7 + rnd.nextDouble());
			Vec3 from = at.add(u[0].scale(Math.cos(a) * r0)).add(u[1].scale(Math.sin(a) * r0));
			Vec3 to = at.add(u[0].scale(Math.cos(a + 0.4) * r1)).add(u[1].scale(Math.sin(a + 0.4) * r1));
			ribbon(d, jagged(from, to, 8, dist * 0.05, seed + i), dist * 0.005, 0xFFFFFF, 1);
		}
		int lines = style == 1 ? 26 : 8;
		for (int i = 0; i < lines; i++) {
			double a = rnd.nextDouble() * Math.PI * 2;
			double w = 0.012 * (0.4 + rnd.nextDouble());
			// Each line is a wedge from the tip out to 5 × dist, with angular half-width w.
			double r0 = dist * (0.35 + 0.5 * rnd.nextDouble()), big = dist * 5;
			Vec3 tip = at.add(u[0].scale(Math.cos(a) * r0)).add(u[1].scale(Math.sin(a) * r0));
			Vec3 l = at.add(u[0].scale(Math.cos(a - w) * big)).add(u[1].scale(Math.sin(a - w) * big));
			Vec3 r = at.add(u[0].scale(Math.cos(a + w) * big)).add(u[1].scale(Math.sin(a + w) * big));
			// Repeating tip makes the quad a triangle.
			d.quad(tip, l, r, tip, style == 1 ? 0x3A2000 : 0xFFFFFF, 1, 1, 1, 1);
		}
		d.end();
	}

	/** Camera-facing full-screen backdrop with zoom lines for the given style. */
	static void frame(Draw d, Vec3 at, int style, long seed) {
		if (!AstralConfig.INSTANCE.screenEffects) {
			return;
		}
		Vec3 n = d.cam.subtract(at);
		double dist = n.length();
		if (dist < 1) {
			return;
		}
		n = n.scale(1 / dist);
		Vec3[] u = Draw.basis(n);
		// Backdrop and lines reach five times the camera distance.
		double big = dist * 5;
		int ground = style == 0 ? 0x6A0D0D : style == 1 ? 0xF2B21E : style == 2 ? 0xF6F2E8 : 0x2A4FD0;
		int lines = style == 0 ? 0x8E1414 : style == 1 ? 0x1A0E00 : style == 2 ? 0x0A0A0A : 0xFFFFFF;
		int heart = style == 0 ? 0xFF3B2A : style == 1 ? 0xFFF6D0 : style == 2 ? 0xFFFFFF : 0xFF7AC0;
		Random rnd = new Random(seed);
		d.begin(Draw.Mode.ALPHA, false);
		// An inner radius of 0 makes a solid disc.
		d.disc(at, n, 0, big, ground, 1, 1); // the frame's flat-colored backdrop
		// zoom lines radiating out from near the centre
		int count = style == 0 ? 9 : style == 3 ? 22 : 44;
		for (int i = 0; i < count; i++) {
			double a = rnd.nextDouble() * Math.PI * 2;
			double w = (style == 0 ? 0.06 : style == 3 ? 0.09 : 0.018) * (0.4 + rnd.nextDouble());
			// Style 0 draws no random here, so each style walks the seeded sequence differently.
			double r0 = dist * (style == 0 ? 0.1 : 0.16 + 0.5 * rnd.nextDouble());
			Vec3 tip = at.add(u[0].scale(Math.cos(a) * r0)).add(u[1].scale(Math.sin(a) * r0));
			Vec3 l = at.add(u[0].scale(Math.cos(a - w) * big)).add(u[1].scale(Math.sin(a - w) * big));
			Vec3 r = at.add(u[0].scale(Math.cos(a + w) * big)).add(u[1].scale(Math.sin(a + w) * big));
			// Style 3 alternates dark-blue and white lines.
			d.quad(tip, l, r, tip, style == 3 && i % 2 == 0 ? 0x16289A : lines, 1, 1, 1, 1);
		}
		// per-style centrepiece drawn on TOP of the zoom lines.
		if (style == 2) { // style 2: a centre disc ringed by seven smaller discs.
			d.disc(at, n, 0, dist * 0.17, heart, 1, 1);
		}
		for (int i = 0; i < (style == 2 ? 7 : 0); i++) {
			// Seven evenly spaced slots, each turned by up to 1 rad.
			double a = i * Math.PI * 2 / 7 + rnd.nextDouble();
			double r = dist * 0.16;
			d.disc(at.add(u[0].scale(Math.cos(a) * r)).add(u[1].scale(Math.sin(a) * r)), n, 0,
					dist * (0.05 + 0.04 * rnd.nextDouble()), heart, 1, 1);
		}
		d.end();
	}

}
