package com.obbevio.astral.client.fx;

import com.obbevio.astral.AstralSounds;
import com.obbevio.astral.Layouts;
import com.obbevio.astral.MultiverseLayouts;
import com.obbevio.astral.PandoraLayouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.Quality;
import com.obbevio.astral.client.StrikeFx;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

/**
 * The Pandora's Box strike.
 *
 * <p>A rift opens in the ground and a box drops out of the sky. Four chains erupt from anchors around
 * the rift, hook the box's corners and haul it down in steps. The box shakes in place while the chains
 * strain and snap one by one, then the lid flies open: souls pour out and fall to the ground while
 * lightning strikes around the rift. Finally the box swells, spins and collapses into a detonation.
 */
public class PandoraFx extends StrikeFx {

    private static final int BLACKSTONE = 0x2C2632, OBSIDIAN = 0x1C1228, GOLD = 0xE8B032, IRON = 0x4E4A5C;
    private static final int RUNE = 0xB046FF, GREEN = 0x86FF52, PALE = 0xF0DCFF, SKY = 0x2A0C3C, INK = 0x120A18;
    private static final int[] PURPLE_RAMP = {0x1A0A22, 0x3A1450, 0x6A2A9A, 0xA050E0, 0xD8A8FF, 0xFFFFFF};
    private static final int[] DARK_DUST = {0x141018, 0x1E1824, 0x2A2232, 0x382E40, 0x463A50, 0x54485E};
    private static final int[] BLIGHT = {0x4A382A, 0x3A2C22, 0x2A2430, 0x463428, 0x30262A};
    private static final int[] EARTH = {0x5E8C3A, 0x6B4A2E, 0x4E3622, 0x707070, 0x5A3C24};

    private static final int S = 24, B = 16, CH = 4;

    private final Vec3 dh, side, light, home;
    /**
     * The cache arrays are sized by S, B and CH. These constants also bound the soul, bolt and
     * chain loops in onTick and render.
     */
    private final Vec3[] spiritAt = new Vec3[S];
    private final Vec3[] boltAt = new Vec3[B];
    private final Vec3[] anchorAt = new Vec3[CH];
    private final Vec3[][] linkPos = new Vec3[CH][];
    private final Vec3[][] linkAxis = new Vec3[CH][];

    public PandoraFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.PANDORA_BOX, target, dir, seed, power, caster);
        dh = dirH();
        side = Layouts.side(dh);
        light = keyLight();
        home = PandoraLayouts.box(target, power);
    }

    private Vec3 spiritGround(int k) {
        // Each ground position is built on first use and then reused. The terrain height is
        // therefore sampled once per soul for the life of the effect. k must be in 0..S-1.
        if (spiritAt[k] == null) {
            Vec3 p = PandoraLayouts.spirit(target, seed, k, power);
            spiritAt[k] = new Vec3(p.x, ground(p.x, p.z, target.y), p.z);
        }
        return spiritAt[k];
    }

    private Vec3 boltGround(int k) {
        if (boltAt[k] == null) {
            Vec3 p = PandoraLayouts.boltAt(target, seed, k, power);
            boltAt[k] = new Vec3(p.x, ground(p.x, p.z, target.y), p.z);
        }
        return boltAt[k];
    }

    private Vec3 anchor(int k) {
        if (anchorAt[k] == null) {
            Vec3 p = PandoraLayouts.anchor(target, dir, k, power);
            anchorAt[k] = new Vec3(p.x, ground(p.x, p.z, target.y), p.z);
        }
        return anchorAt[k];
    }

    /** Half-edge of the box. */
    private double half() { return 12.0 * power; }

    /** Box centre over time: drops in and hovers, is hauled down in steps by the chains, then shakes
     *  in place until the collapse. Hook and tug jolts are layered on top. */
    private Vec3 boxAt(float t) {
        // The ticks 86 (haul starts), 142 (box held), 210 (lid opens), 408 (collapse) and 436
        // (detonation) recur in lid, boxScale, spin, onTick, caption, camera and render. Moving
        // one means moving it everywhere.
        double y, wx = 0, wz = 0;
        if (t < 86) {
            float rise = ramp(t, 8, 44);
            // Cubic ease-out: fast drop, soft arrival. With rise 0.5, ease is 0.875 and y = 230 -
            // 118 * 0.875 ≈ 126.8.
            double ease = 1 - (1 - rise) * (1 - rise) * (1 - rise);
            y = 230 + (112 - 230) * ease;
            // The wobble is zero again by t = 86 and ease is 1, so y is exactly 112 and wx is 0
            // there. The haul branch starts from the same values at q = 0, so the handover has no
            // jump.
            double wob = ramp(t, 38, 50) * (1 - ramp(t, 74, 86));
            y += Math.sin(t * 0.09) * 1.6 * wob;
            wx = Math.sin(t * 0.07) * 1.2 * wob;
        } else {
            // Haulage: seven eased steps blended with a smooth pull, while the sway rises and fades.
            float q = ramp(t, 86, 142);
            double steps = q * 7f;
            double k = Math.floor(steps);
            double fr = steps - k;
            // Each seventh of q is one step: the whole steps already done plus a cubic ease-out of
            // the current fraction. For q = 0.5: steps 3.5, k 3, fr 0.5, qy = (4 - 0.125) / 7 ≈
            // 0.554. At every step boundary qy is (k + 1) / 7 from both sides, so the stepped
            // curve never jumps.
            double qy = Math.min(1, (k + 1 - (1 - fr) * (1 - fr) * (1 - fr)) / 7);
            // The 35% smooth share keeps the box moving between steps instead of stopping dead.
            // Both terms run 0 to 1, so the descent still ends exactly at 34.
            double ease = 0.35 * smooth(q) + 0.65 * qy;
            y = 112 + (34.0 - 112) * ease;
            wx = Math.sin(t * 0.17) * 5.0 * Math.sin(q * Math.PI);
            wz = Math.sin(t * 0.11 + 1) * 3.0 * Math.sin(q * Math.PI);
        }
        // Hook jolts: each chain hooking on pulls the box down briefly.
        for (int k = 0; k < CH; k++) {
            float p = t - PandoraLayouts.hook(k);
            // The bump is zero at p = 0 and p = 12, so each jolt starts and ends without a jump in
            // height.
            if (p >= 0 && p < 12) y -= 2.5 * Math.sin(p / 12f * Math.PI) * (1 - p / 12f);
        }
        // Tug jolts: short lateral kicks that fade out.
        for (int k = 0; k < 7; k++) {
            float p = t - PandoraLayouts.tug(k);
            // The envelope reaches 0 at p = 8, so each kick dies out before the window closes.
            if (p >= 0 && p < 8) wz += Math.sin(p * 2.3) * 0.7 * (1 - p / 8f);
        }
        // wx, wz and y are in units that power scales here. wx moves along side and wz along dh,
        // in the unrotated frame.
        Vec3 out = target.add(0, y * power, 0).add(side.scale(wx * power)).add(dh.scale(wz * power));
        if (t > 142 && t < 408) {
            // Held in place: a shake that grows as the chains tighten, settles after the lid opens,
            // and spikes at each chain break and at the opening.
            double draft = (0.12 + 0.55 * ramp(t, 142, 210)) * power;
            // After the lid opens, the base shake is a flat 0.25 * power. Break and opening spikes
            // are still added on top.
            if (t > 210) draft = 0.25 * power;
            for (int k = 0; k < CH; k++) {
                float bb = t - PandoraLayouts.chainBreak(k);
                if (bb >= 0 && bb < 10) draft += 1.6 * power * (1 - bb / 10f);
            }
            float q = t - 210;
            if (q >= 0 && q < 14) draft += 3.0 * power * (1 - q / 14f);
            // Multiplying last keeps every spike and the base at zero on tick 142. The shake
            // therefore starts from the resting position.
            draft *= ramp(t, 142, 148); // ease the shake in
            out = out.add(Math.sin(t * 2.7) * draft, Math.sin(t * 3.9 + 1) * draft * 0.5,
                    Math.cos(t * 3.3) * draft);
        }
        return out;
    }

    /** Slight creak-turn while the chains haul it down. */
    private double haulYaw(float t) {
        // Zero outside the haul. The sin(ramp * PI) envelope is also zero at both ends, so the
        // turn fades in and out.
        if (t <= 86 || t >= 142) return 0;
        return 0.14 * Math.sin(t * 0.13) * Math.sin(ramp(t, 86, 142) * Math.PI);
    }

    /** Scale over time: holds, swells a touch, then crush-collapses to a point. */
    private double boxScale(float t) {
        if (t < 408) return 1;
        float swell = ramp(t, 408, 416);
        float crush = ramp(t, 416, 436);
        // At t = 416 the swell is full and crush is 0, so the scale is 1.12. At t = 436 crush is 1
        // and the scale is 0. The 1.6 power keeps the box large early in the crush.
        return (1 + 0.12 * Math.sin(swell * Math.PI * 0.5)) * (1 - Math.pow(crush, 1.6));
    }

    /** Spin: none until the collapse, then accelerating as it crushes. */
    private double spin(float t) {
        float crush = ramp(t, 408, 436);
        // Spin angle in radians. It is 0 until 408, then rises quadratically to 6 at 436.
        return crush * crush * 6.0;
    }

    /** Lid opening angle: rattling shut before the release, then flung wide with a fading wobble. */
    private double lid(float t) {
        if (t < 210) {
            float d = ramp(t, 160, 210);
            // The abs keeps the rattle opening the lid only, never pushing it through the body.
            // The amplitude grows to 0.05 rad by 210.
            return 0.05 * d * Math.abs(Math.sin(t * 1.7));
        }
        double q = t - 210;
        // At q = 0 both terms are zero. The angle settles toward 1.95 rad, with an overshoot that
        // decays on a 12-tick scale.
        return 1.95 * (1 - Math.exp(-q / 2.0)) + 0.25 * Math.sin(q * 0.6) * Math.exp(-q / 12.0);
    }

    /** A soul from the box mouth to the ground: a widening upward spiral, then a curved descent. */
    private Vec3 spiritPos(int k, double f) {
        double p = power;
        double mouth = home.y + 0.60 * half();
        if (f < 0.5) {
            double u = f / 0.5;
            // 2.39996 rad is the golden angle. It spreads successive souls around the mouth. The
            // same constant places the motes in burst, smoke and riftLight.
            double a = k * 2.39996 + u * 7.5;
            double r = (2 + 28 * u) * p;
            // At u = 1 this gives radius 30p and height 52p at angle k * 2.39996 + 7.5. These
            // match top below, so the two halves of the path meet at f = 0.5.
            return new Vec3(home.x + Math.cos(a) * r, mouth + (2 + 50 * u) * p, home.z + Math.sin(a) * r);
        }
        double a = k * 2.39996 + 7.5;
        double r2 = 30 * p;
        Vec3 top = new Vec3(home.x + Math.cos(a) * r2, mouth + 52 * p, home.z + Math.sin(a) * r2);
        // Ends one unit above the cached ground point where the landing burst and smoke are drawn.
        Vec3 tail = spiritGround(k).add(0, 1, 0);
        double u = (f - 0.5) / 0.5;
        // sideways curl along the fall, strongest mid-way
        Vec3 carl = new Vec3(-Math.sin(a), 0, Math.cos(a))
                .scale(Math.sin(u * Math.PI) * 14.0 * p);
        // u^1.5 makes the fall start slowly and speed up toward the ground.
        return Sky.lerp(top, tail, Math.pow(u, 1.5)).add(carl);
    }

    /** Rotate {@code v} about unit axis {@code k} by {@code ang} (Rodrigues). */
    private static Vec3 rot(Vec3 v, Vec3 k, double ang) {
        double cA = Math.cos(ang), sA = Math.sin(ang);
        // k must be unit length; otherwise the result is scaled. Every caller passes Draw.UP, Sd,
        // tan or a normalized link axis.
        return v.scale(cA).add(k.cross(v).scale(sA)).add(k.scale(k.dot(v) * (1 - cA)));
    }

    @Override
    protected void onTick(int t) {
        // Every event keys on an exact tick, so each fires on that tick only.
        if (t == 4) filmSound(SoundEvents.WITHER_AMBIENT, 0.5f, 1.0f);
        if (t == 8) filmSound(AstralSounds.COSMIC_DRONE, 0.5f, 1.0f);
        if (t == 14) { // the rift starts to open
            FxManager.shake(3, target);
            filmSound(SoundEvents.END_PORTAL_SPAWN, 0.5f, 1.0f);
        }
        // Every fourth tick from 16 to 40, growing from 1.5 to 4.5.
        if (t > 14 && t < 44 && t % 4 == 0)
            FxManager.shake(1.5f + 3 * ramp(t, 14, 30), target);
        if (t == 30) { // slam
            FxManager.flash(0.5f, RUNE, target);
            FxManager.shake(10, target);
            filmSound(AstralSounds.HEAVY_BLAST, 0.6f, 1.0f);
            filmSound(SoundEvents.WITHER_BREAK_BLOCK, 0.5f, 0.8f);
        }
        for (int k = 0; k < CH; k++) {
            if (t == PandoraLayouts.erupt(k)) {
                FxManager.flash(0.35f, RUNE, anchor(k));
                FxManager.shake(6, anchor(k));
                filmSound(SoundEvents.CHAIN_PLACE, 0.5f, 1.0f);
                filmSound(SoundEvents.GENERIC_EXPLODE.value(), 0.7f, 0.8f);
            }
            if (t == PandoraLayouts.hook(k)) {
                FxManager.flash(0.3f, PALE, null);
                FxManager.shake(4, null);
                filmSound(SoundEvents.ANVIL_LAND, 0.5f + k * 0.05f, 0.8f);
                filmSound(SoundEvents.CHAIN_HIT, 0.5f, 1.0f);
            }
        }
        for (int k = 0; k < 7; k++) { // the haul tugs
            if (t == PandoraLayouts.tug(k)) {
                FxManager.shake(3.5f, null);
                filmSound(SoundEvents.CHAIN_HIT, 0.45f + k * 0.03f, 1.0f);
                if (k % 2 == 0) filmSound(SoundEvents.ANVIL_USE, 0.5f, 0.6f);
            }
        }
        if (t == 142) {
            FxManager.shake(7, home);
            FxManager.flash(0.25f, RUNE, home);
            filmSound(SoundEvents.ANVIL_LAND, 0.4f, 1.0f);
            filmSound(SoundEvents.CHAIN_PLACE, 0.5f, 1.0f);
        }
        if (t > 142 && t < 210 && t % 9 == 0) // chains groan under the strain
            filmSound(SoundEvents.CHAIN_HIT, 0.5f + (t - 142) / 200f, 0.8f);
        for (int k = 0; k < CH; k++) { // the four chains snapping
            if (t == PandoraLayouts.chainBreak(k)) {
                FxManager.flash(0.4f, RUNE, home);
                FxManager.shake(6, home);
                filmSound(SoundEvents.CHAIN_BREAK, 0.5f, 1.0f);
                filmSound(SoundEvents.GENERIC_EXPLODE.value(), 0.7f, 0.8f);
            }
        }
        if (t == 210) { // the lid flies open
            FxManager.flash(1.0f, 0xF4E8FF, home);
            FxManager.shake(16, home);
            filmSound(SoundEvents.WITHER_SPAWN, 0.6f, 1.0f);
            filmSound(AstralSounds.HEAVY_BLAST, 0.5f, 1.0f);
        }
        if (t > 210 && t < 220)
            FxManager.flash(0.6f * (1 - (t - 210) / 10f), RUNE, home);
        for (int k = 0; k < S; k++) {
            // Only every fourth soul's launch plays a sound, six in all.
            if (t == PandoraLayouts.spiritLaunch(k) && k % 4 == 0)
                filmSound(SoundEvents.VEX_CHARGE, 0.5f + (k % 3) * 0.1f, 0.8f);
            if (t == PandoraLayouts.spiritLand(k)) {
                FxManager.shake(2.5f, spiritGround(k));
                if (k % 2 == 0)
                    filmSound(SoundEvents.GENERIC_EXPLODE.value(), 0.75f + (k % 4) * 0.08f, 0.7f);
            }
        }
        for (int k = 0; k < B; k++) {
            if (t == PandoraLayouts.bolt(k)) {
                FxManager.flash(0.45f, 0xD0A0FF, boltGround(k));
                FxManager.shake(4.5f, boltGround(k));
                filmSound(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.6f + (k % 3) * 0.1f, 0.9f);
            }
        }
        if (t == 408) filmSound(SoundEvents.WITHER_DEATH, 0.5f, 1.0f); // the collapse begins
        if (t > 408 && t < 436 && t % 3 == 0) // crescendo
            FxManager.shake(1 + 5 * ramp(t, 408, 436), null);
        if (t == 436) { // detonation: the box is gone
            FxManager.flash(1.0f, 0xFFFFFF, target);
            FxManager.shake(20, target);
            filmSound(AstralSounds.HEAVY_BLAST, 0.35f, 1.0f);
            filmSound(SoundEvents.WARDEN_SONIC_BOOM, 0.4f, 1.0f);
        }
        if (t > 436 && t < 452)
            FxManager.flash(1.0f - (t - 436) / 16f, 0x6A2A9A, target);
        if (t == 476)
            filmSound(SoundEvents.WITHER_AMBIENT, 0.5f, 1.0f);
    }

    @Override
    public String caption(float t) {
        if (t < 86) return "caption.astralordnance.pandora_rift";
        if (t < 142) return "caption.astralordnance.pandora_haul";
        if (t < 210) return "caption.astralordnance.pandora_chains";
        if (t < 408) return "caption.astralordnance.pandora_unleashed";
        if (t < 436) return "caption.astralordnance.pandora_collapse";
        return "caption.astralordnance.impact";
    }

    @Override
    public CameraShot camera(float t) {
        if (t < 8) return null;
        float blend = filmBlend(t, 8, 14, 20);
        double p = power;
        // The opening shot ends four ticks before the last chain hooks.
        if (t < PandoraLayouts.hook(3) - 4) {
            // Opening: creep in from behind and low, tilting up toward the falling box.
            float rd = ramp(t, 8, PandoraLayouts.hook(3));
            double tc = smooth(ramp(t, 42, PandoraLayouts.hook(3)));
            // back runs from -66 to -52 and lift from 16 down to 5, both in power units.
            double back = -66 + 14 * rd, lift = 16 - 11 * tc;
            Vec3 cam = target.add(dh.scale(back * p)).add(side.scale(-20 * p)).add(0, lift * p, 0);
            Vec3 look = target.add(0, (-2 + 74 * tc) * p, 0);
            return CameraShot.look(clearOfGround(cam, 2), look, blend);
        }
        // Runs to 148, six ticks past the haul's end. The chains shot therefore opens with p2
        // already at about 0.09.
        if (t < 148) {
            // The haul: low and behind, easing back while following the box down.
            float p2 = ramp(t, 86, 148);
            Vec3 cam = target.add(dh.scale((-54 - 10 * p2) * p)).add(side.scale((2 + 4 * p2) * p))
                    .add(0, (3.5 + 3 * p2) * p, 0);
            return CameraShot.look(clearOfGround(cam, 2), boxAt(t).add(0, -8 * p, 0), blend);
        }
        if (t < 210) {
            // The chains: a sideways drift, rising slightly, aimed below the box.
            float p2 = ramp(t, 142, 210);
            Vec3 cam = target.add(dh.scale(-72 * p)).add(side.scale((42 - 50 * p2) * p)).add(0, (22 + 8 * p2) * p, 0);
            return CameraShot.look(clearOfGround(cam, 4), home.add(0, -8 * p, 0), blend);
        }
        if (t < 274) {
            // The opening: pull back low and look up above the box as the souls rise.
            float p2 = ramp(t, 210, 274);
            Vec3 cam = target.add(dh.scale((-70 - 20 * p2) * p)).add(side.scale(-24 * p)).add(0, 8 * p, 0);
            return CameraShot.look(clearOfGround(cam, 3), home.add(0, (14 + 10 * p2) * p, 0), blend);
        }
        if (t < 408) {
            // The storm: far back and high, drifting slowly sideways.
            float p2 = ramp(t, 274, 408);
            Vec3 cam = target.add(dh.scale(-112 * p)).add(side.scale((60 - 100 * p2) * p)).add(0, 44 * p, 0);
            return CameraShot.look(clearOfGround(cam, 6), target.add(0, 24 * p, 0), blend);
        }
        if (t < 458) {
            // The collapse: pull back and up, the aim dropping from the box toward the ground.
            float p2 = ramp(t, 432, 458);
            double dpt = smooth(ramp(t, 430, 446));
            double back = -62 - 80 * dpt, vert = 20 + 26 * dpt;
            Vec3 cam = target.add(dh.scale(back * p)).add(side.scale((26 + 20 * dpt) * p)).add(0, vert * p, 0);
            // Aims between home, the box's rest position, and a point 14p above the target. It
            // does not follow boxAt.
            return CameraShot.look(clearOfGround(cam, 4), Sky.lerp(home, target.add(0, 14 * p, 0), p2), blend);
        }
        // The aftermath: a slow climb further back and up.
        float drift = smooth(ramp(t, 458, 512));
        Vec3 cam = target.add(dh.scale((-142 - 40 * drift) * p)).add(side.scale((46 - 10 * drift) * p))
                .add(0, (46 + 64 * drift) * p, 0);
        return CameraShot.look(clearOfGround(cam, 6), target.add(0, 12 * p, 0), blend);
    }

    @Override
    public void render(Draw g, float t) {
        // The sky tint fades in over ticks 4 to 44 and out over 466 to 512.
        float roam = smooth(ramp(t, 4, 44)) * (1 - smooth(ramp(t, 466, 512)));
        Toon.sky(g, SKY, 0.62f * roam);

        Vec3 bx = boxAt(t);
        double sc = boxScale(t), h = half() * sc;
        double yaw = spin(t) + haulYaw(t);
        double lidAng = lid(t);
        Vec3 F = rot(dh, Draw.UP, yaw), Sd = rot(side, Draw.UP, yaw);
        // The box is drawn from t = 8 up to the detonation. The scale check also hides it in the
        // last moments of the crush, where boxScale approaches 0.
        boolean alive = t >= 8 && t < 436 && sc > 0.01;
        // tc is negative before the detonation. burst, shock, smoke, darkShock and blight's caller
        // all draw nothing for negative time.
        float tc = t - 436;

        g.begin(Draw.Mode.SOLID, true);
        riftSolid(g, t);
        if (alive) {
            box(g, bx, F, Sd, h, lidAng);
            chains(g, t, bx, F, Sd, h, false);
        }
        // debris: ejecta at the slam and out of each anchor hole
        Sky.rubble(g, target, t - 30, 70, Quality.count(40), 110 * power, 1.8 * power, earth(), light, seed + 11);
        for (int k = 0; k < CH; k++)
            Sky.rubble(g, anchor(k), t - PandoraLayouts.erupt(k), 50, Quality.count(14), 70 * power, 1.3 * power,
                    earth(), light, seed + 40 + k);
        flyingLinks(g, t); // the torn chains, flying loose
        for (int k = 0; k < S; k++) { // souls in flight
            float f = ramp(t, PandoraLayouts.spiritLaunch(k), PandoraLayouts.spiritLand(k));
            if (f > 0 && f < 1) skull(g, k, f);
        }
        // detonation debris
        Sky.rubble(g, target, tc, 90, Quality.count(70), 200 * power, 2.0f * power, earth(), light, seed + 7);
        for (int k = 0; k < S; k += 3) // ground ejecta where some souls land
            Sky.rubble(g, spiritGround(k), t - PandoraLayouts.spiritLand(k), 40, Quality.count(8), 40 * power,
                    0.9 * power, earth(), light, seed + k);
        g.end();

        // lightning: a thin pre-stroke, then flickering strokes, each with a fork
        for (int k = 0; k < B; k++) {
            float bt = t - PandoraLayouts.bolt(k);
            if (bt < -2 || bt >= 10) continue;
            // Frame map: bt -2..0 is the thin pre-stroke (0), then strokes 1, 2 and 3 at bt 0..3,
            // 4..6 and 7..9. The dark ticks at 3, 6 and 9 skip drawing, which makes the flicker.
            // The frame also feeds the seed, so each stroke has a new shape.
            int frame = bt < 0 ? 0 : bt < 3 ? 1 : bt < 4 ? -1 : bt < 6 ? 2 : bt < 7 ? -1 : bt < 9 ? 3 : -1;
            if (frame < 0) continue;
            Vec3 gnd = boltGround(k);
            double w2 = (bt < 0 ? 0.8 : 2.6) * power;
            Vec3 top = gnd.add((MultiverseLayouts.hash(seed, 430, k) - 0.5) * 50 * power,
                    170 * power, (MultiverseLayouts.hash(seed, 431, k) - 0.5) * 50 * power);
            Toon.bolt(g, top, gnd, w2, 0x5A1C9C, seed + k * 7 + frame);
            if (bt >= 0) {
                // The fork leaves the main stroke at 0.55, 0.65 or 0.75 of the way down for frames
                // 1 to 3.
                Vec3 mid = Sky.lerp(top, gnd, 0.45 + 0.1 * frame);
                Vec3 fork = gnd.add((MultiverseLayouts.hash(seed, 432 + frame, k) - 0.5) * 36 * power,
                        0, (MultiverseLayouts.hash(seed, 435 + frame, k) - 0.5) * 36 * power);
                // The fork's end is dropped onto the terrain under its jittered point.
                Toon.bolt(g, mid, new Vec3(fork.x, ground(fork.x, fork.z, gnd.y), fork.z),
                        w2 * 0.6, 0x5A1C9C, seed + k * 13 + frame);
            }
        }

        // detonation plume
        if (tc >= 0) {
            Toon.plume(g, target, tc, 150, 26 * power, PURPLE_RAMP, DARK_DUST, 0.6, light, seed + 3);
        }
        g.begin(Draw.Mode.ALPHA, true);
        // blighted ground spreading after the detonation
        if (tc >= 0) blight(g, tc);
        for (int k = 0; k < S; k++) {
            int kind = k % 3;
            float f = ramp(t, PandoraLayouts.spiritLaunch(k), PandoraLayouts.spiritLand(k));
            if (kind == 2 && f > 0 && f < 1) // dark trail behind the dark souls
                trail(g, k, f, INK, 0.75f, 2.0);
            smoke(g, spiritGround(k), t - PandoraLayouts.spiritLand(k), 1.0); // smoke where the souls land
        }
        for (int k = 0; k < B; k++) smoke(g, boltGround(k), t - PandoraLayouts.bolt(k), 1.2);
        smoke(g, target, tc, 6);
        darkShock(g, target, tc, 70, 230 * power);
        darkShock(g, target, tc - 8, 70, 170 * power);
        g.end();

        g.begin(Draw.Mode.ADD, true);
        if (alive) boxLight(g, t, bx, F, Sd, h, lidAng); // glyphs, seam, halo
        riftLight(g, t);
        if (alive) {
            chainGlow(g, t, bx, F, Sd, h);
            chains(g, t, bx, F, Sd, h, true);
        }
        for (int k = 0; k < CH; k++) { // anchors: eruption burst and shock
            float te = t - PandoraLayouts.erupt(k);
            if (te >= 0 && te < 40) {
                burst(g, anchor(k), te, 1.1, 0);
                shock(g, anchor(k), te, 20, 13 * power, RUNE);
                if (te < 8)
                    MultiverseFx.glow(g, anchor(k).add(0, 3 * power, 0), 16 * power, PALE, 1 - te / 8f);
            }
            float th = t - PandoraLayouts.hook(k);
            if (th >= 0 && th < 30 && alive) { // hook sparks at the corner
                Vec3 cn = corner(k, bx, F, Sd, h);
                burst(g, cn, th * 1.3f, 0.5, 3);
                if (th < 6) MultiverseFx.glow(g, cn, 7 * power, PALE, 0.8f * (1 - th / 6f));
            }
            if (t > 86 && t < 152) sparks(g, t, anchor(k).add(0, power, 0), k, 1.0);
            for (int q = 0; q < 7 && alive; q++) { // tugs flash at every corner
                float wt = t - PandoraLayouts.tug(q);
                if (wt >= 0 && wt < 6)
                    MultiverseFx.glow(g, corner(k, bx, F, Sd, h), 7 * power, 0xFFC860, 0.7f * (1 - wt / 6f));
            }
        }
        // Chain breaks: a flash and widening ring at the break point, a burst and shock at the anchor.
        for (int k = 0; k < CH; k++) {
            float bt2 = t - PandoraLayouts.chainBreak(k);
            if (bt2 < 0 || bt2 > 40) continue;
            Vec3 at = chainBreakPoint(k);
            MultiverseFx.glow(g, at, 14 * power * (1 - bt2 / 40f) + 4 * power, RUNE,
                    0.9f * (1 - bt2 / 40f));
            burst(g, at, bt2, 2.2, 0);
            MultiverseFx.ringTurned(g, at, g.cam.subtract(at).normalize(),
                    3 * power + bt2 * 0.45 * power, 4 * power + bt2 * 0.45 * power,
                    PALE, 0.7f * (1 - bt2 / 40f), k);
            if (k < CH) {
                burst(g, anchor(k), bt2, 1.0, 2);
                shock(g, anchor(k), bt2, 30, 26 * power, RUNE);
            }
        }
        // The unleashing: a beam of light rising from the open box, with rings climbing up it.
        float throat = smooth(ramp(t, 210, 220)) * (1 - smooth(ramp(t, 398, 418)));
        if (throat > 0.01) {
            Vec3 mouth = home.add(0, 0.62 * half(), 0);
            float drop = 1 - ramp(t, 210, 240);
            // the beam: wide at the opening flare, then settling
            g.tube(mouth, mouth.add(0, 160 * power, 0), (9 + 10 * drop) * power,
                    (18 + 20 * drop) * power, 4, RUNE, 0.45f * throat, 0);
            g.tube(mouth, mouth.add(0, 120 * power, 0), (4 + 6 * drop) * power,
                    (8 + 10 * drop) * power, 4, PALE, 0.6f * throat, 0);
            MultiverseFx.glow(g, mouth, (24 + 50 * drop) * power, RUNE, 0.55f * throat);
            // At least five rings at the lowest quality.
            int rn = Math.max(5, Quality.count(12));
            for (int k = 0; k < rn; k++) { // rings rising and widening up the beam
                // Each ring climbs 0.05 / rn per tick and wraps at 1; with rn = 12 a full climb
                // takes 240 ticks. The alpha is sin(u * PI), zero at both ends, so the wrap is
                // invisible.
                double u = ((k + t * 0.05) % rn) / rn;
                double r = (6 + 30 * u) * power;
                Vec3 at = mouth.add(0, (3 + 54 * u) * power, 0);
                float a = (float) (0.5 * throat * Math.sin(u * Math.PI));
                MultiverseFx.ringTurned(g, at, Draw.UP, r * 0.92, r, k % 2 == 0 ? RUNE : GREEN,
                        a, t * 0.09 + k * 0.7);
            }
        }
        for (int k = 0; k < S; k++) { // souls
            float f = ramp(t, PandoraLayouts.spiritLaunch(k), PandoraLayouts.spiritLand(k));
            int kind = k % 3;
            if (f > 0 && f < 1) {
                trail(g, k, f, kind == 1 ? GREEN : RUNE, kind == 2 ? 0.35f : 0.6f, 1.8);
                Vec3 sp = spiritPos(k, f);
                MultiverseFx.glow(g, sp, 10 * power, kind == 1 ? GREEN : RUNE, 0.6f);
                if (kind == 2) eyes(g, k, f);
            }
            float lt = t - PandoraLayouts.spiritLand(k);
            if (lt >= 0 && lt < 40) {
                Vec3 gnd = spiritGround(k);
                burst(g, gnd, lt, 1.5, kind);
                shock(g, gnd, lt, 26, 22 * power, kind == 1 ? GREEN : RUNE);
                if (lt < 8) MultiverseFx.glow(g, gnd.add(0, 3 * power, 0), 14 * power, kind == 1 ? GREEN : PALE, 1 - lt / 8f);
            }
        }
        for (int k = 0; k < B; k++) { // strike bursts
            float bt = t - PandoraLayouts.bolt(k);
            if (bt < 0 || bt > 40) continue;
            Vec3 gnd = boltGround(k);
            if (bt < 9) MultiverseFx.glow(g, gnd.add(0, 2, 0), 22 * power, 0xC890FF, 0.9f * (1 - bt / 9f));
            burst(g, gnd, bt, 2.2, 0);
            shock(g, gnd, bt, 30, 30 * power, PALE);
        }
        // The implosion: motes spiralling into the collapsing box and a shrinking ring around it.
        float rw = t - 408;
        // The implosion is drawn only from 408 until the detonation tick.
        if (rw >= 0 && tc < 0) {
            int n = Quality.count(70);
            float wave = ramp(t, 408, 436);
            for (int k = 0; k < n; k++) {
                // Each mote loops every 1 / 0.045 ≈ 22 ticks. Its radius shrinks to zero as age
                // approaches 1 while its alpha grows, so motes brighten as they fall in.
                double age = (MultiverseLayouts.hash(seed, 440, k) + rw * 0.045) % 1.0;
                double r = (1 - age) * 70 * power;
                double ang = k * 2.39996 + age * 3.0;
                double lift = (MultiverseLayouts.hash(seed, 441, k) - 0.4) * 50 * power * (1 - age);
                MultiverseFx.cube(g, home.x + Math.cos(ang) * r, home.y + lift, home.z + Math.sin(ang) * r,
                        (0.6 + 1.4 * age) * power, k % 3 == 0 ? GREEN : (k % 3 == 1 ? RUNE : PALE),
                        0.7f * (float) age * (0.3f + wave));
            }
            MultiverseFx.glow(g, home, (10 + 30 * wave) * power, RUNE, 0.4f + 0.5f * wave);
            MultiverseFx.ringTurned(g, home, g.cam.subtract(home).normalize(),
                    (60 * (1 - wave) + 2) * power, (64 * (1 - wave) + 4) * power,
                    PALE, 0.2f + 0.4f * wave, t * 0.1);
        }

        // the detonation
        if (tc >= 0) {
            // The column rises over 3 ticks and fades from 20 to 60 ticks after the detonation.
            float col = ramp(tc, 0, 3) * (1 - ramp(tc, 20, 60));
            g.tube(target, home.add(0, 140 * power, 0), 10 * power, 30 * power, 4, RUNE, 0.6f * col, 0.1f * col);
            if (tc < 14) MultiverseFx.glow(g, home, (40 + 140 * tc / 14f) * power, PALE, 1 - tc / 14f);
            // bursts at the ground, a second one a beat later, and one where the box was
            burst(g, target, tc / 2.2f, 7.0, 0);
            burst(g, target, (tc - 5) / 2.2f, 5.0, 1);
            burst(g, home, tc / 2f, 4.0, 3);
            // three ground shock rings, one after another
            for (int i = 0; i < 3; i++) shock(g, target, tc - i * 7, 70, (210 + i * 30) * power, i == 1 ? GREEN : RUNE);
            // motes rising off the ground afterwards, then fading out
            float dn = smooth(ramp(tc, 20, 40)) * (1 - smooth(ramp(t, 482, 532)));
            int n = Quality.count(40);
            for (int k = 0; k < n && dn > 0.01; k++) {
                double ang = MultiverseLayouts.hash(seed, 450, k) * Math.PI * 2;
                double r0 = Math.sqrt(MultiverseLayouts.hash(seed, 451, k)) * 44 * 0.9 * power;
                double x = target.x + Math.cos(ang) * r0, z = target.z + Math.sin(ang) * r0;
                double age = (MultiverseLayouts.hash(seed, 452, k) + t * 0.03) % 1.0;
                MultiverseFx.cube(g, x, ground(x, z, target.y) + age * 5 * power, z,
                        0.5 * power * (1 - age), 0x3AD8FF, 0.8f * dn * (float) (1 - age));
            }
        }
        g.end();
    }

    // ------------------------------------------------------------------ box

    private void part(Draw g, double a, double b, double d, double ex, double ey, double ez, int rgb) {
        Vec3 cc = fo.add(fx.scale(a)).add(fy.scale(b)).add(fz.scale(d));
        g.box(cc, fx.scale(ex), fy.scale(ey), fz.scale(ez), rgb, light);
    }

    /**
     * This is shared mutable state. box() sets it and then rewrites it for the lid, and part()
     * reads it. part() is only meaningful inside a box() call.
     */
    private Vec3 fo, fx, fy, fz; // the current frame during a box() call

    /** The box: a blackstone body with obsidian side panels, gold corner posts, feet and bands, a gold
     *  latch plate, and a hinged lid. The frame follows the box's facing and spin. */
    private void box(Draw g, Vec3 c, Vec3 F, Vec3 Sd, double h, double lid) {
        fo = c;
        fx = F.scale(h);
        fy = Draw.UP.scale(h);
        fz = Sd.scale(h);
        // body
        part(g, 0, -0.2, 0, 0.96, 0.8, 0.96, BLACKSTONE);
        for (int s = -1; s <= 1; s += 2) {
            // inset side panels
            part(g, s * 0.98, -0.2, 0, 0.03, 0.6, 0.7, OBSIDIAN);
            part(g, 0, -0.2, s * 0.98, 0.70, 0.6, 0.03, OBSIDIAN);
            // gold corner posts
            for (int t2 = -1; t2 <= 1; t2 += 2) {
                part(g, s, -0.2, t2, 0.10, 0.84, 0.10, GOLD);
                part(g, s * 0.84, -1.1, t2 * 0.84, 0.16, 0.10, 0.16, GOLD); // feet
            }
            // gold bands
            part(g, 0, -0.96, s, 1.04, 0.07, 0.07, GOLD);
            part(g, s, -0.96, 0, 0.07, 0.07, 1.04, GOLD);
            part(g, 0, 0.56, s, 1.04, 0.07, 0.07, GOLD);
            part(g, s, 0.56, 0, 0.07, 0.07, 1.04, GOLD);
        }
        // front latch plate
        part(g, -1.03, 0.42, 0, 0.05, 0.20, 0.16, GOLD);
        // lid, hinged along the +F top edge, rotating about Sd
        Vec3 hinge = c.add(fx.scale(1.0)).add(fy.scale(0.6));
        Vec3 axis = Sd.scale(1.0);
        fo = hinge;
        fx = rot(F, axis, -lid).scale(h);
        // fz is left as Sd * h because the lid turns about Sd.
        fy = rot(Draw.UP, axis, -lid).scale(h);
        part(g, -1.02, 0.18, 0, 1.03, 0.18, 1.03, OBSIDIAN);
        part(g, -1.02, 0.44, 0, 0.78, 0.10, 0.78, BLACKSTONE);
        part(g, -1.02, 0.60, 0, 0.42, 0.07, 0.42, OBSIDIAN); // ridge
        for (int s = -1; s <= 1; s += 2) {
            part(g, -1.02, 0.04, s * 1.04, 1.08, 0.06, 0.06, GOLD);
            part(g, -1.02 + s * 1.04, 0.04, 0, 0.06, 0.06, 1.08, GOLD);
            part(g, -1.02, 0.36, s * 1.04, 1.08, 0.04, 0.05, GOLD);
            for (int t2 = -1; t2 <= 1; t2 += 2)
                part(g, -1.02 + s * 1.02, 0.22, t2 * 1.02, 0.11, 0.24, 0.11, GOLD); // lid bosses
        }
        // At -2.08 along the lid's fx, this clasp hangs on the edge opposite the hinge. It lines
        // up with the latch plate at -1.03 on the body.
        part(g, -2.08, 0.12, 0, 0.05, 0.14, 0.14, GOLD);
    }

    /** The box's glow: keyhole glyphs on each side face, the glowing lid seam, the light inside once
     *  the lid is open, and a halo. */
    private void boxLight(Draw g, float t, Vec3 c, Vec3 F, Vec3 Sd, double h, double lid) {
        float awake = ramp(t, 122, 210);
        float pulse = 0.55f + 0.25f * (float) Math.sin(t * 0.3) + 0.2f * awake;
        // Three keyhole glyphs per side face: a ring, a turned centre and two dots above and below.
        for (int face = 0; face < 4; face++) {
            Vec3 n = face == 0 ? F.scale(-1) : (face == 1 ? F : (face == 2 ? Sd : Sd.scale(-1)));
            Vec3 along = face < 2 ? Sd : F;
            Vec3 fc = c.add(n.scale(h * 1.02)).add(0, -0.2 * h, 0);
            for (int k = -1; k <= 1; k++) {
                Vec3 at = fc.add(along.scale(k * 0.45 * h)).add(0, (k == 0 ? 0.12 : -0.05) * h, 0);
                MultiverseFx.ringTurned(g, at, n, 0.10 * h, 0.15 * h, RUNE, pulse, 0); // ring
                MultiverseFx.ringTurned(g, at, n, 0, 0.05 * h, PALE, pulse, Math.PI / 4); // turned centre
                MultiverseFx.ringTurned(g, at.add(0, -0.24 * h, 0), n, 0, 0.04 * h, RUNE, pulse * 0.8f, 0);
                MultiverseFx.ringTurned(g, at.add(0, 0.24 * h, 0), n, 0, 0.04 * h, RUNE, pulse * 0.8f, 0);
            }
            MultiverseFx.glow(g, fc, 0.9 * h, RUNE, 0.12f * pulse);
        }
        // The seam leaks more light as the release builds; once the lid opens, the inside shines.
        Vec3 seam = c.add(0, 0.6 * h, 0);
        float crack = 0.15f + 0.8f * awake * (0.6f + 0.4f * (float) Math.abs(Math.sin(t * 0.9)));
        MultiverseFx.ringTurned(g, seam, Draw.UP, 0.9 * h, 1.16 * h, RUNE, crack, spin(t));
        if (lid > 0.05) {
            MultiverseFx.ringTurned(g, seam.add(0, 0.02 * h, 0), Draw.UP, 0, 0.94 * h,
                    PALE, 0.8f, spin(t));
            MultiverseFx.ringTurned(g, seam.add(0, 0.04 * h, 0), Draw.UP, 0, 0.94 * h,
                    GREEN, 0.35f, spin(t));
        }
        MultiverseFx.glow(g, c, 2.2 * h, RUNE, 0.18f + 0.2f * awake);
    }

    // ------------------------------------------------------------------ chains

    /** Bottom corner k (0..3) of the box, where chain k hooks on. */
    private Vec3 corner(int k, Vec3 c, Vec3 F, Vec3 Sd, double h) {
        // Bit 0 picks the +F or -F side, and bit 1 picks the +Sd or -Sd side. This gives k = 0
        // (+,+), 1 (-,+), 2 (+,-), 3 (-,-).
        double a = (k & 1) == 0 ? 1 : -1, b = (k & 2) == 0 ? 1 : -1;
        return c.add(F.scale(a * 0.84 * h)).add(Sd.scale(b * 0.84 * h)).add(0, -1.15 * h, 0);
    }

    /** The chain's upper end: flies from its ground anchor up to the corner with a fading whip,
     *  then stays on the corner. */
    private Vec3 chainTop(int k, float t, Vec3 c, Vec3 F, Vec3 Sd, double h) {
        Vec3 cn = corner(k, c, F, Sd, h);
        float fl = ramp(t, PandoraLayouts.erupt(k), PandoraLayouts.hook(k));
        if (fl >= 1) return cn;
        // Quadratic ease-out toward the corner. The whip is zero at fl = 1, so the top lands on
        // the corner without a jump. Odd chains whip the other way.
        double ease = 1 - (1 - fl) * (1 - fl);
        double whip = Math.sin(fl * Math.PI * 2.5) * (1 - fl) * 4 * power * ((k & 1) == 0 ? 1 : -1);
        return Sky.lerp(anchor(k), cn, ease).add(side.scale(whip)).add(dh.scale(whip * 0.5));
    }

    /** Path of chain k: a straight taut segment from the corner to the anchor. */
    private Vec3[] chainPath(int k, Vec3 c, Vec3 F, Vec3 Sd, double h) {
        Vec3 corner = corner(k, c, F, Sd, h), anchor = anchor(k);
        return new Vec3[]{corner, anchor};
    }

    private double linkSize() { return 2.0 * power; }

    /** One chain link: four bars forming a rectangle around the axis. */
    private void link(Draw g, Vec3 at, Vec3 axis, Vec3 across, double sz, int rgb) {
        Vec3 along2 = axis.cross(across);
        double rad = 1.10 * sz, pad = 0.55 * sz, th = 0.17 * sz;
        g.box(at.add(across.scale(pad)), axis.scale(rad), across.scale(th), along2.scale(th), rgb, light);
        g.box(at.add(across.scale(-pad)), axis.scale(rad), across.scale(th), along2.scale(th), rgb, light);
        g.box(at.add(axis.scale(rad)), axis.scale(th), across.scale(pad), along2.scale(th), rgb, light);
        g.box(at.add(axis.scale(-rad)), axis.scale(th), across.scale(pad), along2.scale(th), rgb, light);
    }

    /** The chains from erupt to break: iron links with a hook at the top in the solid pass, or glowing
     *  link cubes in the glow pass, brighter just after hooking and as the break nears. Links get
     *  bigger and fewer when the chain would need more than the quality cap. */
    private void chains(Draw g, float t, Vec3 c, Vec3 F, Vec3 Sd, double h, boolean glow) {
        double sz = linkSize(), base = 1.7 * sz;
        int tube = Math.max(10, Quality.count(40));
        for (int k = 0; k < CH; k++) {
            // Chains exist only from their eruption until, but not including, their break tick.
            // After that flyingLinks takes over.
            if (t < PandoraLayouts.erupt(k) || t >= PandoraLayouts.chainBreak(k)) continue;
            Vec3 ft = chainTop(k, t, c, F, Sd, h);
            // Two power below the anchor so the chain appears to come out of the ground.
            // chainGlow's tube still ends at the anchor itself.
            Vec3 bot = anchor(k).add(0, -2 * power, 0); // sinks into the ground
            Vec3 ab = bot.subtract(ft);
            double lk = ab.length();
            // A zero-length chain has no axis; skipping it avoids dividing by lk.
            if (lk < 1e-3) continue;
            Vec3 axis = ab.scale(1 / lk);
            Vec3[] uv = Draw.basis(axis);
            // This caps the link count at tube. When the chain is longer, links are spaced further
            // apart and scaled up by s2 so they still meet. Example at power 1: sz 2, base 3.4.
            // With lk 200 and tube 40, step is 5, s2 ≈ 2.94 and n is 40.
            double step = Math.max(base, lk / tube);
            double s2 = sz * step / base;
            int n = (int) (lk / step);
            // wrap is 1 from eruption until the hook, then falls to 0 over 16 ticks.
            float wrap = 1f - ramp(t, PandoraLayouts.hook(k), PandoraLayouts.hook(k) + 16);
            float annealZone = ramp(t, PandoraLayouts.chainBreak(k) - 14, PandoraLayouts.chainBreak(k));
            for (int q = 0; q < n; q++) {
                Vec3 at = ft.add(axis.scale((q + 0.5) * step));
                // Alternating the cross direction turns every other link a quarter turn, so
                // neighbours interlock.
                Vec3 across = (q % 2 == 0) ? uv[0] : uv[1];
                if (!glow) link(g, at, axis, across, s2, IRON);
                else if (q % 2 == 0) {
                    // a wave of light along the chain, plus the hook and strain glows
                    float lit = 0.35f + 0.35f * (float) Math.sin(t * 0.35 - q * 0.6) + 0.4f * wrap
                        + 0.4f * annealZone;
                    for (int side2 = -1; side2 <= 1; side2 += 2) {
                        Vec3 at2 = at.add(across.scale(side2 * 0.55 * s2));
                        // The four brightness terms can sum to 1.5, so alpha is capped at 1.
                        MultiverseFx.cube(g, at2.x, at2.y, at2.z, 0.24 * s2, annealZone > 0.5 ? PALE : RUNE,
                                Math.min(1, lit));
                    }
                }
            }
            if (!glow) hook(g, ft, axis, uv, s2);
            else if (wrap > 0.01) // a bright tag at the hook just after it catches
                MultiverseFx.glow(g, ft, 6 * power, PALE, 0.8f * wrap);
        }
    }

    /** The hook at the chain's top: an iron block, a gold cap and two gold prongs. */
    private void hook(Draw g, Vec3 ft, Vec3 axis, Vec3[] uv, double s2) {
        g.box(ft, uv[0].scale(1.0 * s2), uv[1].scale(1.0 * s2), axis.scale(0.8 * s2), IRON, light);
        g.box(ft.add(axis.scale(0.9 * s2)), uv[0].scale(0.6 * s2),
                uv[1].scale(0.6 * s2), axis.scale(0.3 * s2), GOLD, light);
        for (int sd = -1; sd <= 1; sd += 2) { // prong at each side
            g.box(ft.add(axis.scale(-1.1 * s2)).add(uv[0].scale(sd * 0.7 * s2)),
                    uv[0].scale(0.25 * s2), uv[1].scale(0.3 * s2), axis.scale(0.8 * s2), GOLD, light);
        }
    }

    /** A glowing tube along each chain, flaring after hooking and flickering as the break nears. */
    private void chainGlow(Draw g, float t, Vec3 c, Vec3 F, Vec3 Sd, double h) {
        for (int k = 0; k < CH; k++) {
            int bt = PandoraLayouts.chainBreak(k);
            if (t < PandoraLayouts.erupt(k) || t >= bt) continue;
            float strain = ramp(t, bt - 14, bt);
            float wrapped = 1f - ramp(t, PandoraLayouts.hook(k), PandoraLayouts.hook(k) + 16);
            float lit = 0.12f + 0.06f * (float) Math.sin(t * 0.4 + k)
                + 0.4f * wrapped + 0.5f * strain * (0.5f + 0.5f * (float) Math.abs(Math.sin(t * 2.1)));
            double w = linkSize() * (0.45 + 0.35 * strain + 0.3 * wrapped);
            g.tube(chainTop(k, t, c, F, Sd, h), anchor(k), w, w, 4,
                    strain > 0.5 ? PALE : (wrapped > 0.5 ? PALE : RUNE), lit, lit * 0.5f);
        }
    }

    /** Where chain k snaps: 45% of the way from its corner to its anchor, at the time of the break. */
    private Vec3 chainBreakPoint(int k) {
        Vec3 bx = boxAt(PandoraLayouts.chainBreak(k));
        // This uses the unrotated dh/side frame at full size. That matches the drawn box while
        // haulYaw, spin and boxScale are idle, from 142 to 408.
        Vec3[] t = chainPath(k, bx, dh, side, half());
        return Sky.lerp(t[0], t[1], 0.45);
    }

    /** Sparks spraying up and out from a point in looping arcs. */
    private void sparks(Draw g, float t, Vec3 o, int k, double size) {
        int n = Math.max(3, Quality.count(10));
        for (int q = 0; q < n; q++) {
            double a = (MultiverseLayouts.hash(seed, 530 + k, q) + t * 0.07) % 1.0;
            double ang = MultiverseLayouts.hash(seed, 540 + k, q) * Math.PI * 2;
            double r = a * 7 * power * size;
            double y = (a * 9 - a * a * 8) * power * size; // up, then back down
            MultiverseFx.cube(g, o.x + Math.cos(ang) * r, o.y + y, o.z + Math.sin(ang) * r,
                    0.35 * power * (1.2 - a), q % 3 == 0 ? 0xFFFFFF : 0xFFB040, (float) (1 - a));
        }
    }

    // ------------------------------------------------------------------ the rift

    /** How far the rift has opened (0..1): opens early, closes before the detonation. */
    private float riftOpen(float t) {
        return smooth(ramp(t, 14, 44)) * (1 - smooth(ramp(t, 432, 462)));
    }

    /** Cell size of the rift grid, larger at lower quality. */
    private double riftCell() {
        // With a count factor of 1, cells are 2 * power. The factor is floored at 0.35, so cells
        // never exceed about 3.38 * power.
        return 2.0 * power / Math.sqrt(Math.max(0.35, Quality.countFactor()));
    }

    /** Cells of the rift: a squarish disk with a jagged rim. {@code order} (distance over the jagged
     *  radius) sets when each cell opens. Flat {x,y,z,order,hash} quintuples in world coordinates. */
    private double[] riftCells;

    /**
     * Built once on first use. The cell size follows the quality in effect then.
     */
    private double[] cells() {
        if (riftCells == null) {
            double cell = riftCell(), R = 30 * power;
            // jRad can reach 1.1, so cells out to 1.1 R on the axes pass the rim test. Scanning to
            // 1.15 R covers them.
            int ir = (int) Math.ceil(R * 1.15 / cell);
            List<double[]> out = new ArrayList<>();
            for (int ix = -ir; ix <= ir; ix++) for (int iz = -ir; iz <= ir; iz++) {
                double dx = ix * cell, dz = iz * cell;
                // Blends the square (max) and round (hypot) distances for a squarish disk. On a
                // diagonal, dist is 1.166 d against d on an axis.
                double dist = (0.6 * Math.max(Math.abs(dx), Math.abs(dz)) + 0.4 * Math.hypot(dx, dz)) / R;
                // Rim jitter is shared by 2×2 blocks of cells. The arithmetic shift floors
                // negative indices, so block boundaries stay regular across zero.
                double jRad = 0.8 + 0.3 * MultiverseLayouts.hash(seed, 500 + (ix >> 1), iz >> 1);
                double order = dist / jRad;
                if (order > 1.0) continue; // outside the jagged rim
                double wx = target.x + dx, wz = target.z + dz;
                // Lifted 0.12 above the terrain so the floor quads sit on top of it. Each entry is
                // x, y, z, order, hash; readers index with stride 5.
                out.add(new double[]{wx, ground(wx, wz, target.y) + 0.12, wz, order,
                        MultiverseLayouts.hash(seed, 510 + ix, iz)});
            }
            riftCells = new double[out.size() * 5];
            for (int k = 0; k < out.size(); k++) System.arraycopy(out.get(k), 0, riftCells, k * 5, 5);
        }
        return riftCells;
    }

    /** The seven jagged cracks running out from the rift: eight points each, jittered sideways. */
    private final Vec3[][] crackAt = new Vec3[7][];

    private Vec3[] crack(int i) {
        if (crackAt[i] == null) {
            int seg = 7;
            Vec3 d0 = PandoraLayouts.crackDir(seed, i);
            Vec3 side = new Vec3(-d0.z, 0, d0.x);
            Vec3[] p = new Vec3[seg + 1];
            for (int k = 0; k <= seg; k++) {
                double r = (18 + 30.0 * k / seg) * power;
                double kink = k == 0 ? 0 : (MultiverseLayouts.hash(seed, 560 + i, k) - 0.5) * 5.0 * power;
                Vec3 at = target.add(d0.scale(r)).add(side.scale(kink));
                p[k] = new Vec3(at.x, ground(at.x, at.z, target.y) + 0.15, at.z);
            }
            crackAt[i] = p;
        }
        return crackAt[i];
    }

    /** How many crack segments are drawn: they run out early and recede after the detonation. */
    private double crackReach(float t) {
        return 7 * smooth(ramp(t, 18, 42)) * (1 - smooth(ramp(t, 436, 466)));
    }

    /** The rift's solid parts: dark floor cells, raised earth chunks along the opening edge, the
     *  cracks as dark seams, and earth chunks tumbling from the rim into the rift. */
    private void riftSolid(Draw g, float t) {
        float open = riftOpen(t);
        if (open <= 0.001) return;
        double[] cl = cells();
        double half = riftCell() * 0.5;
        for (int k = 0; k < cl.length; k += 5) {
            double order = cl[k + 3];
            if (order > open) continue; // not reached yet
            double x = cl[k], y = cl[k + 1], z = cl[k + 2];
            // Cells within 0.09 of the opening front form the standing edge. riftLight skips the
            // same band.
            if (order > open - 0.09) { // earth chunk standing up at the edge
                double lip = (0.3 + 0.7 * cl[k + 4]) * half;
                g.box(new Vec3(x, y + lip * 0.5, z), new Vec3(half, 0, 0), new Vec3(0, lip * 0.5 + 0.05, 0),
                        new Vec3(0, 0, half), EARTH[(int) (cl[k + 4] * 997) % EARTH.length], light);
            } else {
                int void2 = order < 0.55 ? 0x06030A : INK; // darker at the heart
                g.quad(new Vec3(x + half, y, z - half), new Vec3(x + half, y, z + half),
                        new Vec3(x - half, y, z + half), new Vec3(x - half, y, z - half), void2, 1, 1, 1, 1);
            }
        }
        double reach = crackReach(t);
        for (int i = 0; i < 7; i++) {
            Vec3[] p = crack(i);
            // reach is fractional. The last segment drawn is cut to the fraction that has run, so
            // cracks grow smoothly.
            for (int k = 0; k + 1 < p.length && k < reach; k++) {
                double w = Math.min(1, reach - k); // the tip is still running
                Vec3 a = p[k], bb = Sky.lerp(p[k], p[k + 1], w);
                Vec3 ab = bb.subtract(a);
                double len = ab.length();
                if (len < 0.05) continue;
                Vec3 across = new Vec3(-ab.z, 0, ab.x).scale(1 / len);
                // 1.5 * power wide at the rim, narrowing to 0.6 * power on the seventh segment.
                double wid = (1.5 - 0.15 * k) * power; // thickest at the rim, fine at the tip
                g.box(a.add(ab.scale(0.5)), ab.scale(0.5), new Vec3(0, 0.12, 0),
                        across.scale(wid * 0.5), INK, light);
            }
        }
        // Chunks breaking off at the rim, sliding inward while tumbling and sinking into the rift.
        if (t < 436) {
            int rn = Quality.count(40);
            double R2 = 30 * power * open;
            for (int k = 0; k < rn; k++) {
                // Each chunk loops every 30 ticks. A new chunk reappears on the rim as the old one
                // sinks.
                double age = (MultiverseLayouts.hash(seed, 520, k) + t / 30.0) % 1.0;
                double ang = MultiverseLayouts.hash(seed, 521, k) * Math.PI * 2;
                double cx = Math.cos(ang), cz = Math.sin(ang);
                // Dividing by sup pushes diagonal chunks outward. At 45°, max is 0.707 and sup is
                // 0.812, so r grows by about 1.23 times, giving a squarish rim.
                double sup = Math.pow(Math.max(Math.abs(cx), Math.abs(cz)), 0.6), a2 = 0.85; // squarish rim
                double r0 = R2 * a2 * (0.92 + 0.2 * MultiverseLayouts.hash(seed, 522, k)) / sup;
                double r = r0 * (1 - 0.3 * age);
                double sz = (0.6 + 0.8 * MultiverseLayouts.hash(seed, 523, k)) * power;
                double x = target.x + cx * r, z = target.z + cz * r;
                // Sinks quadratically, 18 * power by the end of each loop.
                double y = ground(x, z, target.y) + sz - age * age * 18 * power; // sinking
                Vec3 tan = new Vec3(-cz, 0, cx); // tumble axis
                double yaw = age * 5;
                Vec3 u = rot(new Vec3(cx, 0, cz), tan, yaw).scale(sz);
                Vec3 v = rot(Draw.UP, tan, yaw).scale(sz);
                g.box(new Vec3(x, y, z), u, v, tan.scale(sz), EARTH[k % EARTH.length], light);
            }
        }
    }

    /** Glow of the open rift: shimmering floor cells, glowing cracks, a light column, three turning
     *  rings studded with cubes, and motes rising out of it. */
    private void riftLight(Draw g, float t) {
        float open = riftOpen(t);
        if (open <= 0.001) return;
        double[] cl = cells();
        double half = riftCell() * 0.5, R = 30 * power;
        for (int k = 0; k < cl.length; k += 5) {
            double order = cl[k + 3];
            if (order > open - 0.09) continue; // only the floor cells, not the edge chunks
            double x = cl[k], y = cl[k + 1] + 0.25, z = cl[k + 2];
            float lit = (float) ((0.3 + 0.3 * Math.sin(t * 0.22 + cl[k + 4] * 6.28)) * (0.3 + 0.7 * order))
                    * open;
            // Pale at the opening front, dark violet at the heart, otherwise mostly rune violet
            // with some green.
            int rgb = order > open - 0.2 ? PALE : (order < 0.35 ? 0x3A1450 : (cl[k + 4] < 0.15 ? GREEN : RUNE));
            g.quad(new Vec3(x + half, y, z - half), new Vec3(x + half, y, z + half),
                    new Vec3(x - half, y, z + half), new Vec3(x - half, y, z - half), rgb, lit, lit, lit, lit);
        }
        // glowing crack segments
        double reach = crackReach(t);
        for (int i = 0; i < 7; i++) {
            Vec3[] p = crack(i);
            for (int k = 0; k + 1 < p.length && k < reach; k++) {
                Vec3 m = Sky.lerp(p[k], p[k + 1], 0.5);
                MultiverseFx.cube(g, m.x, m.y + 0.20, m.z, (0.7 - 0.06 * k) * power, RUNE,
                        0.6f * (float) Math.min(1, reach - k));
            }
        }
        // the light column, widening upward
        Vec3 gg = target.add(0, 0.5, 0);
        g.tube(gg, gg.add(0, 36 * power, 0), R * 0.55 * open, R * 0.8 * open, 4, RUNE, 0.22f * open, 0);
        MultiverseFx.glow(g, gg.add(0, 3 * power, 0), R * 1.3 * open, RUNE, 0.3f * open);
        // three stacked rings turning over the rift
        Vec3[] basis = Draw.basis(Draw.UP);
        for (int i = 0; i < 3; i++) {
            double r2 = R * (1.08 - 0.25 * i) * open;
            double thick = 1.6 * power;
            double turn = t * 0.025 * (1 + 0.5 * i) * (i == 1 ? -1 : 1) + i;
            Vec3 at = gg.add(0, (2.5 + 4.5 * i + 0.6 * Math.sin(t * 0.1 + i)) * power, 0);
            float a = 0.5f + 0.15f * (float) Math.sin(t * 0.2 + i);
            MultiverseFx.ringTurned(g, at, Draw.UP, r2 - thick, r2, i == 1 ? PALE : RUNE, a * open, turn);
            // eight cubes on the ring, turning with it
            Vec3 u2 = rot(basis[0], Draw.UP, turn), v2 = rot(basis[1], Draw.UP, turn);
            double mid = r2 - thick * 0.5;
            for (int k = 0; k < 8; k++) {
                double ax2 = k < 4 ? (k % 2 == 0 ? 1 : -1) * Math.sqrt(0.5) : (k == 4 ? 1 : k == 5 ? -1 : 0);
                double az2 = k < 4 ? (k < 2 ? 1 : -1) * Math.sqrt(0.5) : (k == 6 ? 1 : k == 7 ? -1 : 0);
                Vec3 plate = at.add(u2.scale(ax2 * mid)).add(v2.scale(az2 * mid));
                MultiverseFx.cube(g, plate.x, plate.y, plate.z, 1.0 * power, k % 2 == 0 ? GREEN : PALE, a * open);
            }
        }
        // motes rising out of the rift
        int n = Quality.count(30);
        for (int k = 0; k < n; k++) {
            double age = (MultiverseLayouts.hash(seed, 550, k) + t * 0.015) % 1.0;
            double ang = k * 2.39996, dd = Math.sqrt(MultiverseLayouts.hash(seed, 551, k)) * R * 0.75 * open;
            MultiverseFx.cube(g, gg.x + Math.cos(ang) * dd, gg.y + age * 44 * power, gg.z + Math.sin(ang) * dd,
                    0.6 * power * (1 - age), k % 3 == 0 ? PALE : RUNE, (float) (1 - age) * open);
        }
    }

    /** The links of a snapped chain flying apart from the break point on ballistic arcs, tumbling,
     *  until they drop below the ground. Link positions are fixed once at the break. */
    private void flyingLinks(Draw g, float t) {
        double sz = linkSize(), pitch = 1.7 * sz;
        for (int k = 0; k < CH; k++) {
            float p = t - PandoraLayouts.chainBreak(k);
            if (p < 0 || p > 60) continue;
            // Link rest positions are frozen on the first frame after the break and reused for the
            // 60-tick flight. They are spaced at the same 1.7 * sz pitch as the live chain's base.
            if (linkPos[k] == null) {
                Vec3 bx = boxAt(PandoraLayouts.chainBreak(k));
                Vec3[] path = chainPath(k, bx, dh, side, half());
                List<Vec3> lp = new ArrayList<>(), la = new ArrayList<>();
                for (int i = 0; i + 1 < path.length; i++) {
                    Vec3 a = path[i], ab = path[i + 1].subtract(a);
                    double len = ab.length();
                    if (len < 1e-3) continue;
                    // At least one link per segment, so a very short segment still throws
                    // something.
                    int n = Math.max(1, (int) (len / pitch));
                    for (int q = 0; q < n; q++) {
                        lp.add(a.add(ab.scale((q + 0.5) / n)));
                        la.add(ab.scale(1 / len));
                    }
                }
                linkPos[k] = lp.toArray(new Vec3[0]);
                linkAxis[k] = la.toArray(new Vec3[0]);
            }
            Vec3 from = chainBreakPoint(k);
            Vec3[] org = linkPos[k];
            for (int q = 0; q < org.length; q++) {
                if (!Quality.keep(q)) continue;
                Vec3 out = org[q].subtract(from);
                // A link sitting on the break point gets no outward direction, so it is thrown
                // straight up.
                out = out.length() < 0.1 ? Draw.UP : out.scale(1 / out.length());
                double vmul = (0.5 + 0.9 * MultiverseLayouts.hash(seed, 460 + k, q)) * power;
                Vec3 v = out.scale(vmul).add(0, (0.4 + 0.6 * MultiverseLayouts.hash(seed, 470 + k, q)) * power, 0);
                // Velocity is per tick. The gravity term drops a link 0.025 * power * p² units; at
                // p = 60 that is 90 * power.
                Vec3 pos = org[q].add(v.scale(p)).add(0, -0.025 * power * p * p, 0); // gravity
                // Links are culled against the target's height, not the local terrain.
                if (pos.y < target.y - 2) continue; // below the ground: gone
                Vec3 ax = rot(linkAxis[k][q], Draw.basis(linkAxis[k][q])[0], p * 0.3 + q);
                link(g, pos, ax, Draw.basis(ax)[q % 2], sz, IRON);
            }
        }
    }

    // ------------------------------------------------------------------ the souls

    /** A flying soul as a block skull (cranium, jaw, eye sockets, teeth), facing along its path. */
    private void skull(Draw g, int k, double f) {
        Vec3 at = spiritPos(k, f);
        // Facing comes from a 0.01 step ahead along the path. Near f = 1 the step is clamped and
        // may vanish, hence the fallback.
        Vec3 fwd = spiritPos(k, Math.min(1, f + 0.01)).subtract(at);
        if (fwd.lengthSqr() < 1e-8) fwd = Sky.DOWN;
        fwd = fwd.normalize();
        // (fwd × UP) × fwd is the part of world up perpendicular to fwd.
        Vec3 up = fwd.cross(Draw.UP).cross(fwd);
        // When fwd is close to vertical that projection vanishes, so a basis vector of fwd is used
        // instead.
        if (up.lengthSqr() < 1e-6) up = Draw.basis(fwd)[1];
        up = up.normalize();
        Vec3 rt = fwd.cross(up);
        int kind = k % 3;
        int body = kind == 0 ? 0xC8A2FF : kind == 1 ? 0xC4F2A0 : 0x231B2C;
        int eye = kind == 2 ? GREEN : 0x0C0810;
        double s = 2.8 * power;
        // cranium
        g.box(at, rt.scale(s), up.scale(s), fwd.scale(s), body, light);
        // jaw dropped under the nose
        Vec3 jaw = up.scale(-1.05 * s).add(fwd.scale(s * 0.2));
        g.box(at.add(jaw), rt.scale(s * 0.7), up.scale(s * 0.28), fwd.scale(s * 0.75), body, light);
        // eye sockets on the face
        for (int sd = -1; sd <= 1; sd += 2) {
            Vec3 sk = at.add(fwd.scale(s * 1.01)).add(rt.scale(sd * 0.45 * s)).add(up.scale(0.15 * s));
            g.box(sk, rt.scale(0.24 * s), up.scale(0.24 * s), fwd.scale(0.05 * s), eye, light);
        }
        // teeth bar
        g.box(at.add(fwd.scale(s * 1.01)).add(up.scale(-0.35 * s)), rt.scale(0.10 * s),
                up.scale(0.14 * s), fwd.scale(0.05 * s), eye, light);
    }

    /** A green glow around the dark souls. */
    private void eyes(Draw g, int k, double f) {
        Vec3 at = spiritPos(k, f);
        MultiverseFx.cube(g, at.x, at.y, at.z, 1.5 * power, GREEN, 0.5f);
    }

    private void trail(Draw g, int k, double f, int rgb, float a, double sz) {
        int trail = Math.max(4, Quality.count(11));
        for (int q = 1; q <= trail; q++) {
            // Samples step back 0.016 of the flight each and stop at the launch point.
            double back = f - q * 0.016;
            if (back <= 0) break;
            Vec3 sp = spiritPos(k, back);
            double s = (1.5 - 1.1 * q / trail) * power * sz;
            // The two samples nearest the soul are pale, except on ink trails.
            MultiverseFx.cube(g, sp.x, sp.y, sp.z, s, q < 3 && rgb != INK ? PALE : rgb, a * (1 - (float) q / (trail + 1)));
        }
    }

    // ------------------------------------------------------------------ primitives

    private void burst(Draw g, Vec3 c, float t, double size, int look) {
        // look 0 = rune violet, 1 = green, 2 = lilac, 3 = pale
        if (t < 0 || t > 40) return;
        // Radius grows as sqrt(t / 40). By t = 10 it is half its final 11 * power * size.
        double r = 11 * power * size * Math.sqrt(t / 40.0);
        float a = 1 - t / 40f;
        int rgb = look == 0 ? RUNE : look == 1 ? GREEN : look == 2 ? 0x8A5AC8 : PALE;
        MultiverseFx.glow(g, c.add(0, r * 0.4, 0), r * 1.2, rgb, 0.5f * a);
        // Only the detonation bursts (size 7 and 5) use the large 90-cube budget.
        int n = Math.max(4, Quality.count(size > 4 ? 90 : 14));
        for (int k = 0; k < n; k++) {
            double ang = k * 2.39996, up = MultiverseLayouts.hash(seed, 300, k);
            double rr = r * (0.5 + 0.5 * MultiverseLayouts.hash(seed, 301, k));
            MultiverseFx.cube(g, c.x + Math.cos(ang) * rr, c.y + up * r * 1.2 + 0.5, c.z + Math.sin(ang) * rr,
                    (0.9 + 1.1 * (1 - t / 40.0)) * power * Math.sqrt(size),
                    k % 4 == 0 ? 0xFFFFFF : rgb, 0.7f * a);
        }
    }

    /** Expanding ring of grid-snapped cubes on the ground. */
    private void shock(Draw g, Vec3 c, float t, float dur, double maxR, int rgb) {
        if (t < 0 || t > dur) return;
        // Ease-out radius: at f = 0.5 the ring has reached 0.75 maxR.
        double f = t / dur, r = maxR * (1 - (1 - f) * (1 - f));
        // Cube half-size is at least 1.2. For maxR 210 it is 2.52.
        double s = Math.max(1.2, maxR * 0.012);
        // Enough cubes to fill the circumference at 2.4 half-sizes apart, never fewer than 12,
        // capped by the quality count.
        int n = (int) Math.min(Quality.count(160), Math.max(12, 2 * Math.PI * r / (s * 2.4)));
        for (int k = 0; k < n; k++) {
            double ang = Math.PI * 2 * k / n;
            double x = c.x + Math.cos(ang) * r, z = c.z + Math.sin(ang) * r;
            // Snapping to a 2s grid puts cubes on a block lattice. Neighbouring cubes may land in
            // the same cell.
            x = Math.round(x / (s * 2)) * s * 2;
            z = Math.round(z / (s * 2)) * s * 2;
            double y = ground(x, z, c.y) + s;
            MultiverseFx.cube(g, x, y, z, s, rgb, (float) (1 - f) * 0.8f);
        }
    }

    /** A dark expanding ground ring: a leading row of cubes and a taller, smaller row behind it. */
    private void darkShock(Draw g, Vec3 c, float t, float dur, double maxR) {
        if (t < 0 || t > dur) return;
        double f = t / dur, r = maxR * (1 - (1 - f) * (1 - f));
        double s = Math.max(1.6, maxR * 0.018);
        int n = (int) Math.min(Quality.count(140), Math.max(16, 2 * Math.PI * r / (s * 2.2)));
        float a = (float) (1 - f) * 0.85f;
        for (int k = 0; k < n; k++) {
            double ang = Math.PI * 2 * k / n;
            for (int j = 0; j < 2; j++) { // leading, then a trailing row
                // The trailing row runs 2.2 half-sizes inside the leading one and is skipped until
                // the ring is that wide.
                double rr = r - j * s * 2.2;
                if (rr < 0) continue;
                double x = c.x + Math.cos(ang) * rr, z = c.z + Math.sin(ang) * rr;
                MultiverseFx.cube(g, x, ground(x, z, c.y) + s * (1 + j * 0.6), z,
                        s * (1 - j * 0.25), j == 0 ? INK : 0x2A1238, a);
            }
        }
    }

    /** Dark smoke rising and spreading from a point. */
    private void smoke(Draw g, Vec3 at, float t, double size) {
        if (t < 0 || t > 60) return;
        int n = Math.max(3, Quality.count(size > 3 ? 24 : 6));
        float a = 1 - t / 60f;
        for (int k = 0; k < n; k++) {
            // Here age is each cube's fixed place in the plume, not time.
            double age = (k + 0.5) / n;
            double ang = k * 2.39996;
            double rr = (1 + 3 * age) * power * size * Math.sqrt(t / 60.0);
            double up = t * (0.25 + 0.3 * age) * power * Math.sqrt(size);
            MultiverseFx.cube(g, at.x + Math.cos(ang) * rr, at.y + up + 1, at.z + Math.sin(ang) * rr,
                    (0.8 + 1.6 * t / 60.0) * power * Math.sqrt(size), k % 2 == 0 ? INK : 0x2A1838, 0.7f * a);
        }
    }

    // ------------------------------------------------------------------ blight

    /** Cached cells of the blighted ground: a disk with a jagged outer edge, as flat
     *  {x,y,z,distance,colour} quintuples. */
    private double[] blightCells;

    private void blight(Draw g, float tc) {
        double q = Math.sqrt(Math.max(0.35, Quality.countFactor()));
        double cell = 2.6 * power / q;
        double R = 44 * power;
        // Built once. The cell grid uses the quality at the first detonation frame.
        if (blightCells == null) {
            int ir = (int) Math.ceil(R / cell);
            List<double[]> out = new ArrayList<>();
            for (int ix = -ir; ix <= ir; ix++) for (int iz = -ir; iz <= ir; iz++) {
                double x = target.x + ix * cell, z = target.z + iz * cell;
                double dist = Math.hypot(ix * cell, iz * cell), order = dist / R;
                // Only cells beyond 0.65 R can be dropped. The per-2×2-block threshold lies
                // between 0.65 and 1.0.
                if (order > 1 || (order > 0.65 && MultiverseLayouts.hash(seed, 480 + (ix >> 1), iz >> 1) * 0.35 + 0.65 < order)) continue; // jagged edge
                // The colour is stored as a double in the fourth slot and cast back when drawn.
                out.add(new double[]{x, ground(x, z, target.y) + 0.3, z, dist, BLIGHT[(int)(MultiverseLayouts.hash(seed, 490 + ix, iz) * BLIGHT.length) % BLIGHT.length]});
            }
            blightCells = new double[out.size() * 5];
            for (int k = 0; k < out.size(); k++) System.arraycopy(out.get(k), 0, blightCells, k * 5, 5);
        }
        // spreads outward after the detonation, then fades
        double reach = R * smooth(ramp(tc, 4, 64));
        // tc + 436 turns this back into absolute ticks. The fade runs 66 to 101 ticks after the
        // detonation.
        float dn = 0.9f * (1 - smooth(ramp(tc + 436, 502, 537)));
        double hc = cell * 0.5;
        for (int k = 0; k < blightCells.length; k += 5) {
            if (blightCells[k + 3] > reach) continue;
            double x = blightCells[k], y = blightCells[k + 1], z = blightCells[k + 2];
            g.quad(new Vec3(x+hc, y, z-hc), new Vec3(x+hc, y, z+hc), new Vec3(x-hc, y, z+hc),
                   new Vec3(x-hc, y, z-hc), (int) blightCells[k+4], dn, dn, dn, dn);
        }
    }
}
