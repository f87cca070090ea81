/*
 * Runs one long scripted strike. On each tick it compares the strike's age with fixed ticks and
 * with schedule ticks from IronTyrantLayouts, and at each match it fires sounds, area damage,
 * fire, particles and queued terrain jobs. Layout positions are dropped onto the surface, and
 * drone and legion positions are cached, so a landing and the later chain explosion use the same
 * spot. Sounds that repeat quickly are rate-limited through capped, with a shared last-tick field
 * per sound group. The finale ruin jobs are wrapped and tracked, and the throne job queued after
 * them waits for them, then plans its blocks once and places them in budgeted steps, lowest layer
 * first.
 */
package com.obbevio.astral.strike;

import com.obbevio.astral.AstralSounds;
import com.obbevio.astral.Ground;
import com.obbevio.astral.IronTyrantLayouts;
import com.obbevio.astral.WeaponType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Never instantiated; it only encloses the strike type below.
 */
public final class IronTyrantStrikes {
    private IronTyrantStrikes() {}

    /**
     * Driven by repeated tick calls. Between ticks it keeps only its position caches, last-sound
     * ticks and finale job list; everything else is worked out again from age, target, dir, seed
     * and power.
     */
    public static final class Main extends Strike {
        /**
         * One slot per drone index 0 to 23; null means the grounded position has not been computed
         * yet.
         */
        private final Vec3[] drones = new Vec3[24];
        /**
         * Grounded positions at march fraction 1, the end of the march, used by the legion chain
         * explosions; index is rank * 8 + column.
         */
        private final Vec3[] legion = new Vec3[48];
        /**
         * Grounded positions at march fraction 0, where each legion member lands, indexed like
         * legion.
         */
        private final Vec3[] landed = new Vec3[48];

        public Main(ServerLevel level, Vec3 target, Vec3 dir, UUID casterId, long seed, double power) {
            super(level, WeaponType.IRON_TYRANT, target, dir, casterId, seed, power);
        }

        /**
         * Keeps x and z and replaces y with the surface height of that column.
         */
        private Vec3 ground(Vec3 at) { return new Vec3(at.x, surfaceY(at.x, at.z), at.z); }

        private Vec3 drone(int i) {
            // The height is read on the first call only, so later calls return the same Vec3 even
            // after craters have dug the ground below it.
            if (drones[i] == null) drones[i] = ground(IronTyrantLayouts.drone(target, dir, seed, i, power));
            return drones[i];
        }

        private Vec3 legion(int i) {
            if (legion[i] == null) legion[i] = ground(IronTyrantLayouts.legion(target, dir, i, 1, power));
            return legion[i];
        }

        private Vec3 landed(int i) {
            if (landed[i] == null) landed[i] = ground(IronTyrantLayouts.legion(target, dir, i, 0, power));
            return landed[i];
        }

        // Sets every living, non-immune entity within the radius on fire.
        private void ignite(Vec3 center, double radius, int seconds) {
            // An AABB inflated by radius is a cube; the distance test on the next line trims it to
            // a sphere, and entities that are not living are skipped.
            for (Entity near : level.getEntities((Entity) null, new AABB(center, center).inflate(radius), Entity::isAlive)) {
                if (immune(near) || !(near instanceof LivingEntity living) || near.position().distanceTo(center) > radius) continue;
                living.igniteForSeconds(seconds);
            }
        }

        /**
         * Starting at -99 lets the first capped call in each group play for any age of zero or
         * more.
         */
        private int lastBolt = -99, lastHit = -99, lastBoom = -99, lastThunder = -99;

        // Plays the sound unless one played less than gap ticks ago; returns the new last tick.
        private int capped(int last, int gap, Vec3 at, SoundEvent sound, float volume, float pitch) {
            // Example with gap 8: last -99 at age 10 gives 109, so the sound plays and 10 is
            // returned; at age 15 the difference is 5, so it is skipped and 10 stays.
            if (age - last < gap) return last;
            sound(at, sound, volume, pitch);
            return age;
        }

        @Override
        public void tick() {
            // Both anchors depend only on target, dir and power, so working them out again each
            // tick gives the same points.
            Vec3 hover = IronTyrantLayouts.hover(target, dir, power);
            Vec3 throat = IronTyrantLayouts.citadel(target, dir, power);

            // Drone fleet drops and lands.
            if (age == 8) {
                sound(target, SoundEvents.END_PORTAL_SPAWN, 192f, 0.5f);
                sound(target, AstralSounds.COSMIC_DRONE, 192f, 0.5f);
            }
            if (age == 22) sound(throat, SoundEvents.BEACON_ACTIVATE, 192f, 0.4f);
            if (age == 64) sound(hover, AstralSounds.DOOM_DESCEND, 192f, 1f);
            if (age == 160) sound(hover, AstralSounds.DOOM_SUMMON, 192f, 1f);
            for (int d = 0; d < 24; d++) {
                // Only drone 0 plays the drop sound, so the whole fleet's drop gives a single cue.
                if (age == IronTyrantLayouts.drop(d) && d == 0) sound(throat, SoundEvents.FIRECHARGE_USE, 192f, 0.5f);
                if (age == IronTyrantLayouts.land(d)) {
                    Vec3 at = drone(d);
                    hurtSphere(at, 3.0 * power, 12f, 1.2, true);
                    particles(ParticleTypes.CLOUD, at, 8, 1.2 * power, 0.05);
                    // Shares lastHit with the legion landings, so landings closer together than
                    // the gap play one step sound.
                    lastHit = capped(lastHit, 8, at, SoundEvents.IRON_GOLEM_STEP, 160f, 0.55f);
                }
            }

            // Drone volleys: one shot on even volleys, two on odd ones.
            for (int d = 0; d < 24; d++) {
                for (int v = 0; v < 6; v++) {
                    // Volleys 0, 2 and 4 are single shots with 20 damage; 1, 3 and 5 fire two
                    // shots with 26 damage.
                    boolean over = v % 2 == 0;
                    // The launch sound for each volley comes from the drone's cached position,
                    // capped at one per 3 ticks.
                    if (age == IronTyrantLayouts.fire(d, v))
                        lastBolt = capped(lastBolt, 3, drone(d), AstralSounds.DOOM_BOLT, 128f, over ? 1f : 0.8f);
                    if (age == IronTyrantLayouts.hit(d, v)) {
                        for (int b = 0; b < (over ? 1 : 2); b++) {
                            Vec3 at = ground(IronTyrantLayouts.shot(target, seed, d, v, b, power));
                            double shot = 3.0 * power;
                            // About one shot in three becomes a pit. For d=1, v=2, b=0 the sum is
                            // 3, so it is a pit with seed + 44. Since v * 2 + b stays below 40,
                            // each shot of a drone gets its own seed.
                            if ((d + v + b) % 3 == 0) for (TerrainJobs.Job job : HavocJobs.pit(level, at, shot, shot * 0.85, shot * 2.6, lumps(1), seed + d * 40 + v * 2 + b)) job(job);
                            else job(new TerrainJobs.Ellipsoid(level, at, shot, shot * 0.85, true));
                            hurtSphere(at, shot * 2.6, over ? 20f : 26f, 1.6, true);
                            // Only the first shot of a two-shot volley sets fire.
                            if (!over && b == 0) ignite(at, shot * 2, 3);
                            particles(ParticleTypes.EXPLOSION, at, 1, shot * 0.4, 0.0);
                            // Pitch steps with d % 3 through 0.7, 0.78 and 0.86.
                            if (b == 0) lastBoom = capped(lastBoom, 5, at, SoundEvents.GENERIC_EXPLODE.value(), 96f, 0.7f + (d % 3) * 0.08f);
                        }
                    }
                }
            }

            // The obsidian seal, then lightning bolts.
            if (age == 300) {
                sound(target, AstralSounds.DOOM_SPELL, 192f, 1f);
                // The seal's columns are laid out at this tick, but blocks are placed as the job
                // runs.
                job(seal());
            }
            for (int b = 0; b < IronTyrantLayouts.bolts(); b++) {
                if (age == IronTyrantLayouts.bolt(b)) {
                    Vec3 at = ground(IronTyrantLayouts.boltAt(target, seed, b, power));
                    hurtSphere(at, 4.0 * power, 20f, 0.8, true);
                    ignite(at, 3.5 * power, 5);
                    particles(ParticleTypes.ELECTRIC_SPARK, at.add(0, 1, 0), 30, 1.5 * power, 0.3);
                    // Every second bolt reshapes the surface, and every fifth bolt plays thunder,
                    // with the pitch cycling through three values.
                    if (b % 2 == 0) job(new TerrainJobs.Surface(at, 2.5 * power, 2));
                    if (b % 5 == 0) sound(at, SoundEvents.TRIDENT_THUNDER.value(), 160f, 0.7f + (b % 3) * 0.1f);
                }
            }

            // A chunk of ground is torn out where the boulder comes from.
            Vec3 boulderFrom = IronTyrantLayouts.chunkFrom(target, dir, power);
            // The hurt radius is 1.6 times the size of the dug ellipsoid, so knockback reaches
            // past the hole.
            if (age == 330) {
                Vec3 landing = ground(boulderFrom);
                double fall = 6.5 * power;
                job(new TerrainJobs.Ellipsoid(level, landing, fall, fall * 0.9, false));
                hurtSphere(landing, fall * 1.6, 10f, -2.5, false);
                sound(landing, AstralSounds.SEISMIC_CHARGE, 192f, 0.6f);
                particles(ParticleTypes.LARGE_SMOKE, landing, 60, fall, 0.05);
            }
            if (age == 362) sound(target, AstralSounds.COMET_PASS, 192f, 0.7f);

            // First ruin at the target.
            if (age == 374) {
                Vec3 heart = ground(target);
                double span = 19.0 * power;
                // lumps(50) gives 50 at power 1 and 200 at power 2, and never more than 600.
                for (TerrainJobs.Job job : HavocJobs.ruin(level, heart, span, 15.0 * power, 46.0 * power, 57.5 * power, 36.0 * power, 6, lumps(50), seed + 3, 24)) job(job);
                hurtSphere(heart, 46.0 * power, 120f, 4.5, true);
                ignite(heart, span * 1.8, 8);
                sound(heart, SoundEvents.GENERIC_EXPLODE.value(), 192f, 0.5f);
                sound(heart, AstralSounds.HEAVY_BLAST, 192f, 0.7f);
                particles(ParticleTypes.EXPLOSION_EMITTER, heart, 5, span * 0.5, 0.0);
            }

            // The legion lands in six ranks of eight.
            if (age == 380) {
                sound(throat, AstralSounds.DOOM_SUMMON, 192f, 0.8f);
                sound(throat, SoundEvents.FIRECHARGE_USE, 192f, 0.45f);
            }
            for (int r = 0; r < 6; r++) {
                if (age == IronTyrantLayouts.legionLand(r)) {
                    for (int c = 0; c < 8; c++) {
                        Vec3 at = landed(r * 8 + c);
                        hurtSphere(at, 3.0 * power, 12f, 1.2, true);
                        if (c % 2 == 0) particles(ParticleTypes.CLOUD, at, 6, 1.2 * power, 0.05);
                    }
                    Vec3 tag = landed(r * 8 + 4);
                    lastHit = capped(lastHit, 3, tag, SoundEvents.IRON_GOLEM_STEP, 192f, 0.45f);
                }
            }

            // The legion marches and fires a volley.
            if (age == 438) sound(ground(IronTyrantLayouts.legion(target, dir, 24, 0.5, power)), AstralSounds.DOOM_MARCH, 192f, 1f);
            // Fires at ages 448, 458 and so on up to 508, seven steps. Each step damages the first
            // eight legion members at the march fraction for that age, raised one block.
            if (age > 438 && age <= 510 && (age - 438) % 10 == 0) {
                double fraction = IronTyrantLayouts.march(age);
                for (int c = 0; c < 8; c++) {
                    Vec3 at = ground(IronTyrantLayouts.legion(target, dir, c, fraction, power));
                    hurtSphere(at.add(0, 1, 0), 2.5 * power, 8f, 1.6, true);
                }
            }
            if (age == 478) sound(ground(target), AstralSounds.DOOM_VOLLEY, 192f, 1f);
            if (age == 481) {
                Vec3 town = ground(target);
                double span = 14.0 * power;
                for (TerrainJobs.Job job : HavocJobs.ruin(level, town, span, 11.0 * power, 34.0 * power, 40.8 * power, 0.0, 5, lumps(30), seed + 4, 16)) job(job);
                hurtSphere(town, 34.0 * power, 90f, 3.8, true);
                ignite(town, span * 2, 6);
                particles(ParticleTypes.EXPLOSION_EMITTER, town, 4, span * 0.5, 0.0);
                // Every third legion index from 0 to 45 gives 16 impacts.
                for (int c = 0; c < 48; c += 3) {
                    Vec3 at = ground(IronTyrantLayouts.legionShot(target, seed, c, power));
                    hurtSphere(at, 3.0 * power, 18f, 1.2, true);
                    particles(ParticleTypes.EXPLOSION, at, 1, 0.5, 0.0);
                }
            }

            // Nine barrages of seven hits each.
            for (int w = 0; w < 9; w++) {
                if (age == IronTyrantLayouts.barrage(w)) {
                    for (int s = 0; s < 7; s++) {
                        Vec3 at = ground(IronTyrantLayouts.barrageAt(target, dir, seed, w, s, power));
                        double r = 3.6 * power;
                        // Hits alternate pit and ellipsoid along w + s. Seeds are seed + 500 + w *
                        // 10 + s, and since s is below 10 each hit gets its own seed.
                        if ((w + s) % 2 == 0) for (TerrainJobs.Job x : HavocJobs.pit(level, at, r, r * 0.85, r * 2.4, lumps(2), seed + 500 + w * 10 + s)) job(x);
                        else job(new TerrainJobs.Ellipsoid(level, at, r, r * 0.8, true));
                        hurtSphere(at, r * 2.6, 30f, 1.8, true);
                        // Hits 0, 2, 4 and 6 of each barrage set fire.
                        if (s % 2 == 0) ignite(at, r * 2, 3);
                        particles(ParticleTypes.EXPLOSION, at, 1, r * 0.4, 0.0);
                    }
                    // Only barrages 2, 5 and 8 play a blast, placed at hit 3 of that barrage.
                    if (w % 3 == 2) sound(ground(IronTyrantLayouts.barrageAt(target, dir, seed, w, 3, power)), SoundEvents.GENERIC_EXPLODE.value(), 160f, 0.6f + w * 0.02f);
                }
            }

            // Lightning rain.
            if (age == 548) sound(target.add(0, 80.0 * power * 0.5, 0.0), AstralSounds.DOOM_SIGIL, 192f, 1f);
            if (age == 580) sound(ground(target), AstralSounds.DOOM_ARCANE, 192f, 1f);
            for (int b = 0; b < IronTyrantLayouts.rains(); b++) {
                // Each impact lands 5 ticks after that bolt's rain tick.
                if (age == IronTyrantLayouts.rain(b) + 5) {
                    Vec3 at = ground(IronTyrantLayouts.rainAt(target, seed, b, power));
                    double hole = 2.8 * power;
                    hurtSphere(at, 4.0 * power, 18f, 1, true);
                    ignite(at, 3.0 * power, 4);
                    particles(ParticleTypes.ELECTRIC_SPARK, at.add(0, 1, 0), 24, 1.5 * power, 0.3);
                    // Even bolts dig a hole; odd bolts reshape a wider surface patch.
                    if (b % 2 == 0) job(new TerrainJobs.Ellipsoid(level, at, hole, hole * 0.85, true));
                    else job(new TerrainJobs.Surface(at, 3.2 * power, 2));
                    // The 9-tick gap on lastThunder thins out thunder when bolts fall close
                    // together.
                    lastThunder = capped(lastThunder, 9, at, SoundEvents.TRIDENT_THUNDER.value(), 128f, 0.6f + (b % 4) * 0.08f);
                }
            }

            // Four great blasts, then the orbit beam.
            for (int g = 0; g < 4; g++) {
                if (age == IronTyrantLayouts.great(g)) {
                    Vec3 at = ground(IronTyrantLayouts.greatAt(target, dir, g, power));
                    double r = 9.0 * power;
                    for (TerrainJobs.Job job : HavocJobs.ruin(level, at, r, 8.0 * power, 20.0 * power, 24.0 * power, 0.0, 3, lumps(12), seed + 600 + g, 10)) job(job);
                    hurtSphere(at, 20.0 * power, 75f, 3.2, true);
                    ignite(at, r * 2, 6);
                    particles(ParticleTypes.EXPLOSION_EMITTER, at, 2, r * 0.4, 0);
                    sound(at, SoundEvents.LIGHTNING_BOLT_THUNDER, 192f, 0.5f + g * 0.05f);
                }
            }
            if (age == 680) sound(hover, SoundEvents.BEACON_ACTIVATE, 192f, 0.5f);
            if (age == 710) sound(IronTyrantLayouts.orbit(target, dir, power), AstralSounds.DOOM_BEAM, 192f, 1f);

            // Sustained beam on the target.
            if (age == 756) sound(ground(target), AstralSounds.BREATH_BEAM, 160f, 0.5f);
            // Hits on even ages from 758 to 778, eleven in all. Fire is set only at 762, 768 and
            // 774.
            if (age > 756 && age < 780 && age % 2 == 0) {
                Vec3 line = ground(target);
                hurtSphere(line, 9.0 * power, 30f, 0, false);
                if (age % 6 == 0) ignite(line, 9.0 * power, 8);
            }

            // The finale ruin, followed by chain explosions of drones and legion.
            if (age == 780) {
                Vec3 epicentre = ground(target);
                double span = 54.0 * power;
                for (TerrainJobs.Job job : HavocJobs.ruin(level, epicentre, span, 46.0 * power, 120.0 * power, 150.0 * power, 100.0 * power, 12, lumps(160), seed + 5, 50)) {
                    // The same wrapper is queued and stored in finaleJobs, so its done flag
                    // reflects the job that actually runs.
                    Tracked gradual = new Tracked(job);
                    finaleJobs.add(gradual);
                    job(gradual);
                }
                hurtSphere(epicentre, 120.0 * power, 520f, 9.0, true);
                ignite(epicentre, 102.0 * power, 10);
                sound(epicentre, AstralSounds.DOOM_CATACLYSM, 192f, 1f);
                particles(ParticleTypes.EXPLOSION_EMITTER, epicentre, 30, span * 0.6, 0.0);
                particles(ParticleTypes.SOUL_FIRE_FLAME, epicentre.add(0, 3, 0), 400, span * 1.0, 0.6);
                particles(ParticleTypes.FLAME, epicentre.add(0, 3, 0), 300, span * 0.8, 0.5);
            }
            // Two extra blasts after the finale ruin.
            if (age == 798 || age == 820) sound(target, SoundEvents.GENERIC_EXPLODE.value(), 160f, 0.4f);
            for (int d = 0; d < 24; d++) {
                // Each drone blows up at its cached landing position, with pit seeds seed + 700 +
                // d.
                if (age == IronTyrantLayouts.chain(d)) {
                    Vec3 at = drone(d);
                    double cr = 5.0 * power;
                    for (TerrainJobs.Job job : HavocJobs.pit(level, at, cr, cr * 0.85, cr * 2.4, lumps(3), seed + 700 + d)) job(job);
                    hurtSphere(at, cr * 2.8, 70f, 2.6, true);
                    ignite(at, cr * 2, 4);
                    particles(ParticleTypes.EXPLOSION_EMITTER, at, 1, 0, 0);
                    // Pitch cycles with d % 5 from 0.6 up to 0.84.
                    lastBoom = capped(lastBoom, 4, at, SoundEvents.GENERIC_EXPLODE.value(), 128f, 0.6f + (d % 5) * 0.06f);
                }
            }
            for (int r = 0; r < 6; r++) {
                if (age == IronTyrantLayouts.legionChain(r)) {
                    for (int c = 0; c < 8; c++) {
                        Vec3 at = legion(r * 8 + c);
                        double cr = 5.0 * power;
                        // Checkerboard: in rank 0, columns 0, 2, 4 and 6 become pits; in rank 1,
                        // columns 1, 3, 5 and 7 do; the others get a smaller ellipsoid.
                        if (c % 2 == (r % 2)) for (TerrainJobs.Job job : HavocJobs.pit(level, at, cr, cr * 0.85, cr * 2.2, lumps(2), seed + 800 + r * 8 + c)) job(job);
                        else job(new TerrainJobs.Ellipsoid(level, at, cr * 0.8, cr * 0.7, true));
                        hurtSphere(at, cr * 2.8, 70f, 2.6, true);
                        if (c % 3 == 0) particles(ParticleTypes.EXPLOSION_EMITTER, at, 1, 0, 0);
                    }
                    Vec3 tag = legion(r * 8 + 4);
                    // Column 4 of each rank anchors the rank's one capped blast sound.
                    lastBoom = capped(lastBoom, 4, tag, SoundEvents.GENERIC_EXPLODE.value(), 160f, 0.55f + r * 0.04f);
                }
            }

            // The throne.
            if (age == 800) {
                int[] seat = IronTyrantLayouts.throneAt(target, dir, power);
                // The seat is in whole blocks; adding 0.5 centres the sound in the block column
                // and on its surface.
                sound(new Vec3(seat[0] + 0.5, surfaceY(seat[0] + 0.5, seat[1] + 0.5), seat[1] + 0.5), AstralSounds.DOOM_THRONE, 192f, 1f);
            }
            // Queued after the finale jobs were added at 780, so finaleDone sees a full list.
            if (age == 824) job(new Throne());

            // Closing sounds.
            if (age == 880) sound(hover, SoundEvents.BEACON_DEACTIVATE, 192f, 0.5f);
            if (age == 900) sound(throat, AstralSounds.COSMIC_DRONE, 192f, 0.6f);
        }

        // Lump count scaled by power squared, capped at twelve times the base count.
        private int lumps(int cap) {
            // Example: base 50 at power 2 gives 200. At power 4 it gives 800, clamped to 600. At
            // power 0.5 it is 12.5, which rounds to 13.
            return (int) Math.min(cap * 12, Math.round(cap * power * power));
        }

        // Finale ruin jobs; the throne waits for them to finish.
        private final List<Tracked> finaleJobs = new ArrayList<>();

        // Wraps a fracture so latecomers can tell when the ruin has stopped opening.
        private static final class Tracked extends TerrainJobs.Job {
            private final TerrainJobs.Job inner;
            boolean done;
            Tracked(TerrainJobs.Job inner) { this.inner = inner; }
            /**
             * done latches; once the inner job reports true it is not stepped again.
             */
            @Override public boolean step(ServerLevel level, int[] budget) {
                if (!done) done = inner.step(level, budget);
                return done;
            }
        }

        private boolean finaleDone() {
            // An empty list counts as finished.
            for (Tracked job : finaleJobs) if (!job.done) return false;
            return true;
        }

        // Two rings and a hexagram of obsidian sunk into the surface around the target.
        private TerrainJobs.Job seal() {
            // Flooring keeps the centre column correct for negative coordinates.
            int cx = (int) Math.floor(target.x), cz = (int) Math.floor(target.z);
            // The inner ring and the hexagram use 0.86 of this radius.
            double r = 34.0 * power;
            java.util.Set<Long> seen = new java.util.HashSet<>();
            List<int[]> cols = new ArrayList<>(); // x, z, kind: 0 = outer ring (crying obsidian), else obsidian
            for (int ring = 0; ring < 2; ring++) {
                double rr = ring == 0 ? r : r * 0.86;
                // The angle step is 0.5 / radius radians, so samples sit about half a block apart
                // along the arc. At power 1 that is 0.5 / 34, about 427 samples for the outer
                // ring. The minimum of 4 limits the step for very small radii.
                for (double a = 0; a < Math.PI * 2; a += 0.5 / Math.max(4, rr)) {
                    int x = cx + (int) Math.round(Math.cos(a) * rr), z = cz + (int) Math.round(Math.sin(a) * rr);
                    // Packs x into the high 32 bits and z into the low 32, so each column gets a
                    // unique key and rings and lines that overlap place each column once.
                    if (seen.add(((long) x << 32) ^ (z & 0xffffffffL))) cols.add(new int[]{x, z, ring});
                }
            }
            double ri = r * 0.86;
            for (int tri = 0; tri < 2; tri++) {
                for (int e = 0; e < 3; e++) {
                    // Two equilateral triangles with corners on the inner ring, the second turned
                    // 60 degrees, form the hexagram.
                    double a0 = tri * Math.PI / 3 + e * Math.PI * 2 / 3, a1 = a0 + Math.PI * 2 / 3;
                    double x0 = Math.cos(a0) * ri, z0 = Math.sin(a0) * ri;
                    double x1 = Math.cos(a1) * ri, z1 = Math.sin(a1) * ri;
                    // About 1.5 samples per block of edge. At power 1 an edge is 29.24 * √3, about
                    // 50.6 blocks, so n is 76.
                    int n = (int) Math.ceil(Math.hypot(x1 - x0, z1 - z0) * 1.5);
                    for (int s = 0; s <= n; s++) {
                        int x = cx + (int) Math.round(x0 + (x1 - x0) * s / n), z = cz + (int) Math.round(z0 + (z1 - z0) * s / n);
                        if (seen.add(((long) x << 32) ^ (z & 0xffffffffL))) cols.add(new int[]{x, z, 1});
                    }
                }
            }
            double refY = target.y;
            net.minecraft.world.level.block.state.BlockState crying = Blocks.CRYING_OBSIDIAN.defaultBlockState();
            net.minecraft.world.level.block.state.BlockState obsidian = Blocks.OBSIDIAN.defaultBlockState();
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            // The mutable pos is shared by all column calls, which is fine because each call sets
            // it before use.
            return new TerrainJobs.Each(cols, (level, col) -> {
                // One below the height Ground.near finds near target.y, so the surface block
                // itself is replaced.
                int y = Ground.near(level, col[0], col[1], refY, net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES) - 1;
                pos.set(col[0], y, col[1]);
                net.minecraft.world.level.block.state.BlockState was = level.getBlockState(pos);
                // Columns whose block cannot be broken, or holds a fluid, are left alone.
                if (!TerrainJobs.canBreak(level, pos, was) || !was.getFluidState().isEmpty()) return;
                // Flag 2 sends the change to clients without neighbour updates.
                level.setBlock(pos, col[2] == 0 ? crying : obsidian, 2);
            });
        }

        // The throne, placed block by block within the terrain budget, lowest layers first.
        private final class Throne extends TerrainJobs.Job {
            /**
             * u and w are horizontal offsets in the throne's own frame and v is the height above
             * y0.
             */
            private final List<int[]> blocks = new ArrayList<>(); // u, v, w, materialCode
            private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            /**
             * y0 at Integer.MIN_VALUE marks the layout as not yet planned.
             */
            private int ox, oz, y0 = Integer.MIN_VALUE, next, waited, minX, minZ, maxX, maxZ;
            private int[] back;

            @Override public boolean step(ServerLevel level, int[] budget) {
                // Wait for the finale ruin to finish, for at most 900 steps.
                if (!finaleDone() && waited++ < 900) return false;
                // If plan fails because the area is not ready, the step ends and planning is tried
                // again on the next step.
                if (y0 == Integer.MIN_VALUE && !plan(level)) return false;
                while (next < blocks.size() && budget[0] > 0 && budget[1] > 0) {
                    int[] b = blocks.get(next++);
                    budget[0]--;
                    // Turns the local frame by back: w runs along back and u across it. With back
                    // (0, 1), x is ox - u and z is oz + w.
                    int x = ox + b[0] * -back[1] + b[2] * back[0];
                    int z = oz + b[0] * back[0] + b[2] * back[1];
                    int y = y0 + b[1];
                    // Blocks outside the world's height range are skipped but still use up
                    // budget[0].
                    if (y < level.getMinY() || y > level.getMaxY()) continue;
                    pos.set(x, y, z);
                    net.minecraft.world.level.block.state.BlockState was = level.getBlockState(pos);
                    // Only air or breakable blocks are replaced.
                    if (!was.isAir() && !TerrainJobs.canBreak(level, pos, was)) continue;
                    TerrainJobs.put(level, pos, state(b[3]), 50);
                    budget[1]--;
                    // Below each bottom-layer block, up to eight blackstone blocks fill downward,
                    // stopping at the world floor or the first block that is neither air nor
                    // replaceable.
                    if (b[1] == 0) { // foundation down through air or replaceable blocks
                        for (int k = 1; k <= 8; k++) {
                            pos.set(x, y - k, z);
                            if (pos.getY() < level.getMinY()) break;
                            net.minecraft.world.level.block.state.BlockState under = level.getBlockState(pos);
                            if (!under.isAir() && !under.canBeReplaced()) break;
                            TerrainJobs.put(level, pos, Blocks.POLISHED_BLACKSTONE.defaultBlockState(), 50);
                        }
                    }
                }
                return next >= blocks.size();
            }

            private boolean plan(ServerLevel level) {
                int[] seat = IronTyrantLayouts.throneAt(target, dir, power);
                ox = seat[0];
                oz = seat[1];
                back = IronTyrantLayouts.throneBack(dir);
                List<int[]> boxes = IronTyrantLayouts.throneBoxes(power);
                int reach = 0;
                // Reach is the largest absolute u or w bound over all boxes. Heights are left out,
                // so the square checked for readiness covers the throne's footprint in any turn.
                for (int[] b : boxes) reach = Math.max(reach, Math.max(Math.max(Math.abs(b[0]), Math.abs(b[1])), Math.max(Math.abs(b[4]), Math.abs(b[5]))));
                minX = ox - reach;
                maxX = ox + reach;
                minZ = oz - reach;
                maxZ = oz + reach;
                // Blocks are appended only after the area is ready, so failed attempts leave the
                // list empty and a retry cannot duplicate entries.
                if (!TerrainJobs.readyArea(level, minX, minZ, maxX, maxZ)) return false;
                y0 = Ground.near(level, ox + 0.5, oz + 0.5, target.y, net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES);
                for (int[] b : boxes) for (int v = b[2]; v <= b[3]; v++) for (int u = b[0]; u <= b[1]; u++) for (int w = b[4]; w <= b[5]; w++)
                    blocks.add(new int[]{u, v, w, b[6]});
                // List.sort is stable, so within a layer blocks keep their box order while layers
                // go bottom up.
                blocks.sort((a, b) -> Integer.compare(a[1], b[1]));
                return true;
            }

            /**
             * Codes 1 to 4 choose iron, emerald, gold or obsidian; any other code falls back to
             * polished blackstone.
             */
            private net.minecraft.world.level.block.state.BlockState state(int code) {
                return switch (code) {
                    case 2 -> Blocks.EMERALD_BLOCK.defaultBlockState();
                    case 3 -> Blocks.GOLD_BLOCK.defaultBlockState();
                    case 1 -> Blocks.IRON_BLOCK.defaultBlockState();
                    case 4 -> Blocks.OBSIDIAN.defaultBlockState();
                    default -> Blocks.POLISHED_BLACKSTONE.defaultBlockState();
                };
            }
        }
    }
}
