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

/** The Colossal Creeper: a rift opens, a giant creeper walks out of it to the target, swells and explodes. */
public class CreeperFx extends StrikeFx {
	/**
	 * Creeper model scale per unit of power.
	 */
	private static final double K = 32.0;

	private final int impact = type.impactTick;
	private final Vec3 dh = dirH();
	private final Vec3 side = Layouts.side(dh);
	/**
	 * The creeper faces back against the strike direction, toward the viewer side of the walk.
	 */
	private final Vec3 face = dh.scale(-1);
	private final Vec3 light = face.scale(0.55).add(side.scale(0.35)).add(0, 0.7, 0).normalize();

	public CreeperFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
		super(WeaponType.COLOSSAL_CREEPER, target, dir, seed, power, caster);
	}

	/** Position of the creeper's feet along the walk. */
	private Vec3 feet(float t) {
		Vec3 p = Layouts.creeperPos(target, dh, t);
		return new Vec3(p.x, ground(p.x, p.z, target.y), p.z);
	}

	@Override
	protected void onTick(int tick) {
		// Ticks 31 to 87 are the walk; a shake every 9 ticks marks each step.
		if (tick > 30 && tick < 88 && tick % 9 == 0) {
			FxManager.shake(1.8F, feet(tick));   // every step
		}
		// The fuse: the closer the blast, the faster it blinks.
		int left = impact - tick;
		// The interval shrinks with the ticks left, floored at 2; with 40 ticks left it flashes
		// every 10 ticks, with 8 left every 2.
		if (tick >= 88 && left > 0 && tick % Math.max(2, left / 4) == 0) {
			FxManager.flash(0.25F, 0xFFFFFF, target);
		}
		if (tick == impact) {
			FxManager.flash(1.0F, 0xFFFFFF, target);
			FxManager.shake(9, target);
		}
		// Aftershocks every 5 ticks for 40 ticks after the blast.
		if (tick > impact && tick < impact + 40 && tick % 5 == 0) {
			FxManager.shake(2, target);   // the aftershocks
		}
	}

	@Override
	public String caption(float age) {
		if (age < 30) return "caption.astralordnance.rift_opening";
		if (age < 88) return "caption.astralordnance.inbound";
		if (age < impact) return "caption.astralordnance.charging";
		return "caption.astralordnance.impact";
	}

	@Override
	public CameraShot camera(float age) {
		if (age < 10) return null; // no camera override for the first ticks
		Vec3 eye = clearOfGround(target.add(dh.scale(-80)).add(side.scale(46)).add(0, 24, 0), 8);
		return CameraShot.look(eye, feet(age).add(0, 26.0F * power, 0), filmBlend(age, 10, 14, 15));
	}

	@Override
	public void render(Draw draw, float age) {
		int color = type.color;
		// The rift is anchored at the walk's start position, feet(0).
		Vec3 spot = feet(0);

		/* The rift behind the start of the walk: opens over 30 ticks, closes while the fuse burns. */
		float open = smooth(ramp(age, 0, 30)) * (1.0F - smooth(ramp(age, 88, impact)));
		draw.portal(spot.add(dh.scale(10)).add(0, 30.0F * power, 0), face, 38.0F * power * open, age, 0xB45CFF);

		/* The creeper itself, growing in as it comes out of the rift. */
		if (age >= 22 && age < impact) {
			Vec3 pos = feet(age);
			boolean walking = age < 88;
			// Leg swing is driven by the distance walked rather than by time, so the steps match
			// the ground covered; up to 34 degrees.
			double phase = walking ? Math.sin(pos.distanceTo(target) * 0.22) * 34.0 : 0;
			float charge = ramp(age, 88, impact);   // fuse progress
			// The swelling grows with the square of fuse progress, up to 22%, with a small 3.5%
			// throb on top.
			double inflate = 1 + 0.22 * charge * charge + 0.035 * charge * Math.sin(age * 2.4);
			float born = smooth(ramp(age, 22, 34));

			BoxModel.Pose pose = bone -> switch (bone) {
				case "leg_fl", "leg_br" -> new Vec3(phase, 0, 0);
				case "leg_fr", "leg_bl" -> new Vec3(-phase, 0, 0);
				case "head" -> new Vec3(walking ? 0 : -8.0F * charge, walking ? 6.0 * Math.sin(age * 0.1) : 0, 0);
				default -> null;
			};
			// Scale about the feet so the creeper swells in place.
			draw.pushScale(pos, inflate * born);
			BoxModels.get("creeper")
				.render(draw, new BoxModel.Placement(pos, face, Draw.UP, K * power), light, pose);
			draw.popScale();
			draw.shadow(pos, 16.0F * power * born, 0.45F * born);

			/* The fuse: white blinks, faster as the blast nears. */
			if (charge > 0) {
				int remaining = (int) (impact - age);
				// Uses the same period as onTick's flashes; the light is on for roughly half of
				// each period (remaining/8 against remaining/4).
				boolean on = ((int) age % Math.max(2, remaining / 4)) < Math.max(1, remaining / 8);
				draw.begin(Draw.Mode.ADD, true);
				draw.glow(pos.add(0, 26.0F * power * inflate, 0), 34.0F * power * inflate, 0xFFFFFF, (on ? 0.55F : 0.12F) * charge);
				draw.end();
			}
		}

		/* ─── additive: target marker and blast ─── */
		draw.begin(Draw.Mode.ADD, true);

		/* A pulsing ring on the target until the blast. */
		if (age < impact) {
			float pulse = 0.5F + 0.5F * (float) Math.sin(age * 0.5);
			draw.disc(target.add(0, 0.5, 0), Draw.UP, 29.0F * power, 30.0F * power, color, 0.0F, 0.3F + 0.4F * pulse);
		} else {
			/* The blast. */
			float t = age - impact;
			Vec3 burst = target.add(0, 14.0F * power, 0);
			fireball(draw, burst, t, 46.0F, 70.0F * power, 0xFFB03C);
			fireball(draw, burst, t, 30.0F, 40.0F * power, 0xFFFFFF);
			fireball(draw, target, t - 6, 50.0F, 56.0F * power, color);
			/* Three staggered shockwaves. */
			shockwave(draw, target, t, 50.0F, 170.0F * power, 0xFFFFFF);
			// The shockwaves are staggered 9 ticks apart.
			shockwave(draw, target, t - 9, 55.0F, 130.0F * power, 0xFFB03C);
			shockwave(draw, target, t - 18, 60.0F, 190.0F * power, color);
			/* A rising smoke column that fades in and out. */
			float puff = ramp(t, 10, 30) * (1.0F - ramp(t, 50, 100));
			if (puff > 0) {
				draw.tube(target, target.add(0, 40 + t * 0.6, 0), 24.0F * power, 34.0F * power, 20, 0x80786E, 0.25F * puff, 0.0F);
			}
		}

		draw.end();
	}
}
