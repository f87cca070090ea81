package com.obbevio.astral.client.fx;

import com.obbevio.astral.Layouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.BlockDebris;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.StrikeFx;

import net.minecraft.world.phys.Vec3;

/**
 * Tornado strike: a wobbling funnel whose foot follows
 * {@link Layouts#tornadoPos}, topped by a cloud deck, with orbiting block
 * debris, a circling dust collar at the base and lightning flickering in the
 * deck. Everything is driven by the animated time.
 */
public class TornadoFx extends StrikeFx {
	private static final int LEVELS = 26;
	// funnel height in blocks
	private static final double HEIGHT = 112;

	/**
	 * The key light is taken once, at construction.
	 */
	private final Vec3 light = keyLight();

	public TornadoFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
		super(WeaponType.TORNADO, target, dir, seed, power, caster);
	}

	/** Funnel foot at the given time, placed on the ground. */
	private Vec3 base(float time) {
		Vec3 p = Layouts.tornadoPos(target, seed, time, power);

		// Height comes from ground() at the foot's column, so the foot follows terrain.
		return new Vec3(p.x, ground(p.x, p.z, target.y), p.z);
	}

	/** Formation ramp times the fade-out ramp. */
	private float form(float time) {
		// Rises across ticks 8 to impactTick + 12, and falls across 260 to 300.
		return smooth(ramp(time, 8, type.impactTick + 12)) * (1 - smooth(ramp(time, 260, 300)));
	}

	/** Spine point at height h above base, with a slow wobble. */
	private Vec3 spine(Vec3 base, double h, float time) {
		// Wobble is 7% of height, so the foot stays on base and the top swings up to about 7.8
		// blocks per axis.
		return base.add(Math.sin(h * 0.06 + time * 0.21) * h * 0.07, h, Math.cos(h * 0.05 + time * 0.17) * h * 0.07);
	}

	/** Funnel radius at height h, scaled by power. */
	private double girth(double h, float time) {
		// Radius runs from 3 at the foot to 25.4 at the top, with a travelling ±1.4 ripple, all
		// times power.
		return (3 + h * 0.2 + 1.4 * Math.sin(h * 0.3 - time * 0.5)) * power;
	}

	@Override
	protected void onTick(int age) {
		// periodic rumble at the funnel foot
		if (age > type.impactTick && age < 260 && age % 5 == 0) {
			FxManager.shake(1.1f, base(age));
		}
	}

	@Override
	public String caption(float time) {
		return time < type.impactTick ? "caption.astralordnance.charging" : "caption.astralordnance.firing";
	}

	@Override
	public CameraShot camera(float time) {
		if (time < 10) {
			return null;
		}

		// The camera sits 120 back, 34 to the side and 40 up, held clear of the ground.
		Vec3 pos = clearOfGround(target.add(dirH().scale(-120)).add(Layouts.side(dirH()).scale(34)).add(0, 40, 0), 8);
		Vec3 b = base(time);

		// Aims 60% of the way from target to the foot, 46 up.
		return CameraShot.look(pos, target.add(b.subtract(target).scale(0.6)).add(0, 46, 0),
				filmBlend(time, 10, 14, 15));
	}

	@Override
	public void render(Draw d, float time) {
		float form = form(time);

		if (form < 0.02f) {
			return;
		}

		Vec3 base = base(time);
		double top = HEIGHT * form;
		Vec3 x = new Vec3(1, 0, 0), y = new Vec3(0, 1, 0), z = new Vec3(0, 0, 1);
		d.begin(Draw.Mode.SOLID, true);

		// cloud deck above the funnel, ringed by smaller puffs
		Vec3 deck = spine(base, HEIGHT, time).add(0, 6, 0);
		d.ovoid(deck, x.scale(70 * form), y.scale(9), z.scale(70 * form), 0x3A3C44, light, 0.6f);

		for (int i = 0; i < 12; i++) {
			double a = i * Math.PI / 6 + time * 0.01;

			d.ovoid(deck.add(Math.cos(a) * 48 * form, -2, Math.sin(a) * 48 * form), x.scale(24 * form), y.scale(8),
					z.scale(24 * form), i % 2 == 0 ? 0x2E3038 : 0x44464E, light, 0.6f);
		}

		// the wall: shell segments between levels, every other level another hue band;
		// it grows down from the deck as form rises
		Vec3 prev = null;
		double prevR = 0;
		int prevCol = 0;

		for (int k = 0; k <= LEVELS; k++) {
			// h spans HEIGHT − top to HEIGHT, so the wall hangs from the deck. At form 0.5 it
			// covers 56 to 112.
			double h = HEIGHT - top + top * k / LEVELS;
			Vec3 p = spine(base, h, time);
			double r = girth(h, time);
			int col = k % 2 == 0 ? 0x8A8C94 : 0x70727A;

			// LEVELS + 1 rings give LEVELS segments. The first ring only seeds prev.
			if (prev != null) {
				d.shell(prev, p, prevR, r, prevCol, col, light, 0.55f);
			}

			prev = p;
			prevR = r;
			prevCol = col;
		}

		// block debris orbiting just outside the wall, once the funnel has formed
		if (form > 0.9f) {
			int debris = 40;

			for (int i = 0; i < debris; i++) {
				// heights spread over the funnel, at least about 4 blocks up
				double h = (i * 37) % (HEIGHT - 12) + 4 + Math.sin(time * 0.1 + i) * 3;
				double ang = time * (0.32 + i % 5 * 0.05) + i * 2.4;
				// 1.15–1.55 × girth keeps pieces outside the wall.
				double r = girth(h, time) * (1.15 + i % 3 * 0.2);
				Vec3 p = spine(base, h, time).add(Math.cos(ang) * r, 0, Math.sin(ang) * r);
				double s = 0.7 + i % 4 * 0.35;
				// cos 2a and sin 2a are never both zero, so this vector always normalizes.
				Vec3 tumble = new Vec3(Math.cos(ang * 2), Math.sin(ang * 1.3), Math.sin(ang * 2)).normalize();
				Vec3[] u = Draw.basis(tumble);

				BlockDebris.cube(earth(), i, p, u[0].scale(s), tumble.scale(s), u[1].scale(s), light);
			}

			// dust ring collar at the base circulating
			for (int i = 0; i < 14; i++) {
				double ang = i * Math.PI / 7 - time * 0.25;
				double r = (9 + 2 * Math.sin(i * 1.9 + time * 0.2)) * power;

				d.ovoid(base.add(Math.cos(ang) * r, 1.5, Math.sin(ang) * r), x.scale(5 * power),
						y.scale(3.4 * power), z.scale(5 * power), i % 2 == 0 ? 0xA89A86 : 0x8E806E, light, 0.6f);
			}
		}

		d.end();

		// additive pass: lightning in the cloud deck, shown one 3-tick window in seven
		d.begin(Draw.Mode.ADD, true);

		// True for ticks 0–3 of every 21.
		if ((int) (time / 3) % 7 == 0) {
			Vec3 a = deck.add(Math.sin(time) * 40, -4, Math.cos(time * 1.3) * 40);

			d.bolt(a, a.add(Math.cos(time * 2) * 18, -26, Math.sin(time * 2) * 18), 8, 3, 0.4, 0xDCEBFF, 0.9f,
					seed + (long) (time / 3));
			d.glow(a, 26, 0xDCEBFF, 0.5f);
		}

		d.end();
	}
}
