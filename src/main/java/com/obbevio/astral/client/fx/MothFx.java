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
 * Frost Moth: a spirit moth flies over the target and breathes frost at five points; each
 * point gets a frost field that blooms, sheds falling motes and then melts away.
 */
public class MothFx extends StrikeFx {
    private final int impact, lastBreath;
    private final double glowSize;
    private final double modelScale;
    private final Vec3 horizontal, side, light;
    private final Vec3[] spots = new Vec3[5];
    private final BoxModel model = BoxModels.get("moth");

    /**
     * Five breath points, indexed 0 to 4; spots caches one ground point per index, so the same
     * index must always map to the same place.
     */
    public MothFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.FROST_MOTH, target, dir, seed, power, caster);
        this.impact = type.impactTick;
        // Index 4 is the final breath, so lastBreath is the tick the caption, climb and fade
        // timings count from.
        this.lastBreath = Layouts.mothBreathTick(impact, 4);
        this.horizontal = dirH();
        this.side = Layouts.side(horizontal);
        this.light = keyLight();
        this.glowSize = 15.0 * power;
        // Size follows power, so a power of 2 doubles both the model and the glow.
        this.modelScale = Champ.scale(model, 25 * power);
    }

    /** Ground point of breath point i, cached after the first lookup. */
    private Vec3 spot(int i) {
        if (spots[i] == null) {
            Vec3 p = Layouts.mothBreath(target, horizontal, i, power);
            // The height comes from ground lookup with target.y as fallback, so fields sit on the
            // terrain, not at the layout's own height.
            spots[i] = new Vec3(p.x, ground(p.x, p.z, target.y), p.z);
        }
        return spots[i];
    }

    /** The moth's position; climbs steeply after the last breath. */
    private Vec3 moth(float t) {
        // Zero until 16 ticks after the last breath, then quadratic: 10 ticks later the moth is
        // 10*10*0.05 = 5 blocks higher.
        float climb = Math.max(0, t - lastBreath - 16);
        return target.add(horizontal.scale(Layouts.mothAlong(impact, t)))
                .add(0, 28 + Math.sin(t * 0.42) * 1.6 + climb * climb * 0.05, 0);
    }

    @Override
    protected void onTick(int age) {
        for (int i = 0; i < 5; i++) {
            // Exact equality fires once per breath only if onTick sees every integer age.
            if (age == Layouts.mothBreathTick(impact, i)) FxManager.flash(0.25F, 0xCFEFFF, spot(i));
        }
    }

    @Override
    public String caption(float t) {
        if (t < impact) return "caption.astralordnance.inbound";
        // Firing lasts until 14 ticks after the last breath, matching the point where that
        // breath's tube has faded out.
        if (t < lastBreath + 14) return "caption.astralordnance.firing";
        return "caption.astralordnance.gone";
    }

    @Override
    public CameraShot camera(float t) {
        if (t < 10) return null;
        Vec3 cam = clearOfGround(target.add(side.scale(62)).add(horizontal.scale(-12)).add(0, 24, 0), 8);
        // Clamping t freezes the tracked point 40 ticks after the last breath so the camera stops
        // following the climb.
        Vec3 sky = moth(Math.min(t, lastBreath + 40));
        // Over ticks lastBreath+10 to +50 the aim swings from under the moth down to just above
        // the target.
        float w = smooth(ramp(t, lastBreath + 10, lastBreath + 50));
        return CameraShot.look(cam,
                Sky.lerp(new Vec3(sky.x, target.y + 16, sky.z), target.add(0, 6, 0), w),
                filmBlend(t, 10, 14, 15));
    }

    @Override
    public void render(Draw g, float t) {
        int c = type.color;
        Vec3 pos = moth(t);

        // —— the spirit moth —————————————————————————————————————————————
        // Fades in shortly after the start and out once the frost has cleared, so it never
        // pops into existence. Wings beat steadily.
        float inView = smooth(ramp(t, 2, 16))
                * (1 - smooth(ramp(t, lastBreath + 50, lastBreath + 70)));
        // Tilts the body nose-up by about 19 degrees.
        Vec3 facing = horizontal.add(0, 0.35, 0).normalize();
        BoxModel.Placement place = Champ.flying(pos, facing, modelScale, model.anchorAt("crown").y);
        double beat = Math.sin(t * 0.42);
        BoxModel.Pose moths = id -> switch (id) {
            case "head" -> new Vec3(40, 0, 0);
            case "arm_l" -> new Vec3(-20, 0, 14);
            case "arm_r" -> new Vec3(-20, 0, -14);
            case "leg_l" -> new Vec3(-6 - 4 * beat, 0, 0);
            case "leg_r" -> new Vec3(-6 + 4 * beat, 0, 0);
            // Inner wings follow the beat; outer wings trail it slightly.
            case "wing_l1" -> new Vec3(0, 18 + 30 * beat, 0);
            // Phase lag of 0.6 radians at the 0.42 rate is roughly 1.4 ticks behind the inner
            // wings.
            case "wing_l2" -> new Vec3(0, 12 + 22 * Math.sin(t * 0.42 - 0.6), 0);
            case "wing_r1" -> new Vec3(0, -18 - 30 * beat, 0);
            case "wing_r2" -> new Vec3(0, -12 - 22 * Math.sin(t * 0.42 - 0.6), 0);
            default -> null;
        };
        // Below this the moth is skipped entirely, but the mouth anchor is still computed because
        // the breath tubes need it.
        if (inView > 0.02F) {
            g.pushScale(pos, inView);
            model.render(g, place, light, moths);
            g.popScale();
            // ground shadow drops out with the moth rather than lingering after it leaves
            g.shadow(new Vec3(pos.x, target.y, pos.z), 9 * power * inView, 0.30F * inView);
        }
        Vec3 mouth = model.anchor("mouth", place, moths);

        g.begin(Draw.Mode.ADD, true);
        if (inView > 0.02F) {
            g.glow(model.anchor("eyes", place, moths), 0.20 * glowSize, 0x8CFF9A, inView);
            g.glow(pos, 1.4 * glowSize, c, 0.12F * inView);
        }

        // —— the breath targets ———————————————————————————————————————————
        if (t < impact) {
            float pulse = 0.5F + 0.5F * (float) Math.sin(t * 0.5);
            for (int i = 0; i < 5; i++) {
                Vec3 s = spot(i).add(0, 0.5, 0);
                g.disc(s, Draw.UP, 15 * power - 0.8, 15 * power, c, 0.0F, 0.20F + 0.30F * pulse);
            }
        }

        // —— the breaths and the frost fields they leave ——————————————————————
        Random rng = new Random(seed);
        for (int i = 0; i < 5; i++) {
            float bt = t - Layouts.mothBreathTick(impact, i);
            // The tube fades in over the 6 ticks before the breath tick and out between 9 and 14
            // ticks after.
            if (bt >= -6 && bt < 14) {
                // The breath: an ice-blue tube from the mouth to the spot with a white core inside.
                float vis = smooth(ramp(bt, -6, 0)) * (1 - smooth(ramp(bt, 9, 14)));
                g.tube(mouth, spot(i).add(0, 1, 0), 0.60 * power, 13 * power, 24, 0xDFF4FF, 0.55F * vis, 0.12F * vis);
                g.tube(mouth, spot(i).add(0, 1, 0), 0.30 * power, 7 * power, 18, 0xFFFFFF, 0.60F * vis, 0.10F * vis);
            }
            // The random draws for a field are taken only once it exists, so later fields' motes
            // shift when an earlier field starts.
            if (bt < 0) continue;

            // The frost field blooms as the breath takes hold, then melts away.
            float grow = ramp(bt, 0, 14);
            // Fields reach full size at 14 ticks, begin melting at 90 and are gone at 150.
            float melt = 1 - ramp(bt, 90, 150);
            g.disc(spot(i).add(0, 0.6, 0), Draw.UP, 0, 15 * power * grow, 0xBFE8FF, 0.16F * melt, 0.50F * melt);
            shockwave(g, spot(i), bt, 22, 30 * power, 0xFFFFFF);

            // Frost motes falling onto the field.
            for (int j = 0; j < 14; j++) {
                // The square root spreads motes evenly over the disc area rather than bunching
                // them at the centre.
                double a = rng.nextDouble() * Math.PI * 2, r = 15 * power * Math.sqrt(rng.nextDouble());
                // The random offset staggers each mote's phase; modulo 1 restarts the fall, and
                // the sine below fades it in and out at both ends.
                double fall = (bt * (0.012 + rng.nextDouble() * 0.010) + rng.nextDouble()) % 1.0;
                g.glow(spot(i).add(Math.cos(a) * r, (1 - fall) * 12, Math.sin(a) * r),
                        0.7 * power, 0xFFFFFF, 0.7F * melt * (float) Math.sin(fall * Math.PI));
            }
        }
        g.end();
    }
}
