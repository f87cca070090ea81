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
 * WITHER.
 *
 * A Wither grows out of a rift, charges with quickening flashes, then fires
 * ten skulls from its three heads at spots around the target. The last skull
 * is the larger, dark one with the biggest blast, after which the Wither
 * fades back into the rift.
 */
public class WitherFx extends StrikeFx {

    public WitherFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.WITHER, target, dir, seed, power, caster);
    }

    private static final int OPEN = 14, GROWN = 78, GONE = 284;
    /** Model scale per unit of power. */
    private static final double K = 23.0;
    /** Where ground actually is under each shot. */
    private final Vec3[] hits = new Vec3[10];

    private final Vec3 dh    = dirH();
    private final Vec3 side  = Layouts.side(dh);
    /** Light from in front of him, off to the side and above. */
    private final Vec3 light = dh.scale(-0.5).add(side.scale(0.35)).add(0, 0.75, 0).normalize();

    private final BoxModel model = BoxModels.get("wither");

    private Vec3 hit(int k) {
        if (hits[k] == null) {
            // The ground height is looked up once per shot and cached, so every later call returns
            // the same point.
            Vec3 p = Layouts.witherShot(target, seed, k, power);
            hits[k] = new Vec3(p.x, ground(p.x, p.z, target.y), p.z);
        }
        return hits[k];
    }

    /** Where one of his heads' mouths is, with him wherever he happens to be. */
    private Vec3 mouth(BoxModel.Placement at, int k) {
        // Shots cycle through his three heads.
        int col = k % 3;
        Vec3 m = switch (col) {
            case 0 -> new Vec3( 9, 21, -4.5);
            case 1 -> new Vec3( 0, 24, -4.5);
            default-> new Vec3(-9, 21, -4.5);
        };
        return at.point(m);
    }

    private BoxModel.Placement placement(float time) {
        Vec3 at = Layouts.witherPos(target, dh, time);
        // Turn to face the target.
        Vec3 to = target.subtract(at);
        return new BoxModel.Placement(at.add(0, -20.125 * power, 0),
                new Vec3(to.x, 0, to.z).normalize(), Draw.UP, K * power);
    }

    @Override
    protected void onTick(int age) {
        // Flashes that quicken as the charge builds.
        if (age > OPEN && age < GROWN) {
            // The interval between flashes shrinks as GROWN nears. At age 15 it is 63 / 5 = 12
            // ticks. From age 63 on it stays at the floor of 3.
            int span = Math.max(3, (GROWN - age) / 5);
            if (age % span == 0) FxManager.flash(0.12f, 0xFFFFFF, target);
        }
        if (age == GROWN) { FxManager.flash(0.6f, 0xC8D4FF, target); FxManager.shake(4f, target); }

        // Each skull he throws is his strike, landing somewhere different.
        for (int k = 0; k < 10; k++) {
            // A skull flies for 20 ticks, so the flash and shake happen on the tick it lands, not
            // when it is fired.
            if (age != Layouts.witherShotTick(k) + 20) continue;
            boolean black = k == 9;
            FxManager.flash(black ? 0.8f : 0.25f, black ? 0xA8BCFF : 0xE8E8F0, hit(k));
            FxManager.shake(black ? 6f : 2f, hit(k));
        }
    }

    @Override
    public String caption(float time) {
        if (time < OPEN)  return "caption.astralordnance.rift_opening";
        if (time < GROWN) return "caption.astralordnance.charging";
        // "firing" lasts until the last skull lands, which is the same moment the pulsing ring
        // stops.
        if (time < Layouts.witherShotTick(9) + 20)
            return "caption.astralordnance.firing";
        return "caption.astralordnance.gone";
    }

    @Override
    public CameraShot camera(float time) {
        if (time < 10) return null;
        Vec3 cam = target.add(dh.scale(-80)).add(side.scale(40)).add(0, 26, 0);
        cam = clearOfGround(cam, 8);
        // Aim halfway between the target and him.
        Vec3 wither = Layouts.witherPos(target, dh, time);
        Vec3 look = target.add(wither.subtract(target).scale(0.5));
        return CameraShot.look(cam, look, filmBlend(time, 10, 14, 15));
    }

    @Override
    public void render(Draw d, float time) {
        final int PURPLE = type.color;
        Vec3 at = Layouts.witherPos(target, dh, time);

        // ── The rift he steps from and folds back into ───────────────────────
        float open  = smooth(ramp(time, 0, OPEN)) * (1 - smooth(ramp(time, 40, 70)));
        // The rift opens again from 240 to 254 so he can fade back into it, then closes over the
        // 12 ticks after GONE.
        float close = smooth(ramp(time, 240, 254)) * (1 - smooth(ramp(time, GONE, GONE + 12)));
        float portal = 26 * power * Math.max(open, close);
        d.portal(at.add(dh.scale(20)), dh.scale(-1), portal, time, 0xB45CFF);

        // ── The Wither ───────────────────────────────────────────────────────
        float visible = (0.25f + 0.75f * smooth(ramp(time, OPEN + 4, GROWN)))
                * smooth(ramp(time, OPEN, OPEN + 10))
                * (1 - smooth(ramp(time, GONE - 34, GONE - 6)));
        BoxModel.Placement wp = placement(time);

        // Below this scale he is too small to see, so the model, shadow and charge are skipped.
        if (visible > 0.02f) {
            // His heads, ribcage and tail sway as he flies.
            BoxModel.Pose pose = bone -> switch (bone) {
                case "head_l"   -> new Vec3(8 * Math.sin(time * 0.09), 24 * Math.sin(time * 0.07 + 1), 0);
                case "head_r"   -> new Vec3(8 * Math.sin(time * 0.08 + 2), 24 * Math.sin(time * 0.06 + 3), 0);
                case "head"     -> new Vec3(-10, 6 * Math.sin(time * 0.05), 0);   // tips forward
                case "tail"     -> new Vec3(14 * Math.sin(time * 0.11 - 0.8), 0, 0);
                case "ribcage"  -> new Vec3(8 * Math.sin(time * 0.11), 0, 0);
                default -> null;
            };
            // Grows out of the rift rather than being there all along.
            d.pushScale(at, visible);
            model.render(d, wp, light, pose);
            d.popScale();
            d.shadow(new Vec3(at.x, ground(at.x, at.z, target.y), at.z), 16 * power * visible, 0.3f * visible);

            // The charge gathering inside him.
            if (time < GROWN) {
                float charge = ramp(time, OPEN, GROWN);
                int n = Math.max(3, (int) ((GROWN - time) / 5));
                // The glow is bright for 2 of every n ticks. This uses the same shrinking interval
                // as the flashes in onTick.
                boolean bright = ((int) time) % n < 2;
                d.begin(Draw.Mode.ADD, true);
                d.glow(at, 26 * power * visible, 0xFFFFFF, (bright ? 0.5f : 0.1f) * charge);
                d.end();
            }
        }

        // ── The skulls themselves, facing where they will land ───────────────
        for (int k = 0; k < 10; k++) {
            float st = time - Layouts.witherShotTick(k);
            // A skull is only drawn during its 20-tick flight. After it lands, the blast below
            // takes over.
            if (st < 0 || st >= 20) continue;
            boolean strongest = k == 9;
            double s = (strongest ? 3.0 : 1.9) * power;
            Vec3 skullPos = skull(k, st);
            Vec3 face = hit(k).subtract(skullPos).normalize();
            Vec3[] m = Draw.basis(face);
            d.begin(Draw.Mode.SOLID, true);
            d.box(skullPos, m[0].scale(s), m[1].scale(s), face.scale(s),
                    strongest ? 0x2A3C8C : 0x1C1C20, light);
            d.end();
        }

        d.begin(Draw.Mode.ADD, true);
        // A pulsing ring around the target until the last skull lands.
        if (time < Layouts.witherShotTick(9) + 20) {
            float n = 0.5f + 0.5f * (float) Math.sin(time * 0.5);
            d.disc(target.add(0, 0.5, 0), Draw.UP, 33 * power, 34 * power, PURPLE, 0.0f, 0.25f + 0.4f * n);
        }

        for (int k = 0; k < 10; k++) {
            float st = time - Layouts.witherShotTick(k);
            boolean strongest = k == 9;
            int col = strongest ? PURPLE : 0x9A9AA8;

            // ── In flight: the smoke thrown back over his skull ──────────────
            if (st >= 0 && st < 20) {
                Vec3 skullPos = skull(k, st);
                Vec3 behind = skull(k, Math.max(0, st - 3));
                // The smoke runs from the skull back past its position of 3 ticks earlier,
                // stretched to 2.2 times that gap.
                d.tube(skullPos, behind.add(behind.subtract(skullPos).scale(1.2)),
                        (strongest ? 3.2 : 1.8) * power, 0.2, 10, col,
                        strongest ? 0.8f : 0.35f, 0.0f);
                if (strongest) d.glow(skullPos, 9 * power, PURPLE, 0.9f);
            } else if (st >= 20 && st < 80) {
                // ── Where one landed: fire and a shockwave ───────────────────
                float impact = st - 20;
                double r = (strongest ? 17 : 7) * power;
                fireball(d, hit(k), impact, strongest ? 34 : 18, r * 2.6, strongest ? PURPLE : 0xC8C8D8);
                fireball(d, hit(k), impact, strongest ? 20 : 10, r * 1.2, 0xFFFFFF);
                shockwave(d, hit(k), impact, strongest ? 46 : 20, r * (strongest ? 8 : 4),
                        strongest ? PURPLE : 0xFFFFFF);
            }
        }
        d.end();
    }

    // The position of one skull, in flight.
    private Vec3 skull(int k, float st) {
        float f = st / 20f;
        BoxModel.Placement play = placement(Layouts.witherShotTick(k));
        Vec3 from = mouth(play, k);
        Vec3 to = hit(k);
        // The skull follows a straight line from mouth to ground plus an arc of 6·f·(1-f). The arc
        // peaks at 1.5 units at mid-flight and is 0 at both ends.
        return from.add(to.subtract(from).scale(f)).add(0, 6 * f * (1 - f), 0);
    }
}
