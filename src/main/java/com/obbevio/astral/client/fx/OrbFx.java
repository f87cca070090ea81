package com.obbevio.astral.client.fx;

import com.obbevio.astral.Layouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.StrikeFx;

import java.util.Random;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Nova Orb: a charged orb forms and travels toward the target, throwing arcs at nearby mobs,
 * then bursts into fireballs, shockwaves and lightning spikes.
 */
public class OrbFx extends StrikeFx {
    private final int impact;
    private final double blast;

    public OrbFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.NOVA_ORB, target, dir, seed, power, caster);
        this.impact = type.impactTick;
        // Base blast radius; the fireballs, shockwaves and spikes below are all multiples of it.
        this.blast = 20.0 * power;
    }

    @Override
    protected void onTick(int age) {
        if (age == impact) {
            FxManager.flash(1.0F, 0xD8FFE0, target);
            FxManager.shake(5.5F, target);
        }
        if (age > impact && age < impact + 30 && age % 5 == 0) FxManager.shake(1.4F, target);
    }

    @Override
    public String caption(float t) {
        if (t < 40) return "caption.astralordnance.charging";
        if (t < impact) return "caption.astralordnance.inbound";
        return "caption.astralordnance.impact";
    }

    @Override
    public CameraShot camera(float t) {
        if (t < 15) return null;
        Vec3 horizontal = dirH();
        // Clamping to 8 ticks before impact parks the camera there instead of letting it fly into
        // the blast.
        Vec3 orb = Layouts.orbPos(target, horizontal, Math.min(t, impact - 8));
        Vec3 cam = clearOfGround(orb.add(horizontal.scale(-30)).add(Layouts.side(horizontal).scale(10)).add(0, 11, 0), 6);
        Vec3 look = t < impact ? Layouts.orbPos(target, horizontal, t) : target.add(0, 8, 0);
        return CameraShot.look(cam, look, filmBlend(t, 15, 14, 15));
    }

    @Override
    public void render(Draw g, float t) {
        int c = type.color;
        Vec3 horizontal = dirH();

        g.begin(Draw.Mode.ADD, true);
        if (t < impact) {
            // the eventual blast field, already marked on the ground
            float pulse = 0.5F + 0.5F * (float) Math.sin(t * 0.5);
            g.disc(target.add(0, 0.5, 0), Draw.UP, blast - 0.8, blast, c, 0.0F, 0.30F + 0.5F * pulse);

            // the orb proper: a glow, layered spheres, orbiting rings, arcs of lightning and —
            // once it commits — arcs reaching out for nearby mobs.
            float born = smooth(ramp(t, 20, 40));
            if (born > 0) {
                Vec3 at = Layouts.orbPos(target, horizontal, t);
                // Grows in over ticks 20 to 40, with a 6% shimmer on top.
                double r = 5 * power * born * (0.94 + 0.06 * Math.sin(t * 1.3));
                g.glow(at, r * 4.0, c, 0.5F); // outer glow
                g.sphere(at, r, c, 0.3F); // outer shell
                g.sphere(at, r * 0.7, 0xC8FFD2, 0.55F); // pale inner layer
                g.sphere(at, r * 0.4, 0xFFFFFF, 0.95F); // white-hot core

                // Three rings orbiting the orb, each circling on its own axis at its own rate.
                for (int i = 0; i < 3; i++) {
                    double a = t * (0.11 + i * 0.04) + i * 2.1;
                    Vec3 axis = new Vec3(Math.cos(a), Math.sin(a * 0.7 + i), Math.sin(a)).normalize();
                    g.disc(at, axis, r * 1.35, r * 1.50, c, 0.85F, 0.85F);
                    g.disc(at, axis, r * 1.50, r * 1.90, c, 0.40F, 0F);
                }
                // the trail it leaves behind while travelling
                if (t > 40) {
                    // Points back along the last 6 ticks of travel; the length check skips the
                    // trail while the orb is nearly still.
                    Vec3 back = Layouts.orbPos(target, horizontal, t - 6).subtract(at);
                    if (back.lengthSqr() > 0.01) g.tube(at, at.add(back.scale(3)), r * 0.8, 0.1, 16, c, 0.5F, 0F);
                }

                // lightning arcing outward from the orb, re-forked every couple of ticks
                long boil = (long) (t / 2);
                for (int i = 0; i < 6; i++) {
                    // Seeds mixed with the arc index so the six arcs differ within the same 2
                    // ticks.
                    Random rng = new Random(seed + boil * 613L + i * 97);
                    // Uniform z with the angle gives directions spread evenly over the sphere.
                    double z = rng.nextDouble() * 2 - 1, a = rng.nextDouble() * Math.PI * 2, s = Math.sqrt(1 - z * z);
                    Vec3 to = at.add(new Vec3(Math.cos(a) * s, z, Math.sin(a) * s).scale(r * (1.8 + rng.nextDouble() * 1.4)));
                    g.bolt(at, to, 6, r * 0.25, 0.10, c, 0.8F, rng.nextLong());
                }

                // nearby mobs snag on the arcs it throws
                if (mc.level != null && t > 40) {
                    double reach = 28 * power;
                    int caught = 0;
                    for (Entity e : mc.level.entitiesForRendering()) {
                        // At most 24 mobs get arcs; the rest are skipped, keeping per-frame cost
                        // bounded.
                        if (!(e instanceof LivingEntity) || !e.isAlive() || caught >= 24) continue;
                        Vec3 m = e.position().add(0, e.getBbHeight() * 0.5, 0);
                        if (m.distanceToSqr(at) > reach * reach) continue;
                        // The entity id in the seed gives each mob its own arc shape.
                        g.bolt(at, m, 9, 1.1, 0.14, c, 0.9F, seed + boil * 31 + e.getId());
                        g.glow(m, 1.6, 0xFFFFFF, 0.8F);
                        caught++;
                    }
                }
            }
        } else {
            float bt = t - impact;
            // the blast: fireballs and staggered shockwaves
            fireball(g, target, bt, 45, blast * 2.4, c);
            fireball(g, target, bt, 30, blast * 1.3, 0xFFFFFF);
            shockwave(g, target, bt, 50, blast * 6.0, c);
            shockwave(g, target, bt - 9, 50, blast * 5.0, 0xFFFFFF);
            shockwave(g, target, bt - 20, 55, blast * 7.0, c);
            // lightning spikes radiating outward and upward, dying fast
            float sp = 1 - ramp(bt, 0, 16);
            if (sp > 0) {
                for (int i = 0; i < 14; i++) {
                    Random rng = new Random(seed + i * 211 + (long) (t / 2) * 17);
                    // z from 0 to 1 only, so the spikes point outward over the upper hemisphere
                    // and never into the ground.
                    double z = rng.nextDouble(), a = rng.nextDouble() * Math.PI * 2, s = Math.sqrt(1 - z * z);
                    Vec3 tip = target.add(new Vec3(Math.cos(a) * s, z, Math.sin(a) * s).scale(blast * 2.6));
                    g.bolt(target, tip, 10, blast * 0.18, 0.30, c, sp, rng.nextLong());
                }
            }
        }
        g.end();
    }
}
