/*
 * Runs a scripted area strike as a timeline: Main.tick reads the inherited age counter and fires
 * each effect on the exact tick or tick window it belongs to, so every stage relies on age passing
 * through each value in turn. Positions come from JesterLayouts, given the target, the multiplier
 * p and a flattened heading. Terrain damage is queued as jobs built by HavocJobs, while entity
 * damage, fire, pushes, particles and sounds are applied directly. Every sound goes through cue,
 * which caps non-key sounds per tick, and tick hands the later stages to fair and finale with the
 * same p and lid.
 */
package com.obbevio.astral.strike;

import com.obbevio.astral.AstralSounds;
import com.obbevio.astral.JesterLayouts;
import com.obbevio.astral.Layouts;
import com.obbevio.astral.WeaponType;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The Jester strike: a timed show of staged blasts, gas, fireworks and a fair, ending in a finale.
 * Uses the pit/ruin primitives shared with Havoc; only the staging differs.
 */
public final class JesterStrikes {

    /**
     * The outer class holds no state; its private constructor keeps it from being instantiated
     * outside, and it only groups the strike type.
     */
    private JesterStrikes() {
    }

    /** The Jester strike. */
    public static final class Main extends Strike {

        /**
         * Passes everything to Strike tagged WeaponType.JESTER, then derives the heading. Example:
         * aim (0.3, -5, 0.4) flattens to (0.3, 0, 0.4), length 0.5, giving heading (0.6, 0, 0.8).
         * An aim pointing almost straight up or down has lengthSqr under 1.0e-4 and falls back to
         * +Z, so normalize is never asked to divide by a near-zero length.
         */
        public Main(ServerLevel level, Vec3 target, Vec3 aim, UUID caster, long seed, double powerMulti) {
            super(level, WeaponType.JESTER, target, aim, caster, seed, powerMulti);
            Vec3 flat = new Vec3(aim.x, 0.0, aim.z);
            this.heading = flat.lengthSqr() < 1.0e-4 ? new Vec3(0.0, 0.0, 1.0) : flat.normalize();
        }

        /**
         * Horizontal unit vector fixed at construction; the card, carousel, wheel, deck, HAHA and
         * ship layouts are oriented along it, and Layouts.side of it places the wheel legs
         * sideways.
         */
        private final Vec3 heading;

        /**
         * How many non-key cues may play within a single tick.
         */
        private static final int CUES_PER_TICK = 2;

        /**
         * Age for which cues is currently counting; -1 differs from any age of zero or more, so
         * the first cue call starts a fresh count.
         */
        private int cueTick = -1;
        private int cues;

        /**
         * The counter resets whenever age differs from cueTick, so the budget is per tick and
         * shared by tick, fair and finale. Key cues always play but still add to the count.
         * Example: at age 66 two key cues bring cues to 2, so any non-key cue later in that same
         * tick would be dropped silently.
         */
        private void cue(Vec3 at, SoundEvent sound, float volume, float pitch, boolean key) {
            if (cueTick != this.age) {
                this.cueTick = this.age;
                this.cues = 0;
            }
            if (!key && this.cues >= CUES_PER_TICK) {
                return;
            }
            this.cues++;
            sound(at, sound, volume, pitch);
        }

        /**
         * Returns center plus a random offset in [-spread/2, spread/2). Example: vary(0.85f,
         * 0.25f) yields a pitch from 0.725 up to just under 0.975.
         */
        private float vary(float center, float spread) {
            return center + (this.level.getRandom().nextFloat() - 0.5f) * spread;
        }

        /**
         * Keeps x and z and replaces y with the inherited surfaceY, so the input's height never
         * affects where a ground effect lands.
         */
        private Vec3 onGround(Vec3 at) {
            return new Vec3(at.x, surfaceY(at.x, at.z), at.z);
        }

        /**
         * Pushes living, non-immune entities away from center with a linear falloff; the box query
         * is cubic, and the distance test below trims it to a sphere.
         */
        private void gust(Vec3 center, double range, double push) {
            for (Entity e : this.level.<Entity>getEntities((Entity) null,
                    new AABB(center, center).inflate(range), Entity::isAlive)) {
                if (immune(e)) {
                    continue;
                }
                Vec3 d = e.position().subtract(center);
                double len = d.length();
                // Entities closer than 0.01 are skipped because d / len would blow up the push
                // direction.
                if (len > range || len < 0.01) {
                    continue;
                }
                // Example: range 18 and len 9 give f 0.5, so with push 1.4 the entity moves 0.7
                // horizontally along the unit direction and 0.35 upward; at the edge f reaches 0.
                double f = 1.0 - len / range;
                e.push(d.x / len * push * f, 0.5 * push * f, d.z / len * push * f);
                syncMotion(e);
            }
        }

        /**
         * Small crater with damage, fire and particles at ground level.
         */
        private void pop(Vec3 at, double power, float damage, double reach) {
            // The power parameter scales only this pop, while p holds the strike-wide multiplier
            // from the field, so every radius here uses both. Example: power 2.6 at p 1 gives r =
            // 2.6 * 1.35 = 3.51, then 2.808 and 8.073 for the other two pit sizes.
            double p = this.power;
            Vec3 local = onGround(at);
            double r = power * 1.35 * p;
            // The seed mixes in the ground position, so pops at different spots dig differently
            // while a repeated spot repeats its shape.
            for (TerrainJobs.Job j : HavocJobs.pit(this.level, local, r, r * 0.8, r * 2.3, lumps(2),
                    this.seed + (long) (local.x * 31 + local.z * 17))) {
                job(j);
            }
            // Damage and reach are raised by a quarter and a fifth on top of the caller's numbers,
            // centred one block above the ground point.
            hurtSphere(local.add(0.0, 1.0, 0.0), reach * 1.2 * p, damage * 1.25f, 1.8, true);
            // Ignition covers a cube of half-width reach * p * 0.6 with no distance check, so
            // corners of the box burn too, each for 4 seconds.
            for (Entity e : this.level.<Entity>getEntities((Entity) null,
                    new AABB(local, local).inflate(reach * p * 0.6), Entity::isAlive)) {
                if (!immune(e) && e instanceof LivingEntity living) {
                    living.igniteForSeconds(4.0f);
                }
            }
            particles(ParticleTypes.EXPLOSION, local.add(0.0, 1.0, 0.0), 3, power * p * 0.5, 0.0);
            particles(ParticleTypes.FIREWORK, local.add(0.0, 1.5, 0.0), 30, power * p * 0.6, 0.25);
            particles(ParticleTypes.FLAME, local.add(0.0, 1.0, 0.0), 14, power * p * 0.5, 0.05);
        }

        // ---------------------------------------------------------------------------------------------------------
        // TIMELINE
        // ---------------------------------------------------------------------------------------------------------

        @Override
        public void tick() {
            // Each stage below tests age on its own, so several stages may fire in one call, and
            // they all draw on the same cue budget.
            final double p = this.power;
            final Vec3 t = this.target;

            // lid depends on age, so sounds anchored to it follow wherever JesterLayouts puts it
            // at that tick.
            final Vec3 lid = JesterLayouts.lid(t, p, this.age);

            // ===== intro =====
            if (this.age == 10) {
                cue(t, AstralSounds.VR_RISE, 16.0f, 1.4f, true);
                particles(ParticleTypes.CLOUD, t.add(0.0, 1.0, 0.0), 60, 3.5 * p, 0.05);
            }
            // Puffs on ages 12, 15 and so on up to 33, eight in all, between the intro sound and
            // the music.
            if (this.age > 10 && this.age < 34 && this.age % 3 == 0) {
                particles(ParticleTypes.CAMPFIRE_COSY_SMOKE, t.add(0.0, 0.5, 0.0), 6, 3.5 * p, 0.02);
            }
            if (this.age == 30) {
                cue(lid, AstralSounds.JOKER_MUSIC, 16.0f, 1.0f, true);
            }
            // Both cues are key so the pop and laugh always sound; the gust uses an 18 * p radius
            // around the target, not around lid.
            if (this.age == 66) {
                cue(lid, AstralSounds.JOKER_POP, 24.0f, 1.0f, true);
                cue(lid, AstralSounds.JOKER_LAUGH, 24.0f, 1.0f, true);
                particles(ParticleTypes.FIREWORK, lid.add(0.0, 2.0, 0.0), 160, 3.0 * p, 0.4);
                particles(ParticleTypes.EXPLOSION, lid, 4, 2.0 * p, 0.0);
                gust(t, 18.0 * p, 1.4);
            }

            // ===== the card trick =====
            for (int k = 0; k < JesterLayouts.CARD_T.length; k++) {
                // Each card k has its own sweep at CARD_T[k]; pitch climbs 0.08 per card, so card
                // 0 plays at 0.6 and card 3 at 0.84.
                if (this.age == JesterLayouts.CARD_T[k]) {
                    cue(lid.add(0.0, 6.0 * p, 0.0), SoundEvents.PLAYER_ATTACK_SWEEP, 10.0f, 0.6f + 0.08f * k, true);
                }
                // Cards land 14 ticks after their sweep, with seven pops per card along the
                // positions cardLand gives for i 0 to 6.
                if (this.age == JesterLayouts.CARD_T[k] + 14) {
                    for (int i = 0; i < 7; i++) {
                        pop(JesterLayouts.cardLand(t, this.heading, p, k, i), 2.6, 18.0f, 5.0);
                    }
                    // Slot 3 of the seven is used as the sound anchor, the middle one.
                    Vec3 mid = onGround(JesterLayouts.cardLand(t, this.heading, p, k, 3));
                    cue(mid, AstralSounds.HEAVY_BLAST, 20.0f, 0.9f + 0.1f * k, true);
                    // The firework layer is non-key, so if another card lands on the same tick it
                    // may be cut by the per-tick cap while the heavy blasts still play.
                    cue(mid, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, 16.0f, 0.8f, false);
                }
            }

            // ===== balloon pop =====
            if (this.age == 184) {
                cue(lid, AstralSounds.JOKER_LAUGH, 20.0f, 1.08f, true);
            }
            // Each of the 16 balloons bursts at its own age from balloonPop; its position is read
            // at that same age, so a drifting layout is caught where it is at the burst.
            for (int i = 0; i < 16; i++) {
                if (this.age == JesterLayouts.balloonPop(i)) {
                    Vec3 b = JesterLayouts.balloon(t, p, i, this.age);
                    particles(ParticleTypes.FIREWORK, b, 40, 1.5 * p, 0.3);
                    particles(ParticleTypes.EXPLOSION, b, 2, 1.0 * p, 0.0);
                    hurtSphere(b, 6.0 * p, 16.0f, 1.4, true);
                    pop(b, 3.2, 18.0f, 6.0);
                    // Only balloons 0, 3, 6, 9, 12 and 15 make a sound, alternating explode and
                    // rocket blast as i / 3 goes 0, 1, 2 and so on.
                    if (i % 3 == 0) {
                        cue(b, (i / 3) % 2 == 0 ? SoundEvents.GENERIC_EXPLODE.value()
                                : SoundEvents.FIREWORK_ROCKET_LARGE_BLAST,
                                12.0f, vary(0.85f, 0.25f), false);
                    }
                }
            }

            // ===== the soldiers =====
            if (this.age == 242) {
                cue(lid, SoundEvents.LEVER_CLICK, 10.0f, 0.6f, true);
            }
            // Armor clicks land on ages 248, 258 and onward to 298, six in all.
            if (this.age >= 248 && this.age < 300 && (this.age - 248) % 10 == 0) {
                cue(t, SoundEvents.ARMOR_STAND_HIT, 10.0f, vary(1.5f, 0.3f), false);
            }
            if (this.age == 290) {
                cue(t, SoundEvents.TNT_PRIMED, 12.0f, 0.8f, false);
            }
            for (int i = 0; i < 10; i++) {
                int boom = JesterLayouts.soldierBoom(i);
                // The soldier's position is computed on every call even when it is not his boom
                // tick, because soldierOut depends on age.
                Vec3 at = t.add(JesterLayouts.soldierDir(i).scale(JesterLayouts.soldierOut(p, i, this.age)));
                if (this.age == boom) {
                    pop(at, 3.6, 26.0f, 7.0);
                    // Only the last soldier's sound is key; even soldiers get a random-pitched
                    // non-key explosion and odd ones before 9 stay silent.
                    if (i == 9) {
                        cue(at, AstralSounds.HEAVY_BLAST, 20.0f, 0.8f, true); // last soldier: biggest bang
                    } else if (i % 2 == 0) {
                        cue(at, SoundEvents.GENERIC_EXPLODE.value(), 14.0f, vary(0.8f, 0.2f), false);
                    }
                }
            }

            // ===== gas and fireworks =====
            if (this.age == 302) {
                cue(lid, AstralSounds.JOKER_LAUGH, 18.0f, 0.92f, true);
            }
            if (this.age == 324) {
                cue(lid, AstralSounds.JOKER_GAS, 20.0f, 1.0f, true);
            }
            if (this.age == 394) {
                cue(lid, AstralSounds.JOKER_GAS, 14.0f, 0.85f, false);
            }
            // Gas pulses fall on ages 330, 340 and onward to 400, eight pulses. The radius grows
            // then caps: at 330 it is 28 * 0.45 = 12.6 * p, at 340 it is 19.6 * p, and from 352 on
            // the factor reaches 1 and it stays at 28 * p; height is fixed at 10 * p.
            if (this.age >= 324 && this.age < 410 && this.age % 10 == 0) {
                double gr = 28.0 * p * Math.min(1.0, 0.3 + (this.age - 324) / 40.0);
                for (Entity e : this.level.<Entity>getEntities((Entity) null,
                        new AABB(t, t).inflate(gr, 10.0 * p, gr), Entity::isAlive)) {
                    if (!immune(e) && e instanceof LivingEntity living) {
                        living.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 160, 0));
                        living.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 80, 2));
                        // Each pulse re-applies the effects and a small hit, so anyone staying
                        // inside is hurt up to eight times.
                        harm(living, source(), 1.5f);
                    }
                }
                particles(ParticleTypes.CLOUD, t.add(0.0, 2.0, 0.0), 40, gr * 0.5, 0.02);
            }
            // Rockets launch every 4 ticks from 334 to 386 and burst 16 ticks later, from 350 to
            // 402, overlapping the gas.
            for (int k = 0; k < 14; k++) {
                int launch = 334 + k * 4;
                Vec3 base = onGround(JesterLayouts.fireworkBase(t, p, k));
                if (this.age == launch) {
                    if (k % 3 == 0) {
                        cue(base, SoundEvents.FIREWORK_ROCKET_LAUNCH, 12.0f, vary(0.9f, 0.2f), false);
                    }
                    particles(ParticleTypes.FIREWORK, base.add(0.0, 1.0, 0.0), 10, 0.4, 0.05);
                }
                if (this.age == launch + 16) {
                    // The burst point is raised or lowered by the launch base's ground height
                    // minus the target's, so bursts follow the terrain under each rocket.
                    Vec3 b = JesterLayouts.fireworkBurst(t, p, k).add(0.0, base.y - t.y, 0.0);
                    if (k % 2 == 0) {
                        cue(b, k % 4 == 0 ? SoundEvents.FIREWORK_ROCKET_LARGE_BLAST_FAR
                                : SoundEvents.FIREWORK_ROCKET_TWINKLE_FAR, 20.0f, vary(0.85f, 0.2f), false);
                    }
                    particles(ParticleTypes.FIREWORK, b, 90, 3.0 * p, 0.35);
                    hurtSphere(b, 7.0 * p, 10.0f, 1.0, true);
                }
            }

            // ===== joker in the deck + card storm =====
            if (this.age == 436) {
                cue(lid, AstralSounds.JOKER_DECK, 20.0f, 1.0f, true);
            }
            if (this.age == 458) {
                Vec3 b = JesterLayouts.deckBurst(t, this.heading, p);
                particles(ParticleTypes.FIREWORK, b, 200, 6.0 * p, 0.5);
                particles(ParticleTypes.EXPLOSION, b, 3, 2.0 * p, 0.0);
                cue(b, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST_FAR, 24.0f, 0.7f, true);
            }
            if (this.age == 462) {
                cue(lid, AstralSounds.JOKER_LAUGH, 18.0f, 1.15f, true);
            }
            // Each of the 48 cards hits at the age stormHit gives; positions come from stormLand
            // and are grounded inside pop.
            for (int i = 0; i < 48; i++) {
                if (this.age == JesterLayouts.stormHit(i)) {
                    Vec3 at = JesterLayouts.stormLand(t, p, i);
                    pop(at, 2.2, 14.0f, 5.0);
                    particles(ParticleTypes.FIREWORK, onGround(at).add(0.0, 3.0, 0.0), 30, 2.0 * p, 0.35);
                    // Sound goes to every other card: multiples of 4 alternate rocket blast and
                    // explosion, cards at 2 mod 4 twinkle, odd cards stay silent to spare the cue
                    // budget.
                    if (i % 4 == 0) {
                        cue(onGround(at), (i / 4) % 2 == 0 ? SoundEvents.FIREWORK_ROCKET_LARGE_BLAST
                                : SoundEvents.GENERIC_EXPLODE.value(), 14.0f, vary(0.85f, 0.25f), false);
                    } else if (i % 4 == 2) {
                        cue(onGround(at), SoundEvents.FIREWORK_ROCKET_TWINKLE, 10.0f, vary(0.9f, 0.2f), false);
                    }
                }
            }

            // ===== the fair (532–688) =====
            if (this.age >= 532 && this.age <= 688) {
                fair(p, lid);
            }

            // ===== finale + ship =====
            finale(p, lid);
        }

        /**
         * Ride positions are recomputed on every call from target, heading and p, so grounding
         * reflects terrain already reshaped by earlier jobs.
         */
        private void fair(double p, Vec3 lid) {
            Vec3 wheelG = onGround(JesterLayouts.wheelBase(this.target, this.heading, p));
            Vec3 carouselG = onGround(JesterLayouts.carousel(this.target, this.heading, p));
            if (this.age == 532) {
                cue(this.target, AstralSounds.VR_RISE, 20.0f, 0.8f, true);
                cue(lid, AstralSounds.JOKER_FAIR, 22.0f, 1.0f, true);
            }
            // Smoke rises on every fourth tick from 536 to 568; gusts at both rides fire only on
            // 540, 552 and 564.
            if (this.age > 532 && this.age < 572 && this.age % 4 == 0) {
                particles(ParticleTypes.CAMPFIRE_COSY_SMOKE, wheelG.add(0.0, 0.5, 0.0), 6, 7.199999999999999 * p, 0.02);
                particles(ParticleTypes.CAMPFIRE_COSY_SMOKE, carouselG.add(0.0, 0.5, 0.0), 6, 8.0 * 0.8 * p, 0.02);
                if (this.age % 12 == 0) {
                    gust(wheelG, 12.0 * p, 0.8);
                    gust(carouselG, 11.2 * p, 0.8);
                }
            }
            if (this.age == 586) {
                cue(lid, AstralSounds.JOKER_FAIR, 16.0f, 0.9f, true);
            }
            if (this.age == 604) {
                cue(lid, SoundEvents.LEVER_CLICK, 14.0f, 1.4f, true);
            }

            // carousel blows (610)
            if (this.age == 610) {
                // Seeds offset by 3, 4 and 5 keep the carousel, wheel and bomb ruins distinct for
                // one strike seed.
                for (TerrainJobs.Job j : HavocJobs.ruin(this.level, carouselG, 11.0 * p, 8.0 * p,
                        26.0 * p, 31.2 * p, 20.0 * p, 5, lumps(30), this.seed + 3, 16)) {
                    job(j);
                }
                hurtSphere(carouselG.add(0.0, 2.0, 0.0), 26.0 * p, 80.0f, 3.0, true);
                burn(carouselG, 11.200000000000001 * p, 6);
                particles(ParticleTypes.EXPLOSION_EMITTER, carouselG.add(0.0, 2.0, 0.0), 3, 4.0 * 0.8 * p, 0.0);
                particles(ParticleTypes.FIREWORK, carouselG.add(0.0, 4.0, 0.0), 160, 4.8 * p, 0.5);
                particles(ParticleTypes.LARGE_SMOKE, carouselG.add(0.0, 4.0, 0.0), 60, 4.8 * p, 0.1);
                cue(carouselG, AstralSounds.HEAVY_BLAST, 26.0f, 0.8f, true);
                cue(carouselG, SoundEvents.GENERIC_EXPLODE.value(), 22.0f, 0.6f, true);
            }
            if (this.age == 615) {
                cue(lid, AstralSounds.JOKER_LAUGH, 22.0f, 0.95f, true);
            }
            // carousel horses land
            for (int i = 0; i < 8; i++) {
                // Eight horses land on their own horseLand ages; only horses 0, 3 and 6 play a
                // sound.
                if (this.age == JesterLayouts.horseLand(i)) {
                    Vec3 at = JesterLayouts.horseAt(this.target, this.heading, p, i, 1.0);
                    pop(at, 3.0, 22.0f, 6.0);
                    if (i % 3 == 0) {
                        cue(onGround(at), SoundEvents.GENERIC_EXPLODE.value(), 14.0f, vary(0.8f, 0.2f), false);
                    }
                }
            }
            // wheel legs blown (632, 635)
            if (this.age == 632 || this.age == 635) {
                // At 632 the blast sits forward and to one side of the wheel base, at 635 at the
                // mirror point behind and to the other side; the sound plays at the leg point
                // without the side offset.
                Vec3 side = Layouts.side(this.heading);
                Vec3 leg = wheelG.add(this.heading.scale(p * (this.age == 632 ? 3.5 : -3.5)));
                pop(leg.add(side.scale(p * (this.age == 632 ? 4.0 : -4.0))), 3.4, 24.0f, 7.0);
                cue(leg, SoundEvents.GENERIC_EXPLODE.value(), 18.0f, this.age == 632 ? 0.75f : 0.65f, true);
            }
            if (this.age == 634) {
                cue(wheelG, AstralSounds.JOKER_WHEEL, 24.0f, 1.0f, true);
            }
            // wheel rolls: burn line + periodic sweep damage (638–682)
            if (this.age == 638) {
                // The burn line spans from the axle position at 638 to where it will be at 682,
                // covering the whole roll path in one job.
                Vec3 a = onGround(JesterLayouts.wheelAxle(this.target, this.heading, p, 638));
                Vec3 b = onGround(JesterLayouts.wheelAxle(this.target, this.heading, p, 682));
                job(new TerrainJobs.BurnLine(a, b, 6.0 * p,
                        (int) Math.round(4.0 * Math.max(1.0, p)), 44));
            }
            // Sweep damage every other tick from 638 to 682, 23 hits, centred 6 * p above the
            // rolling axle.
            if (this.age >= 638 && this.age <= 682 && this.age % 2 == 0) {
                Vec3 g = onGround(JesterLayouts.wheelAxle(this.target, this.heading, p, this.age));
                hurtSphere(g.add(0.0, 6.0 * p, 0.0), 10.8 * p, 24.0f, 2.4, true);
                particles(ParticleTypes.CAMPFIRE_COSY_SMOKE, g.add(0.0, 0.5, 0.0), 4, 2.0 * p, 0.03);
                particles(ParticleTypes.CRIT, g.add(0.0, 1.0, 0.0), 6, 2.0 * p, 0.2);
            }
            if (this.age == 664) {
                cue(onGround(JesterLayouts.wheelAxle(this.target, this.heading, p, this.age)),
                        AstralSounds.JOKER_WHEEL, 20.0f, 0.85f, false);
            }
            // wheel blows (688)
            if (this.age == 688) {
                // The wheel blast uses the axle's final position at 688, the same end point as the
                // burn line.
                Vec3 axle = onGround(JesterLayouts.wheelAxle(this.target, this.heading, p, 688));
                for (TerrainJobs.Job j : HavocJobs.ruin(this.level, axle, 12.0 * p, 9.0 * p,
                        28.0 * p, 33.6 * p, 22.0 * p, 6, lumps(36), this.seed + 4, 18)) {
                    job(j);
                }
                hurtSphere(axle.add(0.0, 2.0, 0.0), 28.0 * p, 90.0f, 3.2, true);
                burn(axle, 16.0 * 0.8 * p, 6);
                particles(ParticleTypes.EXPLOSION_EMITTER, axle.add(0.0, 2.0, 0.0), 4, 4.800000000000001 * p, 0.0);
                particles(ParticleTypes.FIREWORK, axle.add(0.0, 6.0, 0.0), 200, 8.399999999999999 * p, 0.5);
                particles(ParticleTypes.LARGE_SMOKE, axle.add(0.0, 4.0, 0.0), 80, 7.199999999999999 * p, 0.1);
                cue(axle, AstralSounds.HEAVY_BLAST, 28.0f, 0.7f, true);
                cue(axle, SoundEvents.GENERIC_EXPLODE.value(), 24.0f, 0.5f, true);
            }
        }

        /**
         * Called on every tick; each block below is gated by its own age test, so it does nothing
         * before 694.
         */
        private void finale(double p, Vec3 lid) {
            // ===== bomb drop (694–806) =====
            if (this.age == 694) {
                cue(this.target.add(0.0, 56.0 * p, 0.0), AstralSounds.PLANE_DRONE, 24.0f, 0.75f, true);
            }
            if (this.age == 736) {
                cue(this.target.add(0.0, 56.0 * p, 0.0), SoundEvents.CHAIN_PLACE, 16.0f, 0.6f, true);
                cue(this.target.add(0.0, 56.0 * p, 0.0), SoundEvents.TNT_PRIMED, 16.0f, 0.7f, true);
            }
            // fuse sparks on the falling bomb
            if (this.age >= 736 && this.age < 806 && this.age % 4 == 0) {
                // Fuse height is 7 + drop + 10, scaled by p above the target, so bombDrop's value
                // drives the sparks down as age rises; sparks fall on ages 736 to 804 in steps of
                // 4.
                double drop = JesterLayouts.bombDrop(this.age);
                Vec3 fuse = new Vec3(this.target.x, this.target.y + (7.0 + drop + 10.0) * p, this.target.z);
                particles(ParticleTypes.FLAME, fuse, 6, 0.3 * p, 0.02);
                particles(ParticleTypes.LARGE_SMOKE, fuse.add(0.0, 0.5, 0.0), 2, 0.2 * p, 0.01);
            }
            if (this.age == 748) {
                cue(lid, AstralSounds.JOKER_LAUGH, 24.0f, 0.8f, true);
            }

            // ===== bomb impact (772–806) =====
            if (this.age == 772) {
                cue(lid, SoundEvents.PLAYER_ATTACK_SWEEP, 12.0f, 0.6f, true);
            }
            if (this.age == 780) {
                cue(lid.add(0.0, 10.0 * p, 0.0), SoundEvents.CHAIN_PLACE, 14.0f, 0.8f, true);
            }
            if (this.age == 786) {
                cue(this.target, SoundEvents.WOODEN_TRAPDOOR_CLOSE, 16.0f, 0.5f, true);
            }
            if (this.age == 794) {
                cue(lid, SoundEvents.ANVIL_LAND, 16.0f, 0.5f, true);
                cue(lid, SoundEvents.TNT_PRIMED, 16.0f, 0.6f, true);
            }
            // The main bomb: the largest ruin, damage and burn of the strike, centred on the
            // grounded target.
            if (this.age == 806) {
                Vec3 g = onGround(this.target);
                double r = 42.0 * p;
                for (TerrainJobs.Job j : HavocJobs.ruin(this.level, g, r, 36.0 * p,
                        110.0 * p, 132.0 * p, 86.0 * p, 11, lumps(150), this.seed + 5, 50)) {
                    job(j);
                }
                hurtSphere(g.add(0.0, 2.0, 0.0), 110.0 * p, 280.0f, 7.0, true);
                burn(g, 99.0 * p, 10);
                cue(g, AstralSounds.JOKER_FINALE, 32.0f, 1.0f, true);
                cue(g, SoundEvents.GENERIC_EXPLODE.value(), 32.0f, 0.5f, true);
                particles(ParticleTypes.EXPLOSION_EMITTER, g, 18, r * 0.6, 0.0);
                particles(ParticleTypes.FIREWORK, g.add(0.0, 6.0, 0.0), 500, r * 0.8, 0.7);
                particles(ParticleTypes.LAVA, g, 80, r * 0.6, 0.0);
                particles(ParticleTypes.LARGE_SMOKE, g.add(0.0, 6.0, 0.0), 200, r * 0.8, 0.15);
            }

            // ===== ring blasts (816–830) =====
            for (int k = 0; k < 8; k++) {
                // Eight ring blasts go off two ticks apart, 816 to 830, each with its own pit seed
                // from seed + 900 + k.
                if (this.age == 816 + k * 2) {
                    Vec3 g = onGround(JesterLayouts.ringBlast(this.target, p, k));
                    for (TerrainJobs.Job j : HavocJobs.pit(this.level, g, 8.0 * p, 8.0 * 0.8 * p,
                            19.2 * p, lumps(8), this.seed + 900 + k)) {
                        job(j);
                    }
                    hurtSphere(g.add(0.0, 1.0, 0.0), 19.2 * p, 60.0f, 2.6, true);
                    burn(g, 9.0 * p, 6);
                    particles(ParticleTypes.EXPLOSION_EMITTER, g.add(0.0, 1.0, 0.0), 1, 1.0, 0.0);
                    particles(ParticleTypes.FIREWORK, g.add(0.0, 3.0, 0.0), 60, 5.0 * p * 0.6, 0.4);
                    // Only even rings sound, alternating heavy blast and explosion; ring 0 alone
                    // is key, so later rings may yield to the per-tick cap.
                    if (k % 2 == 0) {
                        cue(g, k % 4 == 0 ? AstralSounds.HEAVY_BLAST : SoundEvents.GENERIC_EXPLODE.value(),
                                22.0f, vary(0.75f, 0.15f), k == 0);
                    }
                }
            }
            // aftershock pressure between rings
            if (this.age > 806 && this.age < 846 && this.age % 6 == 0) {
                Vec3 g = onGround(this.target);
                hurtSphere(g, 42.0 * p * 1.3, 36.0f, 1.5, true);
                particles(ParticleTypes.FIREWORK, g.add(0.0, 10.0 + (this.age - 806) * 0.6, 0.0),
                        60, 26.0 * p * 0.6, 0.3);
            }

            // ===== HAHA letters =====
            if (this.age == 836) {
                cue(onGround(this.target), AstralSounds.JOKER_HAHA, 32.0f, 1.0f, true);
            }
            // Letters with no rows are skipped, so blank entries act as spacing without any
            // effects.
            for (int l = 0; l < JesterLayouts.LETTERS.length; l++) {
                if (JesterLayouts.LETTERS[l].length == 0) {
                    continue;
                }
                // Cell (2, 2) is the centre of the 5 by 5 grid and anchors both the ground spark
                // and the end-rod flash.
                Vec3 mid = JesterLayouts.hahaPixel(this.target, this.heading, p, l, 2, 2);
                Vec3 base = onGround(new Vec3(mid.x, this.target.y, mid.z));
                // Each letter sparks on the ground 6 ticks after the one before, starting at 836.
                if (this.age == 836 + l * 6) {
                    particles(ParticleTypes.FIREWORK, base.add(0.0, 1.0, 0.0), 20, 0.6, 0.1);
                }
                if (this.age == JesterLayouts.letterBurst(l)) {
                    for (int ry = 0; ry < 5; ry++) {
                        for (int cx = 0; cx < 5; cx++) {
                            // Every non-empty letter must have 5 rows of at least 5 characters; an
                            // X marks a lit cell drawn at its hahaPixel position.
                            if (JesterLayouts.LETTERS[l][ry].charAt(cx) == 'X') {
                                particles(ParticleTypes.FIREWORK,
                                        JesterLayouts.hahaPixel(this.target, this.heading, p, l, cx, ry),
                                        4, 0.4 * p, 0.02);
                            }
                        }
                    }
                    particles(ParticleTypes.END_ROD, mid, 30, 4.0 * p, 0.05);
                }
            }

            // ===== the ship arrives (880–904) =====
            if (this.age == 880) {
                // Both ship sounds play at the ship's layout position for that age.
                cue(JesterLayouts.ship(this.target, this.heading, p, this.age), AstralSounds.JOKER_LAUGH, 32.0f, 0.9f, true);
            }
            if (this.age == 904) {
                cue(JesterLayouts.ship(this.target, this.heading, p, this.age), AstralSounds.PLANE_DRONE, 24.0f, 0.8f, true);
            }
        }

        /**
         * Scales with the square of power and is capped at twelve times base. Example: base 30 at
         * power 1 gives 30, at power 4 it would be 480 but is capped at 360, and at power 0.5 it
         * rounds 7.5 to 8.
         */
        private int lumps(int base) {
            return (int) Math.min(base * 12, Math.round(base * this.power * this.power));
        }

        /**
         * Box query first, then a strict distance test, so only living, non-immune entities inside
         * the sphere are set alight.
         */
        private void burn(Vec3 center, double radius, int seconds) {
            for (Entity e : this.level.<Entity>getEntities((Entity) null,
                    new AABB(center, center).inflate(radius), Entity::isAlive)) {
                if (immune(e) || !(e instanceof LivingEntity living)) {
                    continue;
                }
                if (living.position().distanceTo(center) < radius) {
                    living.igniteForSeconds(seconds);
                }
            }
        }
    }
}
