/*
 * Stages the uprooting strike from age and seed alone: before impact a crack ring around the
 * grounded target glows brighter while rubble rises and dust puffs; afterwards rubble and a large
 * dust burst come from the lifted column, which glows while shockwaves spread. The ring radius r
 * and column height lift scale with power and set where every part is drawn. onTick adds shakes
 * that grow toward impact, and the camera tilts up toward the column after impact.
 */
package com.obbevio.astral.client.fx;

import com.obbevio.astral.Layouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.StrikeFx;

import net.minecraft.world.phys.Vec3;

/**
 * The Uprooting. A glowing crack ring forms around the target while rubble rises from it,
 * then the ground column lifts with a burst of dust and shockwaves.
 */
public class UprootFx extends StrikeFx {

    private static final int CRACK = 0xFFB040, HOT = 0xFFF0C0;

    /** Earth tones. */
    private static final int[] EARTH = {0x8A5A3C, 0x7D7D7D, 0x5E9D34, 0x6A4A30};

    private final int impact;
    /**
     * With power 1, r is 20 and lift is 70.
     */
    private final double r, lift;
    private final Vec3 dh, side, light;

    public UprootFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.UPROOT, target, dir, seed, power, caster);
        this.impact = type.impactTick;
        this.r = 20 * power;
        this.lift = 70 * power;
        this.dh = dirH();
        this.side = Layouts.side(dh);
        this.light = keyLight();
    }

    @Override
    protected void onTick(int age) {
        // Every 6 ticks during the charge, strength grows with age toward 5; at half of impact it
        // is 3.
        if (age > 10 && age < impact && age % 6 == 0) FxManager.shake(1f + 4f * age / impact, target);
        if (age == impact) {
            FxManager.flash(1f, 0xFFFFFF, target);
            FxManager.shake(14, target);
        }
    }

    @Override
    public String caption(float age) {
        return age < impact ? "caption.astralordnance.charging" : "caption.astralordnance.impact";
    }

    @Override
    public CameraShot camera(float age) {
        if (age < 10) return null;
        // The eye stands back r * 4 + 40 along dh, which is 120 at power 1, so a wider ring is
        // framed from further away.
        Vec3 eye = clearOfGround(target.add(dh.scale(-(r * 4 + 40))).add(side.scale(r)).add(0, 26, 0), 6);
        float pan = smooth(ramp(age, impact + 4, impact + 30));
        // pan raises the aim point from 4 above the target to 4 + 0.75 * lift, which is 56.5 at
        // power 1.
        return CameraShot.look(eye, target.add(0, 4 + 0.75 * lift * pan, 0), filmBlend(age, 10, 14, 15));
    }

    @Override
    public void render(Draw d, float age) {
        float t = age - impact;
        float crack = smooth(ramp(age, 6, impact));
        Vec3 base = new Vec3(target.x, ground(target.x, target.z, target.y), target.z);

        // ── Rubble around the ring while charging, then from the lifted column ───────
        d.begin(Draw.Mode.SOLID, true);
        for (int i = 0; i < 6; i++) {
            // Pieces appear 11 ticks apart from tick 20, at angles 2.4 radians apart, shifted by
            // seed % 7.
            float born = 20 + i * 11;
            double a = i * 2.4 + seed % 7;
            Vec3 at = base.add(Math.cos(a) * r, 0.5, Math.sin(a) * r);
            Sky.rubble(d, at, age - born, 30, 10, 20 * power, 0.6 * power, earth(), light, seed + i);
        }
        for (int i = 0; i < 5; i++)
            Sky.rubble(d, base.add(0, lift - 6, 0), t - i * 9, 70, 14, 30 * power, 0.9 * power, earth(), light, seed + 20 + i);
        d.end();
        // Dust puffs around the ring, then one large burst at impact.
        for (int i = 0; i < 6; i++) {
            double a = i * Math.PI / 3 + 0.4;
            // Six puffs 60 degrees apart, offset by 0.4 radians, starting at tick 30 and 8 ticks
            // apart.
            Toon.burst(d, base.add(Math.cos(a) * r, 0, Math.sin(a) * r), age - 30 - i * 8, 40, 4 * power, 5,
                    Toon.DUST, light, seed + 40 + i);
        }
        Toon.burst(d, base, t, 70, 0.9 * r, 26, Toon.DUST, light, seed + 60);

        // ── Glowing crack ring before impact; column glow and shockwaves after ───────
        d.begin(Draw.Mode.ADD, true);
        if (t < 0) {
            float pulse = 0.5f + 0.5f * (float) Math.sin(age * (0.3 + 0.5 * crack));
            // The band around r widens from 1.2 to 4 units across as crack grows.
            d.disc(base.add(0, 0.5, 0), Draw.UP, r - 0.6 - 1.4 * crack, r + 0.6 + 1.4 * crack,
                    CRACK, 0.4f + 0.5f * crack * pulse, 0.4f + 0.5f * crack * pulse);
            // Sixteen glowing spikes, one every 22.5 degrees around the ring.
            for (int i = 0; i < 16; i++) {
                double a = i * Math.PI / 8;
                Vec3 v = base.add(Math.cos(a) * r, 0.5, Math.sin(a) * r);
                d.tube(v, v.add(0, 3 + 12 * crack * pulse, 0), 0.6 * power, 0.1, 4, HOT, 0.6f * crack, 0);
            }
        } else {
            // The column glow fades over the 40 ticks after impact.
            float fade = 1 - ramp(t, 0, 40);
            d.tube(base, base.add(0, lift, 0), r * 0.9, r, 32, HOT, 0.25f * fade, 0.1f * fade);
            shockwave(d, base, t, 40, r * 5.0, 0xFFFFFF);
            // A second, smaller shockwave follows 5 ticks behind the white one.
            shockwave(d, base, t - 5, 46, r * 4.0, CRACK);
        }
        d.end();
    }
}
