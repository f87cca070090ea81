/*
 * Drops a colossus from 620 blocks onto a stand point near the target, holds it in a kneeling
 * punch, stands it up, sweeps its gaze, crouches and launches it upward. feet() gives its sole
 * position over time, and knee() and crouch() give the pose weights that render() mixes into a
 * per-bone pose. The fixed age marks 100, 136, 144–190, 184–204, 200 and 240 are shared by the
 * pose code, onTick(), caption() and camera(). render() then layers rubble, impact fireballs and
 * shockwaves, glows on model anchors and the take-off blast.
 */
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

/**
 * A colossus falls onto the target, punching into the crater from a kneel,
 * then stands, looks around, crouches and leaps away.
 */
public class ColossusFx extends StrikeFx {

	private static final int[] EARTH = {0x8A5A3C, 0x7D7D7D, 0x5E9D34, 0x4A4A4A};
	private final int impact;
	private final double reach;
	private final double modelScale;
	private final Vec3 horizontal, side, face, light, stand;
	private final BoxModel model = BoxModels.get("colossus");

	public ColossusFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
		super(WeaponType.STAR_COLOSSUS, target, dir, seed, power, caster);
		this.impact = type.impactTick;
		this.horizontal = dirH();
		this.side = Layouts.side(horizontal);
		this.face = horizontal.scale(-1);
		this.light = keyLight();
		this.reach = 56.0 * power;
		this.modelScale = Champ.scale(model, 120 * power);
		this.stand = Layouts.colossusPos(target, horizontal);
	}

	/** 1 = kneeling, 0 = standing. */
	private float knee(float age) {
		// Kneeling holds until age 100 and blends out by 136.
		return 1 - smooth(ramp(age, 100, 136));
	}

	private float crouch(float age) {
		// Crouch builds from 184 to 200, then collapses over 4 ticks as the leap starts.
		return smooth(ramp(age, 184, 200)) * (1 - ramp(age, 200, 204));
	}

	/** The soles through the whole choreography. */
	private Vec3 feet(float age) {
		// Before impact the height base is the target's y; afterwards it is the ground found at
		// the stand column.
		double ground = age < impact ? target.y : ground(stand.x, stand.z, target.y);
		float transit = 1 - ramp(age, 0, impact);
		float launch = Math.max(0, age - 200);

		return new Vec3(stand.x,
				ground + 620 * transit + launch * launch * 2.2,
				stand.z);
	}

	@Override
	protected void onTick(int inner) {
		if (inner == impact) {
			FxManager.flash(1.0f, 0xFFFFFF, target);

			FxManager.shake(14f, target);
		}

		// aftershocks after the landing, then a tremor as it stands up
		if (inner > impact && inner < impact + 40 && inner % 4 == 0) {
			FxManager.shake(4f, target);
		}
		// Tremor near the end of the 100–136 stand-up blend.
		if (inner == 134) {
			FxManager.shake(3f, target);
		}

		// the leap away
		if (inner == 200) {
			FxManager.flash(0.4f, 0xDCE8FF, target);
			FxManager.shake(9f, target);
		}
	}

	@Override
	public String caption(float age) {
		if (age < impact) return "caption.astralordnance.inbound";
		if (age < 100) return "caption.astralordnance.impact";
		if (age < 200) return "caption.astralordnance.standing";
		return "caption.astralordnance.gone";
	}

	@Override
	public CameraShot camera(float age) {
		if (age < 10) {
			return null;
		}
		
		Vec3 pos = target.add(horizontal.scale(-132)).add(side.scale(62)).add(0, 12, 0);
		pos = clearOfGround(pos, 8);
		// follow the fall, then tilt up as the colossus stands and leaps
		Vec3 feet = feet(age);
		double aim = age < impact
				? Math.min(260, feet.y - target.y) + 30 : 30 + 40 * smooth(ramp(age, 100, 140)) + Math.min(200, Math.max(0, feet.y - target.y));

		return CameraShot.look(pos, target.add(horizontal.scale(14)).add(0, aim, 0),
				filmBlend(age, 10, 14, 15));
	}

	@Override
	public void render(Draw draw, float age) {
		int tint = type.color;
		float bend = knee(age);
		float crouchF = crouch(age);
		boolean liftOff = age > 200;
		Vec3 at = feet(age);
		// Model is lowered by Champ.drop for the current kneel and crouch, converted with
		// modelScale/16.
		BoxModel.Placement plant = new BoxModel.Placement(at.add(0, -Champ.drop(model, bend, crouchF) * modelScale / 16, 0),
				face, Draw.UP, modelScale);
		// Body pitches forward up to 46 degrees when kneeling and 20 when crouching.
		Vec3 leanAngle = new Vec3(-(46 * bend + 20 * crouchF), 0, 0);
		Vec3 shoulder = model.anchor("shoulder_r", plant, Champ.leaning(leanAngle));
		// Shoulder is computed under the lean so the right arm can be aimed at a point 4 below the
		// target; the arm blends to this aim by bend.
		Vec3 aim = Champ.aim(plant, leanAngle, shoulder, target.add(0, -4, 0));
		// Gaze weight rises over 144–160 and falls over 178–190; the head yaw swings with
		// amplitude 44 times this.
		float gazeF = smooth(ramp(age, 144, 160)) * (1 - smooth(ramp(age, 178, 190)));

		BoxModel.Pose pose = bone -> {
			// Bones without a kneel pose use NONE, so the mix stays defined for every bone.
			Vec3 kneel = Champ.mix(Champ.NONE, Champ.kneel(bone, 1.0) == null ? Champ.NONE : Champ.kneel(bone, 1.0), bend);
			Vec3 crouchPose = Champ.crouch(bone, crouchF);
			return switch (bone) {
				case "body" -> leanAngle;
				case "head" -> new Vec3(30 * bend - 10 * crouchF + (liftOff ? 40 : 0),
						44 * gazeF * Math.sin((age - 100) * 0.07), 0);
				case "arm_r" -> liftOff ? new Vec3(175, 0, 0)

						: Champ.mix(new Vec3(0, 0, -6), aim, bend);
				case "arm_l" -> liftOff ? new Vec3(-20, 0, 8)
						: new Vec3(-40 * bend - 30 * crouchF, 0, 6 + 14 * bend);
				case "fore_l" -> new Vec3(30 * bend, 0, 0);
				// Legs combine the kneel blend with the crouch pose.
				case "leg_r", "leg_l", "shin_r", "shin_l" -> kneel.add(crouchPose != null ? crouchPose : Champ.NONE);
				default -> null;
			};
		};
		if (age < 240) {
			model.render(draw, plant, light, pose);
		}

		if (age >= impact && !liftOff) {
			// Shadow drawn only while the colossus is on the ground.
			draw.shadow(new Vec3(stand.x, at.y, stand.z), 1.1 * reach, 0.45f);
		}

		draw.begin(Draw.Mode.SOLID, true);
		Sky.rubble(draw, target, age - impact, 90, 80, 200 * power, 2.6 * power, EARTH, light, seed);
		Sky.rubble(draw, target, age - impact - 3, 70, 60, 120 * power, 1.6 * power, EARTH, light, seed + 1);
		// Third rubble set thrown from the stand point at take-off, seeded separately.
		Sky.rubble(draw, stand, age - 200, 50, 40, 90 * power, 1.4 * power, EARTH, light, seed + 2);
		draw.end();

		Vec3 chest = model.anchor("chest", plant, pose);

		draw.begin(Draw.Mode.ADD, true);
		if (age < impact) {
			float flicker = 0.5f + 0.5f * (float) Math.sin(age * 0.5);
			draw.disc(target.add(0, 0.5, 0), Draw.UP, 33 * power, 34 * power, tint, 0f, 0.3f + 0.4f * flicker);
			float glow = smooth(ramp(age, 6, 24));
			// Pre-impact glows ramp in over ages 6–24 and follow the falling chest and model
			// origin.
			Sky.trail(draw, chest, Draw.UP, 0.8 * reach, 7.0 * reach, 0xFFB45A, glow);

			draw.glow(chest, 1.6 * reach, 0xFFE2B0, 0.6f * glow);

			draw.glow(plant.point(new Vec3(0, 0, 0)), 1.1 * reach, 0xFFFFFF, 0.7f * glow);
		}

		float pa = age - impact;
		if (pa >= 0) {
			Vec3 center = target.add(0, 10 * power, 0);
			fireball(draw, center, pa, 60, 120 * power, 0xFFB03C);
			fireball(draw, center, pa, 40, 70 * power, 0xFFFFFF);
			fireball(draw, target, pa - 8, 66, 90 * power, tint);

			shockwave(draw, target, pa, 60, 300 * power, 0xFFFFFF);
			shockwave(draw, target, pa - 10, 66, 240 * power, 0xFFB03C);
			shockwave(draw, target, pa - 20, 72, 320 * power, tint);

			float col = ramp(pa, 0, 70);
			// Dust wall widens from 40*power toward 150*power as col goes to 1 while fading out.
			double childRadius = 40 * power + 110 * power * col;
			draw.tube(target, target.add(0, 40 + 40 * col, 0), childRadius, childRadius * 1.1, 40, 0x8E8478,

					0.4f * (1 - col), 0f);

		}

		// eyes and dial glow for as long as the model is drawn
		if (age < 240) {
			// Same 240 cutoff as the model itself, so the glows vanish with it.
			draw.glow(model.anchor("eyes", plant, pose), 0.09 * reach, 0xE6F85A, 0.7f);

			draw.glow(model.anchor("dial", plant, pose), 0.07 * reach, 0x5CFF6A, 0.8f);
		}

		float ga = age - 200;
		if (ga >= 0) {
			shockwave(draw, stand, ga, 40, 160 * power, 0xDCE8FF);
			// Downward exhaust lengthens over the first 10 ticks after take-off and fades between
			// 20 and 40.
			Sky.trail(draw, plant.point(new Vec3(0, 0, 0)), Sky.DOWN, 0.7 * reach,
					5.0 * reach * ramp(ga, 0, 10), 0xDCE8FF, 1f - ramp(ga, 20, 40));

		}

		draw.end();
	}
}
