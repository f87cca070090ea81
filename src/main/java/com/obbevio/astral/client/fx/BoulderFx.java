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

/** Boulderback: a boulder falls onto the first strike point, bounces on through four more strikes,
 *  then rolls away into the distance. */
public class BoulderFx extends StrikeFx {
    private static final int[] EARTH = {0x8A5A3C, 0x7D7D7D, 0x5E9D34, 0x6A6A6A};

    private final int impact, last;
    private final double k, radius;
    private final Vec3 dh, side, light;
    private final Vec3[] spots = new Vec3[5];

    /**
     * Looked up once per instance; the same model is reused for every frame of this strike.
     */
    private final BoxModel model = BoxModels.get("boulder");

    public BoulderFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.BOULDERBACK, target, dir, seed, power, caster);
        this.impact = type.impactTick;
        this.last = Layouts.bounceTick(impact, 4);   // the final bounce
        this.dh = dirH(); this.side = Layouts.side(dh);
        this.light = keyLight();
        // Boulder scale. At power 1, k is 14 and the radius is 9.5 * 14 / 16, about 8.3 blocks.
        this.k = 14 * power;
        this.radius = 9.5 * k / 16.0;               // pre-squash; squash happens in render()
    }

    /** Ground point of strike i, computed lazily. */
    private Vec3 spot(int i) {
        // Each spot is filled on first use and then kept, so the ground lookup runs at most once
        // per strike point.
        if (spots[i] == null) {
            Vec3 s = Layouts.bounceAt(target, dh, i, power);
            spots[i] = new Vec3(s.x, ground(s.x, s.z, target.y), s.z);
        }
        return spots[i];
    }

    /** Ball centre at a tick: the fall, then an arc per bounce toward the next spot, then the roll away. */
    private Vec3 ball(float time) {
        Vec3 up = new Vec3(0, radius, 0);
        if (time < impact) {                         // the fall
            float t = ramp(time, 0, impact);
            Vec3 from = spot(0).add(dh.scale(-90)).add(0, 190, 0);
            // The sine term dips the straight line by up to 40 blocks at mid-fall, so the drop
            // curves instead of sliding. It is zero at both ends, so the fall still lands exactly
            // on spot 0.
            return Sky.lerp(from, spot(0), t).add(0, -40 * Math.sin(t * Math.PI), 0).add(up);
        }
        if (time >= last) {                          // the roll away
            float t = (time - last) / 60f;
            // The roll takes 60 ticks per unit of t. The height term 150t(1.25 - t) peaks near t =
            // 0.62 and is back to zero at t = 1.25, so the boulder lifts off once and comes down
            // again as it leaves.
            return spot(4).add(dh.scale(t * 230)).add(0, 150 * t * (1.25 - t), 0).add(up);
        }
        // Bounces are taken as 22 ticks apart. Below the final bounce i stays at most 3, so spot(i
        // + 1) never indexes past spots[4].
        int i = (int) ((time - impact) / 22f);       // which bounce
        float t = (time - Layouts.bounceTick(impact, i)) / 22f;
        // The hop height is 30 * power * 4t(1 - t), so the arc peaks at 30 * power at mid-bounce
        // and is zero at both spots.
        return Sky.lerp(spot(i), spot(i + 1), t).add(0, 30 * power * 4 * t * (1 - t), 0).add(up);
    }

    @Override
    protected void onTick(int age) {
        for (int i = 0; i < 5; i++) {
            if (age == Layouts.bounceTick(impact, i)) {
                FxManager.flash(0.25f, 0xFFE2B0, spot(i));
                // The middle strike (i == 2) shakes harder, matching its larger marks and effects
                // in render().
                FxManager.shake(i == 2 ? 8 : 6, spot(i));
            }
        }
    }

    @Override
    public String caption(float time) {
        if (time < impact) return "caption.astralordnance.inbound";
        if (time < last) return "caption.astralordnance.impact";
        return "caption.astralordnance.gone";
    }

    @Override
    public CameraShot camera(float time) {
        if (time < 10) return null;
        Vec3 station = target.add(side.scale(96)).add(dh.scale(-16)).add(0, 30, 0);
        station = clearOfGround(station, 8);
        // Time is clamped so the aim freezes 26 ticks into the roll instead of chasing the boulder
        // out of frame.
        Vec3 front = ball(Math.min(time, last + 26));
        // Aim follows the ball, capped in height, and stops following shortly after it rolls away.
        Vec3 aim = new Vec3(front.x, Math.min(front.y, target.y + 46), front.z);
        return CameraShot.look(station, aim, filmBlend(time, 10, 14, 15));
    }

    @Override
    public void render(Draw d, float time) {
        int c = type.color;
        Vec3 ball = ball(time);

        // ---- the boulder itself: rolls about the horizontal axis across its travel, squashes on
        //      every bounce, casts a shadow while it is low enough.
        if (time < last + 62) {
            double a = time * 0.36;                  // roll angle
            // fwd and up are built from the same angle a, so they stay perpendicular while
            // rotating about the side axis.
            Vec3 fwd = dh.scale(Math.cos(a)).add(new Vec3(0, -Math.sin(a), 0));
            Vec3 up = dh.scale(Math.sin(a)).add(new Vec3(0, Math.cos(a), 0));
            float squash = 0;
            for (int i = 0; i < 5; i++) {
                float t = time - Layouts.bounceTick(impact, i);
                // Each bounce squashes the boulder for 5 ticks, peaking at 12% mid-way. Later
                // bounces overwrite earlier ones, but their windows never overlap.
                if (t >= 0 && t < 5) squash = (float) Math.sin(t / 5 * Math.PI) * 0.12f;
            }
            // The scale pivots on the contact point below the centre, so the squash flattens the
            // boulder against the ground instead of about its middle.
            d.pushScale(ball.add(0, -radius, 0), 1 - squash);
            model.render(d, new BoxModel.Placement(ball, fwd, up, radius * 16 / 20),
                            light, BoxModel.Pose.REST);
            d.popScale();
            double air = ball.y - radius - target.y;
            // The shadow shrinks and fades with height. At air 0 its radius is 1.1 * radius and
            // its alpha 0.45. It is skipped from 80 blocks up, where the alpha would be about
            // 0.09.
            if (air < 80) d.shadow(new Vec3(ball.x, target.y, ball.z), radius * (1.1 - air / 160), (float) (0.45 - air / 220));
        }

        // ---- rubble thrown up at every strike
        d.begin(Draw.Mode.SOLID, true);
        for (int i = 0; i < 5; i++) {
            float t = time - Layouts.bounceTick(impact, i);
            // Rubble for every strike is submitted every frame. Each call gets the time since its
            // own bounce and its own seed, so bursts before or after their moment are left to
            // Sky.rubble.
            Sky.rubble(d, spot(i), t, 44, 22, 46 * power, 0.9 * power, EARTH, light, seed + i);
        }
        d.end();

        d.begin(Draw.Mode.ADD, true);
        if (time < impact) {                         // pulsing marks at every strike point
            float lock = 0.5f + 0.5f * (float) Math.sin(time * 0.5);
            for (int i = 0; i < 5; i++) {
                double r = (i == 2 ? 13 : 9) * power;
                d.disc(spot(i).add(0, 0.5, 0), Draw.UP, r - 0.8, r, c, 0f, 0.2f + 0.35f * lock);
            }
            Sky.trail(d, ball, ball.subtract(ball(time + 0.5f)), radius * 0.7,
                      60 * power, 0xFFB45A, ramp(time, 6, 30));
        }
        for (int i = 0; i < 5; i++) {
            float t = time - Layouts.bounceTick(impact, i);
            if (t < 0) continue;
            double r = (i == 2 ? 13 : 9) * power;
            fireball(d, spot(i), t, 16, r * 1.6, 0xFFE2B0);
            shockwave(d, spot(i), t, 26, r * 6, 0xFFFFFF);
            shockwave(d, spot(i), t - 5, 30, r * 5, c);
            float h = ramp(t, 0, 24);                // the dust column
            d.tube(spot(i), spot(i).add(0, 10 + 8 * h, 0), r * (1 + 1.6 * h),
                   r * (1.2 + 1.9 * h), 28, 0x8E8478, 0.4f * (1 - h), 0);
        }
        d.end();
    }
}
