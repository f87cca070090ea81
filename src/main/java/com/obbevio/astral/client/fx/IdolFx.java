package com.obbevio.astral.client.fx;

import com.obbevio.astral.Layouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.BoxModel;
import com.obbevio.astral.client.BoxModels;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.StrikeFx;

import java.util.Random;

import net.minecraft.world.phys.Vec3;

/**
 * The stone idol. It rises out of the ground beside the target,
 * opens its eyes at impact and sweeps two beams over the area,
 * turning its head to follow the gaze point, then sinks back into
 * the earth and is gone.
 */
public class IdolFx extends StrikeFx {

    private static final int SINK = 258;
    private static final int GONE = 300;
    private static final double K = 8.0;

    private final BoxModel model = BoxModels.get("idol");
    private final int impact = type.impactTick;

    /**
     * Built in field initialisers, which run after the super constructor, so dirH() and type
     * already hold this strike's values here.
     */
    private final Vec3 dh = dirH();
    private final Vec3 side = Layouts.side(dh);
    /**
     * The idol faces back along the horizontal direction, toward where the strike came from.
     */
    private final Vec3 f = dh.scale(-1);
    private final Vec3 foot;
    private final Vec3 light;
    private final double s;

    public IdolFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.STONE_IDOL, target, dir, seed, power, caster);
        Vec3 base = Layouts.idolPos(target, dh);
        // Snapped to the ground height at the idol's spot, with target.y passed as the fallback
        // height.
        foot = new Vec3(base.x, ground(base.x, base.z, target.y), base.z);
        this.s = power;
        // key light from the front, a little to the side and above
        light = f.scale(0.55).add(side.scale(0.4)).add(0.0, 0.7, 0.0).normalize();
    }

    /** The eased emergence: rises up until impact, sinks back near the end. */
    private float rise(float t) {
        float up = smooth(ramp(t, 20f, impact));
        float down = smooth(ramp(t, SINK, GONE));
        // Zero before tick 20, eased to 1 by impact, held at 1 until SINK, then eased back to 0 by
        // GONE, so the idol is fully up only between impact and SINK.
        return up * (1f - down);
    }

    @Override
    protected void onTick(int age) {
        // Light rumble every fourth tick while it climbs, from tick 24 up to the tick before
        // impact.
        if (age > 20 && age < impact && age % 4 == 0) FxManager.shake(1.4f, foot);
        if (age == impact) FxManager.flash(0.5f, 0xE8E0C8, target);
    }

    @Override
    public String caption(float t) {
        if (t < impact) return "caption.astralordnance.arriving";
        // The watch lasts 150 ticks from impact and the ring and beams in render use the same
        // span.
        if (t < impact + 150) return "caption.astralordnance.watching";
        return "caption.astralordnance.gone";
    }

    @Override
    public CameraShot camera(float t) {
        if (t < 10) return null;
        // Fixed camera behind and to the side of the target, lifted clear of the ground by at
        // least K.
        Vec3 cam = clearOfGround(target.add(dh.scale(-84)).add(side.scale(46)).add(0, 38, 0), K);
        // The camera tracks a point that climbs with the idol, up to 28 * s above the foot once
        // fully risen.
        Vec3 look = foot.add(0, 28 * s * rise(t), 0);
        // look halfway between the idol's head and the target
        Vec3 focus = look.add(target.subtract(look).scale(0.5)).add(0, 6, 0);
        return CameraShot.look(cam, focus, filmBlend(t, 10f, 14f, 15f));
    }

    @Override
    public void render(Draw d, float t) {
        final int idc = type.color;
        float up = rise(t);
        boolean watching = t >= impact && t < impact + 150;
        BoxModel.Placement pl = null;
        BoxModel.Pose pose = BoxModel.Pose.REST;

        // Nothing of the idol is drawn while it is all but fully sunk, and pl stays null then.
        if (up > 0.01f) {
            // emergence shudder, then the settled stillness
            double shake = t < impact ? Math.sin(t * 7) * 0.35 : 0;
            // sunk below the foot until it has fully risen
            Vec3 sink = foot.add(side.scale(shake)).add(0, -50 * s * (1 - up), 0);
            // Scale K * s puts the model size in step with the power.
            pl = new BoxModel.Placement(sink, f, Draw.UP, K * s);
            pose = pose(pl, t, watching);
            model.render(d, pl, light, pose);

            // shadow growing as it rises
            d.shadow(foot, 14 * s * up, 0.45f * up);

            // the heave of stone it throws clear of the hole
            if (t < impact + 10) {
                // Seeded with the strike seed so the ring of rubble looks the same on every frame.
                Random dust = new Random(seed);
                d.begin(Draw.Mode.SOLID, true);
                for (int i = 0; i < 16; i++) {
                    // Sixteen chunks spaced PI/8 apart, each nudged up to 0.2 rad at random.
                    double ang = i * Math.PI / 8 + dust.nextDouble() * 0.2;
                    double r = (11 + dust.nextDouble() * 3) * s;
                    d.ovoid(foot.add(Math.cos(ang) * r, 0.5, Math.sin(ang) * r),
                            side.scale(3 * s), Draw.UP.scale(2 * s * up), dh.scale(3 * s),
                            i % 2 == 0 ? 0x7A6A54 : 0x9A8A70, light, 0.6f);
                }
                d.end();
            }
        }

        d.begin(Draw.Mode.ADD, true);

        // pulsing ring around the target until the watch ends
        if (t < impact + 150) {
            float pulse = 0.5f + 0.5f * (float) Math.sin(t * 0.5);
            double r0 = 44 * s;
            d.disc(target.add(0, 0.5, 0), Draw.UP, r0 - 1, r0, idc, 0, 0.2f + 0.3f * pulse);
        }

        if (watching) {
            Vec3 gaze = Layouts.idolGaze(target, t, s);
            Vec3 on = new Vec3(gaze.x, ground(gaze.x, gaze.z, target.y), gaze.z);
            // beams from both eyes to the gaze point on the ground
            for (int side2 = -1; side2 <= 1 && pl != null; side2 += 2) {
                // The eye offsets are mirrored across the model's centre line, and side2 runs -1
                // then 1.
                Vec3 eye = model.point("eyes", new Vec3(8.5 * side2, 65.5, -18.6), pl, pose);
                d.tube(eye, on, 0.8 * s, 3.5 * s, 14, 0xE8E0C8, 0.45f, 0.12f);
                d.tube(eye, on, 0.35 * s, 1.4 * s, 10, 0xFFFFFF, 0.6f, 0.15f);
                d.glow(eye, 2.6 * s, 0xE8E0C8, 0.9f);
            }
            d.glow(on, 9 * s, 0xE8E0C8, 0.7f);
            d.disc(on.add(0, 0.6, 0), Draw.UP, 0, 6 * s, 0xFFFFFF, 0.5f, 0);
            // ring spreading out over the watch
            double far = (t - impact) / 150.0;
            // The square root makes the ring spread fast at first; far is capped at 1 so r stops
            // at 44 * s, and at 75 ticks in r is about 0.71 of that.
            double r = 44 * s * Math.sqrt(Math.min(1.0, far));
            d.disc(target.add(0, 0.7, 0), Draw.UP, r * 0.9, r, 0xD8D0B8, 0, 0.6f);
        }

        d.end();
    }

    /** Turns the head toward the gaze point while watching. */
    private BoxModel.Pose pose(BoxModel.Placement pl, float t, boolean watching) {
        if (!watching) return BoxModel.Pose.REST;
        Vec3 gaze = Layouts.idolGaze(target, t, s);
        Vec3 on = new Vec3(gaze.x, ground(gaze.x, gaze.z, target.y), gaze.z);
        Vec3 head = pl.point(new Vec3(0, 62, 0));
        Vec3 local = pl.toModel(on.subtract(head));
        // head yaw and pitch toward the gaze point in model space, clamped
        double yaw = Math.toDegrees(Math.atan2(-local.x, -local.z));
        double pitch = Math.toDegrees(Math.atan2(local.y,
                Math.sqrt(local.x * local.x + local.z * local.z)));
        yaw = Math.max(-35, Math.min(35, yaw));
        // Pitch is limited far more downward than upward, from -22 to 8 degrees.
        pitch = Math.max(-22, Math.min(8, pitch));
        Vec3 h = new Vec3(pitch, yaw, 0);
        // Only the head bone is posed, and every other bone gets null.
        return bone -> bone.equals("head") ? h : null;
    }
}
