/*
 * Runs a scripted attack as a timeline keyed on the strike's age. Each tick() call checks age
 * against fixed values and fires sounds, particles, damage, burning, knockback and queued terrain
 * jobs. Positions come from PatriotLayouts, given the target, the flattened heading dh, power and
 * age. The stages run in order: descent, hover, a burning line drawn between ages 180 and 384, a
 * dive impact at 476, a sweep from 512, then a final blast at 692 with aftershocks and a
 * departure. The field lastTip is shared between burn() and tick(), and tick() clears it wherever
 * the trail must not be joined.
 */
package com.obbevio.astral.strike;

import com.obbevio.astral.AstralSounds;
import com.obbevio.astral.PatriotLayouts;
import com.obbevio.astral.WeaponType;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class PatriotStrikes {

    private PatriotStrikes() {}

    public static final class Main extends Strike {
        private final Vec3 dh;
        private Vec3 lastTip;
        private static final int PASS_LEAD = 18, ARRIVE_LEAD = 48, DIVE_LEAD = 52, BLAST_LEAD = 16;
        private static final int BEAM_GAP = 50;

        public Main(ServerLevel level, Vec3 target, Vec3 dir, UUID casterId, long seed, double power) {
            super(level, WeaponType.PATRIOT, target, dir, casterId, seed, power);
            Vec3 h = new Vec3(dir.x, 0, dir.z);
            // Keeps only the horizontal part of dir. If dir is nearly vertical (squared horizontal
            // length below 1.0E-4), it falls back to +z instead of normalizing a near-zero vector,
            // so dir (0,-1,0) gives (0,0,1).
            this.dh = h.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : h.normalize();
        }

        /** Drops a point onto the surface at its x/z. */
        private Vec3 onGround(Vec3 v) {
            return new Vec3(v.x, surfaceY(v.x, v.z), v.z);
        }

        private Vec3 eyes() {
            return PatriotLayouts.at(target, dh, power, age).add(0, 11.040000000000001 * power, 0);
        }

        private void ignite(Vec3 c, double r, int seconds) {
            for (Entity e : level.getEntities((Entity) null, new AABB(c, c).inflate(r), Entity::isAlive)) {
                // The box query returns a cube around c, and the distance test trims it to a
                // sphere of radius r.
                if (!immune(e) && e instanceof LivingEntity living && living.position().distanceTo(c) <= r) {
                    living.igniteForSeconds(seconds);
                }
            }
        }

        /** Pushes entities away from c, weaker towards the edge of the radius. */
        private void gust(Vec3 c, double r, double knock) {
            for (Entity e : level.getEntities((Entity) null, new AABB(c, c).inflate(r), Entity::isAlive)) {
                if (immune(e)) continue;
                Vec3 d = e.position().subtract(c);
                double len = d.length();
                // Skips entities outside the sphere, and those almost exactly at c, where dividing
                // by len would blow up.
                if (len > r || len < 0.01) continue;
                // Falloff is linear: with r = 22 and len = 11, f = 0.5, so the push is 0.5·knock
                // outward and 0.2·knock upward.
                double f = 1.0 - len / r;
                e.push(d.x / len * knock * f, 0.4 * knock * f, d.z / len * knock * f);
                syncMotion(e);
            }
        }

        private int lumps(int n) {
            // Scales a lump count by the square of power, capped at twelve times n. For n = 60,
            // power 2 gives 240, while power 4 gives 960, which is capped to 720.
            return (int) Math.min(n * 12, Math.round(n * power * power));
        }

        private void burn(Vec3 tip, int every) {
            double p = power;
            // Lays a BurnLine only when the tip has moved more than 0.4 since the last call.
            // lastTip is still updated on short steps, so tiny moves never add up to a segment.
            if (lastTip != null && lastTip.distanceTo(tip) > 0.4)
                job(new TerrainJobs.BurnLine(lastTip, tip, 5 * p, 3, 2));
            lastTip = tip;
            hurtSphere(tip, 5 * p, 36f, 1.0, true);
            ignite(tip, 7 * p, 10);
            particles(ParticleTypes.FLAME, tip.add(0, 1, 0), 30, 2 * p, 0.08);
            particles(ParticleTypes.LAVA, tip, 4, 1.2 * p, 0);
            // Every `every` ages it adds a stronger, wider hit. tick() passes 8 for the drawn line
            // and 6 for the sweep.
            if (age % every == 0) {
                particles(ParticleTypes.EXPLOSION, tip.add(0, 1, 0), 3, 1.6 * p, 0);
                hurtSphere(tip, 8 * p, 22f, 1.8, true);
            }
        }

        @Override
        public void tick() {
            double p = power;
            // Position of the strike at the current age, used by the cloud trails, the dive flames
            // and the departure.
            Vec3 me = PatriotLayouts.at(target, dh, power, age);

            // ===== The descent =====
            if (age == 4) sound(target.add(0, 30, 0), AstralSounds.HOME_ARRIVE, 320, 1.0f);
            if (age > 12 && age < 52 && age % 4 == 0)
                particles(ParticleTypes.CLOUD, me, 20, 1.5 * p, 0.05);

            // ===== Arrival and hover =====
            if (age == 52) {
                particles(ParticleTypes.CLOUD, target.add(0, 1, 0), 120, 8 * p, 0.3);
                gust(target, 22 * p, 1.6);
            }
            if (age == 96) sound(PatriotLayouts.hover(target, p), AstralSounds.HOME_LAUNCH, 320, 1.0f);
            if (age == 100) {
                particles(ParticleTypes.CLOUD, PatriotLayouts.hover(target, p), 140, 5 * p, 0.4);
                particles(ParticleTypes.EXPLOSION, PatriotLayouts.hover(target, p), 6, 3 * p, 0);
                gust(target, 26 * p, 1.2);
            }
            if (age > 100 && age < 150 && age % 3 == 0)
                particles(ParticleTypes.CLOUD, me, 16, 1.5 * p, 0.04);
            if (age == 152) sound(target, AstralSounds.HOME_GLARE, 256, 1.0f);
            // Beam sounds while the line is being drawn.
            if (age >= 180 && age <= 384 && (age - 180) % 50 == 0)
                sound(target, AstralSounds.HOME_BEAM, 320, 1.0f);

            Vec3 tip = PatriotLayouts.drawTip(target, dh, power, age);
            // While drawTip has no point inside the drawing window, lastTip is cleared, so the
            // next drawn point starts a fresh trail instead of bridging the gap.
            if (tip != null) {
                Vec3 g = onGround(tip);
                burn(g, 8);
                if (age % 16 == 0)
                    sound(g, SoundEvents.GENERIC_EXPLODE.value(), 160, 0.55f + level.getRandom().nextFloat() * 0.2f);
            } else if (age >= 180 && age <= 384) {
                lastTip = null;
            }
            // Fires flaring up at random points along the part of the line already drawn.
            if (age > 190 && age < 476 && age % 5 == 0) {
                // Picks a random age between 180 and the furthest age drawn so far, capped at 384.
                // At age 250 it lies in [180, 250), so fires only appear on line that already
                // exists.
                float back = 180 + level.getRandom().nextFloat() * (Math.min(age, 384) - 180);
                Vec3 at = PatriotLayouts.drawTip(target, dh, power, back);
                if (at != null) {
                    at = onGround(at);
                    ignite(at, 4 * p, 6);
                    particles(ParticleTypes.FLAME, at.add(0, 1, 0), 14, 2 * p, 0.04);
                    particles(ParticleTypes.LARGE_SMOKE, at.add(0, 2, 0), 6, 2 * p, 0.02);
                }
            }

            // ===== The dive and the impact =====
            if (age == 424) sound(target.add(0, 40, 0), AstralSounds.HOME_DIVE, 384, 1.0f);
            if (age > 452 && age < 476 && age % 2 == 0) {
                particles(ParticleTypes.FLAME, me, 24, 1.5 * p, 0.1);
                particles(ParticleTypes.LARGE_SMOKE, me.add(0, 4 * p, 0), 10, 1.5 * p, 0.05);
            }
            int impact = 476;
            if (age == impact) {
                Vec3 g = onGround(target);
                double r = 22 * p;
                for (TerrainJobs.Job j : HavocJobs.ruin(level, g, r, 18 * p, 58 * p, 72.5 * p, 48 * p, 7,
                        lumps(60), seed + 1, 26)) job(j);
                hurtSphere(g, 58 * p, 120f, 5.0, true);
                ignite(g, r * 1.8, 8);
                sound(g, AstralSounds.HOME_CRATER, 448, 1.0f);
                particles(ParticleTypes.EXPLOSION_EMITTER, g, 6, r * 0.5, 0);
                particles(ParticleTypes.CLOUD, g.add(0, 2, 0), 200, r * 1.2, 0.4);
            }
            // Four expanding gusts at ages 480, 485, 490 and 495. At 480 the radius factor is 1.5
            // + 4·0.12 = 1.98.
            if (age > impact && age < impact + 20 && age % 5 == 0)
                gust(onGround(target), 22 * p * (1.5 + (age - impact) * 0.12), 1.4);

            // ===== The sweep =====
            int sweepAt = 512;
            // Sounds at 512, 552 and 592. The integer step count raises the pitch by 0.04 each
            // time, giving 0.96, 1.00 and 1.04.
            if (age >= sweepAt && age < 632 && (age - sweepAt) % 40 == 0)
                sound(me, AstralSounds.HOME_SWEEP, 320, 0.96f + 0.04f * ((age - sweepAt) / 40));
            if (PatriotLayouts.sweepOn(age)) {
                Vec3 g = onGround(PatriotLayouts.sweepTip(target, dh, power, age));
                // Clears any point left from the drawn line, so the sweep's first burn does not
                // link back to it.
                if (age == sweepAt) lastTip = null;
                burn(g, 6);
                // A pit is dug every 12 ages, offset by 6: at 518, 530, 542 and so on while the
                // sweep is on.
                if ((age - sweepAt) % 12 == 6) {
                    for (TerrainJobs.Job j : HavocJobs.pit(level, g, 4.6 * p, 3.6799999999999997 * p, 11.04 * p,
                            lumps(4), seed + age))
                        job(j);
                    hurtSphere(g, 11 * p, 48f, 2.8, true);
                    sound(g, SoundEvents.GENERIC_EXPLODE.value(), 192, 0.7f + level.getRandom().nextFloat() * 0.25f);
                    particles(ParticleTypes.EXPLOSION_EMITTER, g, 1, 0, 0);
                }
            }
            if (age == 633) lastTip = null;

            // ===== The final blast =====
            if (age == 648)
                sound(target.add(0, 30 * p, 0), AstralSounds.HOME_GLARE, 256, 0.8f);
            if (age == 676) sound(onGround(target), AstralSounds.HOME_BLAST, 512, 1.0f);
            if (age >= 676 && age < 692 && age % 3 == 0) {
                Vec3 g = onGround(target);
                particles(ParticleTypes.FLAME, g.add(0, 1, 0), 60, 4 * p, 0.2);
                hurtSphere(g, 6 * p, 30f, 0.5, true);
            }
            if (age == 692) {
                Vec3 g = onGround(target);
                double r = 42 * p;
                for (TerrainJobs.Job j : HavocJobs.ruin(level, g, r, 36 * p, 110 * p, 132 * p, 86 * p, 11,
                        lumps(150), seed + 2, 50)) job(j);
                hurtSphere(g, 110 * p, 260f, 7.0, true);
                ignite(g, 99 * p, 12);
                particles(ParticleTypes.EXPLOSION_EMITTER, g, 16, r * 0.6, 0);
                particles(ParticleTypes.LAVA, g, 80, r * 0.6, 0);
                particles(ParticleTypes.LARGE_SMOKE, g.add(0, 6, 0), 160, r * 0.8, 0.15);
            }
            // Two shockwaves with radii of 42·p·2.9 at age 700 and 42·p·3.6 at 710, which is 121.8
            // and 151.2 at power 1.
            if (age == 700 || age == 710) {
                Vec3 g = onGround(target);
                double r = 42 * p * (age == 700 ? 2.9 : 3.6);
                hurtSphere(g, r, 40f, 3.0, true);
                gust(g, r, 2.0);
            }
            // Lingering heat at ages 696, 702 and so on up to 726.
            if (age > 692 && age < 732 && age % 6 == 0) {
                Vec3 g = onGround(target);
                hurtSphere(g, 42 * p * 1.25, 36f, 1.5, true);
                particles(ParticleTypes.LAVA, g, 20, 26 * p * 0.5, 0);
                particles(ParticleTypes.LARGE_SMOKE, g.add(0, 12 * p, 0), 40, 26 * p * 0.6, 0.05);
            }

            // ===== The departure =====
            if (age == 832) sound(me, AstralSounds.HOME_PASS, 384, 1.05f);
            if (age == 850)
                particles(ParticleTypes.CLOUD, me, 120, 4 * p, 0.3);
        }
    }
}
