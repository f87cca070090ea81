package com.obbevio.astral.client.fx;

import com.obbevio.astral.AstralSounds;
import com.obbevio.astral.Layouts;
import com.obbevio.astral.StarLayouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.StrikeFx;

import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

/** Galaxy strike: a spiral galaxy forms overhead under a night dome,
 *  winds up and collapses into a point, which falls onto the target
 *  and bursts into rays, fireballs, shockwaves and flung stars. */
public class GalaxyFx extends StrikeFx
{
	/**
	 * Palette of the gas clouds around the impact.
	 */
	private static final int[] GAS = GalaxyDisc.GAS;
	/** Palette of the burst. */
	private static final int[] BURST = GalaxyDisc.BURST;

	private final int impact = type.impactTick;
	private final Vec3 core;
	/** Normal of the galaxy disc and the two axes in its plane. */
	private final Vec3 n, u, v;
	private final Vec3 dh = dirH();
	private final Vec3 side = Layouts.side(dh);
	private final double radius;
	private final GalaxyDisc g;

	public GalaxyFx(Vec3 target, Vec3 aim, long seed, float power, boolean emitter)
	{
		super(WeaponType.GALAXY, target, aim, seed, power, emitter);
		core = StarLayouts.galaxyCore(target, power);
		radius = 105 * power;
		// The disc normal leans against the horizontal aim and downward, so the disc's face turns
		// towards the camera, which sits behind the target along -dh and below the core.
		n = dh.scale(-0.62).add(0, -0.78, 0).normalize();
		Vec3[] basis = Draw.basis(n);
		u = basis[0];
		v = basis[1];
		g = new GalaxyDisc(seed, core, n, radius, power);
	}

	/** Spin angle of the disc: a slow drift, a cubic wind-up between
	 *  ticks 70 and 162, then a steady fast spin after 162. */
	private double phase(float t)
	{
		float beat = ramp(t, 70, 162);
		// Must equal 162 - 70, the length of the wind-up ramp.
		double span = 92;
		// The cubic term integrates a spin rate of 0.16·beat² over the 92-tick span. At tick 162
		// it reaches 0.16·92/3 ≈ 4.91 rad with a rate of 0.16 per tick, which the linear term then
		// continues without a jump in angle or speed.
		double base = 0.16 * span * beat * beat * beat / 3 + (t > 162 ? (t - 162) * 0.16 : 0);
		return t * 0.006 + base;
	}

	/** Smoothstep from 0 at tick 130 to 1 at tick 162. */
	private float collapse(float t)
	{
		float c = ramp(t, 130, 162);
		return c * c * (3 - 2 * c);
	}

	/** Opacity of the night sky: fades in early, fades out after impact. */
	private float cosmos(float t)
	{
		float born = smooth(ramp(t, 4, 40));
		float gone = 1 - smooth(ramp(t, impact + 80, impact + 150));
		return born * gone;
	}

	/** Position of the falling point, from the core down to the target. */
	private Vec3 point(float t)
	{
		float rise = ramp(t, 162, impact);
		// Squaring the ramp makes the point leave the core slowly and speed up towards the target.
		return Sky.lerp(core, target.add(0, 1, 0), rise * rise);
	}

	@Override
	protected void onTick(int age)
	{
		// Shake strength grows from 0.6 to 2.8 during the wind-up, once every 6 ticks.
		if (age > 70 && age < 162 && age % 6 == 0) FxManager.shake(0.6f + 2.2f * ramp(age, 70, 162), target);
		if (age == 20) filmSound(AstralSounds.COSMIC_DRONE, 0.8f, 1.0f);
		filmCharge(age, 70, 162);
		if (age == 130) filmSound(SoundEvents.END_PORTAL_SPAWN, 0.6f, 1.0f);
		if (age == 162)
		{
			FxManager.flash(0.7f, 0xFFF4E0, core);
			filmSound(AstralSounds.COMET_PASS, 1.2f, 1.0f);
		}
		if (age == impact)
		{
			FxManager.flash(1f, 0xFFFFFF, target);
			FxManager.shake(12f, target);
			filmShot();
		}
		// Two follow-up flashes after the impact, then a fading rumble.
		if (age == impact + 6) FxManager.flash(0.6f, 0xFF7AE0, target);
		if (age == impact + 12) FxManager.flash(0.5f, 0x7FE8FF, target);
		if (age > impact && age < impact + 50 && age % 4 == 0)
			FxManager.shake(3.5f * (1f - ramp(age, impact, impact + 50)), target);
	}

	@Override
	public String caption(float t)
	{
		if (t < 70) return "caption.astralordnance.arriving";
		if (t < 130) return "caption.astralordnance.charging";
		if (t < 162) return "caption.astralordnance.collapse";
		if (t < impact) return "caption.astralordnance.inbound";
		return "caption.astralordnance.impact";
	}

	@Override
	public CameraShot camera(float t)
	{
		if (t < 6) return null;
		// Behind and beside the target, pushing in and rising while
		// looking up at the galaxy core.
		float gaze = smooth(ramp(t, 10, 162));
		double look = 230 * power - 70 * power * gaze;
		Vec3 station = target.add(dh.scale(-look))
			.add(side.scale((70 - 30 * gaze) * power)).add(0, 14 + 20 * gaze, 0);
		Vec3 at = core.add(0, -10, 0);
		// Follow the falling point down towards the target.
		float level = smooth(ramp(t, 160, impact + 4));
		at = Sky.lerp(at, target.add(0, 30, 0), level);
		// After impact, pull back to a wide shot and slowly tilt up.
		float fall = smooth(ramp(t, impact - 4, impact + 36));
		station = Sky.lerp(station, target.add(dh.scale(-260 * power)).add(side.scale(-90 * power)).add(0, 60, 0), fall);
		at = Sky.lerp(at, target.add(0, 60 + 40 * ramp(t, impact + 70, filmEnd()), 0), fall);
		return CameraShot.look(clearOfGround(station, 8), at, filmBlend(t, 6, 14, 20));
	}

	@Override
	public void render(Draw draw, float t)
	{
		float sky = cosmos(t);
		if (sky > 0.01f) sky(draw, t, sky);
		// The disc is kept for two ticks past impact so it overlaps the start of the burst.
		if (t < impact + 2) galaxy(draw, t);
		// From tick 162 until impact, burst draws the falling point; after impact it draws the
		// explosion.
		if (t >= 162) burst(draw, t);
	}

	private void sky(Draw draw, float t, float o)
	{
		// A dark dome around the camera, most opaque at the top and
		// fading out towards its lower edge.
		Vec3 eye = draw.cam;
		double d = 520;
		draw.begin(Draw.Mode.ALPHA, true);
		int rings = 14, segs = 32;
		for (int i = 0; i < rings; i++)
		{
			// Rings span 0.55π from the top, a little past the horizon: 14 rings × 32 segments
			// gives 448 quads.
			double a0 = Math.PI * 0.55 * i / rings, a1 = Math.PI * 0.55 * (i + 1) / rings;
			float fa0 = o * (0.97f - 0.45f * smooth((float) (a0 / (Math.PI * 0.55)))), fa1 = o * (0.97f - 0.45f * smooth((float) (a1 / (Math.PI * 0.55))));
			// The outermost edge is forced to zero alpha so the dome has no visible rim.
			if (i == rings - 1) fa1 = 0;
			for (int j = 0; j < segs; j++)
			{
				double b0 = Math.PI * 2 * j / segs, b1 = Math.PI * 2 * (j + 1) / segs;
				draw.quad(GalaxyDisc.dome(eye, d, a0, b0), GalaxyDisc.dome(eye, d, a0, b1),
					GalaxyDisc.dome(eye, d, a1, b1), GalaxyDisc.dome(eye, d, a1, b0),
					0x07051A, fa0, fa0, fa1, fa1);
			}
		}
		draw.end();
		GalaxyDisc.starrySky(draw, seed, t, o, d);
	}

	private void galaxy(Draw draw, float t)
	{
		float c = collapse(t);
		float grown = smooth(ramp(t, 10, 70));
		// Drops from 1 to 0 over ticks 160–163, just before the disc goes.
		float folded = 1 - ramp(t, 160, 163);
		g.draw(draw, t, phase(t), c, grown, folded);
	}

	private void burst(Draw draw, float t)
	{
		float s = t - impact;
		draw.begin(Draw.Mode.ADD, true);
		if (s < 0)
		{
			// The collapsed galaxy falling as a glowing point with a trail.
			Vec3 head = point(t);
			Vec3 drawn = core.subtract(head);
			Sky.trail(draw, head, drawn, 5f * power, Math.min(drawn.length(), 130 * power), 0xFFB8F0, 1f);
			for (int s2 = 0; s2 < 5; s2++)
				draw.tube(head.add(u.scale(Math.cos(t * 0.9 + s2 * 1.26) * 5 * power)).add(v.scale(Math.sin(t * 0.9 + s2 * 1.26) * 5 * power)), head.add(u.scale(Math.cos(t * 0.9 + s2 * 1.26) * 5 * power)).add(v.scale(Math.sin(t * 0.9 + s2 * 1.26) * 5 * power)).add(drawn.normalize().scale(90 * power)), 1.4 * power, 0.05, 5, BURST[s2], 0.8f, 0f);
			draw.glow(head, 16 * power, 0xFFFFFF, 1f);
			draw.glow(head, 40 * power, 0xFFB0F0, 0.5f);
			// The core glow shrinks to nothing by tick 170.
			draw.glow(core, radius * 0.25 * (1 - ramp(t, 162, 170)), 0xFFFFFF, 1f);
			draw.end();
			return;
		}
		double r = 34 * power;
		// Rebuilt each frame from a fixed seed with four draws per ray and no skips, so every
		// frame gets the same rays.
		Random rnd = new Random(seed + 99);
		float squeeze = 1 - ramp(s, 10, 70);
		// Rays shooting upward and outward from the impact point.
		for (int i = 0; i < 56; i++)
		{
			double ph = rnd.nextDouble() * Math.PI * 2, pl = 0.05 + rnd.nextDouble() * 1.1;
			Vec3 dir = new Vec3(Math.cos(ph), pl, Math.sin(ph)).normalize();
			// Each ray reaches full length after 14 to 19 ticks, staggered by i % 6.
			double len = (120 + rnd.nextDouble() * 220) * power * smooth(ramp(s, 0, 14 + i % 6));
			int seedC = BURST[i % BURST.length];
			Vec3 a = target.add(0, 2, 0);
			draw.tube(a, a.add(dir.scale(len)), 2.5 * power, 0.1, 6, seedC, 0.7f * squeeze, 0f);
		}
		// The five fireballs start 0, 3, 7, 12 and 18 ticks after impact.
		fireball(draw, target.add(0, 6, 0), s, 30, r * 1.6, 0xFFFFFF);
		fireball(draw, target.add(0, 10, 0), s - 3, 44, r * 2.4, 0xFF5AD2);
		fireball(draw, target.add(0, 14, 0), s - 7, 50, r * 2.8, 0x7FE8FF);
		fireball(draw, target.add(0, 8, 0), s - 12, 54, r * 2.2, 0xFFD27A);
		fireball(draw, target.add(0, 20, 0), s - 18, 60, r * 3.0, 0xA070FF);
		for (int k = 0; k < 6; k++)
			shockwave(draw, target, s - k * 5, 60 + k * 6, r * (6 + k * 1.4), BURST[k]);
		float ax = ramp(s, 0, 50);
		draw.tube(target, target.add(0, 30 + 40 * ax, 0), r * (1 + 3 * ax), r * (1.1 + 3.2 * ax), 48, 0xC890FF, 0.45f * (1 - ax), 0f);
		float hz = ramp(s, 6, 80);
		draw.disc(target.add(0, r * 2 + 50 * hz, 0), Draw.UP, r * (2 + 5 * hz), r * (2.3 + 5.6 * hz), 0xFFFFFF, 0.6f * (1 - hz), 0f);
		// Every third star of the disc flung outward from the impact,
		// recoloured with the burst palette.
		float fling = 1 - ramp(s, 20, 110);
		if (fling > 0)
			for (int i = 0; i < 2600; i += 3)
			{
				double ph = g.sa[i] * 3.1, pl = (g.sr[i] - 0.4) * 2.2;
				// The absolute sine plus 0.1 keeps every direction pointing upward.
				Vec3 dir = new Vec3(Math.cos(ph) * Math.cos(pl), Math.abs(Math.sin(pl)) + 0.1, Math.sin(ph) * Math.cos(pl)).normalize();
				// Eases out: at s = 45 the factor is 1 - 0.5^2.5 ≈ 0.82, and it reaches 1 at s =
				// 90.
				double spread = (20 + g.sr[i] * 260) * power * (1 - Math.pow(1 - ramp(s, 0, 90), 2.5));
				GalaxyDisc.star(draw, target.add(0, 8, 0).add(dir.scale(spread)), g.ss[i] * 1.4 * power, BURST[i % BURST.length], fling);
			}
		// Gas clouds around the impact that swell and fade.
		float spill = smooth(ramp(s, 10, 40)) * (1 - smooth(ramp(s, 100, 190)));
		for (int i = 0; i < 10; i++)
		{
			double ph = i * 0.63 + 0.2;
			double rr = r * (2.5 + i % 3 * 1.8);
			Vec3 at = target.add(Math.cos(ph) * rr, 25 + i % 4 * 18, Math.sin(ph) * rr);
			draw.glow(at, r * (1.6 + i % 2), GAS[i % GAS.length], 0.3f * spill);
		}
		draw.glow(target.add(0, 2, 0), r * 1.2, 0xFF9AF0, 0.5f * (1 - ramp(s, 40, 200)));
		draw.end();
	}
}
