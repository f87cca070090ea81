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
 * BEHEMOTH — rift opens → it wades out → turns → burns.
 *
 * Layouts.behemothBeam gives where the beam lands at each moment, and
 * burn() puts that point on the ground.
 */
public class BehemothFx extends StrikeFx {
	/** Bone each back plate rides on; PLATE_AT is the plate's offset in that bone's model space. */
	private static final String[] PLATE_BONE = {
			"tail5", "tail5", "tail4", "tail4", "tail3", "tail3", "tail2", "tail2", "tail1", "tail1",
			"hips", "hips", "hips",
			"chest", "chest", "neck", "head"
	};
	/**
	 * Listed tail to head, each row paired by index with PLATE_BONE, so both arrays must stay the
	 * same length and order; the plates light up in this index order.
	 */
	private static final double[][] PLATE_AT = {
			{0, 47.6, 136.0}, {0, 48.5, 124.0}, {0, 51.1, 113.0}, {0, 52.0, 101.0}, {0, 55.0, 89.0}, {0, 55.9, 77.0}, {0, 59.0, 65.0}, {0, 59.9, 53.0}, {0, 62.9, 41.0}, {0, 63.8, 29.0}, {0, 62.5, 32.5},
			{0, 75.6, 32.6}, {0, 88.8, 32.7}, {0, 100.3, 30.3},
			{0, 109.0, 27.2}, {0, 121.4, 13.5}, {0, 133.7, 1.1},
	};

	private final BoxModel model = BoxModels.get("behemoth");
	/**
	 * OPEN ends the rift opening, OUT is when it stands fully on the plain, and GONE is when the
	 * rift has closed again.
	 */
	private static final int OPEN = 26, OUT = 72, GONE = 312;
	private static final double K = 13.0;

	private final int impact;
	private final Vec3 dh, side, face, feet, light;

	public BehemothFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
		super(WeaponType.BEHEMOTH, target, dir, seed, power, caster);
		this.impact = type.impactTick;
		this.dh = dirH();
		this.side = Layouts.side(dh);
		this.face = dh.scale(-1);
		Vec3 f = Layouts.behemothPos(target, dh);
		this.feet = new Vec3(f.x, ground(f.x, f.z, target.y), f.z);
		this.light = face.scale(0.55).add(side.scale(0.35)).add(0, 0.7, 0).normalize();
	}

	/** 0 in the rift, 1 standing on the plain. */
	private float out(float t) {
		// Rises over OPEN..OUT and falls over GONE-52..GONE-10, for example 260..302 ticks, so it
		// is back in the rift before the portal shuts.
		return smooth(ramp(t, OPEN, OUT)) * (1 - smooth(ramp(t, GONE - 52, GONE - 10)));
	}

	/** BURN: where the beam hits the ground at time t. */
	private Vec3 burn(float t) {
		Vec3 b = Layouts.behemothBeam(target, dh, t, power);
		return new Vec3(b.x, ground(b.x, b.z, target.y), b.z);
	}

	/** The firing window, in one definition so the shakes, the flashes, the
	 *  pose and the beam always agree about when it is firing. */
	private boolean firing(float t) {
		// Inclusive at both ends, so the beam is on for 111 ticks, from impact through impact+110.
		return t >= impact && t <= impact + 110;
	}

	@Override protected void onTick(int t) {
		// Footfalls while it wades out, and a stomp before it fires.
		if (t > OPEN && t < OUT && t % 14 == 0) FxManager.shake(2.2F, feet);
		// The stomp comes 46 ticks before impact, at the peak of the jaw roar
		// (impact-54..impact-46).
		if (t == impact - 46) FxManager.shake(3.0F, feet);

		if (firing(t)) {
			// A faint steady flash for as long as the beam is on.
			FxManager.flash(0.10F, 0xA8E4FF, target);
			// Every third tick, centred on the moving burn point so the shake follows the beam.
			if (t % 3 == 0) FxManager.shake(1.4F, burn(t));
		}
		// The strong flash is drawn only once, on top of the steady flash that the same tick
		// draws.
		if (t == impact) FxManager.flash(0.7F, 0xD8F4FF, target);
	}

	@Override public String caption(float t) {
		if (t < OPEN) return "caption.astralordnance.rift_opening";
		// Switches to charging 40 ticks before impact, when the plates start lighting.
		if (t < impact - 40) return "caption.astralordnance.arriving";
		if (t < impact) return "caption.astralordnance.charging";
		if (firing(t)) return "caption.astralordnance.firing";
		return "caption.astralordnance.gone";
	}

	/** The volley fills the frame, which needs a camera that isn't overhead. */
	@Override public CameraShot camera(float t) {
		if (t < 10) return null;   // the rift is the point up to here
		Vec3 pos = clearOfGround(target.add(dh.scale(-78)).add(side.scale(56)).add(0, 30, 0), 8);
		// Pan partway toward the burn point while it fires.
		Vec3 head = feet.add(0, 52 * power, 0);
		// Closes over impact-10..impact+14 and opens again after the window ends, so the pan stays
		// inside the firing stretch.
		float cutBack = smooth(ramp(t, impact - 10, impact + 14))
				* (1 - smooth(ramp(t, impact + 110, impact + 110 + 20)));
		// At full cutBack the aim sits 42% of the way from head height to the burn point.
		Vec3 aim = head.add(burn(t).subtract(head).scale(0.42 * cutBack));
		return CameraShot.look(pos, aim, filmBlend(t, 10, 14, 15));
	}

	@Override
	public void render(Draw d, float t) {
		int c = type.color;
		final double k = K * power;
		// ---- the rift it comes through ----
		float riftOpen = smooth(ramp(t, 0, OPEN)) * (1 - smooth(ramp(t, GONE - 14, GONE + 14)));
		Vec3 riftAt = feet.add(dh.scale(46)).add(0, 58 * power, 0);
		d.portal(riftAt, face, 64 * power * riftOpen, t, c);

		float o = out(t);
		// The marker is still drawn when the creature is hidden, so the path shows before it
		// arrives.
		if (o < 0.02F || riftOpen < 0.15F) { marker(d, t, c); return; }

		// It wades forward — it does not slide. Creatures walk.
		Vec3 at = feet.add(dh.scale(52 * (1 - o)));

		// It turns toward the burn point before firing, and back after.
		float turn = smooth(ramp(t, impact - 36, impact - 10))
				* (1 - smooth(ramp(t, impact + 110 + 8, impact + 110 + 36)));
		// The heading follows the burn point as the beam moves.
		boolean fire = firing(t);
		Vec3 burn = burn(t);
		// Points from the burn point back to the creature, the same sense as face (-dh).
		Vec3 toTarget = new Vec3(at.x - burn.x, 0, at.z - burn.z).normalize();
		double a0 = Math.atan2(face.z, face.x);
		double a1 = Math.atan2(toTarget.z, toTarget.x);
		double da = a1 - a0;
		while (da <= -Math.PI) da += Math.PI * 2;
		while (da > Math.PI) da -= Math.PI * 2;
		double yaw = a0 + da * turn;
		BoxModel.Placement p = new BoxModel.Placement(at, new Vec3(Math.cos(yaw), 0, Math.sin(yaw)), Draw.UP, k);

		// Walking step while it wades out, a planted turn at the end.
		double swing = o < 0.98F ? Math.sin((1 - o) * 9) * 20 : Math.sin(turn * Math.PI * 3) * 6;
		// The roar: head up and jaw open shortly before it fires.
		float jaw = smooth(ramp(t, impact - 54, impact - 46)) * (1 - smooth(ramp(t, impact - 38, impact - 30)));
		// A small hip judder only while firing, since the beam leaves from the hips.
		double chomp = fire ? 1.5 * Math.sin(t * 2.1) : 0;

		BoxModel.Pose pose = name -> switch (name) {
			case "head" -> new Vec3(12 * jaw, 44 * turn, 0);
			case "neck" -> new Vec3(14 * turn + 16 * jaw, 50 * turn, 0);
			case "chest" -> new Vec3(-10 * turn + 8 * jaw, 0, 0);
			// The jaw holds open while firing and drops with the roar otherwise.
			case "jaw" -> new Vec3(fire ? -16 : -26 * jaw - 3, 0, 0);
			case "hips" -> new Vec3(-24 * turn + chomp, 0, 0);
			case "tail1" -> new Vec3(-44 * turn, 7 * Math.sin(t * 0.07) * (1 - turn), 0);
			case "tail2" -> new Vec3(-24 * turn, 9 * Math.sin(t * 0.07 - 0.6) * (1 - turn), 0);
			case "tail3" -> new Vec3(-12 * turn, 11 * Math.sin(t * 0.07 - 1.2), 0);
			case "tail4" -> new Vec3(0, 12 * Math.sin(t * 0.07 - 1.8), 0);
			case "tail5" -> new Vec3(0, 13 * Math.sin(t * 0.07 - 2.4), 0);
			case "leg_l" -> new Vec3(swing, 0, 0);
			case "leg_r" -> new Vec3(-swing, 0, 0);
			case "arm_l", "arm_r" -> new Vec3(fire ? 22 : 6 * Math.sin(t * 0.07), 0, 0);
			// A null rotation leaves any other bone at rest.
			default -> null;
		};
		model.render(d, p, light, pose);
		// Its footprint.
		d.shadow(new Vec3(at.x, ground(at.x, at.z, target.y), at.z), 34 * power * o, 0.45F * o);

		// ---- the back plates ----
		// They charge tail to head before it fires.
		d.begin(Draw.Mode.ADD, true);
		float release = 1 - smooth(ramp(t, impact + 110, impact + 110 + 30));
		for (int i = 0; i < PLATE_BONE.length; i++) {
			// Each plate takes 6 ticks to light and starts 2.2 ticks after the one before it.
			// Plate 16 starts at impact-4.8, so the whole back is lit by impact+1.2.
			float lit = ramp(t, impact - 40 + i * 2.2F, impact - 34 + i * 2.2F) * release;
			if (lit <= 0) continue;
			float pulse = fire ? 0.8F + 0.2F * (float) Math.sin(t * 1.9 + i) : 1;
			Vec3 s = model.point(PLATE_BONE[i], new Vec3(PLATE_AT[i][0], PLATE_AT[i][1], PLATE_AT[i][2]), p, pose);
			d.glow(s, (0.55 + i * 0.02) * k, c, 0.7F * lit * pulse);
			d.glow(s, 0.22 * k, 0xFFFFFF, 0.8F * lit * pulse);
		}
		// Eyes
		for (int eye = -1; eye <= 1; eye += 2)
			d.glow(model.point("head", new Vec3(eye * 10.4, 125, -22), p, pose), 0.2 * k, 0xFFC446, 0.9F);

		// ---- the beam, from the vent to the burn point ----
		Vec3 mouth = model.point("hips", new Vec3(0, 38, 24), p, pose);
		// Climbs over the last 14 ticks and is drawn only before impact, because from then on the
		// beam glow replaces it.
		float charge = ramp(t, impact - 14, impact);
		if (charge > 0 && t < impact) {
			// Charge gathering at the vent just before it fires.
			d.glow(mouth, (1 + charge * 4) * power, c, charge);
			d.glow(mouth, (0.5 + charge * 1.6) * power, 0xFFFFFF, charge);
		}
		float die = fire ? 0.85F + 0.15F * (float) Math.sin(t * 2.3) : 1;
		if (fire) {
			d.tube(mouth, burn, 2.2 * power, 4.6 * power, 18, c, 0.5F * die, 0.35F);
			d.tube(mouth, burn, 1.1 * power, 2.4 * power, 14, 0xD8F4FF, 0.8F * die, 0.5F);
			d.tube(mouth, burn, 0.45 * power, 1.0 * power, 10, 0xFFFFFF, 1, 0.8F);
			d.glow(mouth, 7 * power, c, 0.9F);
			// Expanding rings running out along the beam.
			for (int w = 0; w < 3; w++) {
				// Three rings a third of a cycle apart; each one travels out over about 11 ticks
				// (1/0.09).
				double f = (t * 0.09 + w / 3.0) % 1;
				Vec3 along = burn.subtract(mouth).normalize();
				d.disc(mouth.add(along.scale(4 + f * 26 * power)), along,
						(3 + f * 7) * power, (3.6 + f * 8) * power,
						0xD8F4FF, 0.6F * (float) (1 - f), 0);
			}
			// What the beam is doing to the plain.
			d.glow(burn.add(0, 2, 0), 16 * power, c, 0.8F * die);
			d.glow(burn.add(0, 2, 0), 7 * power, 0xFFFFFF, 0.9F);
			d.disc(burn.add(0, 0.6, 0), Draw.UP, 0, 10 * power, 0xD8F4FF, 0.8F, 0);
			embers(d, burn, (t * 5) % 18, 18, 9 * power, c);
			// The scar it leaves as it moves.
			for (int back = 4; back <= 40; back += 4) {
				// Stops at scar points from before the beam started, so no scar is drawn ahead of
				// the firing path.
				if (t - back < impact) break;
				Vec3 old = burn(t - back);
				d.disc(old.add(0, 0.7, 0), Draw.UP, 0, 6 * power, 0xFF8A3C, 0.5F * (1 - back / 44F), 0);
			}
		}
		d.end();
		marker(d, t, c);
	}

	/** Before it fires: the path the beam will sweep, drawn on the ground. */
	private void marker(Draw d, float t, int c) {
		// Shown only until impact, and traced at 22 steps along the firing window.
		if (t >= impact) return;
		d.begin(Draw.Mode.ADD, true);
		float pulse = 0.5F + 0.5F * (float) Math.sin(t * 0.5);
		Vec3 prev = null;
		for (int i = 0; i <= 22; i++) {
			Vec3 s = burn(impact + 110.0F * i / 22).add(0, 0.8, 0);
			if (prev != null) d.tube(prev, s, 0.5, 0.5, 5, c, 0.2F + 0.4F * pulse, 0.2F + 0.4F * pulse);
			prev = s;
		}
		d.end();
	}
}
