package com.obbevio.astral.strike;

import com.obbevio.astral.AstralConfig;
import com.obbevio.astral.AstralSounds;
import com.obbevio.astral.Layouts;
import com.obbevio.astral.WeaponType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** The weapon catalogue — each strike's timed sounds, effects and finale. */
public final class Strikes {

    /** White Eyes: a gaze hangs over the target; at impact a box of the world is cleared and
     *  everything standing in it is destroyed. */
    public static class WhiteEyes extends Strike {
        public static final double HALF = 30.0, BELOW = 20.0, ABOVE = 40.0;

        WhiteEyes(ServerLevel lvl, Vec3 t, Vec3 d, UUID c, long s, double pw) {
            super(lvl, WeaponType.WHITE_EYES, t, d, c, s, pw);
        }

        @Override
        public void tick() {
            // The eye position is recomputed every tick from target, dir and power. At power 1 it
            // sits 44 blocks along dir and 24 up.
            int impact = type.impactTick;
            // the eyes hang beyond the target along the strike direction, high above it
            Vec3 eye = target.add(dir.scale(HALF * power + 14.0)).add(0, 24, 0);

            if (age == 6) {
                sound(target, SoundEvents.ELDER_GUARDIAN_CURSE, 24f, 0.6f);   // the eyes awaken
            }
            if (age == 30) {
                sound(eye, SoundEvents.LIGHTNING_BOLT_THUNDER, 32f, 0.5f);    // the gaze opens
                sound(eye, SoundEvents.ENDERMAN_TELEPORT,      32f, 0.4f);
            }
            // held breath: a slow heartbeat in the dark
            if (age > 36 && age < impact) {
                // The heartbeat and stare run on different periods, 20 and 34 ticks, so they
                // rarely coincide.
                if (age % 20 == 0) sound(target, SoundEvents.WARDEN_HEARTBEAT, 24f, 0.5f);
                if (age % 34 == 0) sound(eye,    SoundEvents.ENDERMAN_STARE,   24f, 0.5f);
            }
            if (age == 90) sound(eye, SoundEvents.BEACON_POWER_SELECT, 24f, 0.4f);  // it sees us

            if (age == impact) {
                double h = HALF * power;
                job(new TerrainJobs.Box(level, target, h, BELOW * power, ABOVE * power));
                // and everything that stood on it is destroyed
                DamageSource src = source();
                // This entity box matches the terrain box: a 60-wide square reaching 20 below and
                // 40 above the target at power 1.
                AABB box = new AABB(target.x - h, target.y - BELOW * power, target.z - h,
                                    target.x + h, target.y + ABOVE * power, target.z + h);
                for (Entity e : level.getEntities((Entity) null, box, Entity::isAlive)) {
                    if (immune(e)) continue;
                    // Living entities take 1000 damage. Other non-living entities are removed
                    // outright.
                    if (e instanceof LivingEntity le) Strike.harm(le, src, 1000f);
                    else if (!(e instanceof Player)) e.discard();
                }
                sound(target, SoundEvents.GLASS_BREAK,          32f, 0.4f);
                sound(target, SoundEvents.ENDERMAN_TELEPORT,    32f, 0.4f);
                sound(target, SoundEvents.WITHER_DEATH,         24f, 0.6f);
            }
        }
    }

    /** All-Seeing Eye: the eye opens, scrambles the ground and skitters twenty-eight detonations
     *  around the target, then lets go a final blast. Shot timing and placement come from Layouts. */
    public static class AllSeeingEye extends Strike {
        AllSeeingEye(ServerLevel lvl, Vec3 t, Vec3 d, UUID c, long s, double pw) {
            super(lvl, WeaponType.ALL_SEEING_EYE, t, d, c, s, pw);
        }

        @Override
        public void tick() {
            // the eye floats where Layouts places it
            Vec3 eye = Layouts.eyePos(target, dir);
            if (age == 2) sound(eye, SoundEvents.END_PORTAL_SPAWN, 24f, 1.5f);    // it watches
            if (age == 50) sound(eye, SoundEvents.EVOKER_PREPARE_WOLOLO, 32f, 0.6f);
            if (age == 86) sound(eye, SoundEvents.WITCH_CELEBRATE, 32f, 0.5f);

            if (age == type.impactTick) {
                // the target earth scrambles under the eye's stare
                job(new TerrainJobs.Scramble(target, 40.0 * power, 140));
            }

            // the twenty-eight lesser strikes — timed and placed by Layouts
            for (int k = 0; k < 28; k++) {
                // All 28 shots are checked every tick, so shots sharing a tick all fire together.
                if (age == Layouts.eyeShotTick(k)) {
                    Vec3 at = Layouts.eyeShot(target, k, power);
                    // The crater and blast sit on the current surface at that column rather than
                    // at the height Layouts returns.
                    Vec3 g = new Vec3(at.x, surfaceY(at.x, at.z), at.z);
                    // The blast radius cycles through 3.6, 4.3 and 5.0 at power 1. The damage
                    // radius is three times that.
                    double rr = (3.6 + (k % 3) * 0.7) * power;
                    job(new TerrainJobs.Ellipsoid(level, g, rr, rr, false));
                    hurtSphere(g, rr * 3.0, 40f, 1.4, true);
                    sound(g, SoundEvents.GENERIC_EXPLODE.value(), 12f, 1.1f);
                    sound(eye, SoundEvents.BEACON_POWER_SELECT, 16f, 1.4f + (k % 4) * 0.15f);
                    particles(ParticleTypes.EXPLOSION_EMITTER, g, 1, 0, 0);
                    particles(ParticleTypes.END_ROD, g, 30, rr, 0.3);
                }
            }
            // and the eye itself lets go
            if (age == Layouts.EYE_FINAL) {
                double re = 13.0 * power;
                // The final crater is flattened to 0.75 of its width: 13 wide and 9.75 tall at
                // power 1.
                job(new TerrainJobs.Ellipsoid(level, target, re, re * 0.75, false));
                hurtSphere(target, 50.0 * power, 120f, 3.0, true);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 32f, 0.5f);
                sound(target, SoundEvents.WARDEN_SONIC_BOOM,       32f, 1.2f);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 10, re * 0.5, 0);
            }
            // This sound plays 12 ticks after the final blast, from the eye.
            if (age == Layouts.EYE_FINAL + 12) {
                sound(eye, SoundEvents.WITCH_CELEBRATE, 32f, 0.4f);
            }
        }
    }

    /** Dreadnought: a hovering ship looses sixty shots onto the area, charges up, and ends with
     *  one large blast at the target. Shot timing, placement and size come from Layouts. */
    public static class Dreadnought extends Strike {
        Dreadnought(ServerLevel lvl, Vec3 t, Vec3 d, UUID c, long s, double pw) {
            super(lvl, WeaponType.DREADNOUGHT, t, d, c, s, pw);
        }

        @Override
        public void tick() {
            Vec3 hull = Layouts.dreadHover(target, dir);
            if (age == 46)  {
                sound(hull, SoundEvents.WARDEN_SONIC_BOOM, 48f, 0.4f);
                sound(hull, SoundEvents.LIGHTNING_BOLT_THUNDER, 48f, 0.4f);
            }
            // The hum keeps going for 10 ticks after the final blast.
            if (age > 50 && age < Layouts.DREAD_FINAL + 10 && age % 20 == 0) {
                sound(hull, SoundEvents.BEACON_AMBIENT, 40f, 0.5f);   // hull hums
            }

            // sixty shots — timed and placed by Layouts, landing 12 ticks after launch
            for (int k = 0; k < 60; k++) {
                int shot = Layouts.dreadShotTick(k);
                // Only even-numbered shots play the launch sound. Every shot still lands 12 ticks
                // later.
                if (age == shot && k % 2 == 0) {
                    sound(hull, SoundEvents.BLAZE_SHOOT, 40f, 0.45f + (k % 5) * 0.05f);
                }
                if (age == shot + 12) {
                    Vec3 impact = Layouts.dreadImpact(target, seed, k, power);
                    Vec3 g = new Vec3(impact.x, surfaceY(impact.x, impact.z), impact.z);
                    double rr = Layouts.dreadSize(seed, k) * power;
                    job(new TerrainJobs.Ellipsoid(level, g, rr, rr, true));
                    hurtSphere(g, rr * 2.8, 36f, 1.3, true);
                    sound(g, SoundEvents.GENERIC_EXPLODE.value(), 12f, 0.8f);
                    particles(ParticleTypes.EXPLOSION_EMITTER, g, 1, 0, 0);
                }
            }

            // the hull charges up, rising in pitch, just before the final blast
            if (age >= Layouts.DREAD_FINAL - 34 && age < Layouts.DREAD_FINAL && age % 8 == 0) {
                // Pitch rises by 1/40 per tick past the charge start. It steps every 8 ticks, from
                // 0.5 up to at most about 1.33.
                sound(hull, SoundEvents.RESPAWN_ANCHOR_CHARGE, 40f,
                        0.5f + (age - (Layouts.DREAD_FINAL - 34)) / 40f);
            }
            if (age == Layouts.DREAD_FINAL) {
                double r = 16.0 * power;
                job(new TerrainJobs.Ellipsoid(level, target, r, r * 0.75, true));
                hurtSphere(target, r * 4.0, 160f, 3.5, true);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 40f, 0.35f);
                sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 40f, 0.5f);
                sound(target, SoundEvents.WARDEN_SONIC_BOOM,      40f, 0.6f);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 14, r * 0.5, 0);
            }
            // This final sound is 14 ticks after the blast and comes from the hull, not the
            // target.
            if (age == Layouts.DREAD_FINAL + 14) {
                sound(hull, SoundEvents.WARDEN_SONIC_BOOM, 48f, 0.7f);
            }
        }
    }

    /** Mushroom Cloud: a charging build-up, a huge blast with fallout, then a fire front that
     *  creeps outward and finally sets real flames. */
    public static class MushroomCloud extends Strike {
        public static final double RADIUS = 50.0, FIRE_RADIUS = 110.0;
        public static final int FIRE_TICKS = 70;

        MushroomCloud(ServerLevel lvl, Vec3 t, Vec3 d, UUID c, long s, double pw) {
            super(lvl, WeaponType.MUSHROOM_CLOUD, t, d, c, s, pw);
        }

        @Override
        public void tick() {
            int impact = type.impactTick;
            double r = RADIUS * power;

            if (age < impact && age % 10 == 0) {                 // rising charge before the blast
                // The cast to float comes before the division. Without it, integer division would
                // give 0 and the pitch would stay at 1.2. The pitch rises from 1.2 at age 0 toward
                // 2.0 at impact.
                sound(target, SoundEvents.RESPAWN_ANCHOR_CHARGE, 24f,
                        1.2f + (float) age / impact * 0.8f);
            }
            if (age == impact) {
                // The centre is raised by 5% of r and the vertical radius is 0.4r. At power 1 that
                // is 2.5 blocks up and 20 blocks tall.
                job(new TerrainJobs.Ellipsoid(level, target.add(0, r * 0.05, 0), r, r * 0.4, true));
                job(new TerrainJobs.Surface(target, FIRE_RADIUS * power, FIRE_TICKS));
                hurtSphere(target, r * 2.4, 400f, 6.0, true);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 64f, 0.25f);
                sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER,    64f, 0.25f);
                sound(target, SoundEvents.WARDEN_SONIC_BOOM,         64f, 0.35f);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 40, r * 0.5, 0);
                Fallout.start(this, target);
            }
            // the rising column's groan, low and far away
            if (age > impact && age < impact + 110 && age % 12 == 0) {
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 48f, 0.3f);
            }
            // fire creeping outward
            if (age > impact && age <= impact + FIRE_TICKS && age % 5 == 0) {
                // The front grows linearly from 0 to FIRE_RADIUS * power over FIRE_TICKS. At power
                // 1 it is 55 blocks at impact + 35 and 110 at impact + 70.
                double front = FIRE_RADIUS * power * (age - impact) / FIRE_TICKS;
                DamageSource fire = level.damageSources().inFire();
                // The box height is fixed at 40 below and 80 above and does not scale with power.
                // Only its width follows the front.
                AABB box = new AABB(target.x - front, target.y - 40, target.z - front,
                                    target.x + front, target.y + 80, target.z + front);
                for (Entity e : level.getEntities((Entity) null, box, Entity::isAlive)) {
                    if (immune(e) || !(e instanceof LivingEntity le)) continue;
                    double dx = e.getX() - target.x, dz = e.getZ() - target.z;
                    // The square box is trimmed to a horizontal circle here. Height is ignored.
                    if (dx * dx + dz * dz > front * front) continue;
                    le.igniteForSeconds(12);
                    Strike.harm(le, fire, 8f);
                }
            }
            // and real flames finally catch across the plain
            if (age == impact + FIRE_TICKS + 10 && AstralConfig.INSTANCE.terrainDamage) {
                scatterFire(this, FIRE_RADIUS * power, 240);
            }
        }
    }

    /** Annihilation: a hole grows at the target in five steps, dissolving everything inside its
     *  radius, and collapses with a final blast. */
    public static class Annihilation extends Strike {
        Annihilation(ServerLevel lvl, Vec3 t, Vec3 d, UUID c, long s, double pw) {
            super(lvl, WeaponType.ANNIHILATION, t, d, c, s, pw);
        }

        @Override
        public void tick() {
            int impact = type.impactTick;
            int hold = 80;           // duration of the burning hole

            if (age == 0)     sound(target, SoundEvents.BEACON_ACTIVATE, 16f, 0.4f);   // the beam wakes
            if (age == impact) sound(target, SoundEvents.BEACON_POWER_SELECT, 32f, 0.4f);
            // the grind, in five growing bites
            for (int i = 1; i <= 5; i++) {
                // Bites land at impact + 16, 32, 48, 64 and 80. Their radii are 9, 18, 27, 36 and
                // 45 at power 1. hold must stay a multiple of 5, or the integer division shifts
                // the bite ticks.
                if (age == impact + i * hold / 5) {
                    double r = 45.0 * power * i / 5.0;
                    job(new TerrainJobs.Ellipsoid(level, target, r, r, false));
                }
            }
            // the burning crater dissolves everything caught inside its current radius
            if (age > impact && age <= impact + hold + 4) {
                if (age % 14 == 0) sound(target, SoundEvents.WARDEN_HEARTBEAT, 32f, 0.5f);
                if (age % 4 == 0) {
                    double r = Layouts.anniRadius(age, power);
                    DamageSource src = source();
                    for (Entity e : level.getEntities((Entity) null,
                            new AABB(target, target).inflate(r), Entity::isAlive)) {
                        if (immune(e)) continue;
                        // Distance is measured from the entity's mid-height, so this is a true
                        // sphere around the target. The inflated AABB only narrows the search.
                        if (e.position().add(0, e.getBbHeight() * 0.5, 0).distanceTo(target) > r) continue;
                        if (e instanceof LivingEntity le) Strike.harm(le, src, 1000f);
                        else if (!(e instanceof Player)) e.discard();
                    }
                }
            }
            // The collapse comes 10 ticks after the dissolving window ends, with a radius of 99 *
            // power.
            if (age == impact + hold + 14) {
                sound(target, SoundEvents.WARDEN_SONIC_BOOM,     40f, 0.5f);   // collapsing inward
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 40f, 0.4f);
                hurtSphere(target, 45.0 * power * 2.2, 40f, 3.0, true);
            }
        }
    }

    /** Carpet Bombing: a plane crosses the sky and drops forty-two bombs along its line, then
     *  fires are set at random spots along that line. */
    public static class CarpetBombing extends Strike {
        CarpetBombing(ServerLevel lvl, Vec3 t, Vec3 d, UUID c, long s, double pw) {
            super(lvl, WeaponType.CARPET_BOMBING, t, d, c, s, pw);
        }

        @Override
        public void tick() {
            int impact = type.impactTick;
            if (age > 20 && age < impact + 80 && age % 30 == 0) {
                sound(Layouts.planePos(target, dir, 0, age, power), AstralSounds.PLANE_DRONE, 64f, 1.0f);
            }
            // the drop — each whistle sounds 16 ticks before its bomb lands
            for (int i = 0; i < 42; i++) {
                int t0 = Layouts.carpetTick(i);
                // Only every third bomb whistles. A bomb whose tick is below 16 never whistles,
                // because age never matches a negative tick.
                if (age == t0 - 16 && i % 3 == 0) {
                    sound(Layouts.carpetImpact(target, dir, i, power), AstralSounds.BOMB_WHISTLE,
                            48f, 0.9f + (i % 5) * 0.05f);
                }
                if (age == t0) {
                    Vec3 at = Layouts.carpetImpact(target, dir, i, power);
                    Vec3 g = new Vec3(at.x, surfaceY(at.x, at.z), at.z);
                    double w = 5.5 * power;
                    job(new TerrainJobs.Ellipsoid(level, g, w, w * 0.8, true));
                    hurtSphere(g, w * 2.8, 45f, 1.5, true);
                    // Ignition uses a cube of half-width 2w, not a sphere. At power 1 that is 11
                    // blocks.
                    AABB ring = new AABB(g, g).inflate(w * 2.0);
                    for (Entity e : level.getEntities((Entity) null, ring, Entity::isAlive)) {
                        if (immune(e)) continue;
                        if (e instanceof LivingEntity le) le.igniteForSeconds(8);
                    }
                    sound(g, SoundEvents.GENERIC_EXPLODE.value(), 16f, 0.7f + (i % 4) * 0.08f);
                    if (i % 2 == 0) sound(g, AstralSounds.HEAVY_BLAST, 48f, 0.9f + (i % 3) * 0.1f);
                    particles(ParticleTypes.EXPLOSION_EMITTER, g, 1, 0, 0);
                    particles(ParticleTypes.LAVA, g, 16, w * 0.5, 0);
                }
            }
            // after the last bomb, fires catch at seeded random spots along the line
            if (age == Layouts.carpetTick(41) + 20
                    && AstralConfig.INSTANCE.terrainDamage) {
                // Seeding with the strike's seed gives the same fire spots for the same strike.
                Random rng = new Random(seed);
                List<int[]> spots = new ArrayList<>();
                Vec3 across = Layouts.side(dir);
                for (int k = 0; k < 160; k++) {
                    // The spread along the line is -26 to 146 blocks and does not scale with
                    // power. The spread across it is ±22 * power.
                    double along = -26.0 + rng.nextDouble() * 172.0;
                    Vec3 p = target.add(dir.scale(along))
                            .add(across.scale((rng.nextDouble() - 0.5) * 44.0 * power));
                    // Math.floor before the cast keeps negative coordinates in the right block
                    // column, since a plain (int) cast truncates toward zero (-0.5 would become 0
                    // instead of -1).
                    spots.add(new int[]{ (int) Math.floor(p.x), (int) Math.floor(p.z) });
                }
                fires(this, spots);
            }
        }
    }

    /** Decimate: after a build-up, half of the living non-player entities inside the radius are
     *  erased. Which half is chosen deterministically from the strike's seed, in stable entity order. */
    public static class Decimate extends Strike {
        public static final double RADIUS = 90.0;

        Decimate(ServerLevel lvl, Vec3 t, Vec3 d, UUID c, long s, double pw) {
            super(lvl, WeaponType.DECIMATE, t, d, c, s, pw);
        }

        @Override
        public void tick() {
            int impact = type.impactTick;
            if (age == 2)  sound(target.add(dir.scale(46)).add(0, 58, 0), SoundEvents.END_PORTAL_SPAWN, 32f, 0.6f);
            // The same point 46 blocks along dir and 58 up is used for both early sounds.
            if (age == 40) sound(target.add(dir.scale(46)).add(0, 58, 0), SoundEvents.WARDEN_HEARTBEAT, 32f, 0.5f);
            if (age < impact && age % 12 == 6) {
                // Chimes fall on ages 6, 18, 30 and so on. Their pitch climbs from about 0.5
                // toward 1.5 at impact.
                sound(target, SoundEvents.AMETHYST_BLOCK_CHIME, 24f, 0.5f + (float) age / impact);  // closing...
            }
            // Every later step runs only on the impact tick itself.
            if (age != impact) return;

            sound(target, SoundEvents.STONE_BUTTON_CLICK_ON, 48f, 0.5f);   // irreversible
            sound(target, SoundEvents.BEACON_DEACTIVATE,     48f, 0.6f);
            double r = RADIUS * power;
            List<Entity> pool = new ArrayList<>();
            for (Entity e : level.getEntities((Entity) null, new AABB(target, target).inflate(r),
                    e -> e.isAlive() && e instanceof LivingEntity && !(e instanceof Player)
                            && e.position().distanceTo(target) <= r)) pool.add(e);
            // Sort by entity id before shuffling so the chosen half depends only on the seed and
            // on which entities are present, not on the order getEntities returned them.
            pool.sort(Comparator.comparingInt(Entity::getId));             // stable, then shuffled by seed
            Collections.shuffle(pool, new Random(seed));
            DamageSource src = source();
            // Integer division rounds the erased count down: 7 entities lose 3, and a single
            // entity is never erased.
            for (int i = 0; i < pool.size() / 2; i++) {                    // the chosen half is erased
                Entity e = pool.get(i);
                Vec3 at = e.position().add(0, e.getBbHeight() * 0.5, 0);
                particles(ParticleTypes.WHITE_ASH, at, 60, e.getBbWidth() * 0.6, 0.02);
                particles(ParticleTypes.LARGE_SMOKE, at, 12, e.getBbWidth() * 0.4, 0.01);
                // The cast cannot fail because the pool filter admits only LivingEntity instances.
                Strike.harm((LivingEntity) e, src, 100000f);
                // If harm leaves the entity alive, it is discarded anyway, so every chosen entity
                // is always removed.
                if (e.isAlive()) e.discard();
            }
        }
    }

    /** Blade Rain: thirty blades land around the target; each one lands first, then bursts
     *  STAND ticks later. */
    public static class BladeRain extends Strike {
        public static final int STAND = 26;     // ticks a blade stands before it bursts

        BladeRain(ServerLevel lvl, Vec3 t, Vec3 d, UUID c, long s, double pw) {
            super(lvl, WeaponType.BLADE_RAIN, t, d, c, s, pw);
        }

        @Override
        public void tick() {
            if (age == 10) sound(target.add(0, 70, 0), SoundEvents.BEACON_POWER_SELECT, 32f, 1.4f);  // sword seen
            if (age > 20 && age < type.impactTick && age % 7 == 0) {                                   // walking down
                sound(target.add(0, 70, 0), SoundEvents.AMETHYST_BLOCK_CHIME, 32f, 1.2f);
            }

            for (int k = 0; k < 30; k++) {
                int shellTick = Layouts.bladeTick(k);
                // Each blade acts twice, landing at its tick and bursting STAND ticks later. Both
                // events recompute its position from the same seed and index.
                if (age == shellTick || age == shellTick + STAND) {
                    Vec3 at = Layouts.bladeImpact(target, seed, k, power);
                    // surfaceY is read again at each event, so the burst follows the ground as it
                    // stands at that tick.
                    Vec3 g = new Vec3(at.x, surfaceY(at.x, at.z), at.z);
                    if (age == shellTick) {
                        // the blade lands in the ground
                        hurtSphere(g, 4.0 * power, 60f, 0.6, false);
                        sound(g, SoundEvents.ANVIL_LAND, 16f, 1.5f + (k % 4) * 0.1f);
                        sound(g, SoundEvents.TRIDENT_HIT_GROUND, 16f, 0.6f);
                        particles(ParticleTypes.CRIT, g, 30, 1.5, 0.4);
                    } else {
                        // the standing blade bursts
                        double rr = (3.6 + (k % 3) * 0.6) * power;
                        job(new TerrainJobs.Ellipsoid(level, g, rr, rr, true));
                        // The damage radius is three times the crater radius, which cycles through
                        // 3.6, 4.2 and 4.8 at power 1.
                        hurtSphere(g, rr * 3.0, 40f, 1.4, true);
                        sound(g, SoundEvents.GENERIC_EXPLODE.value(), 14f, 1.1f);
                        particles(ParticleTypes.EXPLOSION_EMITTER, g, 1, 0, 0);
                    }
                }
            }
        }
    }
}
