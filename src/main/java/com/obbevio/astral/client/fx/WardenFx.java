/*
 * Stages a Warden strike: a box-modelled Warden rises at a ground-seated spot beside the target,
 * roars, charges, fires a beam of rings at impactTick, then sinks. The constructor derives feet,
 * chest, aim and light once from the target and dirH. up gives the rise-and-sink weight shared by
 * onTick's darkening flash and render's sinking offset, shadow and core glow. render draws the
 * posed model, chest core and rising debris, then an additive pass with the target marker before
 * impact and the beam, fireball and shockwaves after it. onTick shakes during the rise, the sink
 * and the roar, and flashes and shakes hard at impact.
 */
package com.obbevio.astral.client.fx;

import com.obbevio.astral.Layouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.BlockDebris;
import com.obbevio.astral.client.BoxModel;
import com.obbevio.astral.client.BoxModels;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.StrikeFx;

import java.util.Random;

import net.minecraft.world.phys.Vec3;

/** The Warden. It rises from the ground, roars, watches the target, then fires a sonic boom beam of
 *  rings at it before sinking back. */
public class WardenFx extends StrikeFx {
	private static final int ROAR = 56;
	private static final int GONE = 236;
	/**
	 * Model scale per unit of power, passed to the placement as K * power.
	 */
	private static final double K = 19;

	private BlockDebris.Palette deepDark;
	/**
	 * Builds the palette around the target on first use and reuses it afterwards.
	 */
	private BlockDebris.Palette deepDark() {
		if (deepDark == null) {
			deepDark = BlockDebris.of(target, "minecraft:sculk", "minecraft:deepslate",
					"minecraft:sculk", "minecraft:cobbled_deepslate");
		}
		return deepDark;
	}
	/** The Warden box model. */
	private final BoxModel model = BoxModels.get("warden");

	private final int impact = type.impactTick;
	private final Vec3 dh = dirH();
	private final Vec3 side = Layouts.side(dh);
	/**
	 * The model faces back along the horizontal direction, opposite to dh.
	 */
	private final Vec3 face = dh.scale(-1);
	private final Vec3 feet;
	private final Vec3 light;
	private final Vec3 chest;
	private final Vec3 aim;

	public WardenFx(Vec3 target, Vec3 dir, long seed, float power, boolean localCaster) {
		super(WeaponType.SONIC_BOOM, target, dir, seed, power, localCaster);
		Vec3 raw = Layouts.wardenPos(target, dh);
		feet = new Vec3(raw.x, ground(raw.x, raw.z, target.y), raw.z);
		light = face.scale(0.55).add(side.scale(0.35)).add(0, 0.7, 0).normalize();
		chest = feet.add(0, 31 * power, 0);
		// Unit vector from chest to target; the beam's rings and tube are laid along it.
		aim = target.subtract(chest).normalize();
	}

	/** 0..1: how risen the Warden is from the deep. */
	private float up(float age) {
		// Ramps 0 to 1 over ticks 6 to 50 and back to 0 over 190 to 230, so the product stays at 1
		// between 50 and 190.
		return smooth(ramp(age, 6, 50)) * (1 - smooth(ramp(age, 190, 230)));
	}

	@Override
	protected void onTick(int age) {
		// Shakes every 5 ticks inside the same windows in which up is rising or falling.
		if (((age > 6 && age < 50) || (age > 190 && age < 230)) && age % 5 == 0) {
			FxManager.shake(1.6f, feet);
		}
		if (age >= ROAR && age < ROAR + 24 && age % 3 == 0) {
			FxManager.shake(2.2f, feet);
		}
		// Darkening follows up and peaks at 0.2; below 0.02 no flash is sent.
		float dark = 0.20f * up(age);
		if (dark > 0.02f) {
			FxManager.flash(dark, 0x04141C, target);
		}
		if (age == impact) {
			FxManager.flash(0.8f, 0xC8FAFF, target);
			FxManager.shake(8, target);
		}
	}

	@Override
	public String caption(float age) {
		if (age < 50) {
			return "caption.astralordnance.arriving";
		} else if (age < impact - 34) {
			return "caption.astralordnance.watching";
		} else if (age < impact) {
			return "caption.astralordnance.charging";
		} else if (age < 190) {
			return "caption.astralordnance.impact";
		}
		return "caption.astralordnance.gone";
	}

	@Override
	public CameraShot camera(float age) {
		if (age < 10) {
			return null;
		}
		Vec3 eye = clearOfGround(target.add(dh.scale(-58)).add(side.scale(46)).add(0, 20, 0), 8);
		Vec3 look = target.add(feet.subtract(target).scale(0.55)).add(0, 24 * power, 0);
		return CameraShot.look(eye, look, filmBlend(age, 10, 14, 15));
	}

	@Override
	public void render(Draw d, float age) {
		int c = type.color;
		float up = up(age);
		if (up > 0.01f) {
			// At up = 0 the model sits 64*power below feet and rises linearly with up.
			Vec3 base = feet.add(0, -64 * power * (1 - up), 0);
			BoxModel.Placement place = new BoxModel.Placement(base, face, Draw.UP, K * power);
			// pose weights for the roar, the charge and the boom
			float roar = smooth(ramp(age, 50, 58)) * (1 - smooth(ramp(age, ROAR + 22, ROAR + 32)));
			// Charge builds over ticks impact-34 to impact-4 and drops out across impact plus or
			// minus 2, while snap rises over those same four ticks, handing the pose over.
			float charge = smooth(ramp(age, impact - 34, impact - 4)) * (1 - ramp(age, impact - 2, impact + 2));
			float snap = ramp(age, impact - 2, impact + 2) * (1 - smooth(ramp(age, impact + 20, impact + 44)));
			double breathe = Math.sin(age * 0.09);
			// Returns a vector for each named bone, mixed from roar, charge, snap and breathing;
			// any other bone gets null.
			BoxModel.Pose pose = bone -> {
				switch (bone) {
					case "body":
						return new Vec3(roar * 10 + charge * 14 - snap * 24 + breathe * 1.5, 0, 0);
					case "head":
						return new Vec3(roar * 22 - charge * 10 + snap * 14, breathe * 10 * (1 - roar), 0);
					case "arm_l":
						return new Vec3(-roar * 12 - charge * 24 + snap * 40, 0, roar * 34 + charge * 10);
					case "arm_r":
						return new Vec3(-roar * 12 - charge * 24 + snap * 40, 0, -roar * 34 - charge * 10);
					case "tendril_l":
						return new Vec3(0, 0, Math.sin(age * 0.6) * 9);
					case "tendril_r":
						return new Vec3(0, 0, -Math.sin(age * 0.6 + 1) * 9);
					default:
						return null;
				}
			};
			model.render(d, place, light, pose);
			d.shadow(feet, 20 * power * up, 0.45f * up);
			// the chest core, glowing brighter as the heart quickens before the boom
			d.begin(Draw.Mode.ADD, true);
			// The heart point is taken through the body bone's pose, so the glow follows the
			// body's pose.
			Vec3 heart = model.point("body", new Vec3(0, 25, -4.6), place, pose);
			// Beat rate rises from 0.5 to 1.7 radians per tick as charge goes to 1.
			float beat = 0.5f + 0.5f * (float) Math.sin(age * (0.5 + 1.2 * charge));
			d.glow(heart, (3.0f + 2.0f * beat + 9.0f * charge) * power, c,
					(0.35f + 0.3f * beat + 0.3f * charge) * up);
			if (charge > 0) {
				d.glow(heart, 3.0f * charge * power, 0xFFFFFF, charge);
			}
			d.end();
			// debris thrown up around the feet as it rises
			if (age < 60) {
				// A fresh Random with the same seed each frame keeps the 26 cubes' spots and spins
				// fixed; only their size grows with up.
				Random rng = new Random(seed);
				d.begin(Draw.Mode.SOLID, true);
				for (int i = 0; i < 26; i++) {
					double ang = rng.nextDouble() * Math.PI * 2;
					double d2 = (10 + rng.nextDouble() * 7) * power;
					double h2 = (1.2 + rng.nextDouble() * 2.0) * power * up;
					double yaw = rng.nextDouble() * Math.PI;
					double p2 = (rng.nextDouble() - 0.5) * 0.8;
					// The frame is rx with a random yaw and tilt, rz perpendicular to rx and UP,
					// and ry completing it.
					Vec3 rx = new Vec3(Math.cos(yaw), p2, Math.sin(yaw)).normalize();
					Vec3 rz = rx.cross(Draw.UP).normalize();
					Vec3 ry = rz.cross(rx);
					BlockDebris.cube(i % 3 == 2 ? earth().pick(i) : deepDark().pick(i),
							feet.add(Math.cos(ang) * d2, h2 * 0.5, Math.sin(ang) * d2),
							rx.scale(h2), ry.scale(h2), rz.scale(h2), light);
				}
				d.end();
			}
		}
		d.begin(Draw.Mode.ADD, true);
		if (age < impact) {
			float breathe = 0.5f + 0.5f * (float) Math.sin(age * 0.5);
			// a pulsing ring marks the target; once risen, a faint gaze line links chest and target
			d.disc(target.add(0, 0.5, 0), Draw.UP, 5 * power, 6 * power, c, 0, 0.3f + 0.5f * breathe);
			if (age > 50) {
				d.tube(chest, target, 0.35, 0.35, 5, c, 0.1f + 0.2f * breathe, 0.1f + 0.2f * breathe);
			}
		} else {
			float dt = age - impact;
			// The beam fades out between 10 and 26 ticks after impact.
			float fade = 1 - ramp(dt, 10, 26);
			// The front starts at 10 and advances 14 blocks per tick, capped at 150; at dt = 5 it
			// is at 80.
			double front = Math.min(150, 10 + dt * 14);
			if (fade > 0) {
				// the rings: each slice is a disc of light that fades in place — the beam "lays down"
				for (double s = 6; s < front; s += 6) {
					// age2 is how many ticks ago the front passed slice s; the ring widens by 0.9
					// per tick and fades over 12.
					double age2 = (front - s) / 14;
					float a = fade * (float) Math.max(0, 1 - age2 / 12);
					double r = (3.0 + age2 * 0.9) * power;
					d.disc(chest.add(aim.scale(s)), aim, r, r * 1.25, c, a, 0.0f);
					d.disc(chest.add(aim.scale(s)), aim, r * 0.86, r, 0xFFFFFF, 0.0f, a);
				}
				d.tube(chest, chest.add(aim.scale(front)), 1.6 * power * fade, 2.4 * power * fade, 12,
						0xD8FCFF, 0.7f * fade, 0.4f * fade);
			}
			// fireball and shockwaves at the target
			fireball(d, target, dt, 20, 16 * power, c);
			shockwave(d, target, dt, 34, 70 * power, 0xFFFFFF);
			// The second, tinted shockwave starts 6 ticks after the first.
			shockwave(d, target, dt - 6, 40, 54 * power, c);
		}
		d.end();
	}
}
