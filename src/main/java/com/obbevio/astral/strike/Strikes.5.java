package com.obbevio.astral.strike;

import com.obbevio.astral.AstralConfig;
import com.obbevio.astral.AstralSounds;
import com.obbevio.astral.Layouts;
import com.obbevio.astral.WeaponType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/*
 * Nested strike types that run their timed effects (sounds, terrain changes,
 * damage and particles) on each tick.
 */
public final class Strikes {

    /** A dragon flies along the strike line, burning a weaving strip of ground beneath it. */
    public static class Wyrm extends Strike {
        Wyrm(ServerLevel l, Vec3 t, Vec3 d, UUID c, long s, double p) { super(l, WeaponType.WYRM, t, d, c, s, p); }

        @Override public void tick() {
            if (age == 4) sound(Layouts.wyrmPoint(target, dir, -130.0), SoundEvents.END_PORTAL_SPAWN, 40f, 0.5f);
            // The dragon is active only for ages 50 to 230; the single cue at age 4 plays 130
            // blocks behind the target along dir.
            if (age < 50 || age > 230) return;
            double f = Layouts.wyrmAlong(age);
            Vec3 dragon = Layouts.wyrmPoint(target, dir, f);
            if (age == 54 || age % 60 == 0)
                sound(dragon, SoundEvents.ENDER_DRAGON_GROWL, 48f, 0.6f);
            if (age % 12 == 0) sound(dragon, SoundEvents.ENDER_DRAGON_FLAP, 40f, 0.6f);
            // Sounds follow the dragon along its whole path, but fire, craters and damage happen
            // only while it is within 70 blocks of the target along dir.
            if (Math.abs(f) > 70.0) return;
            // The ground point leads the dragon by 14 blocks along dir and weaves sideways with
            // amplitude 14 and a period of about 140 blocks (2π/0.045). At f = 0 it is target +
            // 14·dir with no side offset; near f ≈ 35 it sits the full 14 blocks to the side.
            Vec3 p = target.add(dir.scale(f + 14.0)).add(Layouts.side(dir).scale(14.0 * Math.sin(f * 0.045)));
            Vec3 ground = new Vec3(p.x, surfaceY(p.x, p.z), p.z);
            if (age % 4 == 0) {
                sound(ground, SoundEvents.BLAZE_SHOOT, 32f, 0.5f);
                sound(ground, SoundEvents.FIRE_AMBIENT, 32f, 0.6f);
                job(new TerrainJobs.Surface(ground, 9.0 * power, 3));
                particles(ParticleTypes.FLAME, ground, 40, 4.0 * power, 0.1);
            }
            // Every tick divisible by 8 is also divisible by 4, so these ticks get both the
            // surface job and this crater.
            if (age % 8 == 0) {
                job(new TerrainJobs.Ellipsoid(level, ground, 3.6 * power, 3.6 * power, true));
                sound(ground, SoundEvents.GENERIC_EXPLODE.value(), 16f, 0.8f);
            }
            DamageSource fire = level.damageSources().inFire();
            // Damage runs every tick, not on the 4-tick beat, so a creature that stays in range
            // takes 12 fire damage per tick.
            for (Entity e : level.getEntities((Entity) null, new AABB(ground, ground).inflate(10.0 * power, 30, 10.0 * power), Entity::isAlive)) {
                if (immune(e) || !(e instanceof LivingEntity liv)) continue;
                liv.igniteForSeconds(10f);
                harm(liv, fire, 12f);
            }
        }
    }

    /** The lattice charges up with rising notes, then shatters the terrain in a box around the target. */
    public static class Lattice extends Strike {
        Lattice(ServerLevel l, Vec3 t, Vec3 d, UUID c, long s, double p) { super(l, WeaponType.LATTICE, t, d, c, s, p); }

        @Override public void tick() {
            int impact = type.impactTick;
            if (age == 0) sound(target, SoundEvents.BEACON_ACTIVATE, 16f, 1.8f);
            // Pitch rises linearly from 0.5 at age 0 toward 1.7 just before impact.
            if (age < impact && age % 8 == 0)
                sound(target, SoundEvents.NOTE_BLOCK_BIT.value(), 24f, 0.5f + (float) age / impact * 1.2f);
            if (age != impact) return;
            // Truncated to whole blocks: power 1.5 gives 36, power 0.99 gives 23. The damage box
            // below uses the same 16 down and 32 up as the Dice job.
            int r = (int) (24 * power);
            job(new TerrainJobs.Dice(level, target, r, 16, 32, 8));
            DamageSource src = source();
            AABB box = new AABB(target.x - r, target.y - 16, target.z - r, target.x + r, target.y + 32, target.z + r);
            for (Entity e : level.getEntities((Entity) null, box, Entity::isAlive)) {
                if (immune(e) || !(e instanceof LivingEntity liv)) continue;
                harm(liv, src, 60f);
            }
            sound(target, SoundEvents.WARDEN_SONIC_BOOM, 32f, 1.6f);
            sound(target, SoundEvents.GLASS_BREAK, 32f, 0.5f);
            sound(target, SoundEvents.TRIDENT_THUNDER.value(), 24f, 1.4f);
        }
    }

    /** A stone cone rises at the target, the vent erupts, then lava bombs land
        around it with fire and small craters. */
    public static class Volcano extends Strike {
        Volcano(ServerLevel l, Vec3 t, Vec3 d, UUID c, long s, double p) { super(l, WeaponType.VOLCANO, t, d, c, s, p); }

        @Override public void tick() {
            int impact = type.impactTick;
            if (age < impact && age % 10 == 0) sound(target, SoundEvents.WARDEN_HEARTBEAT, 32f, 0.5f);
            if (age == impact) {
                job(new TerrainJobs.Cone(target, power));
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 40f, 0.3f);
            }
            if (age < impact) return;
            Vec3 vent = Layouts.volcanoTop(target, power);
            // For ticks impact to impact+59, every nearby entity has its vertical speed forced to
            // 0.5 each tick while its horizontal speed is kept. The return below skips all
            // eruption and bomb code in this window, so a bomb whose launch or landing tick falls
            // here never fires.
            if (age < impact + 60) {
                // The cone keeps rumbling: everything nearby is pushed up and the floor burns
                if (age % 4 == 0) sound(target, SoundEvents.STONE_BREAK, 32f, 0.4f);
                if (age % 9 == 0) sound(target, SoundEvents.GENERIC_EXPLODE.value(), 24f, 0.4f);
                for (Entity e : level.getEntities((Entity) null, new AABB(target, target).inflate(26 * power, 40, 26 * power), Entity::isAlive)) {
                    if (immune(e)) continue;
                    e.setDeltaMovement(e.getDeltaMovement().x, 0.5, e.getDeltaMovement().z);
                    syncMotion(e);
                    if (age % 10 == 0 && e instanceof LivingEntity liv) harm(liv, level.damageSources().hotFloor(), 4f);
                }
                return;
            }
            if (age == impact + 60) {
                sound(vent, SoundEvents.GENERIC_EXPLODE.value(), 48f, 0.3f);
                sound(vent, SoundEvents.LIGHTNING_BOLT_THUNDER, 48f, 0.3f);
                hurtSphere(vent, 30 * power, 80f, 3.0, true);
                particles(ParticleTypes.EXPLOSION_EMITTER, vent, 10, 5, 0);
            }
            // Sustained eruption: smoke plume and lava from the vent
            if (age % 10 == 0 && age < type.endTick - 30) {
                sound(vent, SoundEvents.LAVA_POP, 40f, 0.4f);
                sound(vent, SoundEvents.FIRE_AMBIENT, 40f, 0.4f);
                particles(ParticleTypes.CAMPFIRE_SIGNAL_SMOKE, vent.add(0, 6, 0), 20, 4, 0.08);
                particles(ParticleTypes.LAVA, vent, 20, 4, 0);
            }
            // Individual bombs: tell-tale pop at the launch, then they land on their own clock
            for (int k = 0; k < 30; k++) {
                int launch = Layouts.volcanoBombTick(k);
                if (age == launch) sound(vent, SoundEvents.GENERIC_EXPLODE.value(), 32f, 0.6f);
                // Bombs land 34 ticks after their launch pop. The landing spot is recomputed from
                // seed and k.
                if (age == launch + 34) {
                    Vec3 land2 = Layouts.volcanoBomb(target, seed, k, power);
                    Vec3 ground = new Vec3(land2.x, surfaceY(land2.x, land2.z), land2.z);
                    // At power 1 the crater radius is 3.4, the hurt radius 10.2 and the ignite box
                    // half-width 8.5.
                    double bombR = 3.4 * power;
                    job(new TerrainJobs.Ellipsoid(level, ground, bombR, bombR, true));
                    hurtSphere(ground, bombR * 3.0, 40f, 1.4, true);
                    for (Entity e : level.getEntities((Entity) null, new AABB(ground, ground).inflate(bombR * 2.5), Entity::isAlive)) {
                        if (!immune(e) && e instanceof LivingEntity liv) liv.igniteForSeconds(8f);
                    }
                    sound(ground, SoundEvents.GENERIC_EXPLODE.value(), 14f, 0.8f);
                    particles(ParticleTypes.EXPLOSION_EMITTER, ground, 1, 0, 0);
                    particles(ParticleTypes.LAVA, ground, 14, bombR * 0.5, 0);
                }
            }
        }
    }

    /** A sling set up beside the target lobs three shots onto it, each larger than the last. */
    public static class Slingshot extends Strike {
        Slingshot(ServerLevel l, Vec3 t, Vec3 d, UUID c, long s, double p) { super(l, WeaponType.SLINGSHOT, t, d, c, s, p); }

        @Override public void tick() {
            Vec3 cityAt = Layouts.slingPos(target, dir);
            // The sling position is recomputed on the surface every tick.
            Vec3 cityPoint = new Vec3(cityAt.x, surfaceY(cityAt.x, cityAt.z), cityAt.z);
            if (age == 30) sound(cityPoint, SoundEvents.PHANTOM_FLAP, 24f, 0.5f);
            if (age == 48) {
                sound(cityPoint, SoundEvents.WOOD_FALL, 32f, 0.4f);
                sound(cityPoint, SoundEvents.GENERIC_EXPLODE.value(), 16f, 0.6f);
                hurtSphere(cityPoint, 8.0 * power, 20f, 1.5, true);
                particles(ParticleTypes.CLOUD, cityPoint, 30, 3, 0.1);
            }
            for (int i = 0; i < 3; i++) {
                int launch = Layouts.slingLaunchTick(i);
                if (age == launch - 20) sound(cityPoint, SoundEvents.PARROT_FLY, 24f, 0.8f + i * 0.1f);
                // Eighteen ticks of wind-up before each launch, with a note every third tick whose
                // pitch rises from 0.5 to at most 1.35.
                if (age >= launch - 18 && age < launch && age % 3 == 0)
                    sound(cityPoint, SoundEvents.WOOL_PLACE, 16f, 0.5f + (age - (launch - 18)) / 20f);
                if (age == launch) {
                    sound(cityPoint, SoundEvents.CROSSBOW_SHOOT, 32f, 0.5f);
                    sound(cityPoint, SoundEvents.BAT_TAKEOFF, 24f, 0.6f + i * 0.1f);
                }
                if (age == launch + 30) {
                    // At power 1 the three shots have radii 2.5, 5.1 and 7.7 and deal 30, 60 and
                    // 90 damage. Only the last crater passes true to the Ellipsoid job.
                    double r = (2.5 + i * 2.6) * power;
                    job(new TerrainJobs.Ellipsoid(level, target, r, r, i == 2));
                    hurtSphere(target, r * 3.0, 30 + i * 30, 1.5 + i * 0.5, true);
                    sound(target, SoundEvents.GENERIC_EXPLODE.value(), 24f, 1.1f - i * 0.2f);
                    sound(target, SoundEvents.SLIME_SQUISH, 24f, 0.6f);
                    particles(ParticleTypes.CLOUD, target, 40 + i * 30, r * 0.6, 0.15);
                    particles(ParticleTypes.EXPLOSION_EMITTER, target, 1 + i, r * 0.3, 0);
                }
            }
            if (age == 262) sound(cityPoint, SoundEvents.PHANTOM_FLAP, 24f, 0.6f);
        }
    }

    /** An idol rises beside the target; its gaze then spreads outward, petrifying ground and hurting creatures it reaches. */
    public static class StoneIdol extends Strike {
        StoneIdol(ServerLevel l, Vec3 t, Vec3 d, UUID c, long s, double p) { super(l, WeaponType.STONE_IDOL, t, d, c, s, p); }

        @Override public void tick() {
            int impact = type.impactTick;
            Vec3 gr = Layouts.idolPos(target, dir);
            Vec3 idolBase = new Vec3(gr.x, surfaceY(gr.x, gr.z), gr.z);
            if (age == 20) sound(idolBase, SoundEvents.WARDEN_HEARTBEAT, 32f, 0.4f);
            // Rising: rumble and dust, light damage around the idol's foot
            if (age > 20 && age < impact) {
                if (age % 5 == 0) sound(idolBase, SoundEvents.DEEPSLATE_BREAK, 32f, 0.4f + level.getRandom().nextFloat() * 0.2f);
                if (age % 15 == 0) sound(idolBase, SoundEvents.GENERIC_EXPLODE.value(), 16f, 0.3f);
                if (age % 3 == 0) particles(ParticleTypes.CLOUD, idolBase, 12, 7 * power, 0.05);
                // While the idol rises, every tick gives a 2-damage pulse around its foot.
                hurtSphere(idolBase, 12 * power, 2f, 1.2, true);
            }
            if (age == impact) {
                sound(idolBase, SoundEvents.ELDER_GUARDIAN_HURT, 32f, 0.4f);
                sound(idolBase, SoundEvents.BELL_BLOCK, 32f, 0.3f);
                job(new TerrainJobs.Petrify(target, 44 * power, 150));
            }
            // Gaze: a circle growing from the target, hurting everything inside it
            if (age > impact && age <= impact + 150) {
                if (age % 6 == 0) {
                    Vec3 ray = Layouts.idolGaze(target, age, power);
                    sound(ray, SoundEvents.STONE_PLACE, 20f, 0.6f);
                }
                if (age % 30 == 0) sound(idolBase, SoundEvents.BELL_BLOCK, 24f, 0.35f);
                if (age % 5 == 0) {
                    // The radius grows with the square root of elapsed time, so the covered area
                    // grows linearly. At power 1, 75 ticks in gives 44·√0.5 ≈ 31.1, and 150 ticks
                    // gives the full 44, the same as the petrify radius.
                    double rad = 44 * power * Math.sqrt((age - impact) / 150.0);
                    DamageSource gaze = source();
                    // The box only prefilters, with ±40 vertically; the check below keeps only
                    // entities inside the horizontal circle.
                    for (Entity e : level.getEntities((Entity) null, new AABB(target, target).inflate(rad, 40, rad), Entity::isAlive)) {
                        if (immune(e) || !(e instanceof LivingEntity liv)) continue;
                        double dx2 = e.getX() - target.x, dz2 = e.getZ() - target.z;
                        if (dx2 * dx2 + dz2 * dz2 > rad * rad) continue;
                        harm(liv, gaze, 15f);
                        particles(ParticleTypes.WHITE_ASH, e.position().add(0, e.getBbHeight() * 0.5, 0), 20, e.getBbWidth() * 0.5, 0.02);
                    }
                }
            }
            // The last heartbeat plays 20 ticks after the gaze ends.
            if (age == impact + 150 + 20) sound(idolBase, SoundEvents.WARDEN_HEARTBEAT, 24f, 0.4f);
        }
    }

    /** A gunship flies over the target and strafes the ground with light and heavy shots. */
    public static class Gunship extends Strike {
        Gunship(ServerLevel l, Vec3 t, Vec3 d, UUID c, long s, double p) { super(l, WeaponType.GUNSHIP, t, d, c, s, p); }

        @Override public void tick() {
            int impact = type.impactTick;
            if (age >= 20 && age <= 302) {
                Vec3 planePos = Layouts.gunshipPos(target, dir, age);
                if (age % 30 == 0) sound(planePos, AstralSounds.PLANE_DRONE, 96f, 0.9f);
                if (age >= impact && age <= 242) {
                    Vec3 b = Layouts.gunshipHit(target, seed, age, power);
                    Vec3 gr = new Vec3(b.x, surfaceY(b.x, b.z), b.z);
                    // Heavy shells come every 40 ticks within the firing window. At power 1 they
                    // carve radius 5.0 and hit for 60, against 1.7 and 14 for light rounds. Only
                    // heavy craters pass true to the Ellipsoid job.
                    boolean heavy = age % 40 == 0; // every 40 ticks a heavy shell
                    double r = (heavy ? 5.0 : 1.7) * power;
                    job(new TerrainJobs.Ellipsoid(level, gr, r, r, heavy));
                    hurtSphere(gr, r * 3.0, heavy ? 60f : 14f, heavy ? 1.6 : 0.5, true);
                    if (heavy) {
                        sound(gr, SoundEvents.GENERIC_EXPLODE.value(), 24f, 0.6f);
                        sound(planePos, SoundEvents.GENERIC_EXPLODE.value(), 48f, 0.4f);
                        particles(ParticleTypes.EXPLOSION_EMITTER, gr, 2, 1.0, 0);
                    } else {
                        // Light rounds land every tick, but only every other one plays a sound and
                        // particle.
                        if (age % 2 == 0) {
                            sound(gr, SoundEvents.GENERIC_EXPLODE.value(), 12f, 1.5f + level.getRandom().nextFloat() * 0.3f);
                            particles(ParticleTypes.EXPLOSION, gr, 1, 0, 0);
                        }
                    }
                    if (age % 6 == 0) sound(planePos, SoundEvents.FIREWORK_ROCKET_BLAST, 48f, 0.4f);
                }
            }
        }
    }

    /** A beast surfaces at the target, circles it, then dives back down, throwing up ground each time. */
    public static class Leviathan extends Strike {
        Leviathan(ServerLevel l, Vec3 t, Vec3 d, UUID c, long s, double p) { super(l, WeaponType.LEVIATHAN, t, d, c, s, p); }

        @Override public void tick() {
            int impact = type.impactTick;
            if (age < impact && age % 8 == 0) {
                sound(target, SoundEvents.ELDER_GUARDIAN_AMBIENT, 32f, 0.4f + (float) age / impact * 0.4f);
                if (age > impact - 30) particles(ParticleTypes.CLOUD, target, 8, 6 * power, 0.05);
            }
            // Across the last 23 ticks before impact, every fourth tick gives a small hurt pulse.
            if (age > impact - 24 && age < impact && age % 4 == 0) hurtSphere(target, 14 * power, 2f, 0.8, true);
            if (age == impact) {
                double r = 14.0 * power;
                job(new TerrainJobs.Ellipsoid(level, target, r, r, false));
                throwGround(target, r * 1.6, 36);
                hurtSphere(target, r * 2.2, 70f, 3.2, true);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 40f, 0.4f);
                sound(target, SoundEvents.ELDER_GUARDIAN_HURT, 48f, 0.5f);
                sound(target, SoundEvents.DOLPHIN_SPLASH, 48f, 0.4f);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 8, r * 0.5, 0);
            }
            // Orbit: rumble from the beast circling the target
            if (age > impact && age < 150 && age % 20 == 0) {
                double th = Layouts.levParam(age);
                sound(Layouts.levArc(target, dir, th), SoundEvents.ELDER_GUARDIAN_AMBIENT, 48f, 0.35f);
            }
            if (age == 150) {
                Vec3 dive = Layouts.levDive(target, dir);
                Vec3 diveG = new Vec3(dive.x, surfaceY(dive.x, dive.z), dive.z);
                double r = 16.0 * power;
                job(new TerrainJobs.Ellipsoid(level, diveG, r, r * 0.8, false));
                throwGround(diveG, r * 1.4, 24);
                hurtSphere(diveG, r * 2.4, 90f, 3.5, true);
                sound(diveG, SoundEvents.GENERIC_EXPLODE.value(), 40f, 0.35f);
                sound(diveG, SoundEvents.DOLPHIN_SPLASH, 48f, 0.3f);
                particles(ParticleTypes.EXPLOSION_EMITTER, diveG, 10, r * 0.5, 0);
            }
        }

        /** Throws count clods of ground outward from c at a random distance around arc,
            when terrain damage is enabled. */
        private void throwGround(Vec3 c, double arc, int count) {
            // With terrain damage off, no clods are thrown.
            if (!AstralConfig.INSTANCE.terrainDamage) return;
            List<int[]> drops = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                double a = level.getRandom().nextDouble() * Math.PI * 2;
                // Clods start between 0.6 and 1.2 times arc from c and are thrown outward at 0.7
                // horizontally with 0.9 to 1.7 upward speed. For the surfacing crater at power 1,
                // arc is 22.4, so distances run from about 13.4 to 26.9.
                double radius = arc * (0.6 + level.getRandom().nextDouble() * 0.6);
                drops.add(clod(c.x + Math.cos(a) * radius, c.z + Math.sin(a) * radius,
                        Math.cos(a) * 0.7, 0.9 + level.getRandom().nextDouble() * 0.8, Math.sin(a) * 0.7));
            }
            clods(this, drops, Heightmap.Types.WORLD_SURFACE);
        }
    }

    /** Anvils fall from the sky around the target as falling blocks; afterwards a sweep job runs over the area. */
    public static class AnvilRain extends Strike {
        AnvilRain(ServerLevel l, Vec3 t, Vec3 d, UUID c, long s, double p) { super(l, WeaponType.ANVIL_RAIN, t, d, c, s, p); }

        // Spawns a falling anvil at p unless the block there is occupied
        private static void anvil(ServerLevel lv, BlockPos p) {
            // An anvil is spawned only into air, so a block at that height cancels it.
            if (!lv.getBlockState(p).isAir()) return;
            FallingBlockEntity fb = FallingBlockEntity.fall(lv, p, Blocks.ANVIL.defaultBlockState());
            // Falling anvils deal 2.5 damage per block fallen, capped at 60, and never drop as an
            // item.
            fb.setHurtsEntities(2.5f, 60);
            fb.dropItem = false;
        }

        @Override public void tick() {
            if (age == 10) sound(target.add(0, 64.0, 0), SoundEvents.END_PORTAL_SPAWN, 32f, 0.8f);
            for (int i = 0; i < 48; i++) {
                int drop = Layouts.anvilTick(i);
                if (age == drop) {
                    Vec3 aim = Layouts.anvilSpot(target, seed, i, power);
                    // Anvils start 64 blocks above the target's height, not above the local
                    // surface, so the fall length varies with terrain.
                    BlockPos at = new BlockPos((int) Math.floor(aim.x), (int) Math.floor(target.y + 64.0),
                            (int) Math.floor(aim.z));
                    // In an unloaded column the spawn is deferred to a job for that column; the
                    // deferred action still uses the captured position.
                    if (TerrainJobs.loadedNow(level, at.getX(), at.getZ())) anvil(level, at);
                    else job(new TerrainJobs.Each(List.of(new int[]{at.getX(), at.getZ()}), (lv, cc) -> anvil(lv, at)));
                    sound(aim.add(0, 64.0, 0), SoundEvents.ITEM_BREAK.value(), 16f, 0.5f);
                }
                // The landing sound is timed 24 ticks after the drop rather than tied to the anvil
                // entity, and it plays at the local surface.
                if (age == drop + 24) {
                    Vec3 aim = Layouts.anvilSpot(target, seed, i, power);
                    sound(new Vec3(aim.x, surfaceY(aim.x, aim.z), aim.z), SoundEvents.ANVIL_LAND, 24f, 0.8f + level.getRandom().nextFloat() * 0.4f);
                }
            }
            if (age == 210) {
                job(new TerrainJobs.Sweep(target, 34 * power));
                sound(target, SoundEvents.ENDERMAN_TELEPORT, 24f, 0.7f);
            }
        }
    }

}
