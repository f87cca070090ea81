/*
 * Stages a strike in which a brute box model walks out of a portal gate, claps its arms at the
 * impact tick and sends a shockwave over the target. The constructor fixes the horizontal
 * direction, side axis, key light, size unit `k` and a `Walker` path, and every later call reads
 * only these. `onTick` shakes and flashes the screen, `caption` and `camera` choose the text and
 * shot for a time, and `render` draws the portal, the posed model, the eye glow, the warning ring
 * and then `wave`. Timing everywhere is keyed to `impact`.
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
 * The brute walks out of a rift gate, spreads its arms, claps them together on the impact tick and sends a shockwave
 * over the target.
 */
public class BruteFx extends StrikeFx {

    /**
     * Impact tick from the weapon type; it drives the flash, the caption switch, the clap timing
     * in the pose and the start of `wave`.
     */
    private final int impact;
    private final double k;
    private final double ks;
    private final Vec3 dh;
    private final Vec3 side;
    private final Vec3 light;
    private final Walker walk;
    private final BoxModel model = BoxModels.get("brute");

    public BruteFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.QUAD_BRUTE, target, dir, seed, power, caster);
        this.impact = type.impactTick;
        this.dh = dirH();
        this.side = Layouts.side(dh);
        this.light = keyLight();
        // Size unit for the brute and its portal, scaled by power: at power 0.5, k is 12, so the
        // portal radius 1.5k is 18 and the eye glow 0.14k is 1.68.
        this.k = 24.0 * power;
        this.ks = Champ.scale(model, 45F * power);
        // The walker starts from the layout's brute position and faces against the horizontal
        // strike direction.
        this.walk = new Walker(Layouts.brutePos(target, dh), dh.scale(-1.0), 44.0, k * 1.6, 12, 50, 150, 168, 232);
    }

    /**
     * Takes the walker's horizontal position and snaps Y to the ground height there, falling back
     * on the target's height.
     */
    private Vec3 feet(float time) {
        Vec3 xz = walk.at(time);
        return new Vec3(xz.x, ground(xz.x, xz.z, target.y), xz.z);
    }

    @Override
    protected void onTick(int age) {
        if (walk.footfall(age)) FxManager.shake(2F, feet(age));
        if (age == impact) {
            FxManager.flash(0.7F, 0xFFFFFF, target);
            FxManager.shake(11F, target);
        }
        // Aftershocks use the absolute age, so the window impact+1..impact+23 holds five or six
        // multiples of 4 depending on impact mod 4.
        if (age > impact && age < impact + 24 && age % 4 == 0) FxManager.shake(3F, target);
    }

    @Override
    public String caption(float time) {
        // The checks run in order and expect impact to lie between 50 and 150, so each phase gets
        // its own range.
        if (time < 50) return "caption.astralordnance.rift_opening";
        if (time < impact) return "caption.astralordnance.charging";
        if (time < 150) return "caption.astralordnance.impact";
        return "caption.astralordnance.gone";
    }

    @Override
    public CameraShot camera(float time) {
        if (time < 10) return null;
        // The camera sits 56 behind the target, 26 to the side and 22 up, lifted clear of the
        // ground by 8.
        Vec3 pos = clearOfGround(target.add(dh.scale(-56.0)).add(side.scale(26.0)).add(0, 22.0, 0), 8.0);
        float off = smooth(ramp(time, 168, 232));
        // The look point blends the brute's upper body with a point above the target at weight
        // 0.4, which drops to 0.2 as `off` ramps up over ticks 168 to 232.
        return CameraShot.look(pos, Sky.lerp(feet(time).add(0, 1.4 * k, 0), target.add(0, 10.0, 0), 0.4 * (1 - 0.5 * off)), filmBlend(time, 10, 14, 15));
    }

    @Override
    public void render(Draw d, float time) {
        int c = type.color;
        Vec3 gate = walk.stand.subtract(walk.face.scale(walk.gate));
        walk.portal(d, new Vec3(gate.x, ground(gate.x, gate.z, target.y) + 1.1 * k, gate.z),
            1.5 * k, time, type.endTick, 0xB45CFF);
        // Outside the walker's visible window only the wave is drawn, and `wave` applies its own
        // time window.
        if (time < walk.in0 - 2 || walk.gone(time)) {
            wave(d, time, c);
            return;
        }
        Vec3 feet = feet(time);
        // arms spread out, clap together on the impact tick, then relax
        float wind = smooth(ramp(time, 52, 72)) * (1 - smooth(ramp(time, impact + 20, impact + 44)));
        // Rises from 0 to 1 over the five ticks before impact; at wind 1 and slam 0.5 the arm roll
        // is 118·0.5 + 14·0.5 = 66 degrees.
        float slam = smooth(ramp(time, impact - 5, impact));
        // body and head rear back before the clap
        float roar = smooth(ramp(time, 54, 64)) * (1 - smooth(ramp(time, impact - 12, impact - 4)));
        boolean walk_cycle = walk.walking(time);
        double ph = walk.phase(time);
        BoxModel.Pose pose = bone -> {
            // Walk-cycle angles win whenever `Champ.walk` returns one; otherwise the bone falls
            // through to the clap pose.
            if (walk_cycle) {
                Vec3 w = Champ.walk(bone, ph, 26.0);
                if (w != null) return w;
            }
            // Mirror sign: "_l" bones get +1 and all others −1, so the right arms roll the
            // opposite way; the forearm cases ignore it.
            double s = bone.endsWith("_l") ? 1.0 : -1.0;
            return switch (bone) {
                case "body" -> new Vec3(10.0F * roar - 16.0F * slam * wind, 0, 0);
                case "head" -> new Vec3(26.0F * roar - 10.0F * slam * wind, 0, 0);
                // spread arms swing forward and together for the clap
                case "arm_l", "arm_r" -> new Vec3(88.0F * slam * wind, 0,
                    s * (118.0F * wind * (1 - slam) + 14.0F * slam * wind));
                case "arm2_l", "arm2_r" -> new Vec3(70.0F * slam * wind, 0,
                    s * (72.0F * wind * (1 - slam) + 10.0F * slam * wind));
                case "fore_l", "fore_r", "fore2_l", "fore2_r" -> new Vec3(24.0F * wind * (1 - slam), 0, 0);
                default -> null;
            };
        };
        // |sin(πph)| gives one bump per unit of phase, up to 0.05k, which is 1.2 at k = 24.
        double bob = walk_cycle ? Math.abs(Math.sin(ph * Math.PI)) * 0.05 * k : 0.0;
        BoxModel.Placement at = new BoxModel.Placement(feet.add(0, bob, 0), walk.facing(time), Draw.UP, ks);
        // Grows the model from nothing about a point k above the feet over in0−2..in0+10, and also
        // fades the shadow; the clip sits inside the scale push and is undone before the pop.
        float push = smooth(ramp(time, walk.in0 - 2, walk.in0 + 10));
        d.pushScale(feet.add(0, k, 0), push);
        walk.clip(d);
        model.render(d, at, light, pose);
        d.unclip();
        d.popScale();
        d.shadow(feet, 0.6 * k, 0.4F * push);
        d.begin(Draw.Mode.ADD, true);
        d.glow(model.anchor("eyes", at, pose), 0.14 * k, 0xFFE896, 0.8F);
        if (time > 50 && time < impact) {
            float tl = 0.5F + 0.5F * (float) Math.sin(time * 0.5);
            // Warning ring of radius 56·power, one unit wide, whose alpha pulses between 0.25 and
            // 0.6.
            d.disc(target.add(0, 0.5, 0), Draw.UP, 56 * power - 1, 56 * power, c, 0F, 0.25F + 0.35F * tl);
        }
        d.end();
        // Called after `end()` because `wave` opens its own additive pass.
        wave(d, time, c);
    }

    private void wave(Draw d, float time, int c) {
        // clap flash at the hands, rings thrown forward, rising tubes and ground shockwaves at the target
        float t = time - impact;
        if (t < 0 || t > 70) return;
        // The hands use the walker's stand point, not `feet(time)`, so the clap effects stay fixed
        // while the body moves.
        Vec3 hands = walk.stand.add(walk.face.scale(0.5 * k)).add(0, 1.25 * k, 0);
        d.begin(Draw.Mode.ADD, true);
        fireball(d, hands, t, 14, 22 * power, 0xFFFFFF);
        // three staggered rings travelling forward from the hands
        for (int i = 0; i < 3; i++) {
            // Ring i starts 4·i ticks late and is drawn only while its 30-tick progress lies
            // strictly between 0 and 1.
            float tc = t - i * 4;
            float use = ramp(tc, 0, 30);
            if (use <= 0 || use >= 1) continue;
            d.disc(hands.add(walk.face.scale(use * 60 * power)), walk.face,
                (8 + 40 * use) * power, (10 + 44 * use) * power, 0xFFFFFF, 0F, 0.7F * (1 - use));
        }
        double r = 56.0 * power;
        float tb = ramp(t, 0, 26);
        // Ease-out growth: at tb = 0.5, rb = 0.75r, which is 42 at power 1.
        double rb = r * (1 - (1 - tb) * (1 - tb));
        d.tube(target, target.add(0, 16 + 10 * tb, 0), rb, rb * 1.06, 44, 0xDCE8FF, 0.55F * (1 - tb), 0F);
        d.tube(target, target.add(0, 7, 0), rb * 0.94, rb, 44, 0xFFFFFF, 0.5F * (1 - tb), 0.2F * (1 - tb));
        // Three shockwaves start 0, 6 and 12 ticks after impact with different reach and colour.
        shockwave(d, target, t, 30, r * 1.5, 0xFFFFFF);
        shockwave(d, target, t - 6, 34, r * 1.2, c);
        shockwave(d, target, t - 12, 38, r * 1.7, 0xDCE8FF);
        d.end();
    }
}
