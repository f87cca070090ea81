/*
 * Times and draws a volcano strike on top of StrikeFx. onTick fires shakes and one flash at set
 * ages, caption and camera choose text and a shot from the age, and render draws a solid pass and
 * then an additive pass each frame. The thirty bomb landing points are resolved lazily by hit and
 * cached in hits, so onTick and render share one ground lookup per bomb. Each bomb flies for 34
 * ticks along bomb's arc from the summit. The eruption starts 60 ticks after impactTick and fades
 * over the last 40 ticks before endTick.
 */
package com.obbevio.astral.client.fx;

import com.obbevio.astral.Layouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.BlockDebris;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.StrikeFx;

import java.util.Random;

import net.minecraft.world.phys.Vec3;

/** Volcano strike: 30 nether-rock bombs arc from the summit and rain around the target, and the
 *  summit erupts in a drifting column of magma. */
public class VolcanoFx extends StrikeFx {
	private final int impact = type.impactTick;
	/**
	 * Before this tick onTick gives light tremors every third tick; the flash and the big shake
	 * fall exactly on it.
	 */
	private final int erupt = impact + 60;
	private final Vec3 top = Layouts.volcanoTop(target, power);
	private final Vec3 light = keyLight();
	/** Resolved, ground-seated bomb impacts — the rain is computed once per effect, not per frame. */
	private final Vec3[] hits = new Vec3[30];

	public VolcanoFx(Vec3 target, Vec3 dir, long seed, float power, boolean localCaster) {
		super(WeaponType.VOLCANO, target, dir, seed, power, localCaster);
	}

	/**
	 * Resolves bomb i's landing once: the layout point keeps its x and z, and its height comes
	 * from ground with target.y as the reference; later calls return the cached vector.
	 */
	private Vec3 hit(int i) {
		if (hits[i] == null) {
			Vec3 raw = Layouts.volcanoBomb(target, seed, i, power);
			hits[i] = new Vec3(raw.x, ground(raw.x, raw.z, target.y), raw.z);
		}
		return hits[i];
	}

	private Vec3 bomb(int i, float t) {
		Vec3 end = hit(i);
		// A straight lerp from summit to landing plus a lift of 190*power*t*(1-t), which is zero
		// at both ends and peaks at t = 0.5; with power 1 the bomb is 47.5 blocks above the
		// straight line at mid-flight.
		return top.add(end.subtract(top).scale(t)).add(0, 190 * power * t * (1 - t), 0);
	}

	@Override
	protected void onTick(int age) {
		if (age >= impact && age < erupt && age % 3 == 0) {
			FxManager.shake(1.6f, target);
		}
		if (age == erupt) {
			FxManager.flash(0.8f, 0xFFC890, target);
			FxManager.shake(7, target);
		}
		if (age > erupt && age < type.endTick - 30 && age % 8 == 0) {
			FxManager.shake(0.9f, target);
		}
		for (int i = 0; i < 30; i++) {
			// Calling hit on the launch tick resolves and caches the landing point as the bomb
			// sets off.
			if (age == Layouts.volcanoBombTick(i)) {
				hit(i);
			}
			// At 34 ticks after launch, render's t reaches 1, so this shake lands together with
			// the bomb's impact fireball.
			if (age == Layouts.volcanoBombTick(i) + 34) {
				FxManager.shake(1.2f, hit(i));
			}
		}
	}

	@Override
	public String caption(float age) {
		if (age < impact) {
			return "caption.astralordnance.charging";
		} else if (age < erupt) {
			return "caption.astralordnance.arriving";
		}
		return "caption.astralordnance.firing";
	}

	@Override
	public CameraShot camera(float age) {
		if (age < 10) {
			return null;
		}
		Vec3 eye = clearOfGround(
				target.add(dirH().scale(-112)).add(Layouts.side(dirH()).scale(34)).add(0, 36, 0), 8);
		return CameraShot.look(eye, target.add(0, 34, 0), filmBlend(age, 10, 14, 20));
	}

	@Override
	public void render(Draw d, float age) {
		int c = type.color;
		Vec3 X = new Vec3(1, 0, 0), Y = new Vec3(0, 1, 0), Z = new Vec3(0, 0, 1);
		float fade = 1 - smooth(ramp(age, type.endTick - 40, type.endTick));
		float since = age - erupt;
		d.begin(Draw.Mode.SOLID, true);
		if (since > 0 && fade > 0) {
			// the eruption: a column of expanding, drifting magma spheres roiling in the wind
			Vec3 windDir = Layouts.side(dirH());
			for (int i = 0; i < 44; i++) {
				// Each of the 44 spheres cycles through a 240-tick life, offset 5.45 ticks per
				// index, so the column keeps refilling.
				double t = (age * 1.3 + i * 5.45) % 240;
				// Hides spheres older than the eruption allows, so the column grows up from the
				// summit; 10 ticks after eruption only t <= 36 is shown.
				if (t > since * 3.0f + 6) {
					continue;
				}
				double lift = t * 0.62;
				double spread = (4 + t * 0.11) * power * fade;
				double ang = i * 2.4 + t * 0.05;
				// Sideways drift grows with t squared, so older and higher spheres bend further
				// downwind.
				Vec3 p = top.add(windDir.scale(t * t * 0.0014))
						.add(Math.cos(ang) * spread * 0.7, lift, Math.sin(ang) * spread * 0.7);
				// Colour by life: hot orange below 12, brown below 26, then alternating greys.
				int col = t < 12 ? 0xD8743A : t < 26 ? 0x8E6A5A : (i % 2 == 0 ? 0x8A8684 : 0xA29E9A);
				d.ovoid(p, X.scale(spread), Y.scale(spread * 0.85), Z.scale(spread), col, light, 0.60f);
			}
		}
		for (int i = 0; i < 30; i++) {
			float local = age - Layouts.volcanoBombTick(i);
			float t = local / 34;
			// Only bombs in flight are drawn as tumbling debris; landed bombs appear in the
			// additive pass instead.
			if (t < 0 || t >= 1) {
				continue;
			}
			Vec3 p = bomb(i, t);
			BlockDebris.tumble(blocks(BlockDebris.Kind.NETHER), i, p.x, p.y, p.z,
					Math.min(1.5, 1.7 * power), age * 0.3, light);
		}
		d.end();
		d.begin(Draw.Mode.ADD, true);
		if (age < impact) {
			// mantle overture — cracks of magma radiate and a glow warms the rock around the target
			float warm = ramp(age, 0, impact);
			for (int i = 0; i < 7; i++) {
				double ang = Math.PI * 2 * i / 7 + 0.4;
				d.bolt(target.add(0, 0.7, 0), target.add(Math.cos(ang) * 18 * warm, 0.7, Math.sin(ang) * 18 * warm),
						6, 1.5, 0.3, c, warm, seed + i);
			}
			d.glow(target.add(0, 1.0, 0), 4 + 10 * warm, c, warm);
			d.disc(target.add(0, 0.5, 0), Draw.UP, 26 * power - 1, 26 * power, c, 0.0f, 0.2f + 0.4f * warm);
		}
		if (since > 0 && fade > 0) {
			// the summit: a glowing core throwing lava arcs, with the eruption blast
			d.glow(top, 22 * power, c, 0.75f * fade);
			d.glow(top, 9 * power, 0xFFE2A0, 0.9f * fade);
			for (int i = 0; i < 12; i++) {
				// The seed changes every 22 ticks for each arc, offset by 5 ticks per index, so
				// every cycle throws a new direction, reach and height while t sweeps 0 to 1.
				Random rng = new Random(seed + i * 131 + (long) ((age + i * 5) / 22) * 977);
				double ang = rng.nextDouble() * Math.PI * 2;
				double reach = (5 + rng.nextDouble() * 12) * power;
				double rise = (14 + rng.nextDouble() * 20) * power;
				float t = ((age + i * 5) % 22) / 22.0f;
				Vec3 prev = top;
				for (int s = 1; s <= 6; s++) {
					float fr = t * s / 6.0f;
					Vec3 here = top.add(Math.cos(ang) * reach * fr,
							rise * 4 * fr * (1 - fr), Math.sin(ang) * reach * fr);
					d.tube(prev, here, 0.7 * power, 0.5 * power, 5, s < 3 ? 0xFFE2A0 : 0xFF7A2A,
							0.9f * fade * (1 - t), 0.9f * fade * (1 - t));
					prev = here;
				}
			}
			fireball(d, top, since, 40, 40 * power, c);
			fireball(d, top, since, 24, 22 * power, 0xFFFFFF);
			shockwave(d, target, since, 50, 150 * power, 0xFFFFFF);
		}
		// magma arcs from the summit and their ground strikes
		for (int i = 0; i < 30; i++) {
			float local = age - Layouts.volcanoBombTick(i);
			float t = local / 34;
			if (t < 0) {
				continue;
			}
			if (t < 1) {
				Vec3 p = bomb(i, t);
				// The tail sample sits 0.09 behind in t, clamped at 0 so the trail never reaches
				// back past the summit.
				Vec3 prev = bomb(i, Math.max(0, t - 0.09f));
				d.glow(p, 4.5 * power, 0xFF8A3C, 0.9f);
				d.tube(p, prev, 1.4 * power, 0.1, 8, c, 0.7f, 0.0f);
				d.tube(p, p.add(prev.subtract(p).scale(0.5)), 0.7 * power, 0.05, 6, 0xFFE2A0, 0.9f, 0.0f);
			} else {
				// dt counts ticks since the bomb landed and drives its fireball and shockwave.
				float dt = local - 34;
				fireball(d, hit(i), dt, 16, 9 * power, 0xFF6A1E);
				shockwave(d, hit(i), dt, 18, 16 * power, c);
			}
		}
		d.end();
	}
}
