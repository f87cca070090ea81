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
 * The Wyrm: a rift opens ahead of the target, the dragon flies out of it,
 * pours fire down along the target line while it passes overhead, and leaves
 * through a second rift on the far side. The "wyrm" model's wingbeat, neck
 * and tail sway are all driven from here on its bones.
 */
public class WyrmFx extends StrikeFx {

    /** Model scale at full power. */
    private static final double SCALE = 9.0;

    /**
     * Tint of both rift portals, separate from the weapon's own colour used for the eyes and
     * corridor lines.
     */
    private static final int RIFT = 0xB45CFF;

    private final Vec3 dh;
    private final Vec3 side;
    /** Key light direction for the model. */
    private final Vec3 light;
    private final BoxModel model = BoxModels.get("wyrm");

    public WyrmFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.WYRM, target, dir, seed, power, caster);
        this.dh = dirH();
        this.side = Layouts.side(dh);
        // Light comes from above, slightly toward the opposite side and ahead; normalized so it
        // stays a unit direction.
        this.light = side.scale(-0.45).add(0, 0.7, 0).add(dh.scale(0.50)).normalize();
    }

    /**
     * Power scales the model linearly, so power 0.5 gives a scale of 4.5.
     */
    private double scale() { return SCALE * power; }

    /** The chest position at a given distance along the flight line, bobbing with the wingbeat. */
    private Vec3 chest(double along, float time) {
        // Bobs 3.5 blocks with the same phase, time * 0.25, as the wingbeat in pose, so the body
        // rises and falls with the wing stroke.
        return Layouts.wyrmPoint(target, dh, along)
                .add(0, 3.5 * Math.sin(time * 0.25), 0);
    }

    @Override
    protected void onTick(int age) {
        double along = Layouts.wyrmAlong(age);
        // Shakes every fourth tick only while the dragon is within 70 of the target, the same
        // window in which it breathes fire.
        if (Math.abs(along) <= 70 && age % 4 == 0) {
            FxManager.shake(1.0f, target.add(dh.scale(along)));
        }
    }

    @Override
    public String caption(float time) {
        if (time < 50) return "caption.astralordnance.rift_opening";
        // The firing window matches the one render uses for the breath, so the caption and the
        // flames change together.
        return Math.abs(Layouts.wyrmAlong(time)) <= 70 ? "caption.astralordnance.firing"
                : "caption.astralordnance.arriving";
    }

    @Override
    public CameraShot camera(float time) {
        // No camera for the first ten ticks; filmBlend then eases in from tick 10.
        if (time < 10) return null;
        Vec3 launch = target.add(side.scale(-84))
                .add(dh.scale(96)).add(0, 26, 0);
        // Keeps the lens at least 8 above the ground under the fixed launch point.
        Vec3 pos = clearOfGround(launch, 8);

        // Watch the dragon's head, leaning toward its point on the target
        // line; the tracked distance is clamped to the stretch between the rifts.
        double along = Math.max(-110, Math.min(110, Layouts.wyrmAlong(time)));
        Vec3 head = Layouts.wyrmPoint(target, dh, along);
        // Moves 35% of the way from the head down to its foot on the target line, keeping both the
        // dragon and the fire in frame.
        Vec3 watch = head.add(target.add(dh.scale(along)).subtract(head).scale(0.35));
        return CameraShot.look(pos, watch, filmBlend(time, 10, 14, 15));
    }

    /**
     * The flying pose of the rig: wingbeat, neck and tail sway.
     * {@code fire} bends the neck, raises the head and opens the jaw.
     */
    private BoxModel.Pose pose(float time, boolean fire) {
        double phase = time * 0.25;
        double stroke = Math.sin(phase);
        // Inner wing segments lag the main stroke by 0.7 and 1.3 radians, so the beat rolls out
        // toward the wing tips.
        double body1 = Math.sin(phase - 0.7);
        double body2 = Math.sin(phase - 1.3);
        double whip = Math.sin(time * 0.12);
        return bone -> switch (bone) {
            case "wing_l"  -> new Vec3(0, 0, -28 * stroke);
            case "wing_r"  -> new Vec3(0, 0, 28 * stroke);
            case "wing_l2" -> new Vec3(0, 0, -22 * body1);
            case "wing_r2" -> new Vec3(0, 0, 22 * body1);
            case "wing_l3" -> new Vec3(0, 0, -18 * body2);
            case "wing_r3" -> new Vec3(0, 0, 18 * body2);
            case "neck1"   -> new Vec3(fire ? -10 : 0, 6 * whip, 0);
            case "neck2"   -> new Vec3(fire ? -8 : 0, 5 * whip, 0);
            case "neck3"   -> new Vec3(fire ? -6 : 0, 4 * whip, 0);
            case "head"    -> new Vec3(fire ? 16 : 0, 0, 0);
            case "jaw"     -> new Vec3(fire ? 28 : 4, 0, 0);
            // Each tail segment lags the one before it by 0.5 radians and bends less in pitch,
            // from 4 down to 0, giving a travelling whip.
            case "tail1"   -> new Vec3(4, 10 * Math.sin(time * 0.12 - 0.5), 0);
            case "tail2"   -> new Vec3(3, 10 * Math.sin(time * 0.12 - 1.0), 0);
            case "tail3"   -> new Vec3(2, 10 * Math.sin(time * 0.12 - 1.5), 0);
            case "tail4"   -> new Vec3(1, 10 * Math.sin(time * 0.12 - 2.0), 0);
            case "tail5"   -> new Vec3(0, 10 * Math.sin(time * 0.12 - 2.5), 0);
            default -> {
                if (bone.startsWith("leg_")) yield new Vec3(-30, 0, 0);
                if (bone.startsWith("shin_")) yield new Vec3(-30, 0, 0);
                if (bone.startsWith("foot_")) yield new Vec3(50, 0, 0);
                // Null leaves any other bone in its rest pose; legs, shins and feet are tucked for
                // flight.
                yield null;
            }
        };
    }

    @Override
    public void render(Draw d, float time) {
        final int c = type.color;
        double along = Layouts.wyrmAlong(time);
        double k = scale();
        // Offsets from the head back to the chest and on to the tail tip.
        double nose = 4.5625 * k;
        double tipTail = 6.875 * k;
        // The entry rift opens before the dragon and seals once its tail is
        // through; the exit rift opens as the head nears it and seals behind.
        float open = smooth(ramp(time, 0, 50))
                * (1 - smooth(ramp((float) (along - nose - tipTail), -120, -90)));
        float close = smooth(ramp((float) along, 60, 110))
                * (1 - smooth(ramp((float) (along - nose - tipTail), 130, 160)));
        d.portal(Layouts.wyrmPoint(target, dh, -130), dh, 32 * open, time, RIFT);
        d.portal(Layouts.wyrmPoint(target, dh, 130), dh.scale(-1), 32 * close, time, RIFT);
        // Nothing but the rifts is drawn before tick 50, or once the tail tip is more than 30
        // beyond the exit rift.
        if (time < 50 || along - nose - tipTail > 130) return;

        // Past 130 the head is through the exit rift, so the eyes and breath are hidden.
        boolean visible = along <= 130;
        boolean firing = Math.abs(along) <= 70;
        Vec3 chest = chest(along - nose, time);
        // A slight roll with the body sway.
        Vec3 up = Draw.UP.add(side.scale(0.12 * Math.sin(time * 0.12))).normalize();
        BoxModel.Placement at = new BoxModel.Placement(
                chest.add(0, -2.5 * k, 0), dh, up, k);

        BoxModel.Pose pose = pose(time, firing);

        // Cut the model off at both rift planes.
        d.clip(Layouts.wyrmPoint(target, dh, -130), dh);
        d.clip(Layouts.wyrmPoint(target, dh, 130), dh.scale(-1));
        // The clip planes must cover the model draw only; unclip comes before the shadows so they
        // are not cut off.
        model.render(d, at, light, pose);
        d.unclip();

        // Shadows along the body, only between the rifts.
        for (int i = -2; i <= 3; i++) {
            Vec3 spine = chest.add(dh.scale(-i * 2.2 * k));
            // Skips shadows more than 128 from the target along the line, just inside the rifts at
            // 130.
            if (Math.abs(spine.subtract(target).dot(dh)) > 128) continue;
            // Rear segments, i greater than 0, taper from 1.1 down to 0.7 times k.
            d.shadow(new Vec3(spine.x, ground(spine.x, spine.z, target.y), spine.z),
                    (i <= 0 ? 1.6 : 1.3 - i * 0.2) * k, 0.30f);
        }

        // The mouth point is given in the model's own units on the head bone, so it follows the
        // head and jaw pose.
        Vec3 head = model.point("head", new Vec3(0, 60, -73), at, pose);
        d.begin(Draw.Mode.ADD, true);

        if (visible) {
            // Glowing eyes.
            for (int side = -1; side <= 1; side += 2) {
                Vec3 eye = model.point("head", new Vec3(side * 7.4, 65.4, -65), at, pose);
                d.glow(eye, 0.55 * k, c, 1.0f);
                d.glow(eye, 0.25 * k, 0xFFFFFF, 1.0f);
            }
        }

        if (visible && firing) {
            // The breath lands ahead of the dragon, weaving side to side.
            double toAim = along + 14;
            Vec3 xz = target.add(dh.scale(toAim)).add(side.scale(14 * Math.sin(along * 0.045)));
            Vec3 prey = new Vec3(xz.x, ground(xz.x, xz.z, target.y), xz.z);

            float flick = 0.8f + 0.2f * (float) Math.sin(time * 1.7);
            d.tube(head, prey, 1.6 * power, 10 * power, 20, 0xFF5A1E, 0.55f * flick, 0.25f);
            d.tube(head, prey, 1.0 * power, 6 * power, 16, 0xFFB03C, 0.7f * flick, 0.30f);
            // Bright inner core covering only the first 60% of the way from head to ground.
            d.tube(head, head.add(prey.subtract(head).scale(0.6)), 0.6 * power, 2.6 * power,
                    12, 0xFFF4C0, 0.9f, 0);
            d.glow(head, 5 * power, 0xFFE2A0, 0.9f);
            d.glow(prey.add(0, 2, 0), 20 * power, c, 0.6f * flick);
            d.disc(prey.add(0, 0.6, 0), Draw.UP, 0, 12 * power, 0xFF7A2A, 0.7f, 0);
        }

        // Two pulsing lines marking the flight corridor on the ground.
        if (Math.abs(along) <= 110) {
            float scar = 0.5f + 0.5f * (float) Math.sin(time * 0.5);
            for (int s = -1; s <= 1; s += 2) {
                // The lines run from -70 to 84 along the flight line, 12 to each side of it.
                d.tube(target.add(dh.scale(-70)).add(side.scale(s * 12)).add(0, 0.8, 0),
                        target.add(dh.scale(84)).add(side.scale(s * 12)).add(0, 0.8, 0),
                        0.4, 0.4, 5, c, 0.15f + 0.3f * scar, 0.15f + 0.3f * scar);
            }
        }

        d.end();
    }
}
