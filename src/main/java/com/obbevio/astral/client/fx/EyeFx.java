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
 * All-Seeing Eye.
 *
 * <ol>
 *   <li>0-40 — a rift opens over the area.</li>
 *   <li>46-80 — the eye grows out of the rift and opens.</li>
 *   <li>From impact — fires 28 shots at points around the target, each with a
 *       beam, a fireball and a shockwave, the iris tracking the current shot.</li>
 *   <li>At the final tick — a heavy beam and blast on the target itself.</li>
 *   <li>268-292 — the eye shrinks away; the rift closes by 310.</li>
 * </ol>
 */
public class EyeFx extends StrikeFx {
    /**
     * Phase boundaries in ticks, matched against f in render and caption; the rift fade-out window
     * 286-310 is written inline and must stay later than GONE.
     */
    private static final int OPEN = 40, OUT = 80, LEAVE = 268, GONE = 292;

    private final BoxModel model = BoxModels.get("eye");
    private final int impact;
    /** Facing direction, eye basis and key light. */
    private final Vec3 n, up, right, LIGHT;
    /**
     * Lazily filled by hit(i); its length must agree with the 28 used by every loop and by
     * firing().
     */
    private final Vec3[] hits = new Vec3[28];

    public EyeFx(Vec3 impact, Vec3 viewDir, long seed, float power, boolean caster) {
        super(WeaponType.ALL_SEEING_EYE, impact, viewDir, seed, power, caster);
        this.impact = type.impactTick;
        // Looks back toward the viewer and tilts 0.3 downward before normalising, so the eye faces
        // slightly down at the ground.
        n = dirH().scale(-1).add(0, -0.3, 0).normalize();
        // Gram-Schmidt: removes the part of world up along n, giving an up axis perpendicular to
        // the facing.
        up = Draw.UP.subtract(n.scale(Draw.UP.dot(n))).normalize();
        right = n.cross(up).normalize();
        LIGHT = n.add(up.scale(0.55)).add(right.scale(0.25)).normalize();
    }

    private static final double K = 5.5;

    /** Eye-box centre — hangs at eyePos with a slow bob. */
    private Vec3 centre(float f) {
        return Layouts.eyePos(target, dirH()).add(0, Math.sin(f * 0.07) * 1.6, 0);
    }

    /** The 28 shot landing points — computed once and cached. */
    private Vec3 hit(int i) {
        if (hits[i] == null) {
            Vec3 p = Layouts.eyeShot(target, i, power);
            hits[i] = new Vec3(p.x, ground(p.x, p.z, target.y), p.z);
        }
        return hits[i];
    }

    /** Index of the shot being fired this frame, or -1 outside the volley. */
    private int firing(float f) {
        // Five ticks per shot: f = impact + 12 gives i = 2. Before impact the result is negative
        // and gets rejected by the f >= impact test.
        int i = (int) Math.floor((f - impact) / 5f);
        return f >= impact && i < 28 ? i : -1;
    }

    @Override
    protected void onTick(int age) {
        // Compares age to each scheduled shot tick, so a shot whose tick falls on the same age as
        // another flashes both.
        for (int i = 0; i < 28; i++) {
            if (age == Layouts.eyeShotTick(i)) {
                FxManager.flash(0.3f, 0xFFF0A0, hit(i));
                FxManager.shake(1.3f, hit(i));
            }
        }
        if (age == Layouts.EYE_FINAL) {
            FxManager.flash(1f, 0xFFF4C0, target);
            FxManager.shake(5f, target);
        }
    }

    @Override
    public String caption(float f) {
        if (f < OPEN) return "caption.astralordnance.rift_opening";
        // Since this follows the f < OPEN check, a rift that opens after impact skips "watching"
        // entirely.
        if (f < impact) return "caption.astralordnance.watching";
        if (f < Layouts.EYE_FINAL) return "caption.astralordnance.firing";
        return "caption.astralordnance.gone";
    }

    @Override
    public CameraShot camera(float f) {
        if (f < 12) return null;
        Vec3 h = dirH();
        Vec3 pos = clearOfGround(
                target.add(h.scale(-98)).add(Layouts.side(h).scale(36)).add(0, 40, 0), 8);
        Vec3 centre = Layouts.eyePos(target, h);
        // Looks 55% of the way from the target up to the eye, keeping both in frame.
        Vec3 look = target.add(centre.subtract(target).scale(0.55));
        float blend = filmBlend(f, 12, 14, 15);
        return CameraShot.look(pos, look, blend);
    }

    @Override
    public void render(Draw d, float f) {
        int art = type.color;
        Vec3 c = centre(f);

        // === THE RIFT =======================================================
        float dark = smooth(ramp(f, 0, OPEN)) * (1 - smooth(ramp(f, 286, 310)));
        d.portal(c.subtract(n.scale(7)), n, 36f * dark, f, art);

        // === THE EYE MOB ====================================================
        float up = smooth(ramp(f, OPEN + 6, OUT)) * (1 - smooth(ramp(f, LEAVE, GONE)));
        int firing = firing(f);
        double scale = K;
        BoxModel.Placement p = new BoxModel.Placement(c.subtract(this.up.scale(15.0)), n, this.up, scale);
        BoxModel.Pose pose = poseAt(f, firing, c);

        // Below 2% scale the model, glow and shadow are skipped altogether.
        if (up > 0.02f) {
            d.pushScale(c, up);
            model.render(d, p, LIGHT, pose);
            d.begin(Draw.Mode.ADD, true);
            // Fully open while firing; otherwise breathes between 0.15 and 0.55.
            float open = firing >= 0 ? 1f : 0.35f + 0.2f * (float) Math.sin(f * 0.2);
            Vec3 baseIris = new Vec3(0, 67, -45);
            d.glow(model.point("iris", baseIris, p, pose), 9f + 7f * open, art, 0.3f * open + 0.08f);
            d.glow(model.point("cap", new Vec3(0, 115, -9), p, pose), 4f + 2f * open, art, 0.6f);
            d.end();
            d.popScale();
            d.shadow(new Vec3(c.x, ground(c.x, c.z, target.y), c.z), 22f * up, 0.35f * up);
        }

        // === UNDER-GLOW — the target area marked until the final strike ====
        d.begin(Draw.Mode.ADD, true);
        if (f < Layouts.EYE_FINAL) {
            float db = 0.5f + 0.5f * (float) Math.sin(f * 0.5);
            double r = 40f * power;
            d.disc(target.add(0, 0.5, 0), Draw.UP, r - 1, r, art, 0f, 0.25f + 0.4f * db);
        }

        // === THE GAZE — laser from the lens to each impact =================
        Vec3 lens = c.add(model.point("iris", new Vec3(0, 67, -45), p, pose).subtract(c).scale(up));
        for (int i = 0; i < 28; i++) {
            float el = f - Layouts.eyeShotTick(i);
            // Each shot is drawn for 30 ticks after its fire tick, but the beam itself shows only
            // for the first 5.
            if (el < 0 || el > 30) continue;
            Vec3 h = hit(i);
            // Beams are suppressed while the eye is less than half grown.
            if (el < 5 && up > 0.5f) {
                d.beam(lens, h, 1.5, art, 1f);
                d.glow(h, 8, 0xFFFFFF, 0.9f);
            }
            // the ball of light rolling in
            fireball(d, h, el - 0, 16, 11f * power, art);
            shockwave(d, h, el, 20, 22f * power, 0xFFFFFF);
        }

        // === THE NUKE — lens column straight down ===========================
        if (f >= Layouts.EYE_FINAL) {
            float el = f - Layouts.EYE_FINAL;
            // The heavy column holds for 4 ticks, then fades out by 16 ticks after EYE_FINAL.
            float col = 1f - ramp(el, 4, 16);
            if (col > 0 && up > 0.2f) d.beam(lens, target, 4.5, art, col);
            fireball(d, target, el, 40, 34f * power, art);
            fireball(d, target, el, 26, 18f * power, 0xFFFFFF);
            shockwave(d, target, el, 50, 110f * power, art);
            shockwave(d, target, el - 9, 50, 90f * power, 0xFFFFFF); // the double wave
        }

        d.end();
    }

    private BoxModel.Pose poseAt(float f, int firing, Vec3 c) {
        // the eye tracks the shot being fired, else watches slowly
        double tx = 0.4 * Math.sin(f * 0.05), ty = 0.25 * Math.sin(f * 0.08);
        if (firing >= 0) {
            Vec3 dir = hit(firing).subtract(c.add(up.scale(4)));
            // Projects the target offset onto the eye basis, clamped to [-1, 1]; 40 blocks of
            // offset gives full deflection.
            tx = Math.max(-1, Math.min(1, dir.dot(right) / 40));
            ty = Math.max(-1, Math.min(1, dir.dot(up) / 40));
        }
        // Vertical aim drives the x rotation and sideways aim the y rotation, each up to 20.
        Vec3 iris = new Vec3(20 * ty, 20 * tx, 0);
        // A 4-tick triangle peak at f mod 90 = 84; for example, f = 174 is fully closed and f =
        // 170 is open.
        float blink = Math.max(0, 1f - Math.abs((f % 90) - 84) / 4f); // idle blink
        // Lids stay closed until OUT and open over the next 14 ticks; firing cancels the blink but
        // not this opening.
        float lidClose = Math.max(1 - smooth(ramp(f, OUT, OUT + 14)), firing >= 0 ? 0 : blink);
        return bone -> switch (bone) {
            case "iris" -> iris;
            case "eyelid_top" -> new Vec3(-100 * lidClose, 0, 0);
            case "eyelid_bottom" -> new Vec3(100 * lidClose, 0, 0);
            case "cap" -> new Vec3(0, f * 2.2, 0);
            default -> {
                if (bone.startsWith("orbit_"))
                    yield new Vec3(0, f * 1.4 + (bone.charAt(6) - '0') * 90, 0);
                if (bone.startsWith("brick_")) yield new Vec3(f * 3.1, f * 2.3, 0);
                yield null;
            }
        };
    }
}
