/*
 * Stages a bunker-buster strike in three time phases. Before `impact` a missile built from
 * cylinders and fins flies along `Layouts.busterPos` toward the target. Between `impact` and
 * `blast` a dust column and a growing glow mark charging underground. From `blast` on, a beam,
 * ground cracks and staggered shockwaves are drawn, and a dust dome appears ten ticks later.
 * `onTick`, `caption` and `render` all switch on the same two ticks, so these phases expect impact
 * to come before blast.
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
 * A bunker buster flies in, buries itself at the target, charges underground and then blows up with a beam, ground
 * cracks, shockwaves and a dust dome.
 */
public class BusterFx extends StrikeFx {

    private final int impact = type.impactTick;
    /**
     * Detonation tick, taken from a layout constant rather than from the weapon type.
     */
    private final int blast = Layouts.BUSTER_BLAST;
    private final Vec3 light = keyLight();

    public BusterFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.BUNKER_BUSTER, target, dir, seed, power, caster);
    }

    @Override
    protected void onTick(int age) {
        if (age == impact) FxManager.shake(2.5F, target);
        // Underground rumble on every third absolute tick between burial and detonation.
        if (age > impact && age < blast && age % 3 == 0) FxManager.shake(0.8F, target);
        if (age == blast) {
            FxManager.flash(0.5F, 0xFFD9A0, target);
            FxManager.shake(6F, target);
        }
        // A second, stronger shake lands 12 ticks after the blast.
        if (age == blast + 12) FxManager.shake(7F, target);
    }

    @Override
    public String caption(float time) {
        if (time < impact) return "caption.astralordnance.inbound";
        if (time < blast) return "caption.astralordnance.charging";
        return "caption.astralordnance.impact";
    }

    @Override
    public CameraShot camera(float time) {
        if (time < 10) return null;
        // Camera 84 behind, 42 to the side and 34 above the target, lifted clear of the ground by
        // 8.
        Vec3 pos = clearOfGround(target.add(dirH().scale(-84.0)).add(Layouts.side(dirH()).scale(42.0)).add(0, 34.0, 0), 8.0);
        Vec3 missile = Layouts.busterPos(target, dirH(), time);
        // During flight the camera looks at the midpoint between target and missile, raised by 6;
        // after impact it looks at the target, raised by 6.
        Vec3 at = time < impact ? target.add(missile.subtract(target).scale(0.5)).add(0, 6, 0) : target.add(0, 6, 0);
        return CameraShot.look(pos, at, filmBlend(time, 10, 14, 15));
    }

    @Override
    public void render(Draw d, float time) {
        int c = type.color;
        Vec3 x = new Vec3(1, 0, 0), y = new Vec3(0, 1, 0), z = new Vec3(0, 0, 1);
        if (time < impact) {
            Vec3 p = Layouts.busterPos(target, dirH(), time);
            // The nose follows the fixed line from the time-0 position to the target, so the
            // missile keeps one orientation in flight; `Draw.basis` supplies the two cross axes
            // for the fins.
            Vec3 nose = target.subtract(Layouts.busterPos(target, dirH(), 0)).normalize();
            Vec3[] uv = Draw.basis(nose);
            d.begin(Draw.Mode.SOLID, true);
            d.cyl(p.subtract(nose.scale(7.0)), p.add(nose.scale(3.0)), 1.25, 1.25, 0x5C6475, light);
            d.cyl(p.add(nose.scale(3.0)), p.add(nose.scale(7.5)), 1.25, 0.08, 0x2E3440, light);
            d.cyl(p.subtract(nose.scale(1.0)), p.add(nose.scale(0.2)), 1.33, 1.33, c, light);
            d.cyl(p.subtract(nose.scale(7.6)), p.subtract(nose.scale(7.0)), 0.9, 1.25, 0x2E3440, light);
            for (int i = 0; i < 4; i++) {
                // Indices 0 to 3 map to +uv0, +uv1, −uv0 and −uv1, giving four fins 90 degrees
                // apart.
                Vec3 out = i % 2 == 0 ? uv[0].scale(i == 0 ? 1.0 : -1.0) : uv[1].scale(i == 1 ? 1.0 : -1.0);
                d.box(p.subtract(nose.scale(5.6)).add(out.scale(2.1)), nose.scale(1.5), out.scale(1.1), out.cross(nose).scale(0.12), 0x3A4152, light);
            }
            d.end();
            d.begin(Draw.Mode.ADD, true);
            Vec3 tail = p.subtract(nose.scale(7.8));
            d.tube(tail, tail.subtract(nose.scale(40.0)), 1.3, 0.1, 12, c, 0.7F, 0F);
            d.tube(tail, tail.subtract(nose.scale(18.0)), 0.7, 0.05, 10, 0xFFFFFF, 0.9F, 0F);
            d.glow(tail, 4.0, 0xFFE2A0, 0.9F);
            float tl = 0.5F + 0.5F * (float) Math.sin(time * 0.6);
            d.disc(target.add(0, 0.5, 0), Draw.UP, 3, 4, c, 0.3F + 0.6F * tl, 0F);
            d.disc(target.add(0, 0.5, 0), Draw.UP, 19 * power, 20 * power, c, 0F, 0.2F + 0.3F * tl);
            d.end();
            // Returns so that no burial or blast effects are drawn while the missile is still in
            // flight.
            return;
        }
        float t = time - impact;
        float after = time - blast;
        // The dome begins 10 ticks after the blast, grows over 26 ticks and fades from 50 to 96.
        if (after >= 10) {
            // the dust dome swells, then fades
            float a = after - 10;
            float grow = smooth(ramp(a, 0, 26));
            float fade = 1.0F - ramp(a, 50, 96);
            if (fade > 0) {
                // At power 1 with full growth and no fade, w is 24; as fade reaches 0, w halves
                // toward 12 before drawing stops.
                double w = 24.0F * power * (0.4 + 0.6 * grow) * (0.5 + 0.5 * fade);
                d.begin(Draw.Mode.SOLID, true);
                d.ovoid(target, x.scale(w), y.scale(w * 0.55), z.scale(w), 0xB8AA98, light, 0.6F);
                for (int i = 0; i < 12; i++) {
                    // Twelve puffs sit 30 degrees apart on a ring of radius 0.85w, in alternating
                    // colours.
                    double a2 = i * Math.PI / 6.0;
                    d.ovoid(target.add(Math.cos(a2) * w * 0.85, 0, Math.sin(a2) * w * 0.85),
                        x.scale(w * 0.4), y.scale(w * 0.32), z.scale(w * 0.4), i % 2 == 0 ? 0xA89A86 : 0xC8BAA8, light, 0.6F);
                }
                d.end();
            }
        }
        d.begin(Draw.Mode.ADD, true);
        fireball(d, target, t, 10, 7 * power, 0xFFE2A0);
        shockwave(d, target, t, 14, 16 * power, 0xFFFFFF);
        if (time < blast) {
            d.tube(target, target.add(0, 26.0, 0), 1.8, 4.0, 10, 0xB8AA98, 0.4F, 0F);
            // The glow grows from 4 ticks after impact up to the blast tick.
            float tremble = ramp(t, 4, blast - impact);
            d.glow(target.add(0, 1, 0), 3.0F + 5.0F * tremble, c, tremble);
        } else {
            // The beam runs from 4 below to 90 above the target and fades out over 22 ticks after
            // the blast.
            float spear = 1.0F - ramp(after, 0, 22);
            if (spear > 0) {
                d.beam(target.add(0, -4, 0), target.add(0, 90, 0), 2.6 * power, c, spear);
                d.glow(target, 26.0F * power, 0xFFFFFF, spear);
            }
            float cracks = 1.0F - ramp(after, 8, 60);
            if (cracks > 0) {
                for (int i = 0; i < 9; i++) {
                    // Nine cracks sit 40 degrees apart, offset by 0.3 radians; they are 16, 21 or
                    // 26 long times power, reach full length after 8 ticks and fade out from 8 to
                    // 60.
                    double a = i * Math.PI * 2 / 9.0 + 0.3;
                    double len = (16 + (i % 3) * 5) * power * Math.min(1.0, after / 8.0);
                    Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                    // `seed + i` gives each crack its own seed value.
                    d.bolt(target.add(0, 0.7, 0), target.add(out.scale(len)).add(0, 0.7, 0), 7, 2.0, 0.45, c, cracks, seed + i);
                }
            }
            // The shockwaves start 0, 12 and 20 ticks after the blast.
            shockwave(d, target, after, 30, 60 * power, 0xFFFFFF);
            shockwave(d, target, after - 12, 40, 80 * power, c);
            shockwave(d, target, after - 20, 46, 70 * power, 0xFFFFFF);
        }
        d.end();
    }
}
