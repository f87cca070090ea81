/*
 * Stages a two-fighter aerial clash over the target: both fighters converge on a point fifty
 * blocks up and trade blows along a rotating axis every 26 ticks. After the final blow the second
 * fighter drops into a crater while the first hovers. Both then climb to a point forty blocks
 * higher, meet at lastMeet and peel apart sideways. first() and second() give the positions as
 * functions of age, and render() chooses poses and effects from the same phase ticks. onTick()
 * fires the one-off flashes and shakes on those ticks.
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
 * The clash: two fighters trade blows in the air above the target. After the
 * last exchange the loser is slammed into the ground, then both rise and meet
 * once more high above before flying apart.
 */
public class ClashFx extends StrikeFx {

	private static final int[] EARTH = {0x8A5A3C, 0x7D7D7D, 0x5E9D34, 0x3A3A3A};
	/**
	 * Phase ticks derived once from impact; rise and lastMeet sit 125 and 142 ticks after impact,
	 * so the climb to the last meeting takes 17 ticks.
	 */
	private final int impact, blow, slam, rise, lastMeet;
	private final double reach;
	private final double modelScale;
	private final Vec3 horizontal, side, light, air, high;
	private final BoxModel winner = BoxModels.get("conqueror");
	private final BoxModel loser = BoxModels.get("rival");

	public ClashFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
		super(WeaponType.CLASH, target, dir, seed, power, caster);
		this.impact = type.impactTick;
		this.blow = Layouts.clashTick(impact, 3);
		this.slam = Layouts.clashSlamTick(impact);
		this.rise = impact + 125;
		this.lastMeet = impact + 142;
		this.horizontal = dirH();
		this.side = Layouts.side(horizontal);
		this.light = keyLight();
		this.reach = 11.0 * power;
		this.modelScale = Champ.scale(winner, 22 * power);
		this.air = target.add(0, 50, 0);
		this.high = air.add(0, 40, 0);
	}

	/** The axis along which the fighters meet in the given exchange. */
	private Vec3 axis(int exchange) {
		// Each exchange turns the angle by 1.1 radians, so successive passes come from different
		// directions; for exchange 0, a is 0.3, giving about 0.955 along side, 0.18 along
		// horizontal and no vertical tilt before normalizing.
		double a = exchange * 1.1 + 0.3;
		return side.scale(Math.cos(a)).add(horizontal.scale(Math.sin(a) * 0.6))
				.add(0, 0.25 * Math.sin(exchange * 2.3), 0).normalize();
	}

	/**
	 * Separation between the fighters; both positions offset from air by this amount in opposite
	 * directions.
	 */
	private double gap(float age) {
		if (age < impact) {
			float fly = ramp(age, 0, impact);
			// At age 0 the gap is 220 and it shrinks to 0 as fly reaches 1 at impact; the 1.4
			// exponent makes the approach slow down near the end.
			return 220 * Math.pow(1 - fly, 1.4);
		}
		if (age < blow) {
			double strain = Math.sin(Math.PI * (age - impact) / 26);
			// The fighters bounce apart and back every 26 ticks: the gap is 0 at each multiple of
			// 26 after impact and peaks at 46 halfway, at 13.
			return 46 * Math.abs(strain);
		}
		return 0;
	}

	private int exchange(float age) {
		// One exchange per 26-tick cycle, capped at 3; for example 30 ticks after impact gives
		// (int)(30/26)+1 = 2.
		return age < impact ? 0 : Math.min(3, (int) ((age - impact) / 26) + 1);
	}

	private Vec3 first(float age) {
		if (age < blow) {
			// Mirrored by second(), so the two fighters stay symmetric about air until the final
			// blow.
			return air.add(axis(exchange(age)).scale(gap(age)));
		}
		if (age < lastMeet) {
			// The climb starts 4 ticks before rise, so the winner leaves slightly ahead of the
			// loser and both reach high at lastMeet.
			double surge = smooth(ramp(age, rise - 4, lastMeet));
			return Sky.lerp(air, high, surge).add(0, Math.sin(age * 0.13) * 0.7, 0);
		}
		float after = age - lastMeet;
		// After the meeting the winner flies off along side with quadratic speed, 0.9 per tick
		// squared sideways and 0.5 upward; second() uses the negated side term so the two
		// separate.
		return high.add(side.scale(after * after * 0.9)).add(0, after * after * 0.5, 0);
	}

	private Vec3 second(float age) {
		if (age < blow) {
			return air.subtract(axis(exchange(age)).scale(gap(age)));
		}
		if (age < slam) {
			return Sky.lerp(air, target, ramp(age, blow, slam));
		}
		if (age < rise) {
			// Ground height under the target is searched no lower than 9*power below it; the body
			// rests 0.4*reach above that.
			double d = ground(target.x, target.z, target.y - 9 * power);
			return new Vec3(target.x, d + 0.4 * reach, target.z);
		}
		if (age < lastMeet) {
			// The 0.7 exponent front-loads the climb so the loser leaves the crater fast.
			return Sky.lerp(target, high, Math.pow(ramp(age, rise, lastMeet), 0.7));
		}
		float after = age - lastMeet;
		return high.add(side.scale(-after * after * 0.9)).add(0, after * after * 0.5, 0);
	}

	@Override
	protected void onTick(int inner) {
		for (int i = 0; i <= 3; i++) {
			if (inner == Layouts.clashTick(impact, i)) {
				FxManager.flash(0.5f, 0xFFFFFF, target);
				// The last exchange shakes slightly less (5) than the earlier ones (6).
				FxManager.shake(i == 3 ? 5f : 6f, target);
			}
		}
		if (inner == slam) {
			FxManager.flash(0.8f, 0xFFE2B0, target);
			FxManager.shake(11f, target);
		}
		if (inner == rise) {
			FxManager.shake(5f, target);
		}
		if (inner == lastMeet) {
			FxManager.flash(0.7f, 0xFFFFFF, target);
			FxManager.shake(6f, target);
		}
	}

	@Override
	public String caption(float age) {
		if (age < impact) {
			return "caption.astralordnance.inbound";
		}
		if (age < slam) {
			return "caption.astralordnance.firing";
		}
		if (age < rise) {
			return "caption.astralordnance.impact";
		}
		return "caption.astralordnance.gone";
	}

	@Override
	public CameraShot camera(float age) {
		if (age < 10) {
			return null;
		}
		// Fixed camera 82 blocks behind the target along the strike direction, 16 to the side and
		// 26 up, then kept above the ground.
		Vec3 pos = target.add(horizontal.scale(-82)).add(side.scale(16)).add(0, 26, 0);
		pos = clearOfGround(pos, 8);
		// impactPhase swings the look down to the crater from just after the final blow and back
		// up shortly after rise.
		float impactPhase = smooth(ramp(age, blow + 2, slam + 4))
				* (1 - smooth(ramp(age, rise + 2, rise + 14)));
		float departPhase = smooth(ramp(age, rise + 4, lastMeet));
		Vec3 skyLook = Sky.lerp(air, high, departPhase);
		Vec3 look = Sky.lerp(skyLook, target.add(0, 6, 0), impactPhase);
		return CameraShot.look(pos, look, filmBlend(age, 10, 14, 15));
	}

	// ── fighter poses ───────────────────────────────────────────────────────

	private void flyer(Draw draw, BoxModel fighter, Vec3 at, Vec3 dir, float age, boolean cape) {
		// The loser is drawn at scale 20 and the winner at 22, matching modelScale.
		BoxModel.Placement body = Champ.flying(at, dir, Champ.scale(fighter, (fighter == loser ? 20 : 22) * power),
				fighter.anchorAt("crown").y);
		fighter.render(draw, body, light, bone -> switch (bone) {
			case "head" -> new Vec3(56, 0, 0);
			case "arm_r" -> new Vec3(178, 0, 0);
			case "arm_l" -> new Vec3(-14, 0, 6);
			// Only the winner's cape flaps; for the loser the cape bone gets null.
			case "cape" -> cape
					? new Vec3(-5.0 + 4.0 * Math.sin(age * 1.9), 0, 0)
					: null;
			default -> null;
		});
	}

	/** The winner hovering in place, arms drawn back. */
	private void waiting(Draw draw, Vec3 at, Vec3 facing, float age) {
		// Placement is lowered by reach so the model hangs around the fighter's tracked point.
		BoxModel.Placement body = new BoxModel.Placement(at.add(0, -reach, 0), facing, Draw.UP, modelScale);
		winner.render(draw, body, light, bone -> switch (bone) {
			case "head" -> new Vec3(-40, 0, 0);
			case "arm_r" -> new Vec3(34, 0, 30);
			case "arm_l" -> new Vec3(34, 0, -30);
			case "fore_r" -> new Vec3(62, 0, 42);
			case "fore_l" -> new Vec3(62, 0, -42);
			case "cape" -> new Vec3(-(8.0 + 7.0 * Math.sin(age * 0.2)), 0, 0);
			default -> null;
		});
	}

	@Override
	public void render(Draw draw, float age) {
		int tint = type.color;
		Vec3 a = first(age);
		Vec3 b = second(age);
		boolean airborne = age >= impact;

		// ── living fighters ───────────────────────────────────────────────
		if (age < lastMeet + 40) {
			int ex = exchange(age);
			Vec3 line = axis(ex);
			boolean closing = age < impact || Math.sin(Math.PI * 2 * (age - impact) / 26) < 0;
			if (age < blow) {
				// Winner sits on the +axis side facing -axis and the loser the reverse, so during
				// the exchanges they always face each other.
				flyer(draw, winner, a, line.scale(-1), age, true);
				flyer(draw, loser, b, line, age, false);
			} else {
				if (age < rise - 4) {
					waiting(draw, a, horizontal.scale(-1), age);
				} else {
					// Before the meeting the winner faces the loser; afterwards it faces its own
					// next-tick position, its direction of travel.
					flyer(draw, winner, a,
							age < lastMeet ? b.subtract(a).normalize() : first(age + 1).subtract(a).normalize(),
							age, true);
				}
				if (age < slam) {
					// While falling the loser is drawn with direction straight up.
					flyer(draw, loser, b, new Vec3(0, 1, 0), age, false);
				} else if (age < rise) {
					// the loser lies flat in the crater, arms flung wide
					loser.render(draw, new BoxModel.Placement(
							b.add(horizontal.scale(0.9 * reach)), Draw.UP, horizontal,
							Champ.scale(loser, 20 * power)), light, bone -> switch (bone) {
						case "leg_r" -> new Vec3(10, 0, 0);
						case "shin_l" -> new Vec3(-40, 0, 0);
						case "arm_r" -> new Vec3(0, 0, -70);
						case "arm_l" -> new Vec3(0, 0, 70);
						default -> null;
					});
				} else {
					// Rising loser points from crater to meeting point, then along its own
					// next-tick motion.
					flyer(draw, loser, b,
							age < lastMeet
									? high.subtract(target).normalize()
									: second(age + 1).subtract(b).normalize(), age, false);
				}
			}
			if (closing && airborne) {
			}
		}

		// ── the slam ground zero ──────────────────────────────────────────
		draw.begin(Draw.Mode.SOLID, true);
		// Two rubble bursts, one at the slam and one when the loser rises out of the crater; seed
		// and seed+1 give them separate scatter.
		Sky.rubble(draw, target, age - slam, 70, 60, 110 * power, 1.5 * power, EARTH, light, seed);
		Sky.rubble(draw, target, age - rise, 40, 20, 50 * power, power, EARTH, light, seed + 1);
		draw.end();

		draw.begin(Draw.Mode.ADD, true);
		if (age < slam) {
			float flicker = 0.5f + 0.5f * (float) Math.sin(age * 0.5);
			// Target marker shown until the slam; flicker lies between 0 and 1, so alpha varies
			// between 0.3 and 0.7.
			draw.disc(target.add(0, 0.5, 0), Draw.UP, 17 * power, 18 * power,
					tint, 0f, 0.3f + 0.4f * flicker);

		}

		// ── sonic booms while the fighters close in ───────────────────────
		if (age < blow && gap(age) > 4.0) {
			Vec3 line = axis(exchange(age));
			// Shockwave cones only in the second half of each 26-tick cycle, when gap is shrinking
			// from its peak at 13 back to 0, or during the initial approach.
			boolean closing = age < impact || (age - impact) % 26 > 13;
			if (closing) {
				Champ.sonic(draw, a.subtract(line.scale(1.2 * reach)), line.scale(-1), 1.1 * reach, 1f);
				Champ.sonic(draw, b.add(line.scale(1.2 * reach)), line, 1.1 * reach, 1f);
			}
		}

		// ── a flash at each exchange ──────────────────────────────────────
		for (int i = 0; i <= 3; i++) {
			float dt = age - Layouts.clashTick(impact, i);
			if (dt < 0 || dt > 30) continue;
			// Each flash uses its own exchange's axis, so every burst's disc matches the
			// preceding pass.
			Vec3 line = axis(i);
			// Each burst lasts 30 ticks; fade goes 0 to 1, so the sphere grows as sqrt(fade) while
			// alpha falls linearly, e.g. radius 26*power*0.71 at half alpha when dt is 15.
			float fade = dt / 30;
			draw.sphere(air, 26 * power * Math.sqrt(fade), 0xFFFFFF, 0.5f * (1 - fade));
			draw.glow(air, 50 * power * (0.4 + fade), 0xFFFFFF, 0.9f * (1 - fade));
			draw.disc(air, line, 70 * power * fade, 78 * power * fade + 2, 0xFFFFFF, 0f, 0.9f * (1 - fade));
			draw.disc(air, Draw.UP, 60 * power * fade, 66 * power * fade + 2, tint, 0f, 0.6f * (1 - fade));

			embers(draw, air, dt, 30, 46 * power, 0xFFE2B0);
		}

		// ── the loser's fall ──────────────────────────────────────────────
		if (age >= blow && age < slam) {
			// Trail pointing up behind the loser as it drops from air to the target.
			Sky.trail(draw, b, Draw.UP, 0.8 * reach, 5.0 * reach, 0xFFB45A, 1f);
		}

		// ── slam fireball ─────────────────────────────────────────────────
		float pa = age - slam;
		if (pa >= 0) {
			fireball(draw, target.add(0, 4, 0), pa, 36, 58 * power, 0xFFB03C);
			fireball(draw, target.add(0, 4, 0), pa, 22, 32 * power, 0xFFFFFF);
			shockwave(draw, target, pa, 44, 170 * power, 0xFFFFFF);
			shockwave(draw, target, pa - 8, 48, 130 * power, tint);
			// expanding dust wall around the crater
			float col = ramp(pa, 0, 40);
			// Dust wall widens from 18*power as col rises; with power 1 and col 0.5 the radius is
			// 43, and its alpha falls to 0 as col reaches 1.
			double childRadius = 18 * power + 50 * power * col;
			draw.tube(target, target.add(0, 16 + 14 * col, 0), childRadius, childRadius * 1.1, 32,
					0x8E8478, 0.4f * (1 - col), 0f);

		}

		// ── the loser's rise ──────────────────────────────────────────────
		if (age >= rise && age < lastMeet) {
			Vec3 streak = high.subtract(target);
			Champ.sonic(draw, b, streak, 1.1 * reach, 1f);

			// A smaller shockwave marks the loser leaving the crater.
			shockwave(draw, target, age - rise, 26, 70 * power, 0xFFFFFF);
		}

		// ── the last meeting ──────────────────────────────────────────────
		float ea = age - lastMeet;
		if (ea >= 0 && ea < 36) {
			float fade = ea / 36;
			draw.sphere(high, 34 * power * Math.sqrt(fade), 0xFFFFFF, 0.5f * (1 - fade));
			draw.glow(high, 70 * power * (0.4 + fade), 0xFFFFFF, 0.9f * (1 - fade));
			draw.disc(high, horizontal, 90 * power * fade, 100 * power * fade + 2, 0xFFFFFF, 0f, 0.9f * (1 - fade));
			draw.disc(high, Draw.UP, 80 * power * fade, 88 * power * fade + 2, tint, 0f, 0.6f * (1 - fade));

			// Trail directions are current minus next-tick position, so they point backward along
			// each fighter's flight.
			Sky.trail(draw, a, a.subtract(first(age + 1)), 0.8 * reach, 8.0 * reach, 0xFFE2B0, 1f - fade);
			Sky.trail(draw, b, b.subtract(second(age + 1)), 0.8 * reach, 8.0 * reach, 0xFFE2B0, 1f - fade);
		}

		draw.end();
	}
}
