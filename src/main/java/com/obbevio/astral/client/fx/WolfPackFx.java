package com.obbevio.astral.client.fx;

import com.obbevio.astral.Layouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.StrikeFx;

import net.minecraft.world.phys.Vec3;

/** Wolf pack strike: 24 wolves fall from the sky in staggered groups and burst where they land. */
public class WolfPackFx extends StrikeFx {
	private static final int FIRE = 0xFF8A3A;
	private final int land = type.impactTick;
	private final Vec3 dh = dirH();
	private final Vec3 side = Layouts.side(dh);
	private final Vec3 light = keyLight();

	public WolfPackFx(Vec3 target, Vec3 dir, long seed, float power, boolean localCaster) {
		super(WeaponType.WOLF_PACK, target, dir, seed, power, localCaster);
	}

	private Vec3 spot(int i) {
		Vec3 p = Layouts.wolfSpot(target, seed, i, power);
		return new Vec3(p.x, ground(p.x, p.z, target.y), p.z);
	}

	/** Landings are staggered in six groups, two ticks apart. */
	private int landsAt(int i) {
		// Group i % 6 lands 0 to 10 ticks after land, four wolves per group; the shake window of
		// 12 ticks covers the last group.
		return land + (i % 6) * 2;
	}

	@Override
	protected void onTick(int age) {
		if (age >= land && age < land + 12 && age % 2 == 0) {
			FxManager.shake(3.0f, target);
		}
	}

	@Override
	public String caption(float age) {
		if (age < land) {
			return "caption.astralordnance.inbound";
		}
		return "caption.astralordnance.impact";
	}

	@Override
	public CameraShot camera(float age) {
		if (age < 10) {
			return null;
		}
		Vec3 eye = clearOfGround(target.add(dh.scale(-48 * power)).add(side.scale(16)).add(0, 16, 0), 4);
		// The look point sinks from 52 to 2 blocks above the target over the 30 ticks before
		// landing.
		float down = smooth(ramp(age, land - 30, land));
		return CameraShot.look(eye, target.add(0, 50 * (1 - down) + 2, 0), filmBlend(age, 10, 14, 15));
	}

	@Override
	public void render(Draw d, float age) {
		d.begin(Draw.Mode.ADD, true);
		for (int i = 0; i < 24; i++) {
			Vec3 spot = spot(i);
			int at = landsAt(i);
			// Each wolf falls during the 30 ticks before its own landing; the trail is drawn only
			// strictly inside that span.
			float f = ramp(age, at - 30, at);
			if (f > 0 && f < 1) {
				// each wolf falls from the sky along a fiery trail
				Vec3 sky = spot.add(dh.scale(-30)).add(0, 110 * power, 0);
				// Squaring f makes the fall speed up: halfway through the time it has covered a
				// quarter of the path.
				Vec3 pos = Sky.lerp(sky, spot, f * f);
				Sky.trail(d, pos, sky.subtract(spot), 2.4 * power, 34 * power, FIRE, 1.0f);
			}
			// the impact: each landing punches its own small shockwave and flash
			float dt = age - at;
			shockwave(d, spot, dt, 20, 9 * power, 0xFFFFFF);
			// The flash is dark before landing and fades out over 8 ticks after it.
			d.glow(spot.add(0, 1.0, 0), 4 * power * (1 - ramp(dt, 0, 8)), 0xFFE2A0, dt >= 0 ? (1 - ramp(dt, 0, 8)) : 0);
		}
		if (age < land) {
			float breathe = 0.5f + 0.5f * (float) Math.sin(age * 0.5);
			d.disc(target.add(0, 0.5, 0), Draw.UP, 15 * power, 16 * power, FIRE, 0, 0.25f + 0.35f * breathe);
		}
		d.end();
		// dust bursts where the wolves land
		for (int i = 0; i < 24; i++) {
			// Each burst is timed from that wolf's own landing tick.
			Toon.burst(d, spot(i), age - landsAt(i), 40, 2.2 * power, 5, Toon.DUST, light, seed + i);
		}
	}
}
