package com.obbevio.astral.client.fx;

import com.obbevio.astral.Layouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.BoxModel;
import com.obbevio.astral.client.BoxModels;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.StrikeFx;

import net.minecraft.world.phys.Vec3;

/** The Crop Circle: a saucer descends, draws a crop circle on the target with its beam, fires it and leaves. */
public class CropFx extends StrikeFx {
	private final int impact;
	private final int flash;   // the tick the circle fires
	/**
	 * Model scale already multiplied by power, unlike the K constants elsewhere.
	 */
	private final double k;

	private final Vec3 dh;
	private final Vec3 side;
	private final Vec3 light;
	private final Vec3 hover;
	private final BoxModel model = BoxModels.get("saucer");

	public CropFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
		super(WeaponType.CROP_CIRCLE, target, dir, seed, power, caster);
		this.impact = type.impactTick;
		// The circle is finished at impact and fires 40 ticks later.
		this.flash = impact + 40;
		this.dh = dirH();
		this.side = Layouts.side(dh);
		this.light = keyLight();
		this.k = 14.0 * power;
		this.hover = target.add(0, 44, 0);   // where the saucer hovers above the target
	}

	/** Saucer position: descends to the hover point, bobs, and shoots upward after firing. */
	private Vec3 craft(float t) {
		float drop = smooth(ramp(t, 0, 28));
		float leave = ramp(t, flash + 16, flash + 40);   // the departure climb
		// Starts 150 blocks above the hover point, drops in over 28 ticks, bobs by 0.8, then
		// climbs quadratically to 420 blocks, from 16 to 40 ticks after firing.
		return hover.add(0, (1 - drop) * 150 + leave * leave * 420 + Math.sin(t * 0.13) * 0.8, 0);
	}

	/** A point on the ground in circle coordinates along and across the strike direction, scaled by power. */
	private Vec3 on(double r, double a) {
		// r runs along dh and a along side, both multiplied by power, and the point sits 0.7 above
		// the target to clear the ground.
		return target.add(dh.scale(r * power)).add(side.scale(a * power)).add(0, 0.7, 0);
	}

	@Override
	protected void onTick(int tick) {
		if (tick == impact) {
			FxManager.flash(0.3F, 0xC8FF6A, target);   // the circle is complete and starts charging
			FxManager.shake(3, target);
		}
		if (tick > impact && tick < flash && tick % 4 == 0) {
			// The shake grows linearly from 0 to 1.5 while the circle charges.
			FxManager.shake(1.5F * ramp(tick, impact, flash), target);
		}
		if (tick == flash) {
			FxManager.flash(0.95F, 0xEAFFD0, target);   // the circle fires
			FxManager.shake(8, target);
		}
	}

	@Override
	public String caption(float age) {
		if (age < 30) return "caption.astralordnance.arriving";
		if (age < impact) return "caption.astralordnance.drawing";
		if (age < flash) return "caption.astralordnance.charging";
		return "caption.astralordnance.impact";
	}

	@Override
	public CameraShot camera(float age) {
		if (age < 10) return null; // no camera override for the first ticks
		Vec3 eye = clearOfGround(target.add(dh.scale(-80)).add(side.scale(34)).add(0, 58, 0), 8);
		return CameraShot.look(eye, target.add(0, 9, 0), filmBlend(age, 10, 14, 15));
	}

	/** Draws the crop circle up to the given progress (0..1): centre disc, two rings, then six spokes each ending
	 *  in a small circle. Returns the point currently being drawn. */
	private Vec3 figure(Draw draw, float done, int color, float alpha, double linew) {
		Vec3 c = target.add(0, 0.7, 0);
		Vec3 pen = c;
		double w = 1.3 * power * linew;

		/* centre disc */
		float s0 = clamp01(done / 0.08F);
		if (s0 > 0) draw.disc(c, Draw.UP, 0, 5.0F * power * s0, color, alpha, alpha);

		/* inner and outer ring */
		double[] rings = {13.0, 22.0};
		for (int i = 0; i < rings.length; i++) {
			float s = clamp01((done - 0.08F - i * 0.2F) / 0.2F);
			if (s <= 0) continue;
			double r = rings[i] * power;
			Sky.arc(draw, c, dh, side, r - w, r + w, 0, s * Math.PI * 2, color, alpha);
			// The pen only moves while a stage is partly drawn, so after completion it stays at
			// the last unfinished point.
			if (s < 1) pen = c.add(dh.scale(Math.cos(s * Math.PI * 2) * r)).add(side.scale(Math.sin(s * Math.PI * 2) * r));
		}

		/* six spokes outward from the outer ring, each with a dot and a small circle around it */
		for (int j = 0; j < 6; j++) {
			float s = clamp01((done - 0.48F - j * 0.085F) / 0.085F);
			if (s <= 0) continue;
			double a = j * Math.PI / 3;
			double cs = Math.cos(a), sn = Math.sin(a);
			Vec3 out = dh.scale(cs).add(side.scale(sn));
			Vec3 across = dh.scale(-sn).add(side.scale(cs));
			// Each spoke's slice: the first 30% extends the line from radius 22 to 26, the last
			// 70% draws the dot and circle.
			float spoke = clamp01(s / 0.3F), fork = clamp01((s - 0.3F) / 0.7F);
			Vec3 p1 = on(cs * 22, sn * 22);
			Vec3 p2 = on(cs * (22 + 4 * spoke), sn * (22 + 4 * spoke));
			draw.quad(p1.add(across.scale(w * 0.8)), p2.add(across.scale(w * 0.8)), p2.subtract(across.scale(w * 0.8)),
				p1.subtract(across.scale(w * 0.8)), color, alpha, alpha, alpha, alpha);
			Vec3 drop = on(cs * 31, sn * 31);
			if (fork > 0) {
				draw.disc(drop, Draw.UP, 0, 2.2 * power * Math.min(1, fork * 3), color, alpha, alpha);
				/* the small circle starts at the spoke's end and runs once around the dot */
				Sky.arc(draw, drop, out, across, 5.0F * power - w * 0.85, 5.0F * power + w * 0.85,
					Math.PI, Math.PI + fork * Math.PI * 2, color, alpha);
			}
			if (s < 1) pen = fork > 0 ? drop.add(out.scale(-Math.cos(fork * Math.PI * 2) * 5 * power))
				.add(across.scale(-Math.sin(fork * Math.PI * 2) * 5 * power)) : p2;
		}
		return pen;
	}

	@Override
	public void render(Draw draw, float age) {
		int color = type.color;
		Vec3 pos = craft(age);

		/* ─── the saucer model ─── */
		Sky.saucer(draw, model, pos, dh, Draw.UP, k, age, light);

		// The emitter sits 5/16 of the model scale below the saucer's centre.
		Vec3 inject = pos.add(0, -5 * k / 16, 0);   // the beam emitter under the saucer
		// Circle drawing progress from tick 30 to impact, fed into figure as 0..1.
		float drawn = ramp(age, 30, impact);

		/* ─── additive: saucer glow and the circle ─── */
		draw.begin(Draw.Mode.ADD, false);
		Sky.saucerGlow(draw, inject, k, color, 1);

		/* The circle is drawn from tick 30 to impact, pulses while charging, and fades after firing. */
		if (drawn > 0 && age < flash + 70) {
			float charge = ramp(age, impact, flash);
			float leavefade = ramp(age, flash, flash + 70);
			float alpha = age < impact ? 0.6F
				: age < flash ? 0.6F + 0.4F * charge * (0.7F + 0.3F * (float) Math.sin(age * 1.4))
				: 0.8F * (1 - leavefade);
			int front = age < impact ? color : 0xEAFFD0;

			Vec3 traced = figure(draw, drawn, front, alpha, 1.0);
			/* a wider, fainter copy of the finished circle as a glow */
			if (age >= impact) figure(draw, 1.0F, color, 0.3F * (age < flash ? charge : 1 - leavefade), 2.4);

			/* The drawing beam from the saucer to the pen point. */
			if (age < impact) {
				draw.tube(inject, traced, 0.25, 0.35, 5, 0xEAFFD0, 0.8F, 0.9F);
				draw.glow(traced, 3.0F * power, 0xFFFFFF, 1.0F);
				draw.glow(traced, 7.0F * power, color, 0.6F);
			}
		}
		draw.end();

		/* ─── additive: firing and departure ─── */
		draw.begin(Draw.Mode.ADD, true);

		float recoil = age - flash;
		if (recoil >= 0.0F) {
			/* The circle fires: a central column, ring walls and a pillar at each spoke dot, all fading out. */
			float gone = 1.0F - ramp(recoil, 0, 34);
			// The shaft reaches its full 90 blocks 8 ticks after firing, starting at 30%.
			double shaft = 90 * (0.3 + 0.7 * ramp(recoil, 0, 8));
			draw.tube(target, target.add(0, shaft, 0), 5.0F * power, 6.0F * power, 20, 0xEAFFD0, 0.8F * gone, 0.0F);
			/* walls rising from both rings */
			for (double r : new double[]{13.0, 22.0}) {
				draw.tube(target, target.add(0, shaft * 0.6, 0), r * power, r * power, 48, color, 0.5F * gone, 0.0F);
			}
			/* pillars over the six dots */
			for (int j = 0; j < 6; j++) {
				Vec3 drop = on(Math.cos(j * Math.PI / 3) * 31, Math.sin(j * Math.PI / 3) * 31);
				draw.tube(drop, drop.add(0, shaft * 0.8, 0), 5.0F * power, 5.0F * power, 16, color, 0.6F * gone, 0.0F);
				draw.tube(drop, drop.add(0, shaft, 0), 2.0F * power, 2.4 * power, 10, 0xFFFFFF, 0.8F * gone, 0.0F);
			}
			fireball(draw, target.add(0, 4, 0), recoil, 30.0F, 30.0F * power, 0xEAFFD0);
			/* Two ground shockwaves. */
			shockwave(draw, target, recoil, 40.0F, 91.2 * power, 0xFFFFFF);
			shockwave(draw, target, recoil - 8, 44.0F, 76.0 * power, color);
		} else {
			/* A pulsing ring marking the target while the saucer arrives. */
			if (age < 30) {
				float pulse = 0.5F + 0.5F * (float) Math.sin(age * 0.5);
				draw.disc(target.add(0, 0.5, 0), Draw.UP, 38.0 * power - 1.0, 38.0 * power, color, 0.0F, 0.25F + 0.35F * pulse);
			}
		}

		/* Departure: a fading trail below the climbing saucer. */
		float exit = age - flash - 16.0F;
		// The trail shows for 30 ticks from the start of the climb, 16 ticks after firing, fading
		// linearly.
		if (exit >= 0.0F && exit < 30) {
			Sky.trail(draw, pos, Sky.DOWN, 5.0F * power, 80 * power * ramp(exit, 0, 12), color, 1 - exit / 30);
		}
		draw.end();
	}
}
