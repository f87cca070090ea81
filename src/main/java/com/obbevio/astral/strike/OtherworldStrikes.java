/*
 * Runs the otherworld salvo strike. Salvo.tick is called each tick and triggers events by
 * comparing age with OtherworldLayouts timings. Each of three waves of eight rockets gets a launch
 * cue, a split sound 28 ticks after each even-numbered rocket's launch, and four child impacts on
 * each rocket's land tick. From age 220 a charge-up plays until motherLand, which queues a large
 * Ellipsoid, a Surface job and the strongest damage sphere, followed by aftershocks and a sound at
 * the tear point.
 */
package com.obbevio.astral.strike;

import com.obbevio.astral.AstralSounds;
import com.obbevio.astral.OtherworldLayouts;
import com.obbevio.astral.WeaponType;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

public final class OtherworldStrikes {
    private OtherworldStrikes() {
    }

    // ── OTHERWORLD SALVO ───────────────────────────────────────────
    // Three waves of eight rockets; each rocket lands as four child
    // impacts. A final large impact hits the target itself.
    public static class Salvo extends Strike {
        Salvo(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.OTHERWORLD_SALVO, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            // Recomputed each tick, but used only for the closing sound at motherLand + 30.
            Vec3 tear = OtherworldLayouts.tear(target, dir);

            // Targets designated
            if (age == 10) {
                sound(target, SoundEvents.END_PORTAL_SPAWN, 192, 0.6f);
                sound(target, SoundEvents.WARDEN_SONIC_CHARGE, 192, 0.5f);
            }

            // Waves go up
            for (int w = 0; w < 3; w++) {
                // The wave's cue plays on the launch tick of its first rocket.
                if (age == OtherworldLayouts.launch(w, 0)) {
                    sound(target, AstralSounds.ROCKET_SALVO, 192, 0.7f + w * 0.1f);
                    sound(target, SoundEvents.FIREWORK_ROCKET_LAUNCH, 192, 0.4f);
                }
                for (int i = 0; i < 8; i++) {
                    int split = OtherworldLayouts.launch(w, i) + 28;
                    // Only rockets 0, 2, 4 and 6 of a wave play the split sound.
                    if (age == split && i % 2 == 0)
                        sound(target, SoundEvents.FIREWORK_ROCKET_BLAST, 192, 0.6f);
                    if (age == OtherworldLayouts.land(w, i)) {
                        // Each landing rocket strikes at four child points
                        for (int c = 0; c < 4; c++) {
                            // Child points come from the layout and are dropped to the surface.
                            // Each gets an Ellipsoid of radius 3.5·power and vertical radius
                            // 2.8·power, plus a hurt sphere of radius 8.4·power.
                            Vec3 xz = OtherworldLayouts.child(target, seed, w, i, c, power);
                            Vec3 p = new Vec3(xz.x, surfaceY(xz.x, xz.z), xz.z);
                            double r = 3.5 * power;
                            job(new TerrainJobs.Ellipsoid(level, p, r, r * 0.8, false));
                            hurtSphere(p, r * 2.4, 34f, 1.8, true);
                            particles(ParticleTypes.EXPLOSION, p, 2, r * 0.5, 0);
                            // Only the first child sounds, and its pitch steps 0.8, 0.88, 0.96,
                            // 1.04 with i mod 4.
                            if (c == 0) sound(p, SoundEvents.GENERIC_EXPLODE.value(), 96,
                                    0.8f + (i % 4) * 0.08f);
                        }
                    }
                }
            }

            // The final strike charges
            if (age == 220) {
                sound(target, AstralSounds.COSMIC_DRONE, 192, 0.4f);
                sound(target, SoundEvents.BEACON_ACTIVATE, 192, 0.4f);
            }
            // Plays at ages 225, 240, … that are still before motherLand.
            if (age > 220 && age < OtherworldLayouts.motherLand() && age % 15 == 0)
                sound(target, SoundEvents.BLAZE_SHOOT, 160, 0.3f);

            if (age == OtherworldLayouts.motherLand()) {
                // At power 1 this gives a crater of radius 26 and vertical radius 18.2, a Surface
                // job of radius 57.2 spread over 30, and a hurt radius of 72.8.
                double r = 26 * power;
                job(new TerrainJobs.Ellipsoid(level, target, r, r * 0.7, true));
                job(new TerrainJobs.Surface(target, r * 2.2, 30));
                hurtSphere(target, r * 2.8, 260f, 7.0, true);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 192, 0.35f);
                sound(target, AstralSounds.HEAVY_BLAST, 192, 0.4f);
                sound(target, SoundEvents.WARDEN_SONIC_BOOM, 192, 0.4f);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 18, r * 0.5, 0);
                particles(ParticleTypes.PORTAL, target.add(0, 4, 0), 400, r, 1.2);
            }
            // Aftershock booms play on multiples of 10 within the 49 ticks after motherLand.
            if (age > OtherworldLayouts.motherLand()
                    && age < OtherworldLayouts.motherLand() + 50 && age % 10 == 0)
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 128, 0.3f);
            if (age == OtherworldLayouts.motherLand() + 30)
                sound(tear, SoundEvents.END_PORTAL_FRAME_FILL, 192, 0.4f);
        }
    }
}
