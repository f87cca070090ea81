/*
 * Plays out a scripted strike for the Pandora's box weapon. Main.tick reads the inherited age
 * counter and compares it with fixed ages and with the ages PandoraLayouts gives, so each sound,
 * particle burst, curse, pull or terrain job fires on the tick whose age matches. Positions come
 * from PandoraLayouts, built from target, dir, seed and power, and most are dropped onto the
 * terrain by onGround. At age 436 a Blight job is queued, which turns the basin surface into soul
 * blocks column by column. Each Blight step is capped by perTick and by the shared budget array.
 */
package com.obbevio.astral.strike;

import com.obbevio.astral.AstralSounds;
import com.obbevio.astral.Ground;
import com.obbevio.astral.PandoraLayouts;
import com.obbevio.astral.WeaponType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class PandoraStrikes {
    /**
     * Only holds nested types, so it cannot be created.
     */
    private PandoraStrikes() {}

    /* block update flags for the blight's terrain writes */
    private static final int FLAGS = 2 | 16 | 32;

    /** The Pandora's box strike, played out tick by tick. */
    public static class Main extends Strike {
        /**
         * Package-private, so strikes are built within this package; the weapon type is fixed to
         * PANDORA_BOX.
         */
        Main(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.PANDORA_BOX, target, dir, caster, seed, power);
        }

        /* ─── shared effect helpers ──────────────────────────────────────── */

        private Vec3 onGround(Vec3 xz) {
            // Keeps x and z and replaces y with surfaceY for that column, ignoring the incoming y,
            // so every effect point lands on the terrain.
            return new Vec3(xz.x, surfaceY(xz.x, xz.z), xz.z);
        }

        /** Damages, withers and knocks back entities near c, falling off with distance. */
        private void curse(Vec3 c, double radius, float damage, double knock, int witherTicks) {
            // One damage source is fetched and reused for every entity hit in this call.
            DamageSource src = source();
            // The query box is a cube of half-size radius; the distance check below trims it to a
            // sphere measured from each entity's mid-height.
            for (Entity e : level.getEntities((Entity) null, new AABB(c, c).inflate(radius), Entity::isAlive)) {
                if (immune(e) || e.getUUID().equals(casterId)) continue;
                Vec3 mid = e.position().add(0, e.getBbHeight() * 0.5, 0);
                double d = mid.distanceTo(c);
                if (d > radius) continue;
                // Linear falloff from 1 at the centre to 0 at the edge; for example, at radius 30
                // and distance 15, f is 0.5, so 14 damage becomes 7.
                double f = 1.0 - d / radius;
                if (e instanceof LivingEntity living) {
                    Strike.harm(living, src, (float) (damage * f));
                    // Wither is given at amplifier 1, and only if the hit did not kill.
                    if (living.isAlive()) living.addEffect(new MobEffectInstance(MobEffects.WITHER, witherTicks, 1));
                }
                // Push is (mid - c) * knock * f / d, so a negative knock drags entities toward c.
                // The d > 0.01 test keeps the divide away from zero.
                if (knock != 0 && d > 0.01) {
                    Vec3 push = mid.subtract(c).scale(knock * f / d);
                    // The lift uses the absolute knock, so it is always upward. For knock -1.2 at
                    // f 0.5 it is 0.21.
                    e.push(push.x, push.y + Math.abs(knock) * 0.35 * f, push.z);
                    syncMotion(e);
                }
            }
        }

        /**
         * Draws entities within radius toward c, stronger nearer the centre;
         * anything closer than one block is left alone.
         */
        private void pull(Vec3 c, double radius, double strength) {
            for (Entity e : level.getEntities((Entity) null, new AABB(c, c).inflate(radius), Entity::isAlive)) {
                if (immune(e) || e.getUUID().equals(casterId)) continue;
                Vec3 to = c.subtract(e.position());
                // The vector runs from the entity to c, so the push points inward.
                double d = to.length();
                // Skipping d below 1 also keeps the divide below well away from zero.
                if (d > radius || d < 1.0) continue;
                // The push size is strength * (1 - 0.5 * d / radius), so full strength at the
                // centre and half at the edge; with strength 0.25, radius 40 and d 20 it is
                // 0.1875.
                Vec3 v = to.scale(strength * (1.0 - d / radius * 0.5) / d);
                // Vertical pull is damped to 40% and given a small 0.04 lift, so entities slide
                // more than they fly.
                e.push(v.x, v.y * 0.4 + 0.04, v.z);
                syncMotion(e);
            }
        }

        @Override
        public void tick() {
            // The box position is computed again on each tick; the hang, break, open and collapse
            // phases all centre on it.
            Vec3 box = PandoraLayouts.box(target, power);

            /* ── opening sounds ── */
            if (age == 4) {
                sound(target, SoundEvents.WITHER_AMBIENT, 192f, 0.5f);
                sound(target, AstralSounds.COSMIC_DRONE, 192f, 0.5f);
            }
            if (age == 8) sound(target, SoundEvents.BEACON_DEACTIVATE, 192f, 0.4f);

            /* point high above the target where the hooks sound */
            Vec3 high = target.add(0, 112.0 * power, 0);
            if (age == 14) {
                sound(target, SoundEvents.END_PORTAL_SPAWN, 192f, 0.5f);
                sound(target, SoundEvents.PORTAL_TRIGGER, 160f, 0.5f);
            }
            /* the descent — rumbles rising in pitch */
            if (age > 14 && age < 44 && age % 5 == 0) {
                // Pitch rises with age: at 15 it is about 0.408, and at 40 about 0.617.
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 128f,
                        0.4f + (age - 14) / 120f);
                particles(ParticleTypes.REVERSE_PORTAL, target.add(0, 1, 0), 80, 18 * power, 0.1);
            }

            /* ── impact: a crater and radiating fissures ── */
            if (age == 30) {
                // The first crater's second radius is 0.55 of its first, giving a shallow bowl.
                double r = 11 * power;
                job(new TerrainJobs.Ellipsoid(level, target, r, r * 0.55, true));
                // Each fissure is a row of craters along one seeded direction. At u 0.55 a crater
                // sits 16.5 * power out with radius 1.515 * power, and the craters shrink as u
                // grows.
                for (int k = 0; k < 7; k++) {           // a spiderweb of fissures radiating out
                    Vec3 cd = PandoraLayouts.crackDir(seed, k);
                    for (double u = 0.55; u < 1.6; u += 0.35) {
                        Vec3 p = onGround(target.add(cd.scale(30 * u * power)));
                        double cr = (1.9 - 0.7 * u) * power;
                        job(new TerrainJobs.Ellipsoid(level, p, cr, cr * 1.3, true));
                    }
                }
                // The negative knock drags everyone within 30 * power inward at impact.
                curse(target, 30 * power, 14f, -1.2, 60);
                sound(target, SoundEvents.WITHER_BREAK_BLOCK, 192f, 0.5f);
                sound(target, AstralSounds.HEAVY_BLAST, 192f, 0.6f);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 4, r * 0.5, 0.0);
                particles(ParticleTypes.PORTAL, target.add(0, 2, 0), 300, r, 0.6);
            }
            /* portal hum until the final blast */
            if (age > 30 && age < 436 && age % 20 == 0) {
                sound(target, SoundEvents.PORTAL_AMBIENT, 128f, 0.5f);
                particles(ParticleTypes.REVERSE_PORTAL, target.add(0, 1, 0), 40, 15 * power, 0.05);
            }

            /* ── the hooks bite: four eruptions at the anchors ── */
            for (int i = 0; i < 4; i++) {
                // The four anchors are placed from target and dir; erupt and hook give each index
                // its own age.
                Vec3 a = onGround(PandoraLayouts.anchor(target, dir, i, power));
                if (age == PandoraLayouts.erupt(i)) {
                    double r = 4.0 * power;
                    job(new TerrainJobs.Ellipsoid(level, a, r, r * 0.9, true));
                    // The curse reaches three times the crater radius, so 12 blocks at power 1.
                    curse(a, r * 3, 24f, 2.2, 80);
                    particles(ParticleTypes.EXPLOSION, a, 5, r * 0.5, 0.0);
                    particles(ParticleTypes.SOUL_FIRE_FLAME, a, 40, r, 0.3);
                    sound(a, SoundEvents.GENERIC_EXPLODE.value(), 160f, 0.6f);
                    sound(a, SoundEvents.CHAIN_PLACE, 192f, 0.5f);
                    sound(a, SoundEvents.ANVIL_PLACE, 160f, 0.5f);
                }
                /* hook impacts high above, one after another */
                if (age == PandoraLayouts.hook(i)) {
                    sound(high, SoundEvents.ANVIL_LAND, 256f, 0.5f + i * 0.05f);
                    sound(high, SoundEvents.CHAIN_HIT, 256f, 0.5f);
                    particles(ParticleTypes.CRIT, high, 60, 12 * power, 0.4);
                }
            }

            /* ── chain tugs: sounds down the chain and a pull toward the target ── */
            for (int k = 0; k < 7; k++) {
                if (age == PandoraLayouts.tug(k)) {
                    // The sound point walks down the chain: k 0 sits at 112 * power, and k 6 at
                    // about 45.1 * power.
                    Vec3 at = target.add(0, (112 + -78 * k / 7.0) * power, 0);
                    sound(at, SoundEvents.CHAIN_HIT, 256f, 0.45f + k * 0.03f);
                    sound(target, SoundEvents.CHAIN_STEP, 192f, 0.5f);
                    sound(target, SoundEvents.ANVIL_USE, 160f, 0.5f);
                    // Each tug pulls everything within 40 * power toward the target.
                    pull(target, 40 * power, 0.25);
                    for (int i = 0; i < 4; i++)
                        particles(ParticleTypes.CRIT, onGround(PandoraLayouts.anchor(target, dir, i, power))
                                .add(0, 1, 0), 20, 2 * power, 0.5);
                }
            }

            /* ── the box hangs: chain rattles ── */
            if (age == 142) {
                sound(box, SoundEvents.ANVIL_LAND, 192f, 0.4f);
                sound(box, SoundEvents.CHAIN_PLACE, 192f, 0.5f);
                particles(ParticleTypes.SOUL, box, 120, 12 * power, 0.05);
            }
            // Rattles every 9 ticks from 144 to 207 with rising pitch; a wither groan joins when
            // the age is also a multiple of 27, as at 162 and 189.
            if (age > 142 && age < 210 && age % 9 == 0) {
                sound(box, SoundEvents.CHAIN_HIT, 160f, 0.5f + (age - 142) / 200f);
                if (age % 27 == 0) sound(box, SoundEvents.WITHER_AMBIENT, 160f, 0.6f);
            }

            /* ── four chains break: a snap at each link and a second eruption at its anchor ── */
            for (int i = 0; i < 4; i++) {
                if (age == PandoraLayouts.chainBreak(i)) {
                    sound(box, SoundEvents.CHAIN_BREAK, 192f, 0.5f);
                    sound(box, SoundEvents.CHAIN_BREAK, 192f, 0.7f);
                    sound(box, SoundEvents.GENERIC_EXPLODE.value(), 160f, 0.7f);
                    particles(ParticleTypes.SOUL_FIRE_FLAME, box, 60, 10 * power, 0.2);
                    /* blast where the severed link hung */
                    Vec3 snap = onGround(PandoraLayouts.anchor(target, dir, i, power))
                            .add(0, 12.100000000000001 * power, 0);
                    curse(snap, 9 * power, 18f, 1.8, 60);
                    particles(ParticleTypes.EXPLOSION, snap, 2, 2 * power, 0.0);
                    if (i < 4) {
                        Vec3 a = onGround(PandoraLayouts.anchor(target, dir, i, power));
                        double r = 4.0 * power;
                        // The second crater at the same anchor uses 0.8 instead of 0.9 for its
                        // second radius.
                        job(new TerrainJobs.Ellipsoid(level, a, r, r * 0.8, true));
                        curse(a, r * 3, 22f, 1.6, 80);
                        particles(ParticleTypes.EXPLOSION, a, 4, r * 0.5, 0.0);
                        sound(a, SoundEvents.GENERIC_EXPLODE.value(), 128f, 0.6f);
                    }
                }
            }

            /* ─── the box opens ─────── */
            if (age == 210) {
                sound(box, SoundEvents.WITHER_SPAWN, 256f, 0.6f);
                sound(box, AstralSounds.HEAVY_BLAST, 192f, 0.5f);
                sound(box, SoundEvents.GENERIC_EXPLODE.value(), 192f, 0.4f);
                particles(ParticleTypes.EXPLOSION_EMITTER, box.add(0, 12 * power, 0), 6, 6 * power, 0.0);
                particles(ParticleTypes.SOUL, box, 300, 18 * power, 0.25);
                // The opening curse reaches 30 * power and lasts 100 ticks of wither.
                curse(box, 30 * power, 16f, 2.4, 100);
            }
            /* spirits launch from the box with Vex cries and strike the ground */
            for (int k = 0; k < 24; k++) {
                // Of 24 spirits, only multiples of 3 cry at launch, with pitch cycling by k % 4.
                if (age == PandoraLayouts.spiritLaunch(k) && k % 3 == 0)
                    sound(box, SoundEvents.VEX_CHARGE, 192f, 0.5f + (k % 4) * 0.1f);
                // Even spirits cry 10 ticks before they land.
                if (age == PandoraLayouts.spiritLand(k) - 10 && k % 2 == 0)
                    sound(box, SoundEvents.VEX_AMBIENT, 192f, 0.5f);
                if (age == PandoraLayouts.spiritLand(k)) {
                    Vec3 p = onGround(PandoraLayouts.spirit(target, seed, k, power));
                    double r = 2.6 * power;
                    // Even spirits pass true as the last Ellipsoid argument, and odd ones pass
                    // false.
                    job(new TerrainJobs.Ellipsoid(level, p, r, r * 0.8, k % 2 == 0));
                    curse(p, r * 3.2, 26f, 1.8, 120);
                    particles(ParticleTypes.EXPLOSION, p, 2, r * 0.5, 0.0);
                    particles(ParticleTypes.SOUL, p.add(0, 1, 0), 30, r, 0.08);
                    sound(p, SoundEvents.GENERIC_EXPLODE.value(), 112f, 0.7f + (k % 4) * 0.08f);
                    if (k % 3 == 1) sound(p, SoundEvents.WITHER_SHOOT, 128f, 0.6f);
                }
            }
            /* lightning bolts — thunder, impact and a small crater each */
            for (int j = 0; j < 16; j++) {
                // Sixteen bolts, each at its own age and seeded point.
                if (age == PandoraLayouts.bolt(j)) {
                    Vec3 p = onGround(PandoraLayouts.boltAt(target, seed, j, power));
                    double r = 2.2 * power;
                    job(new TerrainJobs.Ellipsoid(level, p, r, r * 0.9, true));
                    curse(p, r * 3.5, 30f, 1.4, 100);
                    particles(ParticleTypes.EXPLOSION, p, 3, r * 0.6, 0.0);
                    particles(ParticleTypes.LARGE_SMOKE, p, 40, r, 0.05);
                    sound(p, SoundEvents.LIGHTNING_BOLT_THUNDER, 192f, 0.5f + (j % 3) * 0.1f);
                    sound(p, SoundEvents.LIGHTNING_BOLT_IMPACT, 128f, 0.6f);
                    sound(p, SoundEvents.GENERIC_EXPLODE.value(), 96f, 0.8f);
                }
            }

            /* ── final collapse ── */
            if (age == 408) {
                sound(box, SoundEvents.WITHER_DEATH, 192f, 0.5f);
                sound(box, SoundEvents.BEACON_DEACTIVATE, 192f, 0.5f);
            }
            if (age > 408 && age < 436) {
                /* everything is drawn toward the box, harder each tick */
                pull(box, 60 * power, 0.12 + 0.25 * (age - 408) / 28.0);
                if (age % 6 == 0) sound(box, SoundEvents.PORTAL_TRIGGER, 160f, 1.6f);
            }
            if (age == 436) {
                // The final basin radius is 16 * power, and its curse reaches three times that
                // with 120 damage.
                double r = 16 * power;
                /* the basin, then the blight spreading over it */
                job(new TerrainJobs.Ellipsoid(level, target, r, r * 0.65, true));
                // The blight covers 44 * power and aims to finish within 60 steps.
                job(new Blight(target, seed, 44 * power, 60));
                curse(target, r * 3, 120f, 6.0, 200);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 192f, 0.35f);
                sound(target, AstralSounds.HEAVY_BLAST, 192f, 0.35f);
                sound(target, SoundEvents.WARDEN_SONIC_BOOM, 192f, 0.4f);
                sound(target, SoundEvents.WITHER_SPAWN, 192f, 0.4f);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 14, r * 0.5, 0.0);
                particles(ParticleTypes.SQUID_INK, target.add(0, 3, 0), 400, r, 0.4);
                particles(ParticleTypes.SOUL, target.add(0, 2, 0), 300, r * 1.5, 0.1);
            }
            /* lingering explosions */
            if (age > 436 && age < 476 && age % 10 == 0)
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 128f, 0.3f);
            // This is the last timed event; no check in tick fires after age 476.
            if (age == 476)
                sound(target, SoundEvents.WITHER_AMBIENT, 192f, 0.5f);
        }
    }

    /**
     * The blight left in the basin: the surface around the centre turns to soul sand, soul soil
     * and blackstone, with the odd wither rose, and the outer rim is left ragged.
     */
    static class Blight extends TerrainJobs.Job {
        /**
         * Each entry is {x, z, squared horizontal distance from the centre column}.
         */
        private final List<int[]> columns = new ArrayList<>();   // {x, z, distSq}
        private final int perTick;
        private final double refY, radius;
        /**
         * The next column to handle; it persists across step calls, so work resumes where the last
         * step stopped.
         */
        private int index;
        /**
         * Reused for every block read and write in step instead of allocating positions.
         */
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        Blight(Vec3 c, long seed, double r, int spreadTicks) {
            // The centre height is kept so Ground.near can find each column's surface near it.
            this.refY = c.y;
            this.radius = r;
            int cx = (int) Math.floor(c.x), cz = (int) Math.floor(c.z);
            int ir = (int) Math.ceil(r);
            // Takes every integer column whose squared offset is within r squared, centred on the
            // floored centre.
            for (int dx = -ir; dx <= ir; dx++) for (int dz = -ir; dz <= ir; dz++) {
                int d2 = dx * dx + dz * dz;
                if (d2 <= r * r) columns.add(new int[]{cx + dx, cz + dz, d2});
            }
            // The column order is set by TerrainJobs.spreadOrder before any step runs.
            TerrainJobs.spreadOrder(columns, r);
            // The +1 makes size / ticks round up, so all columns fit in spreadTicks steps when the
            // budget allows. For about 6080 columns over 60 ticks it gives 102.
            this.perTick = Math.max(1, columns.size() / Math.max(1, spreadTicks) + 1);
        }

        /** The surface block for noise value h. */
        private static BlockState top(double h) {
            // Below 0.42 gives soul sand, below 0.8 soul soil, below 0.95 blackstone, and anything
            // higher gilded blackstone.
            return h < 0.42 ? Blocks.SOUL_SAND.defaultBlockState()
                    : h < 0.8 ? Blocks.SOUL_SOIL.defaultBlockState()
                    : h < 0.95 ? Blocks.BLACKSTONE.defaultBlockState()
                    : Blocks.GILDED_BLACKSTONE.defaultBlockState();
        }

        @Override
        public boolean step(ServerLevel level, int[] budget) {
            int done = 0;
            // Stops when every column is taken, when perTick columns are done, or when budget slot
            // 1, shared with the caller, runs out.
            while (index < columns.size() && done < perTick && budget[1] > 0) {
                // Breaking before index++ leaves the column in place to be tried on a later step.
                if (!TerrainJobs.ready(level, columns, index)) break;
                int[] col = columns.get(index++);
                // Rim columns skipped below still count toward perTick.
                done++;
                int x = col[0], z = col[1];
                // f runs from 0 at the centre to 1 at the edge.
                double f = Math.sqrt(col[2]) / radius;
                /* the rim is ragged: outer columns are skipped in noisy patches */
                if (f > 0.65 && TerrainJobs.hash(x >> 2, 7, z >> 2) * 0.35 + 0.65 < f) continue;
                // The minus 1 aims at the block below the first free one in the column.
                int surface = Ground.near(level, x, z, refY, Heightmap.Types.WORLD_SURFACE) - 1;
                int depth = 0;
                // Scans down at most 30 blocks and never below the world floor, stopping after two
                // solid blocks are converted.
                for (int y = surface; y > surface - 30 && depth < 2 && y >= level.getMinY(); y--) {
                    BlockState state = level.getBlockState(pos.set(x, y, z));
                    // Air is passed over without counting toward depth.
                    if (state.isAir()) continue;
                    // Fluid or an unbreakable block ends the column, leaving the blocks below it
                    // untouched.
                    if (!state.getFluidState().isEmpty() || !TerrainJobs.canBreak(level, pos, state)) break;
                    // Plants, leaves, logs and other non-solid blocks are cleared to air and the
                    // scan goes on, so trees are peeled away down to the ground.
                    if (!state.isSolid() || state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS)) {
                        TerrainJobs.put(level, pos, TerrainJobs.AIR, FLAGS);
                        budget[1]--;
                        continue;
                    }
                    double h = TerrainJobs.hash(x, y, z);
                    // The first solid block gets a surface block from top(h), and the second
                    // becomes soul soil.
                    TerrainJobs.put(level, pos, depth == 0 ? top(h) : Blocks.SOUL_SOIL.defaultBlockState(), FLAGS);
                    budget[1]--;
                    /* an occasional wither rose on top where there is air above */
                    if (depth == 0 && h < 0.80 && y + 1 <= level.getMaxY() && TerrainJobs.hash(z, y, x) < 0.012
                            && level.getBlockState(pos.set(x, y + 1, z)).isAir())
                        TerrainJobs.put(level, pos, Blocks.WITHER_ROSE.defaultBlockState(), FLAGS);
                    depth++;
                }
            }
            // Returns true only once every column has been taken, skipped ones included.
            return index >= columns.size();
        }
    }
}
