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

/** Iron colossus strike: a portal opens, a giant golem walks out,
 *  raises its arms and slams the target, throwing up debris and
 *  shockwaves, then walks back through the portal. */
public class GolemFx extends StrikeFx
{
	/**
	 * Timeline in ticks. The portal opens by OPEN, and the golem stands on the spot from OUT. GONE
	 * is not read in this class.
	 */
	private static final int OPEN = 14, OUT = 54, HOLD_END = 140, GONE = 230;
	/**
	 * Model scale, multiplied by power.
	 */
	private static final double K = 23.0;

	private final int impact = type.impactTick;
	private final Vec3 dh = dirH();
	private final Vec3 side = Layouts.side(dh);
	private final Vec3 face = dh.scale(-1);
	private final Vec3 feet;
	private final Vec3 light = face.scale(0.55).add(side.scale(0.35)).add(0, 0.7, 0).normalize();
	private final BoxModel model = BoxModels.get("golem");

	public GolemFx(Vec3 target, Vec3 aim, long seed, float power, boolean emitter)
	{
		super(WeaponType.IRON_COLOSSUS, target, aim, seed, power, emitter);
		Vec3 p = Layouts.golemPos(target, dh);
		// The golem's feet snap to the ground height at its position.
		feet = new Vec3(p.x, ground(p.x, p.z, target.y), p.z);
	}

	/** 0 inside the portal → 1 standing on the spot. */
	private float out(float age)
	{
		float step = smooth(ramp(age, OPEN, OUT));
		// Walking back into the portal at the end.
		return step * (1 - smooth(ramp(age, 180, 222)));
	}

	@Override
	protected void onTick(int age)
	{
		// Footsteps while walking out and back.
		if ((age > OPEN && age < OUT || age > 180 && age < 222) && age % 12 == 0)
			FxManager.shake(1.8f, feet);
		if (age == impact)
		{
			FxManager.flash(0.8f, 0xFFF0D8, target);
			FxManager.shake(8f, target);
		}
		if (age > impact && age < impact + 30 && age % 5 == 0)
			FxManager.shake(1.6f, target);
	}

	@Override
	public String caption(float t)
	{
		if (t < OPEN) return "caption.astralordnance.rift_opening";
		if (t < 60) return "caption.astralordnance.arriving";
		if (t < impact) return "caption.astralordnance.inbound";
		if (t < 180) return "caption.astralordnance.impact";
		return "caption.astralordnance.gone";
	}

	/** A fixed viewpoint behind and beside the target, looking at the
	 *  golem and lowering the gaze onto the target around the slam. */
	@Override
	public CameraShot camera(float t)
	{
		if (t < 10) return null;
		Vec3 stand = clearOfGround(target.add(dh.scale(-70)).add(side.scale(42)).add(0, 22, 0), 8);
		float slam = smooth(ramp(t, impact - 6, impact + 16));
		// The camera looks at a point 60% of the way from the target to the feet, 34·power up. By
		// the slam it shifts to 30% and 14·power up.
		Vec3 at = target.add(feet.subtract(target).scale(0.6 - 0.3 * slam)).add(0, 34 * power - 20 * power * slam, 0);
		return CameraShot.look(stand, at, filmBlend(t, 10, 14, 15));
	}

	@Override
	public void render(Draw draw, float t)
	{
		int c = type.color;
		// The portal opens over ticks 0–14 and closes over 226–242, after the walk back has ended
		// at 222.
		float g = smooth(ramp(t, 0, OPEN)) * (1 - smooth(ramp(t, 226, 242)));
		draw.portal(feet.add(dh.scale(30)).add(0, 36 * power, 0), face, 44 * power * g, t, 0xB45CFF);
		float out = out(t);
		// The golem is skipped while the portal is still nearly closed.
		if (out > 0.02f && g > 0.15f)
		{
			// The golem starts 36 blocks back along dh, past the portal at 30, and walks forward
			// to its feet position as out goes to 1.
			Vec3 at = feet.add(dh.scale(36 * (1 - out)));
			float raise = smooth(ramp(t, 60, impact - 10));
			// Arms go up before the impact, swing down in the last seven
			// ticks, and relax afterwards.
			float slam = ramp(t, impact - 7, impact);
			float rest = smooth(ramp(t, 140, 166));
			// Before the slam the arms are at 168·raise. Over the last 7 ticks that part falls to
			// 0 while 36·slam² rises to 36. Between 140 and 166 all of it relaxes to 0.
			double armDeep = (168 * raise * (1 - slam) + 36 * slam * slam) * (1 - rest);
			// Walking: legs swing in opposite phase, arms counter-swing.
			double stride = out < 0.98f ? Math.sin((1 - out) * 11) * 24 : 0;
			double sway = out < 0.98f ? stride * 0.5 : 0;
			BoxModel.Pose pose = bone -> switch (bone)
			{
				case "arm_l" -> new Vec3(armDeep - sway, 0, 0);
				case "arm_r" -> new Vec3(armDeep + sway, 0, 0);
				case "leg_l" -> new Vec3(stride, 0, 0);
				case "leg_r" -> new Vec3(-stride, 0, 0);
				case "head" -> new Vec3(-14 * slam * (1 - rest) + 10 * raise * (1 - slam),
					5 * Math.sin(t * 0.05), 0);
				default -> null;
			};
			model.render(draw, new BoxModel.Placement(at, face, Draw.UP, K * power), light, pose);
			draw.shadow(new Vec3(at.x, ground(at.x, at.z, target.y), at.z), 22 * power * out, 0.45f * out);
		}
		// Debris thrown up by the impact.
		float s = t - impact;
		if (s >= 0 && s < 60)
		{
			Random rnd = new Random(seed);
			// Debris shrinks to zero size between 36 and 60 ticks after impact.
			float left = 1 - ramp(s, 36, 60);
			draw.begin(Draw.Mode.SOLID, true);
			for (int i = 0; i < 70; i++)
			{
				// Pieces further out are launched later.
				double a = rnd.nextDouble() * Math.PI * 2, dist = (6 + rnd.nextDouble() * 34) * power;
				double up = 1.4 + rnd.nextDouble() * 1.8;
				double size = (0.8 + rnd.nextDouble() * 1.4) * power * left;
				// Launch delay grows with distance: a piece 6·power out starts about 1.4 ticks
				// late, one 40·power out about 9.4 ticks late.
				double wave = dist / (34 * power) * 8;
				double age = s - wave;
				if (age < 0) continue;
				// Ballistic height. A piece with up = 1.4 lands after 20 ticks, one with up = 3.2
				// after about 46. Below ground it is not drawn.
				double up2 = up * age - 0.07 * age * age;
				if (up2 < 0) continue;
				Vec3 dcos = new Vec3(Math.cos(age * 0.2 + i), Math.sin(age * 0.16 + i), Math.sin(age * 0.24 + i * 0.5)).normalize();
				Vec3[] b = Draw.basis(dcos);
				BlockDebris.cube(earth(), i, target.add(Math.cos(a) * dist, up2, Math.sin(a) * dist), b[0].scale(size), b[1].scale(size), dcos.scale(size), light);
			}
			draw.end();
		}
		draw.begin(Draw.Mode.ADD, true);
		if (t < impact)
		{
			// Pulsing target rings before the impact.
			float hold = 0.5f + 0.5f * (float) Math.sin(t * 0.5);
			draw.disc(target.add(0, 0.5, 0), Draw.UP, 14 * power, 15 * power, c, 0f, 0.3f + 0.5f * hold);
			draw.disc(target.add(0, 0.5, 0), Draw.UP, 45 * power, 46 * power, c, 0f, 0.15f + 0.2f * hold);
		}
		else
		{
			fireball(draw, target, s, 22, 22 * power, 0xFFF0D8);
			// The three shockwaves start 0, 6 and 14 ticks after impact.
			shockwave(draw, target, s, 40, 120 * power, 0xFFFFFF);
			shockwave(draw, target, s - 6, 44, 90 * power, c);
			shockwave(draw, target, s - 14, 48, 140 * power, 0xFFFFFF);
			// Ground cracks radiating from the impact.
			float rk = 1 - ramp(s, 10, 60);
			if (rk > 0)
			{
				for (int b = 0; b < 9; b++)
				{
					// Nine cracks 40° apart, rotated by 0.3 rad. Each gets its own bolt seed, seed
					// + b, so they differ.
					double az = b * Math.PI * 2 / 9 + 0.3;
					Vec3 outDir = new Vec3(Math.cos(az), 0, Math.sin(az));
					draw.bolt(target.add(outDir.scale(10)).add(0, 0.7, 0), target.add(outDir.scale(30 + b % 3 * 7)).add(0, 0.7, 0), 7, 2.0, 0.35, c, rk, seed + b);
				}
			}
		}
		draw.end();
	}
}
