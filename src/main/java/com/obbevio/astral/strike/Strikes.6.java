package com.obbevio.astral.strike;

import com.obbevio.astral.AstralConfig;
import com.obbevio.astral.AstralSounds;
import com.obbevio.astral.Ground;
import com.obbevio.astral.Layouts;
import com.obbevio.astral.WeaponType;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** The weapon table: one small class per weapon. */
public final class Strikes {

    // --- Little Sun: a miniature sun that burns the area ------------------

    public static class LittleSun extends Strike {
        LittleSun(ServerLevel l, Vec3 t, Vec3 d, UUID c, long s, double p) {
            super(l, WeaponType.LITTLE_SUN, t, d, c, s, p);
        }

        @Override
        public void tick() {
            int impact = type.impactTick;
            Vec3 sun = target.add(0, Layouts.sunHeight(age), 0);
            if (age == 0) {
                sound(target, SoundEvents.BEACON_ACTIVATE, 16, 0.6f);
            }
            if (age < impact && age % 10 == 0) {
                sound(sun, SoundEvents.BLAZE_AMBIENT, 48, 0.4f);
            }
            if (age == impact) {
                sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 32, 1.5f);
                job(new TerrainJobs.Melt(target, 34 * power, 180));
                Fallout.start(this, target);
            }
            if (age >= impact && age < 280) {
                if (age % 12 == 0) {
                    sound(sun, SoundEvents.LAVA_AMBIENT, 48, 0.5f);
                }
                if (age % 20 == 0) {
                    sound(sun, SoundEvents.BLAZE_AMBIENT, 48, 0.5f);
                }
                // Heat damage every 5 ticks within the burn circle.
                if (age % 5 == 0) {
                    // With power 1 this is 47.6 blocks, wider than the 34-block melt.
                    double r = 34 * power * 1.4;
                    var fire = level.damageSources().inFire();
                    // Passing null excludes no entity. Immunity is checked per entity below.
                    for (Entity e : level.getEntities((Entity) null,
                            new AABB(target, target).inflate(r, 70, r), Entity::isAlive)) {
                        if (immune(e) || !(e instanceof LivingEntity le)) {
                            continue;
                        }
                        double dx = e.getX() - target.x;
                        double dz = e.getZ() - target.z;
                        // The AABB is a square column, and this check trims it to a circle of
                        // radius r. Height is bounded only by the 70-block inflate.
                        if (dx * dx + dz * dz <= r * r) {
                            le.igniteForSeconds(8);
                            harm(le, fire, 6);
                        }
                    }
                }
                // Once, fire is scattered over the ground around the impact.
                if (age == impact + 200 && AstralConfig.INSTANCE.terrainDamage) {
                    scatterFire(this, 34 * power * 1.3, 140);
                }
            }
            if (age == 280) {
                sound(sun, SoundEvents.BEACON_DEACTIVATE, 32, 0.6f);
            }
        }
    }

    // --- Ghost Train: a phantom locomotive that drives through ------------

    public static class GhostTrain extends Strike {
        GhostTrain(ServerLevel l, Vec3 t, Vec3 d, UUID c, long s, double p) {
            super(l, WeaponType.GHOST_TRAIN, t, d, c, s, p);
        }

        @Override
        public void tick() {
            int impact = type.impactTick;
            // The gate sits 70 units behind the target along dir and 6 blocks up.
            Vec3 gate = target.add(dir.scale(-70)).add(0, 6, 0);
            if (age == 4) {
                sound(gate, SoundEvents.END_PORTAL_SPAWN, 32, 0.6f);
            }
            // Two flute notes, 16 and 10 ticks before impact.
            if (age == impact - 16) {
                sound(gate, SoundEvents.NOTE_BLOCK_FLUTE.value(), 64, 0.5f);
            }
            if (age == impact - 10) {
                sound(gate, SoundEvents.NOTE_BLOCK_FLUTE.value(), 64, 0.6f);
            }
            if (age == impact) {
                // The -70 matches the gate offset behind the target, plus 1.5 for every tick left
                // until age 200. With impact = 100 this gives -70 + 150 = 80.
                job(new TerrainJobs.Corridor(level, target, dir, 4.5 * power, -70 + 1.5 * (200 - impact)));
            }
            if (age >= impact && age <= 200) {
                double front = Layouts.trainFront(age);
                Vec3 nose = target.add(dir.scale(front)).add(0, 3, 0);
                if (age % 6 == 0) {
                    sound(nose, SoundEvents.MINECART_RIDING, 48, 0.6f);
                }
                // Offset by 20 so the whistle falls between the age % 40 == 0 ticks.
                if (age % 40 == 20) {
                    sound(nose, SoundEvents.NOTE_BLOCK_FLUTE.value(), 64, 0.55f);
                }
                if (age % 10 == 0) {
                    sound(nose, SoundEvents.STONE_BREAK, 32, 0.5f);
                }
                var src = source();
                for (Entity e : level.getEntities((Entity) null,
                        new AABB(nose, nose).inflate(7 * power, 10, 7 * power), Entity::isAlive)) {
                    if (immune(e)) {
                        continue;
                    }
                    double dx = e.getX() - target.x, dz = e.getZ() - target.z;
                    // Horizontal projection of the entity's offset onto dir. Only entities from 4
                    // behind to 7 ahead of the train front are hit.
                    double along = dx * dir.x + dz * dir.z;
                    if (along < front - 4 || along > front + 7) {
                        continue;
                    }
                    // setDeltaMovement replaces the current motion rather than adding to it. Each
                    // entity is thrown forward along dir with up to 0.5 of random sideways
                    // scatter.
                    e.setDeltaMovement(dir.x * 2.4 + (level.getRandom().nextDouble() - 0.5),
                            1.3, dir.z * 2.4 + (level.getRandom().nextDouble() - 0.5));
                    syncMotion(e);
                    if (e instanceof LivingEntity le) {
                        harm(le, src, 60);
                    }
                }
            }
        }
    }

    // --- Chaos die: a tumbling die that picks the next weapon -------------

    public static class ChaosDie extends Strike {
        ChaosDie(ServerLevel l, Vec3 t, Vec3 d, UUID c, long s, double p) {
            super(l, WeaponType.CHAOS_DIE, t, d, c, s, p);
        }

        @Override
        public void tick() {
            if (age == 0) {
                sound(target.add(0, 40, 0), SoundEvents.BAT_TAKEOFF, 24, 0.5f);
            }
            for (int b : new int[] {28, 48, 58, 66}) {
                if (age == b) {
                    // Pitch rises with each bounce: 0.5, 0.75, 0.875 and 0.975 at ages 28, 48, 58
                    // and 66.
                    sound(target, SoundEvents.WOOD_HIT, 32, 0.5f + (b - 28) / 80f);
                    hurtSphere(target, 10 * power, 10, 1.5, true);
                    particles(ParticleTypes.CLOUD, target, 12, 3 * power, 0.05);
                }
            }
            if (age == Layouts.DIE_SETTLE) {
                sound(target, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 32, 1f);
                ServerPlayer cp = caster();
                // Without a caster to own the follow-up strike, nothing is chosen and no new
                // strike starts.
                if (cp == null) {
                    return;
                }
                List<WeaponType> choices = new ArrayList<>();
                for (WeaponType t : WeaponType.values()) {
                    if (t != type) {
                        choices.add(t);
                    }
                }
                // Only weapons other than this die are candidates, so the die never re-rolls
                // itself. Seeding Random with the strike seed makes the same seed always pick the
                // same weapon. nextInt needs at least one candidate, so there must be two or more
                // weapon types.
                WeaponType chosen = choices.get(new Random(seed).nextInt(choices.size()));
                StrikeManager.start(level, cp, chosen, target, dir);
            }
        }
    }

    // --- Behemoth: a ghostly beast whose breath tears the ground ----------

    public static class Behemoth extends Strike {
        Behemoth(ServerLevel l, Vec3 t, Vec3 d, UUID c, long s, double p) {
            super(l, WeaponType.BEHEMOTH, t, d, c, s, p);
        }

        @Override
        public void tick() {
            int impact = type.impactTick;
            Vec3 xz = Layouts.behemothPos(target, dir);
            Vec3 feet = new Vec3(xz.x, surfaceY(xz.x, xz.z), xz.z);
            if (age == 4) {
                sound(feet, SoundEvents.END_PORTAL_SPAWN, 48, 0.4f);
            }
            if (age > 24 && age < impact - 44 && age % 14 == 0) {
                sound(feet, SoundEvents.RAVAGER_STEP, 64, 0.4f);
                hurtSphere(feet, 20 * power, 6, 1.2, true);
            }
            if (age == impact - 46) {
                sound(feet, AstralSounds.BEHEMOTH_ROAR, 96, 1f);
            }
            if (age > impact - 40 && age < impact && age % 5 == 0) {
                // Pitch climbs from 0.5 toward 1.5 over the 40 ticks before impact.
                sound(feet, SoundEvents.RESPAWN_ANCHOR_CHARGE, 48, 0.5f + (age - (impact - 40)) / 40f);
            }
            if (age >= impact && age <= impact + 110) {
                Vec3 b = Layouts.behemothBeam(target, dir, age, power);
                Vec3 burn = new Vec3(b.x, surfaceY(b.x, b.z), b.z);
                // The breath sound, every 20 ticks.
                if ((age - impact) % 20 == 0) {
                    sound(burn, AstralSounds.BREATH_BEAM, 64, 1f);
                }
                // The rear blast, every 22 ticks.
                if ((age - impact) % 22 == 0) {
                    sound(feet, AstralSounds.REAR_BLAST, 96, 1f);
                }
                if (age % 3 == 0) {
                    job(new TerrainJobs.Ellipsoid(level, burn, 6 * power, 5 * power, true));
                    particles(ParticleTypes.SOUL_FIRE_FLAME, burn, 30, 4 * power, 0.2);
                }
                if (age % 6 == 0) {
                    job(new TerrainJobs.Surface(burn, 12 * power, 4));
                    sound(burn, SoundEvents.GENERIC_EXPLODE.value(), 24, 0.6f);
                }
                var src = source();
                for (Entity e : level.getEntities((Entity) null,
                        new AABB(burn, burn).inflate(9 * power, 40, 9 * power), Entity::isAlive)) {
                    if (immune(e) || !(e instanceof LivingEntity le)) {
                        continue;
                    }
                    le.igniteForSeconds(8);
                    harm(le, src, 30);
                }
            }
            if (age == 250) {
                sound(feet, AstralSounds.BEHEMOTH_ROAR, 96, 0.85f);
            }
        }
    }

    // --- Araz: the black worm, anger by degrees ---------------------------

    public static class Araz extends Strike {
        Araz(ServerLevel l, Vec3 t, Vec3 d, UUID c, long s, double p) {
            super(l, WeaponType.ARAZ, t, d, c, s, p);
        }

        @Override
        public void tick() {
            Vec3 dh = new Vec3(dir.x, 0, dir.z);
            // Horizontal part of dir. A near-vertical dir would normalize to NaN, so it falls back
            // to +Z.
            dh = dh.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : dh.normalize();
            Vec3 xz = Layouts.arazPos(target, dh);
            Vec3 feet = new Vec3(xz.x, surfaceY(xz.x, xz.z), xz.z);
            if (age == 0) {
                sound(feet, AstralSounds.ARAZ_GLITCH, 24, 1f);
            }
            if (age == 14) {
                sound(feet, AstralSounds.ARAZ_STARE, 24, 1f);
            }
            if (age == 40) {
                sound(feet, AstralSounds.ARAZ_MURMUR, 24, 1f);
            }
            // The heartbeat quickens as it drifts near
            boolean close = age >= 32;
            // Before age 32 the beat comes every 20 ticks, at 0 and 20. After that it comes every
            // 10, at 40, 50 and 60, and gets louder.
            if (age < 62 && age % (close ? 10 : 20) == 0) {
                sound(target, SoundEvents.WARDEN_HEARTBEAT, 48, close ? 1.0f : 0.7f);
            }
            if (age == 50) {
                sound(feet, AstralSounds.ARAZ_HUNT, 24, 1f);
            }
            if (age == 62) {
                sound(feet, AstralSounds.ARAZ_SCREAM, 24, 1f);
                sound(feet, SoundEvents.WARDEN_EMERGE, 48, 0.6f);
                particles(ParticleTypes.SQUID_INK, feet.add(0, 44 * power, 0), 160, 6 * power, 0.25);
            }
            for (int i = 0; i < Layouts.ARAZ_SLAMS.length; i++) {
                if (age == Layouts.ARAZ_SLAMS[i] - 6) {
                    sound(target, SoundEvents.PHANTOM_SWOOP, 32, 0.5f);
                }
                if (age == Layouts.ARAZ_SLAMS[i]) {
                    slam(Layouts.arazSlam(target, dh, i, power), feet, i);
                }
            }
            if (age == 160) {
                plunge(dh);
            }
            if (age > 160 && age < 190 && age % 6 == 0) {
                // near rises from about 0.07 at age 162 to 0.8 at age 186, raising both volume and
                // pitch.
                float near = (age - 160) / 30f;
                sound(target, SoundEvents.WARDEN_HEARTBEAT, 32 + 32 * near, 0.5f + 0.3f * near);
                particles(ParticleTypes.SQUID_INK, target.add(0, 0.5, 0), 30, 30 * power * 0.6, 0.02);
            }
            if (age == 180) {
                sound(target, SoundEvents.WARDEN_SONIC_CHARGE, 48, 0.6f);
            }
            if (age == 190) {
                sound(target, SoundEvents.WARDEN_SONIC_BOOM, 64, 0.6f);
                sound(feet, AstralSounds.ARAZ_SCREAM, 24, 0.8f);
                for (int r = 0; r < 3; r++) {
                    double a = r * Math.PI / 3 + Math.floorMod(seed, 7) * 0.2;
                    Vec3 along = new Vec3(Math.cos(a), 0, Math.sin(a));
                    job(new TerrainJobs.Cleave(level, target, along, 30 * power * 0.95, 1.6 * power, 7));
                }
                // The Spikes: cylinders of darkness erupt in sequence.
                job(new TerrainJobs.ArazSpikes(target, seed, power));
            }
            if (age >= 190 && age <= 219) {
                for (int k = 0; k < 46; k++) {
                    // Going by its use here, sp holds x, z, vertical reach, radius and firing
                    // tick. Only spikes whose tick falls in 190..219 ever fire.
                    double[] sp = Layouts.arazSpike(target, seed, k, power);
                    if (age == (int) sp[4]) {
                        spike(sp, k);
                    }
                }
            }
            if (age == 234) {
                sound(feet, AstralSounds.ARAZ_GIGGLE, 24, 1f);
            }
            if (age == 270) {
                sound(feet, AstralSounds.ARAZ_VANISH, 24, 1f);
                particles(ParticleTypes.LARGE_SMOKE, feet.add(0, 30, 0), 120, 8, 0.02);
            }
        }

        private void slam(Vec3 at, Vec3 feet, int i) {
            Vec3 hit = new Vec3(at.x, surfaceY(at.x, at.z), at.z);
            double r = 5 * power;
            job(new TerrainJobs.Ellipsoid(level, hit, r, r * 0.6, true));
            // The fault runs outward, away from where it stands.
            Vec3 out = new Vec3(hit.x - feet.x, 0, hit.z - feet.z);
            // If the hit lands under the creature's feet, the offset is near zero and normalizing
            // would give NaN, so it falls back to +X.
            out = out.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : out.normalize();
            job(new TerrainJobs.Cleave(level, hit, out, 11 * power, 1.1 * power, 3));
            // (-z, 0, x) is out turned 90 degrees in the horizontal plane, giving a shorter
            // crosswise crack.
            job(new TerrainJobs.Cleave(level, hit, new Vec3(-out.z, 0, out.x), 7 * power, 0.9 * power, 2));
            hurtSphere(hit, 10 * power, 45, 0.0, true);
            knockUp(hit, 11 * power, 1.1); // Lifts the entities around the hit.
            sound(hit, SoundEvents.WARDEN_ATTACK_IMPACT, 48, 0.5f);
            sound(hit, SoundEvents.GENERIC_EXPLODE.value(), 40, 0.6f + 0.05f * i);
            particles(ParticleTypes.EXPLOSION, hit.add(0, 1, 0), 6, r * 0.6, 0.0);
            particles(ParticleTypes.SQUID_INK, hit.add(0, 1, 0), 60, r * 0.6, 0.15);
            particles(ParticleTypes.LARGE_SMOKE, hit.add(0, 1, 0), 30, r, 0.05);
        }

        private void plunge(Vec3 dh) {
            // Six shafts strike the ground along the sprint line.
            for (int j = 0; j < 6; j++) {
                Vec3 p = Layouts.arazPlunge(target, dh, j, power);
                Vec3 hit = new Vec3(p.x, surfaceY(p.x, p.z), p.z);
                job(new TerrainJobs.Ellipsoid(level, hit, 2.2 * power, 4 * power, true));
                particles(ParticleTypes.SQUID_INK, hit.add(0, 1, 0), 40, 2 * power, 0.1);
            }
            // The damage and sound are centred on the first shaft's position, which is not lifted
            // to the surface.
            Vec3 mid = Layouts.arazPlunge(target, dh, 0, power);
            hurtSphere(mid, 9 * power, 30, 1.5, true);
            sound(mid, SoundEvents.WARDEN_DIG, 64, 0.5f);
            sound(mid, SoundEvents.GENERIC_EXPLODE.value(), 48, 0.4f);
        }

        private void spike(double[] sp, int k) {
            Vec3 base = new Vec3(sp[0], surfaceY(sp[0], sp[1]), sp[1]);
            // sp[3] is the visual radius. The hit radius adds 1.8 * power on top of it.
            double reach = sp[3] + 1.8 * this.power; // The pillar widens with its strength.
            for (Entity e : level.getEntities((Entity) null,
                    new AABB(base, base).inflate(reach, sp[2], reach), Entity::isAlive)) {
                if (immune(e)) {
                    continue;
                }
                double dx = e.getX() - base.x, dz = e.getZ() - base.z;
                // Trims the square query to a circle around the spike base.
                if (dx * dx + dz * dz > reach * reach) {
                    continue;
                }
                if (e instanceof LivingEntity le) {
                    harm(le, source(), 34);
                }
                // push adds to the existing motion. The horizontal part grows with distance from
                // the base, so entities farther out are thrown farther.
                e.push(dx * 0.08, 1.25, dz * 0.08);
                syncMotion(e);
            }
            if (k % 2 == 0) {
                sound(base, SoundEvents.WARDEN_ATTACK_IMPACT, 32, 0.7f + (k % 5) * 0.08f);
            }
            if (k % 3 == 0) {
                sound(base, SoundEvents.POINTED_DRIPSTONE_LAND, 32, 0.5f);
            }
            particles(ParticleTypes.SQUID_INK, base.add(0, 1, 0), 14, sp[3], 0.12);
            particles(ParticleTypes.LARGE_SMOKE, base.add(0, 1, 0), 6, sp[3], 0.03);
            // A few spikes only push; the rest tear the ground as they rise.
            if (k % 3 != 0) {
                job(new TerrainJobs.Ellipsoid(level, base, sp[3] * 1.5, sp[3], true));
            }
        }

        private void knockUp(Vec3 c, double radius, double lift) {
            for (Entity e : level.getEntities((Entity) null, new AABB(c, c).inflate(radius),
                    Entity::isAlive)) {
                if (immune(e)) {
                    continue;
                }
                double d = e.position().distanceTo(c);
                // The AABB query returns a cube, and this check trims it to a sphere.
                if (d > radius) {
                    continue;
                }
                // Falloff is 1 at the centre and 0 at the edge, so the lift runs from lift down to
                // 0.4 * lift. With lift 1.1 that is 1.1 at the centre and 0.44 at the edge.
                double f = 1.0 - d / radius;
                e.push(0, lift * (0.4 + 0.6 * f), 0);
                syncMotion(e);
            }
        }
    }

    // --- Trade Offer: the deal that arrives bearing gifts -----------------

    public static class TradeOffer extends Strike {
        TradeOffer(ServerLevel l, Vec3 t, Vec3 d, UUID c, long s, double p) {
            super(l, WeaponType.TRADE_OFFER, t, d, c, s, p);
        }

        @Override
        public void tick() {
            int impact = type.impactTick;
            // The villager falls 50 ticks before impact. The chime ramp below spans that gap.
            int fall = impact - 50;
            Vec3 xz = Layouts.villagerPos(target, dir);
            Vec3 feet = new Vec3(xz.x, surfaceY(xz.x, xz.z), xz.z);
            if (age == 4) {
                sound(feet, SoundEvents.END_PORTAL_SPAWN, 40, 0.5f);
            }
            if (age == 34) {
                sound(feet, SoundEvents.VILLAGER_AMBIENT, 96, 0.5f);
            }
            if (age == fall - 16) {
                sound(feet, SoundEvents.VILLAGER_TRADE, 96, 0.5f);
            }
            if (age == fall) {
                sound(feet, SoundEvents.VILLAGER_YES, 96, 0.5f);
            }
            if (age > fall && age < impact && age % 6 == 0) {
                // Pitch climbs from 0.6 toward 1.6 across the fall.
                sound(target, SoundEvents.NOTE_BLOCK_CHIME.value(), 32, 0.6f + (age - fall) / 50f);
            }
            if (age == impact) {
                double r = 20 * power;
                job(new TerrainJobs.Ellipsoid(level, target, r, r * 0.7, false));
                hurtSphere(target, r * 2.2, 95, 3.0, true);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 48, 0.5f);
                sound(target, SoundEvents.GLASS_BREAK, 48, 0.5f);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 6, r * 0.4, 0.0);
                particles(ParticleTypes.HAPPY_VILLAGER, target, 120, r, 0.0);
            }
            if (age == impact + 60) { // The payment arrives some time after the impact
                payment();
                sound(target, SoundEvents.PLAYER_LEVELUP, 32, 0.6f);
            }
            if (age == 200) {
                sound(feet, SoundEvents.VILLAGER_NO, 96, 0.5f);
            }
        }

        private void payment() {
            // With terrain damage off, no emeralds are placed.
            if (!AstralConfig.INSTANCE.terrainDamage) {
                return;
            }
            // The same seed always gives the same 18 columns.
            Random rnd = new Random(seed);
            List<int[]> cols = new ArrayList<>();
            for (int i = 0; i < 18; i++) {
                // The radius is drawn uniformly, not by area, so the columns cluster toward the
                // centre. All of them fall within 9 * power of the target.
                double a = rnd.nextDouble() * Math.PI * 2, d = rnd.nextDouble() * 9 * power;
                cols.add(new int[] {(int) Math.floor(target.x + Math.cos(a) * d),
                        (int) Math.floor(target.z + Math.sin(a) * d)});
            }
            final double refY = target.y - 14 * power;
            job(new TerrainJobs.Each(cols, (lv, c) -> {
                var top = new BlockPos(c[0], Ground.near(lv, c[0], c[1], refY,
                        Heightmap.Types.MOTION_BLOCKING), c[1]);
                // Only air is replaced, so existing blocks are kept. Flag 3 both updates
                // neighbours and sends the change to clients.
                if (lv.getBlockState(top).isAir()) {
                    lv.setBlock(top, Blocks.EMERALD_BLOCK.defaultBlockState(), 3);
                }
            }));
        }
    }
}
