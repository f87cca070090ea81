package com.obbevio.astral.strike;

import com.obbevio.astral.AstralConfig;
import com.obbevio.astral.AstralSounds;
import com.obbevio.astral.Ground;
import com.obbevio.astral.Layouts;
import com.obbevio.astral.WeaponType;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * The weapon roster: concrete strike kinds and the shared helpers they use.
 */
public final class Strikes {

    /**
     * Titan's Blade — a rift opens above and a blade comes down, cleaving the land along its path
     * and hurting everything along the blade's body.
     */
    public static class TitanBlade extends Strike {
        public static final double WIDTH = 6;
        public static final double DEPTH = 70;

        TitanBlade(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.TITAN_BLADE, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            // This runs on every tick before the impact check, so the rift's sounds continue after
            // the blade lands (ages 176 and 210).
            titanSounds(this);
            if (age != type.impactTick) return;
            double halfLen = 46.0 * power;
            job(new TerrainJobs.Cleave(level, target, dir, halfLen, WIDTH * power, DEPTH));
            sound(target, SoundEvents.ANVIL_LAND, 32f, 1.4f);
            sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 32f, 1.3f);
            sound(target, SoundEvents.GENERIC_EXPLODE.value(), 32f, 0.6f);
            particles(ParticleTypes.EXPLOSION_EMITTER, target, 6, 4, 0);
            hurtSphere(target, 34 * power, 70f, 2.5, true);
            // Hurt everything along the blade body.
            DamageSource src = source();
            Vec3 a = target.subtract(dir.scale(halfLen)), b = target.add(dir.scale(halfLen));
            // The box is only a coarse prefilter, tall enough (120 up and down) to catch anything
            // over or under the cut. The exact band test follows.
            for (Entity e : level.getEntities((Entity) null,
                    new net.minecraft.world.phys.AABB(a, b).inflate(WIDTH * power + 2, 120, WIDTH * power + 2),
                    Entity::isAlive)) {
                if (immune(e)) continue;
                double lx = e.getX() - target.x, lz = e.getZ() - target.z;
                // These project the entity onto the blade. The first term is the distance along
                // dir and the second the distance across it, both true distances only when dir has
                // unit length in x and z. At power 1 the reach is 46 blocks either way along and
                // 4.5 across.
                if (Math.abs(lx * dir.x + lz * dir.z) <= halfLen
                        && Math.abs(-lx * dir.z + lz * dir.x) <= WIDTH * power * 0.5 + 1.5
                        && e instanceof LivingEntity le) {
                    harm(le, src, 400f);
                }
            }
        }
    }

    /** The titan blade's choreography — purely cosmetic, read straight off the clock. */
    static void titanSounds(Strike s) {
        // The rift hangs 80 blocks back along dir and 42 up. Every cue except contact plays from
        // there.
        Vec3 rift = s.target.add(s.dir.scale(80)).add(0, 42.0, 0);
        int a = s.age;
        if (a == 2) {
            s.sound(rift, SoundEvents.END_PORTAL_SPAWN, 32f, 0.45f);
            s.sound(rift, SoundEvents.WITHER_SPAWN, 24f, 0.4f);
        }
        if (a < 30 && a % 10 == 5) s.sound(rift, SoundEvents.BEACON_AMBIENT, 24f, 0.5f);   // swell
        if (a == 34) s.sound(rift, SoundEvents.RAVAGER_ROAR, 32f, 0.4f);                    // the rip
        if (a == 40) s.sound(rift, SoundEvents.WARDEN_ROAR, 32f, 0.5f);
        if (a > 30 && a < 72 && a % 10 == 0) {                                              // tears widen
            s.sound(rift, SoundEvents.WARDEN_STEP, 32f, 0.4f);
            s.sound(rift, SoundEvents.GENERIC_EXPLODE.value(), 10f, 0.3f);
        }
        if (a >= 72 && a < 110 && a % 12 == 0)                                              // descent hum
            s.sound(rift, SoundEvents.RESPAWN_ANCHOR_CHARGE, 24f, 0.4f + (a - 72) / 60f);
        if (a == 76) s.sound(rift, SoundEvents.ENDER_DRAGON_GROWL, 32f, 0.45f);
        if (a == 108) s.sound(rift, SoundEvents.WARDEN_HEARTBEAT, 32f, 0.5f);
        if (a == 116) {                                                                     // contact
            s.sound(s.target, SoundEvents.ENDER_DRAGON_FLAP, 32f, 0.4f);
            s.sound(s.target, SoundEvents.WARDEN_SONIC_BOOM, 16f, 1.5f);
        }
        if (a == 176) s.sound(rift, SoundEvents.RAVAGER_ROAR, 24f, 0.55f);
        if (a == 210) s.sound(rift, SoundEvents.BEACON_DEACTIVATE, 24f, 0.5f);
    }

    /**
     * Hellgate — 44 hellbombs launch from a portal and rain down around the target, then a large
     * fiery crater opens and the nether spreads out beneath it.
     */
    public static class Hellgate extends Strike {
        Hellgate(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.HELLGATE, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            Vec3 portal = Layouts.hellPortal(target);
            if (age == 5)  sound(portal, SoundEvents.END_PORTAL_SPAWN, 24f, 0.4f);
            if (age == 30) sound(portal, SoundEvents.WITHER_SPAWN, 24f, 0.5f);
            if (age > 40 && age < 262 && age % 12 == 0)
                sound(target, SoundEvents.FIRE_AMBIENT, 24f, 0.4f);

            for (int k = 0; k < 44; k++) {
                int launch = Layouts.hellLaunchTick(k);
                if (age == launch) sound(portal, SoundEvents.BLAZE_SHOOT, 24f, 0.5f);
                // Each hellbomb lands 26 ticks after its launch sound. Impact and size come from
                // seed and k, so a given seed always rains the same pattern.
                if (age == launch + 26) {
                    Vec3 xz = Layouts.hellImpact(target, seed, k, power);
                    Vec3 hit = new Vec3(xz.x, surfaceY(xz.x, xz.z), xz.z);
                    double r = Layouts.hellSize(seed, k) * power;
                    // Crater, with damage and burning out to three times its radius.
                    job(new TerrainJobs.Ellipsoid(level, hit, r, r, true));
                    hurtSphere(hit, r * 3, 32f, 1.2, true);
                    burn(hit, r * 3);
                    sound(hit, SoundEvents.GENERIC_EXPLODE.value(), 12f, 0.6f);
                    particles(ParticleTypes.EXPLOSION_EMITTER, hit, 1, 0, 0);
                    particles(ParticleTypes.LAVA, hit, 14, r * 0.5, 0);
                }
            }
            if (age == 262) {
                double r = 16.0 * power;
                job(new TerrainJobs.Ellipsoid(level, target, r, r * 0.75, true));
                hurtSphere(target, r * 4, 110f, 3.2, true);
                burn(target, r * 4);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 32f, 0.35f);
                sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 32f, 0.4f);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 14, r * 0.6, 0);
                // The nether itself, spreading out under the crater.
                double nether = 120.0 * power;
                // The nether spread reaches 120 blocks at power 1, far past the 16-block crater.
                job(new TerrainJobs.Blast(target, 0, 0, 0, 120,
                        new MatterStrikes.Nether(target.y, nether), 0, nether));
            }
            int since = age - 262;
            // Ash and spores fall for 179 ticks after the crater, in bursts every 5 ticks.
            if (since > 0 && since < 180) {
                if (since % 5 == 0) {
                    double nether = 120.0 * power;
                    particles(ParticleTypes.ASH, target.add(0, 20, 0), 50, nether * 0.6, 0.02);
                    particles(ParticleTypes.CRIMSON_SPORE, target.add(0, 10, 0), 30, nether * 0.5, 0.02);
                }
            }
            // Scattered fires over the struck area.
            if (age == 282 && AstralConfig.INSTANCE.terrainDamage) scatterFire();
        }

        /** Sets living targets alight around a point — used by both the impacts and the crater. */
        private void burn(Vec3 c, double radius) {
            // The search is a cube, so living things near its corners, beyond the radius, are set
            // alight as well.
            for (Entity e : level.getEntities((Entity) null, new net.minecraft.world.phys.AABB(c, c).inflate(radius),
                    Entity::isAlive)) {
                if (immune(e) || !(e instanceof LivingEntity le)) continue;
                le.igniteForSeconds(8f);
            }
        }

        /** Scatter burning columns over a disc around the target, at ground level. */
        private void scatterFire() {
            java.util.Random rnd = new java.util.Random(seed);
            java.util.List<int[]> cols = new java.util.ArrayList<>();
            for (int i = 0; i < 90; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                // This uses the same even-area spread as Strikes.scatterFire, fixed at 90 columns
                // within 50 blocks at power 1.
                double d = Math.sqrt(rnd.nextDouble()) * 50.0 * power;
                cols.add(new int[]{(int) Math.floor(target.x + Math.cos(a) * d),
                        (int) Math.floor(target.z + Math.sin(a) * d)});
            }
            Strikes.fires(this, cols);
        }
    }

    /**
     * Nova Orb — an orb descends toward the target, zapping living things within its reach, then
     * collapses into a spherical crater with a heavy shockwave.
     */
    public static class NovaOrb extends Strike {
        public static final double RADIUS = 20;

        NovaOrb(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.NOVA_ORB, target, dir, caster, seed, power);
        }

        public static final double ZAP_RANGE = 28;

        @Override
        public void tick() {
            int impact = type.impactTick;
            Vec3 orb = Layouts.orbPos(target, dir, age);
            if (age == 20) {
                sound(orb, SoundEvents.BEACON_ACTIVATE, 16f, 1.6f);
            } else if (age > 20 && age < impact) {
                if (age % 10 == 0) {
                    sound(orb, SoundEvents.BEACON_AMBIENT, 16f, 1.8f);
                }
                // Electrocute whatever stands within reach of the orb, every four ticks.
                if (age > 40 && age % 4 == 0) {
                    double reach = ZAP_RANGE * power;
                    DamageSource src = source();
                    boolean any = false;
                    for (Entity e : level.getEntities((Entity) null,
                            new net.minecraft.world.phys.AABB(orb, orb).inflate(reach), Entity::isAlive)) {
                        if (immune(e) || e.getUUID().equals(casterId) || !(e instanceof LivingEntity le)) continue;
                        // Distance is measured from the middle of the body, not the feet, so tall
                        // mobs are judged by their centre. The cube above only narrows the search.
                        if (e.position().add(0, e.getBbHeight() * 0.5, 0).distanceTo(orb) > reach) continue;
                        harm(le, src, 12f);
                        any = true;
                    }
                    // One crackle per volley, and only if something was actually hit.
                    if (any) {
                        sound(orb, SoundEvents.LIGHTNING_BOLT_IMPACT, 10f, 1.6f);
                    }
                }
            }
            if (age == impact) {
                double r = RADIUS * power;
                // Spherical crater.
                job(new TerrainJobs.Ellipsoid(level, target, r, r, true));
                hurtSphere(target, r * 2.8, 150f, 3.2, true);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 32f, 0.5f);
                sound(target, SoundEvents.WARDEN_SONIC_BOOM, 32f, 0.8f);
                sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 32f, 1.4f);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 12, r * 0.5, 0);
                Fallout.start(this, target);
            }
        }
    }

    /**
     * Tempest — a storm over the target: 36 bolts strike around it, each blasting a small crater
     * and setting nearby living things alight.
     */
    public static class Tempest extends Strike {
        Tempest(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.TEMPEST, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            Vec3 cloud = target.add(0, 72.0, 0);
            if (age == 4 || age == 30) sound(cloud, SoundEvents.LIGHTNING_BOLT_THUNDER, 32f, 0.4f);
            for (int k = 0; k < 36; k++) {
                if (age != Layouts.tempestTick(k)) continue;
                // Each bolt gets its own generator from seed and k. The draws are taken as radius,
                // then thunder pitch, then impact pitch, so reordering them changes every bolt.
                java.util.Random rnd = new java.util.Random(seed + (long) k * 7717);
                Vec3 xz = Layouts.tempestImpact(target, seed, k, power);
                Vec3 hit = new Vec3(xz.x, surfaceY(xz.x, xz.z), xz.z);
                // Crater radius lies between 2.4 and 4.0 times power.
                double r = (2.4 + rnd.nextDouble() * 1.6) * power;
                job(new TerrainJobs.Ellipsoid(level, hit, r, r, true));
                hurtSphere(hit, 12 * power, 45f, 1.2, true);
                for (Entity e : level.getEntities((Entity) null,
                        new net.minecraft.world.phys.AABB(hit, hit).inflate(6 * power), Entity::isAlive)) {
                    if (!immune(e) && e instanceof LivingEntity le) le.igniteForSeconds(5f);
                }
                sound(hit, SoundEvents.LIGHTNING_BOLT_THUNDER, 24f, 0.8f + rnd.nextFloat() * 0.5f);
                sound(hit, SoundEvents.LIGHTNING_BOLT_IMPACT, 16f, 0.8f + rnd.nextFloat() * 0.4f);
                particles(ParticleTypes.ELECTRIC_SPARK, hit, 40, r, 0.3);
                particles(ParticleTypes.EXPLOSION, hit, 3, r * 0.4, 0);
            }
        }
    }

    /**
     * Glacier — a chime-heralded impact that digs a small crater, spreads frost, and freezes every
     * living thing as the cold creeps outward from the target.
     */
    public static class Glacier extends Strike {
        public static final double RADIUS = 42;

        Glacier(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.GLACIER, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            int impact = type.impactTick;
            double r = RADIUS * power;

            if (age == 0) sound(target, SoundEvents.BEACON_ACTIVATE, 8f, 1.8f);

            // rising chimes during the approach
            if (age < 60 && age % 12 == 6)
                sound(target, SoundEvents.AMETHYST_BLOCK_CHIME, 16f, 0.5f + age / 120f);
            if (age == 60) sound(target, AstralSounds.GLACIER_INCOMING, 28f, 1f);

            if (age == impact) {
                job(new TerrainJobs.Ellipsoid(level, target, 7 * power, 5 * power, false));
                job(new TerrainJobs.Frost(target, r, 60));
                hurtSphere(target, r * 0.6, 60f, 2.5, true);
                sound(target, AstralSounds.GLACIER_IMPACT, 40f, 1f);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 24f, 0.5f);
                particles(ParticleTypes.SNOWFLAKE, target, 300, r * 0.35, 0.25);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 4, 4, 0);
            }

            if (age >= impact && age < impact + 60 + 40 && age % 5 == 0) {
                // the freezing ring grows to its full radius over 60 ticks
                double now = r * Math.min(1, (age - impact + 1) / 60.0);
                DamageSource src = level.damageSources().freeze();
                // The box stretches from 30 below to 60 above the target. The circular check below
                // trims its corners.
                net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(
                        target.x - now, target.y - 30, target.z - now,
                        target.x + now, target.y + 60, target.z + now);
                for (Entity e : level.getEntities((Entity) null, box, Entity::isAlive)) {
                    if (immune(e) || !(e instanceof LivingEntity le)) continue;
                    double dx = e.getX() - target.x, dz = e.getZ() - target.z;
                    if (dx * dx + dz * dz > now * now) continue;
                    // This sets the freeze counter past the point of full freezing, so the target
                    // counts as frozen at once.
                    le.setTicksFrozen(le.getTicksRequiredToFreeze() + 260);
                    harm(le, src, 4f);
                }
                sound(target, AstralSounds.GLACIER_CRACKLE, 20f, 0.8f + level.getRandom().nextFloat() * 0.5f);
            }
        }
    }

    /**
     * Kinetic Rods — nine rods fall one after another around the target, each punching a column
     * down through the ground.
     */
    public static class KineticRods extends Strike {
        public static final double RADIUS = 3.2;
        KineticRods(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.KINETIC_RODS, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            if (age == 0) sound(target, SoundEvents.BEACON_ACTIVATE, 8f, 0.8f);
            // charge-up hum, rising in pitch until impact
            if (age < type.impactTick && age % 20 == 10)
                sound(target, SoundEvents.RESPAWN_ANCHOR_CHARGE, 8f, 0.5f + (float) age / type.impactTick);
            for (int i = 0; i < 9; i++) {
                if (age != Layouts.rodTick(i)) continue;
                Vec3 p = Layouts.rodPos(target, i, power);
                Vec3 hit = new Vec3(p.x, surfaceY(p.x, p.z), p.z);
                // punch a column down where the rod lands
                job(new TerrainJobs.Column(level, p.x, p.z, RADIUS * power));
                hurtSphere(hit, 16 * power, 90f, 2.4, true);
                sound(hit, SoundEvents.GENERIC_EXPLODE.value(), 24f, 0.9f);
                sound(hit, SoundEvents.ANVIL_LAND, 24f, 0.5f);
                // Only the first rod adds the sonic boom.
                if (i == 0) sound(hit, SoundEvents.WARDEN_SONIC_BOOM, 32f, 1.3f);
                particles(ParticleTypes.EXPLOSION_EMITTER, hit, 2, 2, 0);
            }
        }
    }

    /**
     * Supernova — a long, rising charge, then one enormous blast: a wide, flattened crater, a huge
     * damage sphere, aftershocks and scattered fires.
     */
    public static class Supernova extends Strike {
        public static final double RADIUS = 80;
        Supernova(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.SUPERNOVA, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            int impact = type.impactTick;
            double r = RADIUS * power;

            if (age == 0) sound(target, SoundEvents.BEACON_ACTIVATE, 8f, 0.5f);
            // the last 70 ticks: the hum grows louder and higher as impact nears
            if (age > impact - 70 && age < impact && age % 8 == 0) {
                // At power 1 the volume grows from 12 toward 42 and the pitch by up to 1 over the
                // closing window.
                float near = (age - (impact - 70)) / 70f;   // 0 → 1 as it closes
                sound(target, SoundEvents.RESPAWN_ANCHOR_CHARGE, 12 + 30 * near, 0.4f + near);
                sound(target, SoundEvents.BEACON_AMBIENT, 12 + 30 * near, 0.5f + near);
            }
            if (age == impact) {
                // a wide, flattened crater centred just above the target
                job(new TerrainJobs.Ellipsoid(level, target.add(0, r * 0.05, 0), r, r * 0.38, true));
                hurtSphere(target, r * 1.8, 300f, 5, true);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 48f, 0.3f);
                sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 48f, 0.3f);
                sound(target, SoundEvents.WARDEN_SONIC_BOOM, 48f, 0.4f);
                sound(target, SoundEvents.WITHER_DEATH, 40f, 0.5f);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 30, r * 0.5, 0);
                particles(ParticleTypes.LAVA, target, 160, r * 0.6, 0);
                Fallout.start(this, target);
            }
            // Aftershocks sound every 7 ticks in the 49 ticks after impact.
            if (age > impact && age < impact + 50 && age % 7 == 0)
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 40f, 0.35f);   // aftershocks
            // fires scattered out past the crater's edge
            if (age == impact + 45 && AstralConfig.INSTANCE.terrainDamage) scatterFire(this, r * 1.3, 170);
        }
    }

    /** Burning columns scattered over a disc around the strike's target. */
    static void scatterFire(Strike s, double radius, int count) {
        java.util.Random rnd = new java.util.Random(s.seed);
        java.util.List<int[]> cols = new java.util.ArrayList<>();
        for (int i = 0; i < count; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            // The square root spreads the columns evenly over the disc's area instead of crowding
            // them at the centre. Seeding from the strike's seed gives the same fire layout for
            // the same seed.
            double d = Math.sqrt(rnd.nextDouble()) * radius;
            cols.add(new int[]{(int) Math.floor(s.target.x + Math.cos(a) * d),
                    (int) Math.floor(s.target.z + Math.sin(a) * d)});
        }
        fires(s, cols);
    }

    /**
     * Sets fire on the ground of each column where there is air, queued as one job.
     */
    static void fires(Strike s, java.util.List<int[]> cols) {
        double refY = s.target.y;
        s.job(new TerrainJobs.Each(cols, (l, c) -> {
            BlockPos at = new BlockPos(c[0],
                    Ground.near(l, c[0], c[1], refY, Heightmap.Types.MOTION_BLOCKING), c[1]);
            // Fire is only placed in air at or below the build limit. Columns whose ground is
            // already taken are skipped rather than moved.
            if (at.getY() > l.getMaxY() || !l.getBlockState(at).isAir()) return;
            // Flag 3 updates neighbours and sends the change to clients.
            l.setBlock(at, BaseFireBlock.getState(l, at), 3);
        }));
    }

    /**
     * Knocks the top solid block of each column loose as a falling block, flying with the
     * velocity encoded in the column entry. Queued as one job.
     */
    static void clods(Strike s, java.util.List<int[]> out, Heightmap.Types ground) {
        double refY = s.target.y;
        s.job(new TerrainJobs.Each(out, (l, c) -> {
            // Ground.near gives the height of the first free space, so one block lower is the top
            // block of the column itself.
            BlockPos at = new BlockPos(c[0],
                    Ground.near(l, c[0], c[1], refY, ground) - 1, c[1]);
            BlockState st = l.getBlockState(at);
            // A falling block can only take a plain solid block the strike may break. Blocks with
            // block entities are left alone, since their contents would not travel with the
            // falling entity.
            if (!TerrainJobs.canBreak(l, at, st) || !st.isSolid() || st.hasBlockEntity()) return;
            FallingBlockEntity fb = FallingBlockEntity.fall(l, at, st);  // consumes the source block
            // A clod that cannot land is destroyed without dropping an item, so a strike never
            // scatters loot.
            fb.dropItem = false;
            // This decodes what clod() stored. The order stays c[2..4] = x, y, z.
            fb.setDeltaMovement(c[2] / 1000.0, c[3] / 1000.0, c[4] / 1000.0);
        }));
    }

    /** One clod's column and velocity, the velocity stored in thousandths. */
    static int[] clod(double x, double z, double vx, double vy, double vz) {
        return new int[]{(int) Math.floor(x), (int) Math.floor(z),
                (int) Math.round(vx * 1000), (int) Math.round(vy * 1000), (int) Math.round(vz * 1000)};
    }
}
