/*
 * Draws a ghost-train strike: before impact, two pulsing rails and a brightening lamp mark the
 * line while a rift opens at the gate; from impact, a locomotive and its carriages run out of the
 * rift along the line. Layouts.trainFront(time) gives the locomotive's front position along the
 * line, and every car is placed back from that value. onTick shakes the screen at the moving
 * front, caption and camera follow the same impact tick, and render drives locomotive and
 * carriage. Power scales the sizes, lengths and gate height.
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
 * A locomotive with three carriages rolls out of a rift and runs along the
 * strike line. Power scales the whole thing up.
 */
public class TrainFx extends StrikeFx {

    /**
     * Number of carriages; render uses it both to draw them and to work out where the tail is.
     */
    private static final int CARS = 3;
    /**
     * Extra scale on top of power; both models are drawn at K * scale.
     */
    private static final double K = 1.25;

    private final BoxModel engine = BoxModels.get("locomotive");
    private final BoxModel coach = BoxModels.get("carriage");
    /**
     * Lengths along the line in blocks, proportional to power; render chains cars behind the front
     * with them.
     */
    private final double locoLen;
    private final double carLen;
    private final double gap;
    private final int impact = type.impactTick;

    private final Vec3 dh = dirH();
    private final Vec3 side = Layouts.side(dh);
    private final Vec3 light;
    private final Vec3 gate;
    private final double scale;

    public TrainFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.GHOST_TRAIN, target, dir, seed, power, caster);
        this.scale = power;
        this.locoLen = 24.609375 * scale;
        this.carLen = 20.0 * scale;
        this.gap = 0.6 * scale;
        // Gate sits 70 blocks behind the target, the same -70 where the rails start and where
        // carriages stop being drawn.
        this.gate = target.add(dh.scale(-70)).add(0, 6.0 * scale, 0);
        // Fixed light direction for shading both models: from the far side, slightly behind, and
        // up.
        this.light = side.scale(-0.55).add(dh.scale(-0.3)).add(0, 0.75, 0).normalize();
    }

    /**
     * Point at a signed distance along the horizontal strike direction from the target, raised by
     * up.
     */
    private Vec3 at(double along, double up) {
        return target.add(dh.scale(along)).add(0, up, 0);
    }

    @Override
    protected void onTick(int age) {
        // Shakes about every third tick while the train runs, centred on where its front is now.
        if (age >= impact && age <= 200 && age % 3 == 0) {
            FxManager.shake(1.2f, at(Layouts.trainFront(age), 0.0));
        }
    }

    @Override
    public String caption(float time) {
        if (time < impact) return "caption.astralordnance.rift_opening";
        if (time < 200) return "caption.astralordnance.firing";
        return "caption.astralordnance.gone";
    }

    @Override
    public CameraShot camera(float time) {
        // No camera for the first 10 ticks; after that the camera stays fixed beside the line and
        // only the look point moves.
        if (time < 10) return null;
        Vec3 position = target.add(side.scale(-50)).add(dh.scale(-24)).add(0, 15, 0);
        position = clearOfGround(position, 8.0);
        // Clamped to -64..130 so the view follows the train but never swings far past the rift or
        // the end of the rails.
        double front = Math.max(-64.0, Math.min(130.0, Layouts.trainFront(time)));
        Vec3 look = at(front, 5.0 * scale);
        return CameraShot.look(position, look, filmBlend(time, 10, 14, 15));
    }

    @Override
    public void render(Draw d, float time) {
        int c = type.color;
        double front = Layouts.trainFront(time);
        // At power 1 the tail is front - 24.61 - 3 * 20.6 = front - 86.41.
        double tail = front - locoLen - CARS * (carLen + gap);

        // Opens until impact - 10, then closes as the tail runs from -66 to -40, just after the
        // last car has cleared the gate at -70.
        float open = smooth(ramp(time, 0, impact - 10))
                * (1 - smooth(ramp((float) tail, -66, -40)));
        d.portal(gate, dh, 11.0 * scale * open, time, c);

        // Before impact only the warning rails and the gate lamp are drawn.
        if (time < impact) {
            d.begin(Draw.Mode.ADD, true);
            float throb = 0.5f + 0.5f * (float) Math.sin(time * 0.5);
            for (int s = -1; s <= 1; s += 2) {
                d.tube(at(-70, 0.8).add(side.scale(s * 4.5 * scale)),
                        at(130, 0.8).add(side.scale(s * 4.5 * scale)),
                        0.4, 0.4, 5, c, 0.2f + 0.4f * throb, 0.2f + 0.4f * throb);
            }
            float lamp = ramp(time, impact - 20, impact);
            d.glow(gate.add(dh.scale(2)), 4f + 10f * lamp, 0xDCFFF4, lamp);
            d.end();
            return;
        }
        // The portal is drawn above this point, so it can still finish closing after the train is
        // gone.
        if (time > 220) return;

        // Clips to the gate plane so the parts of cars still behind the rift stay hidden.
        d.clip(gate, dh);
        locomotive(d, front, time);
        for (int i = 0; i < CARS; i++) {
            // At power 1, car 0's rear is front - 45.21 and car 2's rear equals the tail.
            double rear = front - locoLen - gap - i * (carLen + gap) - carLen;
            // Skips a car whose front end is still behind the gate.
            if (rear + carLen > -70) {
                carriage(d, rear, i, time);
            }
        }
        d.unclip();

        // Engine headlight: a beam cast ahead of the train.
        d.begin(Draw.Mode.ADD, true);
        Vec3 head = at(front - 2.2 * scale, 7.96875 * scale);
        d.glow(head, 5.0 * scale, 0xDCFFF4, 1.0f);
        d.tube(head, head.add(dh.scale(34)).add(0, -2, 0),
                1.2 * scale, 7.0 * scale, 16, 0xDCFFF4, 0.35f, 0.0f);
        embers(d, at(front + 1, 0.5), (time * 7f) % 20, 20, 7.0, c);
        d.end();
    }

    private void locomotive(Draw d, double front, float time) {
        double k = K * scale;
        Vec3 base = at(front - 9.5625 * k, 0);
        BoxModel.Placement at = new BoxModel.Placement(base, dh, Draw.UP, k);
        // Wheel travel, not time, turns the wheels.
        double wheelDeg = -Math.toDegrees((front * 16 / k) / 22.0);
        // The same travel over smaller divisors makes the lead and rear wheels turn faster than
        // the main wheels.
        double leadDeg = -Math.toDegrees((front * 16 / k) / 13.0);
        double rearDeg = -Math.toDegrees((front * 16 / k) / 14.0);
        // The rods follow the main wheels' angle, with left and right in opposite directions.
        double rod = 7.0 * Math.sin(Math.toRadians(wheelDeg));
        BoxModel.Pose pose = id -> switch (id) {
            case "wheel_0", "wheel_1" -> new Vec3(leadDeg, 0, 0);
            case "wheel_2", "wheel_3", "wheel_4" -> new Vec3(wheelDeg, 0, 0);
            case "wheel_5" -> new Vec3(rearDeg, 0, 0);
            case "rod_l" -> new Vec3(rod, 0, 0);
            case "rod_r" -> new Vec3(-rod, 0, 0);
            case "body" -> new Vec3(0, 0, 1.2 * Math.sin(time * 0.6));
            default -> null;
        };
        engine.render(d, at, light, pose);

        d.begin(Draw.Mode.ADD, true);
        // Offsets are in model space, so engine.point carries them through the placement and the
        // pose.
        Vec3 lamp = engine.point("lamp", new Vec3(0, 68.0 + 34.0, -42.0 * 3), at, pose);
        d.glow(lamp, 2.4 * k, 0xDCFFF4, 1.0f);
        for (int s = -1; s <= 1; s += 2) {
            for (int z = 86; z <= 108; z += 22) {
                d.glow(engine.point("glass", new Vec3(s * 31, 75.0 + 14.0, z), at, pose),
                        1.3 * k, 0xDCFFF4, 0.6f);
            }
        }
        // Faint glow around the body.
        d.glow(at(front - locoLen / 2.0, 5.0 * k), 9.0 * k, 0x7FE8C8, 0.14f);

        Vec3 stack = engine.point("chimney", new Vec3(0, 68 + 62, -106), at, pose);
        // Eight smoke puffs, 3.1 ticks apart in phase, each on a 24-unit cycle; at age 12 a puff
        // is 13.2 back and 10.8 up, with size 3.84k and alpha 0.175.
        for (int i = 0; i < 8; i++) {
            double age = (time * 0.6 + i * 3.1) % 24.0;
            d.glow(stack.add(dh.scale(-age * 1.1)).add(0, age * 0.9, 0),
                    (1.2 + age * 0.22) * k, 0x7FE8C8, 0.35f * (float) (1.0 - age / 24.0));
        }
        d.end();
        Vec3 mid = at(front - locoLen / 2.0, 0);
        // Shadow is dropped to the ground height under the middle of the locomotive.
        d.shadow(new Vec3(mid.x, ground(mid.x, mid.z, target.y), mid.z), 9.0 * k, 0.35f);
    }

    private void carriage(Draw d, double rear, int index, float time) {
        double k = K * scale;
        Vec3 base = at(rear + carLen / 2.0, 0);
        BoxModel.Placement at = new BoxModel.Placement(base, dh, Draw.UP, k);
        // Wheel angle comes from the car's rear position, so its wheels turn with the distance it
        // has travelled.
        double wheelDeg = -Math.toDegrees((rear * 16 / k) / 11.0);
        // Sway (roll) moves only the body.
        double sway = 1.6 * Math.sin(time * 0.5 + index * 1.3);
        // Any part other than the wheels or the body gets null.
        BoxModel.Pose pose = id -> {
            if (id.startsWith("wheel_")) return new Vec3(wheelDeg, 0, 0);
            if (id.equals("body")) return new Vec3(0, 0, sway);
            return null;
        };
        coach.render(d, at, light, pose);

        d.begin(Draw.Mode.ADD, true);
        // Five windows per side, from z -80 to 80 in steps of 40; index shifts the flicker of each
        // car.
        for (int w = 0; w < 5; w++) {
            for (int s = -1; s <= 1; s += 2) {
                Vec3 seat = coach.point("glass", new Vec3(s * 27.5, 68 + 12, -80 + w * 40), at, pose);
                float flicker = 0.7f + 0.3f * (float) Math.sin(time * 0.3 + w + index);
                d.glow(seat, 1.5 * k, 0xDCFFF4, 0.55f * flicker);
            }
        }
        Vec3 mid = at(rear + carLen / 2.0, 5.0 * k);
        d.glow(mid, 8.0 * k, 0x7FE8C8, 0.12f);
        d.end();
        double gy = ground(mid.x, mid.z, target.y);
        d.shadow(new Vec3(mid.x, gy, mid.z), 8.0 * k, 0.35f);
    }
}
