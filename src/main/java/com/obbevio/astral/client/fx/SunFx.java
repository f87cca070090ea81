/*
 * Drives the LITTLE SUN strike: a sun whose height follows Layouts.sunHeight descends onto the
 * target, burns from impactTick until tick 280, and spreads a heat wave over the ground that fades
 * out by tick 320. onTick adds the flashes, and camera follows the sun's height. render first
 * draws a solid pass for the body and its spots. It then draws an additive pass for the glow,
 * flares, arcs, the heat wave and, before impact, the ground mark.
 */
package com.obbevio.astral.client.fx;

import com.obbevio.astral.Layouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.StrikeFx;

import java.util.Random;

import net.minecraft.world.phys.Vec3;

/**
 * LITTLE SUN: um pequeno sol desce sobre o alvo e, depois de chegar,
 * espalha uma onda de calor pelo chao ate se apagar.
 */
public class SunFx extends StrikeFx {

    private final int impact = type.impactTick;
    private final double r;
    private final Vec3 light;

    public SunFx(Vec3 target, Vec3 dir, long seed, float power, boolean cinematic) {
        super(WeaponType.LITTLE_SUN, target, dir, seed, power, cinematic);
        // Sun radius; power 1 gives 11 blocks.
        this.r = 11.0f * power;
        this.light = keyLight();
    }

    private Vec3 sun(float time) {
        return target.add(0, Layouts.sunHeight(time), 0);
    }

    @Override
    protected void onTick(int age) {
        if (age == impact) {
            FxManager.flash(0.7f, 0xFFF2C0, target);
        }
        // Brilho ambar fraco a cada tick enquanto o sol queima.
        if (age >= impact && age < 280) {
            // A weak amber flash on every tick from impact through tick 279.
            FxManager.flash(0.08f, 0xFFB040, target);
        }
    }

    @Override
    public String caption(float time) {
        if (time < impact) return "caption.astralordnance.arriving";
        if (time < 280) return "caption.astralordnance.firing";
        return "caption.astralordnance.gone";
    }

    @Override
    public CameraShot camera(float time) {
        if (time < 10) return null;   // sem camera propria no inicio
        // The camera sits 84 blocks behind the aim, 34 to the side and 30 up, then is pushed 8
        // blocks clear of the ground.
        Vec3 from = target.add(dirH().scale(-84.0))
                .add(Layouts.side(dirH()).scale(34.0)).add(0, 30, 0);
        from = clearOfGround(from, 8.0);
        // O olhar acompanha a altura do sol, ate no maximo 70 blocos.
        Vec3 lookAt = target.add(0, Math.min(70, Layouts.sunHeight(time) * 0.55), 0);
        return CameraShot.look(from, lookAt, filmBlend(time, 10, 14, 20));
    }

    @Override
    public void render(Draw d, float time) {
        int c = type.color;
        Vec3 s = sun(time);
        // Heat rises across the 40 ticks around impact and falls between ticks 280 and 320.
        float heat = smooth(ramp(time, impact - 20, impact + 20))
                * (1.0f - smooth(ramp(time, 280, 320)));
        // Flicker swings between 0.8 and 1.0, with a period of about 4.8 ticks.
        float flick = 0.90f + 0.10f * (float) Math.sin(time * 1.3);

        // --- o corpo do sol ----------------------------------------------------
        // Esfera solida com manchas presas a superficie, girando devagar.
        d.begin(Draw.Mode.SOLID, true);
        d.ball(s, r, 0xFFA830, light, 0.75f);
        // Reseeded every frame, so the 60 spots land in the same places each time and only the
        // time term turns them.
        java.util.Random gr = new java.util.Random(seed + 7);
        for (int i = 0; i < 60; i++) {
            // A uniform y in [-1, 1] combined with a uniform angle spreads the points evenly over
            // the sphere.
            double y = gr.nextDouble() * 2 - 1;
            double a = gr.nextDouble() * Math.PI * 2 + time * 0.004;
            double q = Math.sqrt(1 - y * y);
            Vec3 out = new Vec3(Math.cos(a) * q, y, Math.sin(a) * q);
            // Spots sit at 0.87 of the radius, so each one is partly sunk into the body.
            d.puff(s.add(out.scale(r * 0.87)), r * (0.14 + gr.nextDouble() * 0.1),
                    i % 3 == 0 ? 0xFFE890 : 0xFFC048, light, 0.85f);
        }
        d.end();
        d.begin(Draw.Mode.ADD, true);
        // Brilho aditivo: nucleo, camada externa, halos e labaredas.
        d.sphere(s, r * 0.50, 0xFFF4D0, 0.45f * flick);   // nucleo branco
        d.sphere(s, r * 1.06, 0xFF8A2A, 0.20f);
        d.glow(s, r * 2.0, 0xFFB040, 0.35f);
        d.glow(s, r * 3.6, 0xFF7A2A, 0.14f);
        // One generator serves the flares and then the heat columns. Each of the 30 flares draws
        // four values, so changing the flare loop shifts every column's position.
        Random rnd = new Random(seed);
        for (int i = 0; i < 30; i++) {
            double y = rnd.nextDouble() * 2 - 1;
            double a = rnd.nextDouble() * Math.PI * 2;
            double q = Math.sqrt(1 - y * y);
            Vec3 out = new Vec3(Math.cos(a) * q, y, Math.sin(a) * q);
            // Flare length is 0.5 to 1.4 radii, scaled by a pulse between 0.5 and 1.0 that runs at
            // its own speed for each flare.
            double loop = r * (0.50 + rnd.nextDouble() * 0.9)
                    * (0.75 + 0.25 * Math.sin(time * (0.2 + rnd.nextDouble() * 0.3) + i));
            d.tube(s.add(out.scale(r * 0.95)), s.add(out.scale(r + loop)),
                    r * 0.13, 0.02, 5, 0xFFC050, 0.85f, 0.0f);
        }
        // Arcos de plasma que saem da superficie e voltam a ela.
        for (int i = 0; i < 5; i++) {
            double spin = i * 1.26 + time * 0.004;
            // Arc height varies between 0.1 and 0.6 radii.
            double swayY = r * (0.35 + 0.25 * Math.sin(time * 0.05 + i));
            Vec3 prev = s.add(new Vec3(Math.cos(spin), 0.2 * Math.sin(i),
                    Math.sin(spin)).normalize().scale(r));
            for (int k = 1; k <= 8; k++) {
                double t = k / 8.0;
                Vec3 a = new Vec3(Math.cos(spin), 0.2 * Math.sin(i),
                        Math.sin(spin)).normalize();
                Vec3 b = new Vec3(Math.cos(spin + 0.9), 0.2 * Math.sin(i + 1),
                        Math.sin(spin + 0.9)).normalize();
                // Each arc interpolates in 8 segments from direction a to one 0.9 radians further
                // around, starting from prev on the surface.
                Vec3 dirk = a.add(b.subtract(a).scale(t)).normalize();
                // The bulge swayY·4·t(1−t) is zero at both ends and peaks at swayY when t = 0.5,
                // so each arc leaves the surface and rejoins it.
                Vec3 p = s.add(dirk.scale(r + swayY * 4.0 * t * (1.0 - t)));
                d.tube(prev, p, r * 0.07, r * 0.07, 5, 0xFF9A3C, 0.75f, 0.75f);
                prev = p;
            }
        }

        // --- a ONDA DE CALOR que corre o chao --------------------------------
        if (heat > 0) {
            double area = 34.0 * power;
            // The front grows linearly for 180 ticks after impact and then holds at area. With
            // power 1 and time = impact + 89 it reaches 34 × 90/180 = 17 blocks.
            double front = area * Math.min(1.0, (time - impact + 1.0f) / 180.0);
            d.disc(target.add(0, 0.7, 0), Draw.UP, 0.0, area,
                    0xFF7A2A, 0.5f * heat, 0.1f * heat);
            // Colunas de ar quente subindo.
            for (int i = 0; i < 40; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                // Taking the square root of a uniform value spreads the columns evenly over the
                // disc instead of clumping them at the centre.
                double fr = Math.sqrt(rnd.nextDouble()) * area;
                double sway = 0.5 + rnd.nextDouble() * 0.6;
                // Each column loops from 0 to 40 blocks high, and its alpha fades to zero as it
                // nears the top.
                double rise = (time * sway + rnd.nextDouble() * 40) % 40;
                Vec3 base = target.add(Math.cos(a) * fr, rise, Math.sin(a) * fr);
                d.tube(base, base.add(0, 4.0 + sway * 3.0, 0), 0.25, 0.03, 4,
                        0xFFB060, 0.5f * heat * (float) (1.0 - rise / 40.0), 0.0f);
            }
            // Frente da onda de calor avancando pelo chao.
            d.disc(target.add(0, 0.8, 0), Draw.UP, front * 0.94, front,
                    0xFFFFFF, 0.0f, 0.7f * heat);
        }

        // --- a MARCA NO SOLO (antes do impacto) ------------------------------
        if (time < impact) {
            float breathe = 0.5f + 0.5f * (float) Math.sin(time * 0.5);
            // A one-block-wide ring at the heat-wave radius marks the target until impact.
            d.disc(target.add(0, 0.5, 0), Draw.UP, 34.0 * power - 1.0,
                    34.0 * power, c, 0.0f, 0.3f + 0.4f * breathe);
        }
        d.end();
    }
}
