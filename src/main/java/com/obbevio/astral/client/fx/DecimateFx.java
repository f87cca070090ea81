/*
 * Plays a snap strike on a fixed tick timeline: a portal above and beyond the target widens, a
 * posed gauntlet model reaches out of it, curls into a pinch, snaps at the impact tick and
 * withdraws, while a ring marks the strike radius and shockwaves spread after impact. The
 * constructor fixes the directions once from the horizontal look direction. The render method
 * rebuilds everything else from the tick it is given, so it works for fractional ticks. onTick
 * fires the flash and shake when the whole tick equals impact, and caption and camera follow the
 * same timeline.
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
 * A rift opens above the target, a giant gauntlet reaches out of it and snaps
 * its fingers; the shockwave sweeps the marked radius and the hand withdraws.
 */
public class DecimateFx extends StrikeFx {
    /**
     * Timeline ticks: the tear is open by OPEN, the hand is fully out by OUT, it starts
     * withdrawing at LEAVE and is in by GONE; the tear itself closes 20 to 22 ticks after those
     * last two.
     */
    private static final int OPEN = 25;
    private static final int OUT = 55;
    private static final int LEAVE = 124;
    private static final int GONE = 152;

    private static final int STEEL = 0x454A5A;
    private static final int GOLD = 0x9A7630;

    /** Render scale of the gauntlet model at full reach. */
    private static final double SCALE = 2.2;

    private static final double K = 7.5;

    /** Per-stage finger curl fractions for index, middle, ring and pinky; a
     * curl of 1 is a full fist. */
    private static final float[] OPEN_POSE  = {0.06f, 0.08f, 0.10f, 0.14f};
    /**
     * Entries line up by index with the curl array built in hand(), so index 1 is the middle
     * finger that presses against the thumb.
     */
    private static final float[] PINCH_POSE = {0.16f, 0.78f, 0.82f, 0.86f};
    private static final float[] SNAP_POSE  = {0.20f, 0.95f, 0.80f, 0.86f};

    /** Full-curl bend in degrees per finger segment, proximal to distal. */
    private static final double[] BEND = {74, 86, 63};
    /** Thumb segment rotations for the fist, pinch and snap stages. */
    private static final Vec3[] THUMB_FIST  = {new Vec3(-55, 0, -38), new Vec3(-45, 0, 0), new Vec3(-30, 0, 0)};
    /**
     * Blended in the same fist, open, pinch, snap, fist order as the finger curls.
     */
    private static final Vec3[] THUMB_PINCH = {new Vec3(-50, 0, -30), new Vec3(-30, 0, 0), new Vec3(-15, 0, 0)};
    private static final Vec3[] THUMB_SNAP  = {new Vec3(-20, 0, -10), new Vec3( 10, 0, 0), new Vec3(  5, 0, 0)};

    private final int impact;
    private final double radius;
    /**
     * LIGHT is mostly upward, leaning toward front0 and a little to the side, and stays fixed for
     * the whole effect.
     */
    private final Vec3 away, side, front0, LIGHT;
    private final BoxModel gauntlet = BoxModels.get("gauntlet");

    public DecimateFx(Vec3 target, Vec3 look, long seed, float scale, boolean firstPerson) {
        super(WeaponType.DECIMATE, target, look, seed, scale, firstPerson);
        impact = type.impactTick;
        // The marked radius grows linearly with scale: 90 at scale 1, 45 at scale 0.5.
        radius = 90 * scale;
        away = dirH().scale(-1);
        side = Layouts.side(dirH());
        front0 = away.scale(0.8).add(side.scale(0.6)).normalize();
        LIGHT = front0.scale(0.6).add(0, 0.75, 0).add(side.scale(0.2)).normalize();
    }

    private Vec3 rift() {
        // A fixed point 46 along the look direction past the target and 58 up, shared by the
        // portal, the hand and the camera aim.
        return target.add(dirH().scale(46)).add(0, 58, 0);
    }

    @Override
    protected void onTick(int tick) {
        // Fires only on the exact whole tick, so flash and shake happen once per effect.
        if (tick == impact) {
            FxManager.flash(0.8f, 0xFFF2C8, target);
            FxManager.shake(3.0f, target);
        }
    }

    @Override
    public String caption(float lt) {
        // 25 matches OPEN, so the caption changes as the tear finishes opening.
        if (lt < 25) return "caption.astralordnance.rift_opening";
        if (lt < impact) return "caption.astralordnance.arriving";
        return "caption.astralordnance.gone";
    }

    @Override
    public CameraShot camera(float lt) {
        if (lt < 10) return null;
        // Sits 74 back, 42 to the side and 58 up, kept at least 8 clear of the ground, and aims 30
        // past the rift along away and 12 up, so the rift and the emerging hand stay framed.
        Vec3 cam = clearOfGround(target.add(dirH().scale(-74)).add(side.scale(42)).add(0, 58, 0), 8);
        return CameraShot.look(cam, rift().add(away.scale(30)).add(0, 12, 0), filmBlend(lt, 10, 14, 15));
    }

    @Override
    public void render(Draw d, float tick) {
        int c = type.color;
        Vec3 p = rift();

        // the tear opens, lets the hand out, and closes again after it has left
        float tear = smooth(ramp(tick, 0, OPEN)) * (1 - smooth(ramp(tick, LEAVE + 22, GONE + 20)));
        // Portal radius follows tear, up to 30 when fully open.
        d.portal(p, away, 30 * tear, tick, 0xB45CFF);

        // Rises from 0 at OPEN to 1 at OUT and falls back by GONE; the hand is skipped while it is
        // tiny or the tear is mostly shut, so it never floats outside the portal.
        float coming = smooth(ramp(tick, OPEN, OUT)) * (1 - smooth(ramp(tick, LEAVE, GONE)));
        if (coming > 0.05f && tear > 0.2f) hand(d, tick, p, coming, c);

        d.begin(Draw.Mode.ADD, true);
        // Before impact a ring one unit wide marks the radius, fading in from 0.2 to 0.5 alpha
        // between OUT and impact; afterwards two shockwaves run, the white one 6 ticks behind at
        // 92 percent of the radius.
        if (tick < impact) {
            float child = ramp(tick, OUT, impact);
            d.disc(target.add(0, 0.5, 0), Draw.UP, radius - 1, radius, c, 0, 0.2f + 0.3f * child);
        } else {
            float t = tick - impact;
            shockwave(d, target, t, 70, radius, c);
            shockwave(d, target, t - 6, 70, radius * 0.92, 0xFFFFFF);
        }
        d.end();
    }

    /**
     * Linear blend: t of 0 gives a, 1 gives b, 0.5 the midpoint.
     */
    private static float mixf(float a, float b, float t) { return a + (b - a) * t; }

    /**
     * Each stage factor is a 0 to 1 ramp, and the poses below are layered in stage order, so a
     * later stage overrides an earlier one as its factor reaches 1.
     */
    private void hand(Draw d, float tick, Vec3 p, float coming, int c) {
        float fingers = smooth(ramp(tick, 49, 67));   // unfurl from the wrapped fist
        float grip = smooth(ramp(tick, 69, impact - 8)); // close into the pinch
        float snap = ramp(tick, impact - 1, impact + 2); // the snap itself
        float close = smooth(ramp(tick, 112, 134));  // back into a fist
        // Ticks since impact, held at 0 before it.
        float shot = Math.max(0, tick - impact);
        // wrist tilt: a dip and a slight tremor while pinching, then a decaying
        // recoil after the snap
        double kick = -0.22 * grip * (1 - snap)
                + 0.50 * snap * Math.exp(-shot / 5.0) * Math.cos(shot * 0.50)
                + Math.sin(tick * 2.3) * 0.015 * grip * (1 - snap);

        // Rotates the frame by kick radians in the plane of UP and front0; a kick of 0 leaves up
        // as UP and forward as front0.
        Vec3 up = Draw.UP.scale(Math.cos(kick)).add(front0.scale(Math.sin(kick)));
        Vec3 forward = front0.scale(Math.cos(kick)).subtract(Draw.UP.scale(Math.sin(kick)));
        // reach out of the rift with a slow vertical sway
        Vec3 span = p.add(away.scale(36f * coming)).add(0, 8 * coming + Math.sin(tick * 0.07) * 0.8, 0);

        // The power of 0.7 makes the hand grow faster early: at coming 0.5 the scale is about 0.62
        // times 2.2, roughly 1.35.
        double s = SCALE * Math.pow(coming, 0.7);
        // Scales about span until the matching popScale near the end, so every point computed in
        // between is in scaled space.
        d.pushScale(span, s);
        // The model origin sits 6.09375 below span along the tilted up axis.
        BoxModel.Placement at = new BoxModel.Placement(span.subtract(up.scale(6.09375)), forward, up, K);
        Vec3 wrist = at.point(Vec3.ZERO);
        // the arm end is placed so that, once scaled about the palm, it lands on the rift
        Vec3 armEnd = span.add(p.subtract(span).scale(1.0 / s));
        // Aiming is skipped when the wrist is within one unit of the arm end, which avoids aiming
        // along a near-zero vector.
        Vec3 toRift = armEnd.subtract(wrist);
        Vec3 wristRot = toRift.lengthSqr() > 1 ? BoxModel.aimDown(at.toModel(toRift)) : Vec3.ZERO;

        float[] curl = new float[4];
        for (int i = 0; i < 4; i++) {
            // Starts as a full fist at 1, then moves to open, pinch and snap, and back to 1 as
            // close rises; with fingers 1, grip 0.5 and the rest 0, the middle finger curls
            // mix(0.08, 0.78, 0.5) = 0.43.
            curl[i] = mixf(mixf(mixf(mixf(1, OPEN_POSE[i], fingers), PINCH_POSE[i], grip), SNAP_POSE[i], snap),
                    1, close);
        }
        Vec3[] thumb = new Vec3[3];
        for (int i = 0; i < 3; i++) {
            // Scaling the fist rotation by 1 - fingers makes the fully open thumb unrotated before
            // the pinch and snap blends.
            Vec3 t = THUMB_FIST[i].scale(1 - fingers);
            t = t.add(THUMB_PINCH[i].subtract(t).scale(grip));
            t = t.add(THUMB_SNAP[i].subtract(t).scale(snap));
            thumb[i] = t.add(THUMB_FIST[i].subtract(t).scale(close));
        }

        // Bone names end in a segment digit 1 to 3; the wrist gets the aim rotation, and any other
        // unmatched name returns null.
        BoxModel.Pose pose = bone -> {
            if (bone.equals("wrist")) return wristRot;
            int seg = bone.charAt(bone.length() - 1) - '1'; // 0..2
            if (seg < 0 || seg > 2) return null;
            if (bone.startsWith("thumb")) return thumb[seg];
            int finger = bone.startsWith("index") ? 0 : bone.startsWith("middle") ? 1
                    : bone.startsWith("ring") ? 2 : bone.startsWith("pinky") ? 3 : -1;
            if (finger < 0) return null;
            // Bends about the x axis by curl times the segment's full bend, for example 0.95 on
            // middle segment 1 gives -81.7 degrees.
            return new Vec3(-curl[finger] * BEND[seg], 0, 0);
        };

        gauntlet.render(d, at, LIGHT, pose);

        // forearm from the wrist back into the rift, with gold bands
        Vec3 a0 = gauntlet.point("wrist", new Vec3(0, -22, 0), at, pose);
        Vec3 arm = armEnd.subtract(a0);
        // The forearm is drawn only when both vectors are longer than one unit, since both are
        // normalized or used as extents.
        if (toRift.lengthSqr() > 1 && arm.lengthSqr() > 1) {
            // The wrist bone's local x and z axes in world space, used so the arm box turns with
            // the posed wrist.
            Vec3 ax = gauntlet.point("wrist", new Vec3(16, -22, 0), at, pose).subtract(a0).normalize();
            Vec3 az = gauntlet.point("wrist", new Vec3(0, -22, 16), at, pose).subtract(a0).normalize();
            Vec3 along = arm.normalize();
            d.begin(Draw.Mode.SOLID, true);
            // Half-extents centred on the midpoint cover the whole arm; the gold bands sit at its
            // quarter points 0.25, 0.5 and 0.75.
            d.box(a0.add(arm.scale(0.5)), ax.scale(4.3), arm.scale(0.5), az.scale(2.4), STEEL, LIGHT);
            for (int i = 1; i <= 3; i++) {
                d.box(a0.add(arm.scale(i * 0.25)), ax.scale(4.8), along.scale(0.7), az.scale(2.9), GOLD, LIGHT);
            }
            d.end();
        }

        d.begin(Draw.Mode.ADD, true);
        // Highest while gripping and dropping to 0 as the snap completes, driving the gem and
        // fingertip glow.
        float tense = grip * (1 - snap);
        Vec3 gemBack = gauntlet.point("gem", new Vec3(0, 14, 8.3), at, pose);
        Vec3 gemPalm = gauntlet.point("palm", new Vec3(1, 12.8, -5.6), at, pose);
        d.disc(gemBack, forward.scale(-1), 0, 1.5, c, 0.95f, 0.5f);
        d.glow(gemBack, 3.2 + 2.0f * tense, c, 0.35f + 0.3f * tense);
        d.disc(gemPalm, forward, 0, 1.6, c, 0.9f, 0.4f);
        d.glow(gemPalm, 2.6 + 2.0f * tense, c, 0.3f + 0.3f * tense);

        // where the middle finger presses against the thumb
        Vec3 middleTip = gauntlet.point("middle3", new Vec3(-3.4, 62, 0), at, pose);
        Vec3 thumbTip = gauntlet.point("thumb3", new Vec3(-13, 42, -4.5), at, pose);
        // Midpoint between the two fingertip points.
        Vec3 press = middleTip.add(thumbTip.subtract(middleTip).scale(0.5));
        if (tick < impact) {
            d.glow(press, 0.8 + 1.6 * tense, 0xFFFFFF, tense);
            d.glow(press, 1.5 + 3.0f * tense, c, 0.5f * tense);
        } else {
            // the snap flare: expanding rings and rays off the fingers
            float flare = 1 - ramp(shot, 0, 16);
            if (flare > 0) {
                Vec3 sd = forward.cross(up).normalize();
                Vec3 spot = span.add(sd.scale(4)).add(up.scale(12)).add(forward.scale(7));
                // The ring radius grows 2.6 per tick, for example 28 at ten ticks after impact.
                double ring = 2 + shot * 2.6;
                d.disc(spot, forward, ring, ring * 1.12, 0xFFFFFF, flare, 0);
                d.disc(spot, forward, ring * 0.6, ring, c, 0, 0.8f * flare);
                d.glow(spot, 3 + shot * 0.6, 0xFFFFFF, flare * flare);
                for (int i = 0; i < 8; i++) {
                    // Eight rays 45 degrees apart, turned 0.3 radians off the axes.
                    double a = i * Math.PI / 4 + 0.3;
                    Vec3 ray = sd.scale(Math.cos(a)).add(up.scale(Math.sin(a)));
                    d.tube(spot.add(ray.scale(ring * 0.5)), spot.add(ray.scale(ring * 1.5 + 3)), 0.35, 0.03, 5,
                            0xFFFFFF, flare, 0);
                }
            }
        }
        d.end();
        d.popScale();
        // Drawn after popScale, so the shadow size is scaled by s here and follows the hand's
        // reach through coming.
        d.shadow(new Vec3(span.x, ground(span.x, span.z, target.y), span.z), 16 * s, 0.4f * coming);
    }
}
