/*
 * Plays a timed cinematic strike. A tilted, spinning voxel star high above the target pulses,
 * quakes, bursts and fires a two-ended beam along the star-to-Earth axis, then the scene drops to
 * the ground, where the same beam lands, blasts the site and leaves glass and radiation that cool
 * until END. The constructor builds every fixed frame, seeded sky point and ground cell up front,
 * so the per-frame methods only read them. onTick fires flashes, shakes and sounds at fixed ticks,
 * caption and camera pick a stage by time window, and render picks the space or ground scene from
 * the camera height. Within a frame, crust() must run before pulsar() because it writes the spin
 * axes in ax that the vents read, and survey() must run before glass() and radiation() read
 * cornerY.
 */
package com.obbevio.astral.client.fx;

import com.obbevio.astral.AstralSounds;
import com.obbevio.astral.CosmicLayouts;
import com.obbevio.astral.GammaLayouts;
import com.obbevio.astral.MultiverseLayouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.Quality;
import com.obbevio.astral.client.StrikeFx;

import java.util.Arrays;
import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

/**
 * Gamma Burst: a pulsar high above the target spins, quakes and bursts, its
 * beam crosses to Earth and lands, and the ground cools from glass to green.
 */
public class GammaFx extends StrikeFx {

    /**
     * Height above the target of the point the space scene is built around; star and earth are
     * offset from target + SPACE, and render only shows that scene once the camera is over
     * target.y + 1680.
     */
    private static final double SPACE = 2800;
    /**
     * Timeline in ticks shared by onTick, caption, camera and render: space shots start at ENTER,
     * the crust trembles from QUAKE, splits at BURST, the scene leaves space at EXIT, lands at
     * IMPACT, and the ground beam is cut at BEAM_END.
     */
    private static final int ENTER = 24;
    private static final int QUAKE = 112;
    private static final int BURST = 150;
    private static final int EXIT = 198;
    private static final int IMPACT = 210;
    private static final int BEAM_END = 258;
    /**
     * Last tick of the scene; night() fades out over END-62..END-4 and glass() over
     * END-46..END+10.
     */
    private static final int END = 500;
    // camera shot boundaries
    private static final int CLOSE = 66;
    /**
     * CHASE starts the ride along the beam and the 29-tick window that chased() and head() ramp
     * over; LOW switches caption and camera to the final low orbit.
     */
    private static final int CHASE = 168;
    private static final int LOW = 372;
    /**
     * Star radius in blocks; crust cells, glows, jets, rings and fragment speeds are all given as
     * multiples of it.
     */
    private static final double RS = 9.0;
    /**
     * Angle between the spin axis and the pulse axis; lighthouse() also tilts the spin axis this
     * far from the aim direction, so the swept pulse axis passes through that direction once per
     * turn.
     */
    private static final double TILT = Math.toRadians(62.0);
    /**
     * Jet length in star radii; with RS = 9 the space jets reach 153 blocks.
     */
    private static final double JET = 17.0;
    // ticks after the burst until the crust has flown apart
    private static final float CRUST_GONE = 34f;

    // palette
    private static final int WHITE = 0xFFFFFF;
    private static final int ICE = 0xD8ECFF;
    private static final int SKYBLUE = 0x8FC2FF;
    private static final int AZURE = 0x5A96FF;
    private static final int DEEP = 0x2E5CE0;
    private static final int GAMMA = 0x7CFF6A;
    private static final int LIME = 0xB8FF8A;
    private static final int PALE = 0xE6FFD8;
    private static final int EMERALD = 0x2EE85A;
    private static final int TOXIC = 0x4CFF7A;
    /**
     * Deep sky tint that home() lays over the ground sky, scaled by night().
     */
    private static final int NIGHT = 0x02040C;

    /**
     * dh is the horizontal strike direction from dirH(), side is perpendicular to it via
     * CosmicLayouts.side, and light is the key light passed to rubble and ash boxes.
     */
    private final Vec3 dh, side, light;
    /**
     * aim is the unit vector from star to earth; lift and across complete a right-handed frame
     * around it for camera shots, the galaxy band and Earth's orientation.
     */
    private final Vec3 star, earth, aim, across, lift;    // approach frame
    /**
     * source is the star's apparent place in the ground sky; down is the unit beam direction from
     * it to the target.
     */
    private final Vec3 source, down;                      // landing frame
    /**
     * Three-vector spin frames filled by lighthouse(): far for the space star, near for the small
     * star in the ground sky; index 0 is the spin axis.
     */
    private final Vec3[] far = new Vec3[3];
    private final Vec3[] near = new Vec3[3];
    /**
     * Star-to-Earth distance; the beam tip in space sits at head(time) * way and the chase camera
     * at chased(time) * way.
     */
    private final double way;
    /**
     * Ticks before BURST on which GammaLayouts.pulse is true, cached so pulseGlow and the pulse
     * rings need not re-test every tick.
     */
    private final int[] pulses;
    /**
     * Set once earth() has been called before IMPACT, so render calls it at most once.
     */
    private boolean sampled;

    // tick at which the beam reaches Earth in space
    private static final float HIT = 192.07f;
    // crust cell kinds
    private static final byte CELL = 0;
    /**
     * Crust cell kinds from Crust.fill: LINE cells form a grid every third cell, CAP and RIM lie
     * near the pulse axis, CELL is the rest.
     */
    private static final byte LINE = 1;
    private static final byte CAP = 2;
    private static final byte RIM = 3;
    /**
     * Number of drift directions the crust is split into; each cell belongs to the nearest one.
     */
    private static final int PLATES = 18;
    /**
     * Number of vent slots chosen among the earliest-cracking crust cells.
     */
    private static final int VENTS = 14;

    /**
     * Everything built here is fixed for the effect's life; only the seed, target, dir and power
     * vary it.
     */
    public GammaFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.GAMMA_BURST, target, dir, seed, power, caster);
        this.dh = dirH();
        this.side = CosmicLayouts.side(dh);
        this.light = keyLight();
        // With dh of unit length, star sits 520 blocks behind and 46 above the space centre, and
        // earth 540 ahead and 44 below, so the beam runs mostly horizontally across the sky.
        Vec3 space = target.add(0, SPACE, 0);
        this.star = space.add(dh.scale(-520)).add(side.scale(70)).add(0, 46, 0);
        this.earth = space.add(dh.scale(540)).add(side.scale(-80)).add(0, -44, 0);
        this.way = earth.distanceTo(star);
        this.aim = earth.subtract(star).scale(1 / way);
        // lift is Draw.UP with the aim.y share of aim removed and normalised, leaving it
        // perpendicular to aim when UP is the unit y axis; across = aim × lift is then
        // perpendicular to both.
        this.lift = Draw.UP.subtract(this.aim.scale(this.aim.y)).normalize();
        this.across = this.aim.cross(lift);
        // Because lighthouse tilts the spin axis from aim, pole(far, 0) equals aim, so at sweep
        // angle zero the star's pulse axis points straight at Earth.
        lighthouse(this.aim, lift, far);
        // landing frame: source in the sky, beam direction down to the target
        this.source = GammaLayouts.source(target, dh, power);
        // Points from the sky source to the target; beam() and its rings travel along it.
        this.down = target.subtract(source).normalize();
        Vec3 flat = new Vec3(down.x, 0, down.z);
        // When down is almost vertical its horizontal part is near zero; that up hint would leave
        // the spin axis parallel to down and the second axis undefined, so dh is used instead.
        lighthouse(down, flat.lengthSqr() < 1.0E-6 ? dh : flat.normalize(), near);

        // pulse ticks before the burst
        int n = 0;
        int[] p = new int[64];
        // Stops at BURST or when 64 ticks are stored; copyOf trims the array to the n found.
        for (int age = 1; age < BURST && n < p.length; age++) {
            if (GammaLayouts.pulse(age)) p[n++] = age;
        }
        this.pulses = Arrays.copyOf(p, n);

        // far sky, Milky-Way band, gamma clouds — deterministic per seed
        Random rnd = new Random(seed * 31 + 5);
        // bandN is the normal of the galactic band plane, tilted half way toward across; bandB =
        // bandN × aim spans that plane together with aim.
        Vec3 bandN = lift.add(across.scale(0.5)).normalize();
        Vec3 bandB = bandN.cross(this.aim);
        // Each far star stores five floats: a unit direction, a size and a brightness; space()
        // places them at a fixed distance from the camera, so they act as a backdrop.
        for (int i = 0; i < FAR; i++) {
            double x, y, z;
            // Three of every five stars use a uniform y with a uniform angle, which spreads them
            // evenly over the sphere; the other two lie on the band's great circle, pushed off it
            // along bandN by a sum of two uniforms, giving a triangular spread within ±0.16.
            if (i % 5 < 3) {
                y = rnd.nextDouble() * 2 - 1;
                double a = rnd.nextDouble() * Math.PI * 2;
                double h = Math.sqrt(1 - y * y);
                x = Math.cos(a) * h;
                z = Math.sin(a) * h;
            } else {
                double a = rnd.nextDouble() * Math.PI * 2;
                double off = (rnd.nextDouble() + rnd.nextDouble() - 1) * 0.16;
                Vec3 v = this.aim.scale(Math.cos(a)).add(bandB.scale(Math.sin(a))).add(bandN.scale(off)).normalize();
                x = v.x;
                y = v.y;
                z = v.z;
            }
            // Squaring a uniform value pushes most sizes toward the low end of 0.55..2.05.
            double big = rnd.nextDouble();
            farSky[i * 5] = (float) x;
            farSky[i * 5 + 1] = (float) y;
            farSky[i * 5 + 2] = (float) z;
            farSky[i * 5 + 3] = (float) (0.55 + big * big * 1.5);
            farSky[i * 5 + 4] = 0.45f + 0.55f * rnd.nextFloat();
        }
        for (int i = 0; i < CLOUDS; i++) {
            // Clouds are evenly spaced round the band circle with up to 0.1 rad of jitter.
            double a = i * Math.PI * 2 / CLOUDS + rnd.nextDouble() * 0.1;
            Vec3 v = this.aim.scale(Math.cos(a)).add(bandB.scale(Math.sin(a)))
                    .add(bandN.scale((rnd.nextDouble() - 0.5) * 0.10)).normalize();
            clouds[i * 4] = (float) v.x;
            clouds[i * 4 + 1] = (float) v.y;
            clouds[i * 4 + 2] = (float) v.z;
            // Weight is 0.55..1.0 plus up to 0.36 for clouds within about 53° of aim; for example
            // a = 0 adds 0.9 * 0.4 = 0.36, and space() tints any cloud whose weight exceeds 1.0 a
            // warm colour.
            clouds[i * 4 + 3] = (float) (0.55 + rnd.nextDouble() * 0.45 + 0.9 * Math.max(0, Math.cos(a) - 0.6));
        }
        // scattered stars in a flat band along the galactic plane
        for (int i = 0; i < BAND; i++) {
            // Unlike farSky these are absolute world points around the space centre: ±430 along
            // aim, ±300 across the band and a triangular ±34 through it, so the chase camera flies
            // through them.
            double along = (rnd.nextDouble() * 2 - 1) * 430;
            double wide = (rnd.nextDouble() * 2 - 1) * 300;
            double thick = (rnd.nextDouble() + rnd.nextDouble() - 1) * 34;
            Vec3 v = space.add(this.aim.scale(along)).add(bandB.scale(wide)).add(bandN.scale(thick));
            band[i * 4] = v.x;
            band[i * 4 + 1] = v.y;
            band[i * 4 + 2] = v.z;
            // Product of two uniforms skews sizes toward 0.3 within 0.3..1.6.
            band[i * 4 + 3] = 0.3 + rnd.nextDouble() * rnd.nextDouble() * 1.3;
        }

        // surface grid for the glass and radiation sheets
        this.cell = Math.max(2, Math.round(3f * power));
        // half is the number of cells from centre to edge needed to cover the 84 * power reach; at
        // power 1, cell = 3 and half = 28, a 56 by 56 grid spanning 168 blocks.
        this.half = (int) Math.ceil(84.0 * power / cell);
        int w = half * 2;
        this.baseX = (int) Math.floor(target.x);
        this.baseZ = (int) Math.floor(target.z);
        // Per-cell arrays are w * w, row-major at j * w + i; cornerY holds the (w + 1)² shared
        // cell corners and starts at target.y until survey() samples the ground.
        this.cellKind = new byte[w * w];
        this.cellFar = new float[w * w];
        this.cellPhase = new float[w * w];
        this.cornerY = new float[(w + 1) * (w + 1)];
        Arrays.fill(cornerY, (float) target.y);
        double reach = 84.0 * power;
        for (int j = 0; j < w; j++) {
            for (int i = 0; i < w; i++) {
                // Cell centre in world blocks; dd is its horizontal distance from the floored
                // target, later used as the time the ground front needs to reach it.
                int x = baseX + (i - half) * cell + cell / 2;
                int z = baseZ + (j - half) * cell + cell / 2;
                double dd = Math.sqrt((double) (x - baseX) * (x - baseX) + (double) (z - baseZ) * (z - baseZ));
                int k = j * w + i;
                this.cellFar[k] = (float) dd;
                // Seeded per-cell phase scaled by 2π, so each cell's tone and flicker run out of
                // step with its neighbours.
                this.cellPhase[k] = (float) (MultiverseLayouts.hash(seed, 220, k) * Math.PI * 2);
                // Cells beyond the reach are NONE and never drawn; inside it GammaLayouts decides
                // between BURNT, TINTED and CLEAR per seed and position.
                if (dd > reach) cellKind[k] = NONE;
                else if (!GammaLayouts.glassed(seed, x, z, dd, power)) cellKind[k] = BURNT;
                else cellKind[k] = GammaLayouts.tinted(seed, x, z, dd, power) ? TINTED : CLEAR;
            }
        }
    }

    /**
     * Builds an orthonormal frame: out[0] is the spin axis, TILT away from `to` toward `up`;
     * out[1] is the part of `to` perpendicular to it; out[2] = spin × e1. `to` is then
     * spin·cos(TILT) + e1·sin(TILT), which is what makes pole(out, 0) return `to`.
     */
    private static void lighthouse(Vec3 to, Vec3 up, Vec3[] out) {
        Vec3 spin = to.scale(Math.cos(TILT)).add(up.scale(Math.sin(TILT))).normalize();
        Vec3 e1 = to.subtract(spin.scale(to.dot(spin))).normalize();
        out[0] = spin;
        out[1] = e1;
        out[2] = spin.cross(e1);
    }

    /**
     * Returns the unit pulse axis at sweep angle theta, on a cone of half-angle TILT around f[0];
     * at theta = 0 the terms reduce to f[0]·cos(TILT) + f[1]·sin(TILT), the original `to` of
     * lighthouse().
     */
    private static Vec3 pole(Vec3[] f, double theta) {
        double c = Math.cos(theta) * Math.sin(TILT);
        double s = Math.sin(theta) * Math.sin(TILT);
        double k = Math.cos(TILT);
        return new Vec3(f[0].x * k + f[1].x * c + f[2].x * s,
                f[0].y * k + f[1].y * c + f[2].y * s,
                f[0].z * k + f[1].z * c + f[2].z * s);
    }

    /**
     * Seeded hash; the key picks an independent stream, e.g. 250–252 for burst fragments and
     * 210–215 for ejecta and streamers.
     */
    private double hash(int key, int index) {
        return MultiverseLayouts.hash(seed, key, index);
    }

    /**
     * Takes the strongest of the pulses in the last 9 ticks rather than a sum, so overlap never
     * exceeds 1; a pulse 2.4 ticks old gives e⁻¹ ≈ 0.37 and one 8 ticks old about 0.04.
     */
    private float pulseGlow(float time) {
        float g = 0;
        for (int p : pulses) {
            float t = time - p;
            if (t >= 0 && t < 9) g = Math.max(g, (float) Math.exp(-t / 2.4));
        }
        return g;
    }

    // beam-cinematic travel fraction along the approach axis
    private static float chased(float time) {
        // Squared ease-in on f, taking the chase camera from 0.1 of the way at f = 0 to 0.9 at f =
        // 1 over CHASE..CHASE+29.
        float f = ramp(time, CHASE, CHASE + 29);
        return 0.1f + 0.8f * f * f;
    }

    /**
     * Fraction of way the space beam tip has reached: 0 before BURST, then 0.2·x^1.5 up to 0.2 at
     * CHASE, then chased + 0.1 + 0.3f, which also starts at 0.2 so the two pieces join. It always
     * leads the chase camera by 0.1 + 0.3f; at f = 0.5 the camera is at 0.3 and the tip at 0.55.
     */
    private static float head(float time) {
        if (time <= BURST) return 0;
        if (time < CHASE) return 0.20f * (float) Math.pow((time - BURST) / (float) (CHASE - BURST), 1.5);
        return Math.min(1, chased(time) + 0.1f + 0.3f * ramp(time, CHASE, CHASE + 29));
    }

    private Vec3 starAt(float time) {
        // Outside the quake the star holds still; burst() uses the fixed star, so the blast centre
        // never shakes.
        if (time < QUAKE || time >= BURST) return star;
        double q = ramp(time, QUAKE, BURST);
        // Steady tremor grows with q to 0.315 blocks; each shock adds a damped cosine jolt for 10
        // ticks, starting at RS·(0.12 + 0.04k), e.g. 1.08 blocks for the first.
        double tremor = 0.90 * 0.35 * q;
        double x = Math.sin(time * 5.3) * tremor;
        double y = Math.sin(time * 6.7 + 1) * tremor;
        double z = Math.sin(time * 4.1 + 2) * tremor;
        for (int k = 0; k < GammaLayouts.SHOCKS.length; k++) {
            float t = time - GammaLayouts.SHOCKS[k];
            if (t < 0 || t > 10) continue;
            double jolt = RS * (0.12 + 0.04 * k) * Math.exp(-t / 2.6) * Math.cos(t * 2.4);
            x += Math.cos(k * 2.4) * jolt;
            y += Math.sin(k * 1.7) * 0.6 * jolt;
            z += Math.sin(k * 2.4) * jolt;
        }
        return star.add(x, y, z);
    }

    private float night(float time) {
        // Fades the ground night sky in over ticks 0..16 and out over END-62..END-4.
        return smooth(ramp(time, 0, 16)) * (1 - smooth(ramp(time, END - 62, END - 4)));
    }

    private float zone(float time) {
        // Weight of the radiation afterglow: rises over IMPACT+6..IMPACT+40 (216..250) and falls
        // over BEAM_END+212..BEAM_END+267 (470..525).
        return smooth(ramp(time, IMPACT + 6, IMPACT + 40)) * (1 - smooth(ramp(time, BEAM_END + 212, BEAM_END + 267)));
    }

    @Override
    protected void onTick(int age) {
        // Space cues are only played on the cinematic path and only until EXIT; the ground cues
        // below run on both paths.
        if (cinematic && age < EXIT) {
            if (age == ENTER) {
                FxManager.flash(0.8f, WHITE, null);
                filmSound(SoundEvents.BEACON_ACTIVATE, 0.5f, 1);
                filmSound(AstralSounds.COSMIC_DRONE, 0.6f, 1);
            }
            if (GammaLayouts.pulse(age)) {
                // This local near, the fraction of the way to BURST, shadows the near frame field
                // inside this block; it raises the heartbeat's second argument from 0.8 toward 1.9
                // and brightens each pulse flash.
                float near = age / (float) BURST;
                // Pulses at or before ENTER get a heartbeat but no ice flash.
                if (age > ENTER) FxManager.flash(0.1f + 0.08f * near, ICE, null);
                filmSound(SoundEvents.WARDEN_HEARTBEAT, 0.8f + 1.1f * near, 1);
            }
            if (age == CLOSE) filmSound(SoundEvents.BEACON_AMBIENT, 0.6f, 1);
            if (age == QUAKE) {
                filmSound(SoundEvents.WARDEN_SONIC_CHARGE, 0.5f, 1);
                filmSound(AstralSounds.COSMIC_DRONE, 0.9f, 1);
            }
            // Each shock tick flashes and shakes harder with its index k; the first three flash
            // ICE and the later ones PALE.
            for (int k = 0; k < GammaLayouts.SHOCKS.length; k++) {
                if (age == GammaLayouts.SHOCKS[k]) {
                    FxManager.flash(0.2f + 0.07f * k, k < 3 ? ICE : PALE, null);
                    FxManager.shake(2.5f + 1.5f * k, null);
                    filmSound(SoundEvents.GENERIC_EXPLODE.value(), 0.35f + 0.06f * k, 0.5f + 0.08f * k);
                }
            }
            // Every third quake tick adds a shake rising from 0.6 to 3.0 as the quake builds.
            if (age > QUAKE && age < BURST && age % 3 == 0) {
                FxManager.shake(0.6f + 2.4f * ramp(age, QUAKE, BURST), null);
            }
            if (age == BURST) {
                FxManager.flash(1, PALE, null);
                FxManager.shake(16, null);
                filmShot();
                filmSound(AstralSounds.HEAVY_BLAST, 0.6f, 1);
                filmSound(SoundEvents.BEACON_POWER_SELECT, 0.5f, 1);
            }
            // Nine ticks of fading green flash follow the burst, from 0.63 at BURST+1 down to
            // 0.07.
            if (age > BURST && age < BURST + 10) {
                FxManager.flash(0.7f * (1 - (age - BURST) / 10.0f), GAMMA, null);
            }
            if (age == CHASE) filmSound(AstralSounds.COSMIC_DRONE, 1.5f, 1);
            // Every fifth chase tick shakes and hums harder as the ride nears EXIT.
            if (age > CHASE && age % 5 == 0) {
                FxManager.shake(1.2f + 2.0f * ramp(age, CHASE, EXIT), null);
                filmSound(SoundEvents.BEACON_AMBIENT, 0.8f + 1.1f * ramp(age, CHASE, EXIT), 0.8f);
            }
            // EXIT-6 is tick 192, the tick at which head() reaches 1 and the beam hits Earth in
            // space.
            if (age == EXIT - 6) {
                FxManager.flash(0.6f, PALE, null);
                filmSound(SoundEvents.WARDEN_SONIC_BOOM, 0.9f, 0.8f);
            }
        }
        // The non-cinematic path gets one small green flash at the target when the star bursts.
        if (!cinematic && age == BURST) {
            FxManager.flash(0.2f, GAMMA, target);
        }
        // The white flash at EXIT is cinematic only; filmSound is called on both paths.
        if (age == EXIT) {
            if (cinematic) FxManager.flash(1, WHITE, null);
            filmSound(SoundEvents.WARDEN_SONIC_CHARGE, 1.3f, 1);
        }
        if (age == IMPACT) {
            FxManager.flash(1, PALE, target);
            FxManager.shake(24, target);
            filmSound(AstralSounds.HEAVY_BLAST, 0.5f, 1);
        }
        // Thirteen ticks of fading green flash at the target follow the impact.
        if (age > IMPACT && age < IMPACT + 14) {
            FxManager.flash(0.85f * (1 - (age - IMPACT) / 14.0f), GAMMA, target);
        }
        // Steady shake every third tick while the beam stands on the target.
        if (age > IMPACT && age < BEAM_END && age % 3 == 0) {
            FxManager.shake(5.5f, target);
        }
        if (age == BEAM_END) {
            FxManager.flash(0.7f, PALE, target);
            FxManager.shake(13, target);
        }
        // After the beam is cut, the shake fades linearly from 3 over 40 ticks, every fourth tick.
        if (age > BEAM_END && age < BEAM_END + 40 && age % 4 == 0) {
            FxManager.shake(3f * (1 - ramp(age, BEAM_END, BEAM_END + 40)), target);
        }
    }

    @Override
    public String caption(float time) {
        // Stages match camera(): the impact caption holds for 56 ticks after IMPACT, then the
        // glass stage runs until LOW and the radiation stage to the end.
        if (time < ENTER) return "caption.astralordnance.locked";
        if (time < CLOSE) return "caption.astralordnance.gamma_burst_pulsar";
        if (time < QUAKE) return "caption.astralordnance.gamma_burst_spin";
        if (time < BURST) return "caption.astralordnance.gamma_burst_quake";
        if (time < EXIT) return "caption.astralordnance.gamma_burst_beam";
        if (time < IMPACT) return "caption.astralordnance.inbound";
        if (time < IMPACT + 56) return "caption.astralordnance.impact";
        if (time < LOW) return "caption.astralordnance.gamma_burst_glass";
        return "caption.astralordnance.gamma_burst_radiation";
    }

    @Override
    public CameraShot camera(float time) {
        // No shot is given for the first 6 ticks; after that filmBlend eases into the scripted
        // shots from tick 6 to 10.
        if (time < 6) return null;
        float blend = filmBlend(time, 6, 10, ENTER);
        // Ground shot behind and beside the target, looking from a point above the target toward
        // the sky source as the look blend goes 0.5 → 0.95.
        if (time < ENTER) {
            float f = ramp(time, 6, ENTER);
            Vec3 pos = clearOfGround(target.add(dh.scale(-90 * power)).add(side.scale(40 * power)).add(0, 6, 0), 3);
            return CameraShot.look(pos, Sky.lerp(target.add(0, 30 * power, 0),
                    source, 0.5 + 0.45 * smooth(f)), blend);
        }
        // Side dolly at the star: the camera closes from 215 to 165 blocks across and from 70 to
        // 50 behind along aim, looking just ahead of the star.
        if (time < CLOSE) {
            float f = ramp(time, ENTER, CLOSE);
            Vec3 pos = star.add(across.scale(215 - 50 * f)).add(lift.scale(40)).add(aim.scale(-70 + 20 * f));
            return CameraShot.look(pos, star.add(aim.scale(6)), blend);
        }
        // Orbit in the across/−aim plane, the angle swinging 0.95 → 0.15 rad and the radius
        // shrinking 62 → 44 blocks, a little above the star.
        if (time < QUAKE) {
            float f = ramp(time, CLOSE, QUAKE);
            double ang = 0.95 - 0.8 * f;
            double r = 62 - 18 * smooth(f);
            Vec3 pos = star.add(across.scale(Math.cos(ang) * r)).add(aim.scale(-Math.sin(ang) * r)).add(lift.scale(r * 0.22));
            return CameraShot.look(pos, star, blend);
        }
        // Close quake shot on the Earth side (+aim): radius 27 → 34, angle 0.45 → 0.85 rad, raised
        // 0.36r.
        if (time < BURST) {
            float f = ramp(time, QUAKE, BURST);
            double ang = 0.45 + 0.4 * f;
            double r = 27 + 7 * f;
            Vec3 pos = star.add(across.scale(Math.cos(ang) * r)).add(aim.scale(Math.sin(ang) * r)).add(lift.scale(r * 0.36));
            return CameraShot.look(pos, star, blend);
        }
        // After the burst the camera stands well off the beam and pans its look 55 → 85 blocks
        // down the beam.
        if (time < CHASE) {
            float f = ramp(time, BURST, CHASE);
            Vec3 pos = star.add(across.scale(120 + 14 * f)).add(lift.scale(40)).add(aim.scale(-105 - 10 * f));
            return CameraShot.look(pos, star.add(aim.scale(55 + 30 * f)), blend);
        }
        // Rides the beam at chased(time)·way, circling 27 blocks round it as the angle runs 0.25 →
        // 0.95 rad, and looks 320 blocks ahead; head() keeps the tip in front of this point.
        if (time < EXIT) {
            float f = ramp(time, CHASE, EXIT - 1);
            double along = chased(time) * way;
            double ang = 0.25 + 0.70 * f;
            Vec3 pos = star.add(aim.scale(along)).add(across.scale(Math.cos(ang) * 27)).add(lift.scale(Math.sin(ang) * 27));
            return CameraShot.look(pos, star.add(aim.scale(along + 320)), blend);
        }
        // Landing shot: the position blends between two ground spots over IMPACT-4..IMPACT+12, and
        // the look follows the descending head with the same source-to-target curve beam() draws,
        // so the visible head stays in frame.
        if (time < IMPACT + 56) {
            float land = smooth(ramp(time, IMPACT - 4, IMPACT + 12));
            Vec3 pos = Sky.lerp(target.add(dh.scale(-125 * power)).add(side.scale(78 * power)).add(0, 10 * power, 0),
                    target.add(dh.scale(-118 * power)).add(side.scale(62 * power)).add(0, 30 * power, 0), land);
            Vec3 headAt = Sky.lerp(source, target, Math.pow(ramp(time, EXIT, IMPACT), 1.3));
            Vec3 look = Sky.lerp(Sky.lerp(headAt, target, 0.45), target.add(0, 38 * power, 0), land);
            return CameraShot.look(clearOfGround(pos, 4), look, blend);
        }
        // High wide orbit, distance 150 → 170 and height 92 → 108 times power, swinging from −0.5
        // rad to straight behind the strike.
        if (time < LOW) {
            float f = ramp(time, IMPACT + 56, LOW);
            double ang = -0.5 + 0.5 * f;
            Vec3 away = dh.scale(-Math.cos(ang)).add(side.scale(Math.sin(ang)));
            Vec3 pos = target.add(away.scale((150 + 20 * f) * power)).add(0, (92 + 16 * f) * power, 0);
            return CameraShot.look(clearOfGround(pos, 8), target.add(0, 4 * power, 0), blend);
        }
        // Final low orbit at 74·power, 9·power up, angle 0.90 → 1.35 rad, looking just above the
        // site.
        float f = ramp(time, LOW, END);
        double ang = 0.90 + 0.45 * f;
        Vec3 away = dh.scale(-Math.cos(ang)).add(side.scale(Math.sin(ang)));
        Vec3 pos = target.add(away.scale(74 * power)).add(0, 9 * power, 0);
        return CameraShot.look(clearOfGround(pos, 4), target.add(0, 7 * power, 0), blend);
    }

    @Override
    public void render(Draw d, float time) {
        // The first frame before IMPACT calls earth() once; `sampled` keeps later frames from
        // repeating it.
        if (!sampled && time < IMPACT) {
            earth();
            sampled = true;
        }
        // The camera height alone picks the scene; the space shots sit near target.y + 2800, far
        // above the 1680 threshold.
        if (d.cam.y > target.y + 1680.0) space(d, time);
        else home(d, time);
    }

    /**
     * Linear blend per 8-bit channel with f clamped to 0..1, truncating; mix(0x000000, 0xFFFFFF,
     * 0.5) gives 0x7F7F7F.
     */
    private static int mix(int from, int to, float f) {
        f = f < 0 ? 0 : Math.min(1, f);
        int r = (int) (((from >> 16) & 0xFF) + (((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)) * f);
        int g = (int) (((from >> 8) & 0xFF) + (((to >> 8) & 0xFF) - ((from >> 8) & 0xFF)) * f);
        int bl = (int) ((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * f);
        return r << 16 | g << 8 | bl;
    }

    // shaded voxel — camera face lit, depth face silhouette-lit
    private static void cube(Draw d, double x, double y, double z, double size, int rgb, float alpha) {
        // Draws only the three faces of a cube of half-size `size` that face the camera, one per
        // axis, at alphas 1, 0.7 and 0.48, so depth reads without lighting.
        if (alpha < 0.01f || size <= 0) return;
        float r = ((rgb >> 16) & 0xFF) / 255f, g = ((rgb >> 8) & 0xFF) / 255f, b = (rgb & 0xFF) / 255f;
        double x0 = x - size, x1 = x + size, y0 = y - size, y1 = y + size, z0 = z - size, z1 = z + size;
        // For each axis the face on the camera's side is picked: top if the camera is above the
        // centre, bottom otherwise, and likewise for x and z.
        double fy = d.cam.y >= y ? y1 : y0, fx = d.cam.x >= x ? x1 : x0, fz = d.cam.z >= z ? z1 : z0;
        d.vertex(x0, fy, z0, r, g, b, alpha);
        d.vertex(x1, fy, z0, r, g, b, alpha);
        d.vertex(x1, fy, z1, r, g, b, alpha);
        d.vertex(x0, fy, z1, r, g, b, alpha);
        float s = alpha * 0.7f;
        d.vertex(fx, y0, z0, r, g, b, s);
        d.vertex(fx, y1, z0, r, g, b, s);
        d.vertex(fx, y1, z1, r, g, b, s);
        d.vertex(fx, y0, z1, r, g, b, s);
        s = alpha * 0.48f;
        d.vertex(x0, y0, fz, r, g, b, s);
        d.vertex(x1, y0, fz, r, g, b, s);
        d.vertex(x1, y1, fz, r, g, b, s);
        d.vertex(x0, y1, fz, r, g, b, s);
    }

    // horizontal square annulus (afterglow rings)
    private static void ringFlat(Draw d, double x, double y, double z, double rIn, double rOut, int rgb, float aIn, float aOut) {
        // Four trapezoids make the square ring; corner signs walk (1,1), (−1,1), (−1,−1), (1,−1)
        // as k goes 0..3, and j = (k+1)&3 is the next corner, so the last side wraps back to the
        // first.
        if ((aIn < 0.01f && aOut < 0.01f) || rOut <= 0) return;
        float r = ((rgb >> 16) & 0xFF) / 255f, g = ((rgb >> 8) & 0xFF) / 255f, b = (rgb & 0xFF) / 255f;
        for (int k = 0; k < 4; k++) {
            int j = (k + 1) & 3;
            double sx = k == 0 || k == 3 ? 1 : -1, sz = k < 2 ? 1 : -1;
            double tx = j == 0 || j == 3 ? 1 : -1, tz = j < 2 ? 1 : -1;
            d.vertex(x + sx * rIn, y, z + sz * rIn, r, g, b, aIn);
            d.vertex(x + sx * rOut, y, z + sz * rOut, r, g, b, aOut);
            d.vertex(x + tx * rOut, y, z + tz * rOut, r, g, b, aOut);
            d.vertex(x + tx * rIn, y, z + tz * rIn, r, g, b, aIn);
        }
    }

    // square tube between two points
    private static void prism(Draw d, Vec3 from, Vec3 to, double fromR, double toR, int rgb, float fromA, float toA) {
        // Square tube whose half-width tapers from fromR to toR and alpha from fromA to toA;
        // zero-length axes return before normalize, and near-invisible tubes are skipped.
        Vec3 axis = to.subtract(from);
        if (axis.lengthSqr() < 1.0E-8 || (fromA < 0.004f && toA < 0.004f)) return;
        Vec3[] uv = Draw.basis(axis.normalize());
        Vec3 u = uv[0], w = uv[1];
        float r = ((rgb >> 16) & 0xFF) / 255f, g = ((rgb >> 8) & 0xFF) / 255f, bl = (rgb & 0xFF) / 255f;
        // Same corner walk as ringFlat, in the plane of the two basis vectors perpendicular to the
        // axis.
        for (int k = 0; k < 4; k++) {
            int j = (k + 1) & 3;
            double s0 = k == 0 || k == 3 ? 1 : -1, t0 = k < 2 ? 1 : -1;
            double s1 = j == 0 || j == 3 ? 1 : -1, t1 = j < 2 ? 1 : -1;
            double x0 = u.x * s0 + w.x * t0, y0 = u.y * s0 + w.y * t0, z0 = u.z * s0 + w.z * t0;
            double x1 = u.x * s1 + w.x * t1, y1 = u.y * s1 + w.y * t1, z1 = u.z * s1 + w.z * t1;
            d.vertex(from.x + x0 * fromR, from.y + y0 * fromR, from.z + z0 * fromR, r, g, bl, fromA);
            d.vertex(from.x + x1 * fromR, from.y + y1 * fromR, from.z + z1 * fromR, r, g, bl, fromA);
            d.vertex(to.x + x1 * toR, to.y + y1 * toR, to.z + z1 * toR, r, g, bl, toA);
            d.vertex(to.x + x0 * toR, to.y + y0 * toR, to.z + z0 * toR, r, g, bl, toA);
        }
    }

    // concentric beam layers, from the outer green glow to the white core
    private static void gammaBeam(Draw d, Vec3 from, Vec3 to, double w, float alpha) {
        // Five nested tubes from the widest, faintest emerald glow (4.2w at 0.09) down to a white
        // core of width w at 0.95, all scaled by alpha.
        prism(d, from, to, w * 4.2, w * 4.2, EMERALD, 0.09f * alpha, 0.09f * alpha);
        prism(d, from, to, w * 2.8, w * 2.8, EMERALD, 0.20f * alpha, 0.20f * alpha);
        prism(d, from, to, w * 1.9, w * 1.9, GAMMA, 0.40f * alpha, 0.40f * alpha);
        prism(d, from, to, w * 1.35, w * 1.35, PALE, 0.60f * alpha, 0.60f * alpha);
        prism(d, from, to, w, w, WHITE, 0.95f * alpha, 0.95f * alpha);
    }

    // rings rolling down the beam
    private static void rings(Draw d, Vec3 origin, Vec3 axis, double len, double r, float time, double speed, double gap, float alpha) {
        // No rings when the segment is shorter than half a gap or alpha is under 0.02.
        if (len < gap * 0.5 || alpha < 0.02f) return;
        int n = 0;
        // The offset (time·speed) mod gap scrolls the rings along the axis at `speed` blocks per
        // tick; e.g. speed 36, gap 58 at time 200 puts rings at 8, 66, 124 … At most 26 are drawn.
        for (double s = (time * speed) % gap; s < len && n < 26; s += gap, n++) {
            // Rings fade in over the first gap and out over the last gap before len.
            float fade = (float) (Math.min(1, s / gap) * Math.min(1, (len - s) / gap));
            // id counts rings launched since time zero; when the offset wraps a ring's index n
            // rises by one and the launch count too, so id stays constant and each ring keeps its
            // colour as it travels.
            int id = (int) Math.floor((time * speed - s) / gap);
            MultiverseFx.ringTurned(d, origin.add(axis.scale(s)), axis, r * 0.84, r,
                    (id & 1) == 0 ? PALE : GAMMA, 0.6f * alpha * fade, 0);
        }
    }

    // square cross flare
    private static void glint(Draw d, Vec3 c, double len, double width, int rgb, float alpha) {
        // Four camera-facing spikes from c, each a quad whose two tip vertices coincide: the pair
        // along uv[0] reaches len, the pair along uv[1] 0.55·len, fading to zero at the tips.
        if (alpha < 0.02f) return;
        Vec3 n = d.cam.subtract(c);
        if (n.lengthSqr() < 1.0E-6) return;
        Vec3[] uv = Draw.basis(n.normalize());
        for (int k = 0; k < 4; k++) {
            Vec3 out = uv[k & 1].scale(k < 2 ? 1 : -1);
            Vec3 wide = uv[1 - (k & 1)].scale(width);
            Vec3 tip = c.add(out.scale(k % 2 == 0 ? len : len * 0.55));
            d.quad(c.subtract(wide), c.add(wide), tip, tip, rgb, alpha, alpha, 0, 0);
        }
    }

    // Toon-weight lightning between two points: pale jagged core, green sheath
    private static void zap(Draw d, Vec3 from, Vec3 to, int segs, double jitter, double width, float alpha, long seedValue) {
        // Each segment from Toon.jagged is drawn twice: a 2.4× wider emerald sheath at 0.4 alpha,
        // then the pale core.
        if (alpha < 0.02f) return;
        Vec3[] pts = Toon.jagged(from, to, segs, jitter, seedValue);
        for (int k = 1; k < pts.length; k++) {
            d.tube(pts[k - 1], pts[k], width * 2.4, width * 2.4, 4, EMERALD, alpha * 0.4f, alpha * 0.4f);
            d.tube(pts[k - 1], pts[k], width, width, 4, PALE, alpha, alpha);
        }
    }

    // ==================================================================== //
    // The neutron star: radius 9 blocks.
    // ==================================================================== //

    /** Voxel crust of the neutron star, split into drifting plates. */
    private static final class Crust {
        /**
         * res is the shell radius in cells; n is how many shell cells there are.
         */
        final int res, n;
        /**
         * at holds positions divided by res (radius near 1), tone a per-cell random 0..1, and
         * crack the q at which a cell cracks, 9 for cells that never do.
         */
        final float[] at, tone, crack;
        final byte[] kind, plate;
        /**
         * Four floats per plate: a unit drift direction and a speed factor in 0.55..1.45.
         */
        final float[] drift = new float[PLATES * 4];
        /**
         * Cell indices of the vents, filled in order of earliest cracking.
         */
        final int[] vents = new int[VENTS];

        Crust(int res) {
            this.res = res;
            // Fixed seed, so every effect gets the same crust layout for a given res.
            Random rnd = new Random(9173);
            // Plate directions start from a Fibonacci sphere (golden-angle steps of 2.39996 rad),
            // jittered by up to ±0.175 per component and renormalised.
            for (int k = 0; k < PLATES; k++) {
                double y = 1 - 2 * (k + 0.5) / PLATES, r = Math.sqrt(1 - y * y), a = k * 2.39996323;
                double x = Math.cos(a) * r + (rnd.nextDouble() - 0.5) * 0.35;
                double z = Math.sin(a) * r + (rnd.nextDouble() - 0.5) * 0.35;
                y += (rnd.nextDouble() - 0.5) * 0.35;
                double l = Math.sqrt(x * x + y * y + z * z);
                drift[k * 4] = (float) (x / l);
                drift[k * 4 + 1] = (float) (y / l);
                drift[k * 4 + 2] = (float) (z / l);
                drift[k * 4 + 3] = 0.55f + 0.9f * rnd.nextFloat();
            }
            // count cells, then fill flat arrays
            int count = 0;
            // First pass only counts shell cells so the arrays can be sized; the second pass fills
            // them in the same order, continuing the random sequence after the plate loop.
            for (int pass = 0; pass < 2; pass++) {
                int i = 0;
                for (int x = -res - 1; x <= res + 1; x++)
                    for (int y = -res - 1; y <= res + 1; y++)
                        for (int z = -res - 1; z <= res + 1; z++) {
                            double r = Math.sqrt(x * x + y * y + z * z);
                            // Keeps a one-cell shell: at res 9, cells whose centre distance is
                            // 8.1..9.45.
                            if (r > res + 0.45 || r < res - 0.9) continue;
                            if (pass == 1) fill(i, x, y, z, r, rnd);
                            i++;
                        }
                if (pass == 0) {
                    count = i;
                    // fill() writes into these scratch arrays because the final fields can only be
                    // assigned here in the constructor.
                    scratch = new float[][]{new float[count * 3], new float[count], new float[count]};
                    scratchB = new byte[][]{new byte[count], new byte[count]};
                }
            }
            this.n = count;
            this.at = scratch[0];
            this.tone = scratch[1];
            this.crack = scratch[2];
            this.kind = scratchB[0];
            this.plate = scratchB[1];

            // Cells are sorted by crack threshold so the earliest cracks become vents first; a
            // candidate must be on the outer surface (|at|² ≥ 0.96) and more than about 44° (dot <
            // 0.72) from every vent chosen so far.
            Integer[] order = new Integer[n];
            for (int i = 0; i < n; i++) order[i] = i;
            Arrays.sort(order, (p, q) -> Float.compare(crack[p], crack[q]));
            int v = 0;
            for (int o = 0; o < n && v < VENTS; o++) {
                int i = order[o];
                if (crack[i] > 1) continue;
                if (at[i * 3] * at[i * 3] + at[i * 3 + 1] * at[i * 3 + 1] + at[i * 3 + 2] * at[i * 3 + 2] < 0.96f) continue;
                boolean clear = true;
                for (int u = 0; u < v && clear; u++) {
                    int j = vents[u];
                    clear = at[i * 3] * at[j * 3] + at[i * 3 + 1] * at[j * 3 + 1] + at[i * 3 + 2] * at[j * 3 + 2] < 0.72f;
                }
                if (clear) vents[v++] = i;
            }
            while (v < VENTS) vents[v++] = vents[0];
        }

        private float[][] scratch;
        private byte[][] scratchB;

        /**
         * Fills cell i: position, kind, plate and crack threshold.
         */
        private void fill(int i, int x, int y, int z, double r, Random rnd) {
            float[] p = scratch[0];
            p[i * 3] = (float) x / res;
            p[i * 3 + 1] = (float) y / res;
            p[i * 3 + 2] = (float) z / res;
            double ux = x / r, uy = y / r, uz = z / r;
            int ax = Math.abs(x), ay = Math.abs(y), az = Math.abs(z);
            boolean line;
            // On the face where one axis dominates, cells whose other two coordinates are
            // multiples of 3 form a grid of LINE cells; Java's % makes −3 % 3 zero as well.
            if (ax >= ay && ax >= az) line = y % 3 == 0 || z % 3 == 0;
            else if (ay >= az) line = x % 3 == 0 || z % 3 == 0;
            else line = x % 3 == 0 || y % 3 == 0;
            // Alignment with the local direction (sin TILT, cos TILT, 0); in the axes() frame that
            // is exactly pole(far, turn), the jet axis, so CAP cells (within about 16°) and RIM
            // cells (within about 26°) ring the jet roots.
            double pole = Math.abs(ux * Math.sin(TILT) + uy * Math.cos(TILT));
            scratchB[0][i] = pole > 0.962 ? CAP : pole > 0.90 ? RIM : line ? LINE : CELL;
            // Finds the nearest and second-nearest plate directions; a small gap between them
            // marks a plate border.
            int best = 0;
            double d1 = -2, d2 = -2;
            for (int k = 0; k < PLATES; k++) {
                double dot = ux * drift[k * 4] + uy * drift[k * 4 + 1] + uz * drift[k * 4 + 2];
                if (dot > d1) {
                    d2 = d1;
                    d1 = dot;
                    best = k;
                } else if (dot > d2) d2 = dot;
            }
            scratchB[1][i] = (byte) best;
            scratch[1][i] = rnd.nextFloat();
            // Only border cells crack. The threshold rises with angle from the pole: 0.05..0.21 at
            // the pole and 0.77..0.93 at the equator, so cracks spread outward from the jets as q
            // grows.
            scratch[2][i] = d1 - d2 < 0.06
                    ? (float) (0.05 + 0.72 * Math.acos(Math.min(1, pole)) / (Math.PI / 2) + 0.16 * rnd.nextDouble()) : 9f;
        }
    }

    /**
     * One lazily built crust per quality slot, shared by every instance.
     */
    private static final Crust[] CRUSTS = new Crust[2];

    private static Crust crust() {
        // Quality level 0 uses a radius-7 shell, every other level radius 9.
        int slot = Quality.level() == 0 ? 0 : 1;
        if (CRUSTS[slot] == null) CRUSTS[slot] = new Crust(slot == 0 ? 7 : 9);
        return CRUSTS[slot];
    }

    /**
     * Written by axes() at the current sweep angle; read by corner() and by the vent prisms in
     * pulsar().
     */
    private final double[] ax = new double[9]; // spin-body axes: u, v, pulse axis m

    /**
     * u is far[1] turned by `turn` about the spin axis far[0], v is the spin axis, and m = u × v.
     */
    private void axes(double turn) {
        double c = Math.cos(turn), s = Math.sin(turn);
        ax[0] = far[1].x * c + far[2].x * s;
        ax[1] = far[1].y * c + far[2].y * s;
        ax[2] = far[1].z * c + far[2].z * s;
        ax[3] = far[0].x;
        ax[4] = far[0].y;
        ax[5] = far[0].z;
        ax[6] = ax[1] * ax[5] - ax[2] * ax[4];
        ax[7] = ax[2] * ax[3] - ax[0] * ax[5];
        ax[8] = ax[0] * ax[4] - ax[1] * ax[3];
    }

    /**
     * Maps spin-frame coordinates (x along u, y along v, z along m) to world space about c and
     * emits one opaque vertex.
     */
    private void corner(Draw d, Vec3 c, double x, double y, double z, float r, float g, float b) {
        d.vertex(c.x + ax[0] * x + ax[3] * y + ax[6] * z,
                c.y + ax[1] * x + ax[4] * y + ax[7] * z,
                c.z + ax[2] * x + ax[5] * y + ax[8] * z, r, g, b, 1);
    }

    /** Voxel crust of radius RS, drawn as camera-facing quads in the spin frame. */
    private void crust(Draw d, Vec3 c, float time, float q, float tb) {
        // The cached crust is drawn in the frame of the current sweep angle.
        Crust k = crust();
        axes(GammaLayouts.sweep(time));
        // Half of one cell's edge: RS / res · 0.5, 0.5 blocks at res 9, so cells are 1-block
        // voxels.
        double h = RS / k.res * 0.5;
        // The camera is moved into the spin frame so each cell's camera-facing faces can be picked
        // with plain comparisons.
        double vx = d.cam.x - c.x, vy = d.cam.y - c.y, vz = d.cam.z - c.z;
        double cx = vx * ax[0] + vy * ax[1] + vz * ax[2];
        double cy = vx * ax[3] + vy * ax[4] + vz * ax[5];
        double cz = vx * ax[6] + vy * ax[7] + vz * ax[8];
        double dist = Math.sqrt(cx * cx + cy * cy + cz * cz);
        // With the camera at the centre no view direction exists, so nothing is drawn.
        if (dist < 1.0E-3) return;
        double nx = cx / dist, ny = cy / dist, nz = cz / dist;
        // fixed spin-frame shading
        float bx = (float) (0.64 + 0.36 * Math.abs(nx));
        float by = (float) (0.64 + 0.36 * Math.abs(ny));
        float bz = (float) (0.64 + 0.36 * Math.abs(nz));
        // Plates only start to drift apart in the second half of the quake, open going 0 → 1 as q
        // goes 0.5 → 1.
        float open = q > 0.5f ? (q - 0.5f) / 0.5f : 0;
        boolean burst = tb > 0;
        // Integer step that changes every 1.25 ticks, reshuffling which cracked cells flash white.
        int flick = (int) (time * 0.8f);
        for (int i = 0; i < k.n; i++) {
            int p = k.plate[i];
            float speed = k.drift[p * 4 + 3];
            double px = k.at[i * 3] * RS, py = k.at[i * 3 + 1] * RS, pz = k.at[i * 3 + 2] * RS;
            double size = h;
            if (burst) {
                // Fragments live 20..34 ticks after the burst depending on tone, never past
                // CRUST_GONE.
                float life = 34f - 14f * k.tone[i];
                if (tb >= life) continue;
                // fragments fly apart faster and faster, shrinking over their life
                double go = RS * (0.16 + (0.42 * tb + 0.012 * tb * tb) * speed);
                // Each fragment also moves outward radially, up to 5% of its radius per tick for
                // tone 1.
                double own = 1 + tb * 0.05 * k.tone[i];
                px = px * own + k.drift[p * 4] * go;
                py = py * own + k.drift[p * 4 + 1] * go;
                pz = pz * own + k.drift[p * 4 + 2] * go;
                size = h * (1 - 0.8 * tb / life);
            } else {
                // skip cells well behind the star as seen from the camera
                if (k.at[i * 3] * nx + k.at[i * 3 + 1] * ny + k.at[i * 3 + 2] * nz < -0.22) continue;
                // Before the burst the open plates shift at most 1.8 blocks along their drift,
                // scaled by plate speed.
                if (open > 0) {
                    double go = 1.8 * open * open * (0.4 + 0.6 * speed);
                    px += k.drift[p * 4] * go;
                    py += k.drift[p * 4 + 1] * go;
                    pz += k.drift[p * 4 + 2] * go;
                }
            }
            // Grid lines and caps are white, rims pale cyan, and plain cells one of three blues
            // chosen by tone.
            int rgb = switch (k.kind[i]) {
                case LINE, CAP -> WHITE;
                case RIM -> 0xA8F4FF;
                default -> k.tone[i] < 0.33f ? 0x6AAAFF : k.tone[i] < 0.66f ? 0x82BCFF : 0x9CCEFF;
            };
            if (q > 0) {
                // Once q passes a cell's crack threshold it turns lime, or white when (flick + i)
                // % 4 hits 0, reaching full strength 1/9 later; uncracked cells only pale, up to
                // half way at q = 1.
                if (q > k.crack[i]) rgb = mix(rgb, (flick + i) % 4 == 0 ? WHITE : LIME, (q - k.crack[i]) * 9);
                else rgb = mix(rgb, PALE, 0.5f * q * q);
            }
            if (burst) {
                // white flash, then fading towards gamma green
                rgb = mix(rgb, tb < 5 ? WHITE : GAMMA, tb < 5 ? 1 - tb / 5 : Math.min(0.8f, (tb - 5) / 20));
            }
            float cr = ((rgb >> 16) & 0xFF) / 255f, cg = ((rgb >> 8) & 0xFF) / 255f, cb = (rgb & 0xFF) / 255f;
            // one quad per axis on the side facing the camera, shaded per axis
            if (cx > px + size || cx < px - size) {
                // A face is drawn only when the camera lies outside the cell's slab on that axis,
                // and on the camera's side; each axis gets its own fixed shade bx, by or bz.
                double f = cx > px ? px + size : px - size;
                float r = cr * bx, g = cg * bx, b = cb * bx;
                corner(d, c, f, py - size, pz - size, r, g, b);
                corner(d, c, f, py + size, pz - size, r, g, b);
                corner(d, c, f, py + size, pz + size, r, g, b);
                corner(d, c, f, py - size, pz + size, r, g, b);
            }
            if (cy > py + size || cy < py - size) {
                double f = cy > py ? py + size : py - size;
                float r = cr * by, g = cg * by, b = cb * by;
                corner(d, c, px - size, f, pz - size, r, g, b);
                corner(d, c, px + size, f, pz - size, r, g, b);
                corner(d, c, px + size, f, pz + size, r, g, b);
                corner(d, c, px - size, f, pz + size, r, g, b);
            }
            if (cz > pz + size || cz < pz - size) {
                double f = cz > pz ? pz + size : pz - size;
                float r = cr * bz, g = cg * bz, b = cb * bz;
                corner(d, c, px - size, py - size, f, r, g, b);
                corner(d, c, px + size, py - size, f, r, g, b);
                corner(d, c, px + size, py + size, f, r, g, b);
                corner(d, c, px - size, py + size, f, r, g, b);
            }
        }
    }

    /**
     * Base counts; space() and galaxy() trim the star counts with Quality.count.
     */
    private static final int FAR = 560, CLOUDS = 30, BAND = 820;
    private final float[] farSky = new float[FAR * 5];
    private final float[] clouds = new float[CLOUDS * 4];
    /**
     * Band stars are absolute world positions, four doubles each: x, y, z and size.
     */
    private final double[] band = new double[BAND * 4];

    // glass cell kinds
    private static final byte NONE = 0;
    private static final byte CLEAR = 1;
    private static final byte TINTED = 2;
    /**
     * CLEAR, TINTED and BURNT cells lie within the reach, NONE beyond it, and glass() colours each
     * kind differently.
     */
    private static final byte BURNT = 3;

    /**
     * Cell size in blocks, cells from centre to edge, and the floored target the grid is centred
     * on.
     */
    private final int cell, half, baseX, baseZ;
    private final byte[] cellKind;
    /**
     * cellFar is each cell centre's distance from the base, cellPhase its random phase, and
     * cornerY the sampled ground height at each cell corner, row-major with w + 1 per row.
     */
    private final float[] cellFar, cellPhase, cornerY;

    // ====================================================================== //
    // In deep space: contact -> pulsar -> quake -> chase -> stellar burst.
    // ====================================================================== //

    private void space(Draw d, float time) {
        // Three passes in a fixed order: additive backdrop, solid Earth and crust, then additive
        // glows; crust() must come before pulsar() in the same frame because it updates ax for the
        // vents.
        Toon.sky(d, 0x010208, 1);
        Vec3 cam = d.cam;
        float tb = time - BURST;
        float q = ramp(time, QUAKE, BURST);
        Vec3 c = starAt(time);

        d.begin(Draw.Mode.ADD, true);
        // Backdrop points sit 380 blocks from the camera in fixed directions, so they move with
        // the camera and keep a constant apparent size.
        double far = 380;
        int stars = Quality.count(FAR);
        for (int i = 0; i < stars; i++) {
            // Twinkle runs between 0.2 and 1.0, each star out of phase by i.
            float tw = 0.6f + 0.4f * (float) Math.sin(time * 0.16 + i * 1.3);
            int rgb = i % 9 == 0 ? 0xBFD4FF : (i % 7 == 0 ? 0xFFE2B8 : WHITE);
            GalaxyDisc.star(d, cam.x + farSky[i * 5] * far, cam.y + farSky[i * 5 + 1] * far,
                    cam.z + farSky[i * 5 + 2] * far, farSky[i * 5 + 3], rgb, tw * farSky[i * 5 + 4]);
        }
        for (int i = 0; i < CLOUDS; i++) {
            Vec3 p = new Vec3(cam.x + clouds[i * 4] * far, cam.y + clouds[i * 4 + 1] * far, cam.z + clouds[i * 4 + 2] * far);
            float wgt = clouds[i * 4 + 3];
            MultiverseFx.glow(d, p, 52 * wgt,
                    wgt > 1.0f ? 0x8A6A5A : (i % 3 == 0 ? 0x5A3AA0 : (i % 3 == 1 ? 0x34489A : 0x2A5A8A)),
                    0.13f * Math.min(1.5f, wgt));
        }
        d.end();

        // Earth, opposite the approach, slow pole-over-pole spin
        d.begin(Draw.Mode.SOLID, true);
        // Earth turns slowly, 0.004 rad per tick, about an axis set by lift and across.
        double turn = time * 0.004;
        Vec3 fwd = across.scale(Math.cos(turn)).add(aim.scale(-0.45 + Math.sin(turn))).normalize();
        Planets.body(d, "planet_earth", earth, 26, fwd, lift.add(across.scale(0.25)).normalize(),
                aim.scale(-1).add(lift.scale(0.45)).normalize());
        // The crust stays in the scene until every fragment has flown apart.
        if (tb < CRUST_GONE) crust(d, c, time, q, tb);
        d.end();

        d.begin(Draw.Mode.ADD, true);
        galaxy(d, time);
        MultiverseFx.glow(d, earth, 52, 0x4F8CFF, 0.20f);
        // tb = 0 already counts as the burst.
        if (tb < 0) pulsar(d, c, time, q);
        else burst(d, time, tb);
        d.end();
    }

    private void galaxy(Draw d, float time) {
        Vec3 cam = d.cam;
        double f = ramp(time, CHASE, EXIT - 1);
        // Camera speed along aim during the chase: d/dt of 0.8f²·way over the same 29-tick window
        // as chased(), i.e. 1.6f·way/29 per tick; zero outside the chase.
        double speed = time >= CHASE && time < EXIT ? way * 0.8 * 2 * f / (EXIT - 1 - CHASE) : 0;
        double streak = speed * 0.55;
        int n = Quality.count(BAND);
        for (int i = 0; i < n; i++) {
            double x = band[i * 4], y = band[i * 4 + 1], z = band[i * 4 + 2], size = band[i * 4 + 3];
            int rgb = i % 6 == 0 ? 0xFFE2B8 : (i % 4 == 0 ? 0xA8C8FF : (i % 11 == 0 ? LIME : WHITE));
            // Below one block of streak, stars are drawn as points.
            if (streak < 1) {
                GalaxyDisc.star(d, x, y, z, size, rgb, 0.85f);
                continue;
            }
            // stretch along the motion axis
            double tx = x - cam.x, ty = y - cam.y, tz = z - cam.z;
            // aim × (star − camera) is perpendicular to both the motion and the line of sight, so
            // the streak's width faces the camera with half-width 0.55·size.
            double wx = aim.y * tz - aim.z * ty, wy = aim.z * tx - aim.x * tz, wz = aim.x * ty - aim.y * tx;
            double wl = Math.sqrt(wx * wx + wy * wy + wz * wz);
            // A star straight along the motion axis from the camera has no width direction and is
            // skipped.
            if (wl < 1.0E-6) continue;
            double k = size * 0.55 / wl;
            wx *= k;
            wy *= k;
            wz *= k;
            // Streaks run ahead along aim and fade to zero alpha at the far end.
            double ex = x + aim.x * streak, ey = y + aim.y * streak, ez = z + aim.z * streak;
            float r = ((rgb >> 16) & 0xFF) / 255f, g = ((rgb >> 8) & 0xFF) / 255f, b = (rgb & 0xFF) / 255f;
            d.vertex(x - wx, y - wy, z - wz, r, g, b, 0.9f);
            d.vertex(x + wx, y + wy, z + wz, r, g, b, 0.9f);
            d.vertex(ex + wx, ey + wy, ez + wz, r, g, b, 0);
            d.vertex(ex - wx, ey - wy, ez - wz, r, g, b, 0);
        }
    }

    /** The pulsar before the burst: glow, pulse rings, jets, quake shocks and vents. */
    private void pulsar(Draw d, Vec3 c, float time, float q) {
        // Pulse glow pg brightens every layer of the star's halo and the cross flare.
        float pg = pulseGlow(time);
        float flick = 0.92f + 0.08f * (float) Math.sin(time * 2.1);
        Vec3 view = d.cam.subtract(c).normalize();
        MultiverseFx.glow(d, c, 13 * RS, DEEP, 0.10f + 0.06f * pg);
        MultiverseFx.glow(d, c, 6.5 * RS, AZURE, 0.20f + 0.12f * pg);
        MultiverseFx.glow(d, c, 3.1 * RS, SKYBLUE, 0.30f * flick + 0.20f * pg);
        MultiverseFx.glow(d, c, 1.7 * RS, WHITE, 0.26f + 0.30f * pg);
        MultiverseFx.ringTurned(d, c, view, 1.86 * RS, 1.95 * RS, ICE, 0.30f, time * 0.012);
        MultiverseFx.ringTurned(d, c, view, 2.5 * RS, 2.56 * RS, SKYBLUE, 0.20f, 0.6 - time * 0.009);
        glint(d, c, RS * (10f + 9f * pg), 1.44, WHITE, 0.5f + 0.45f * pg);
        // an expanding ring for each recent pulse
        for (int p : pulses) {
            float t = time - p;
            if (t < 0 || t >= 10) continue;
            // Each pulse ring starts at 2.1·RS and widens 0.8·RS per tick for 10 ticks while
            // fading.
            double r = RS * (2.1 + t * 0.8);
            MultiverseFx.ringTurned(d, c, view, r * 0.95, r, ICE, (1 - t / 10) * 0.5f, 0);
        }
        // Jets sweep with the same angle that axes() gives the crust, so they leave from the CAP
        // cells.
        jets(d, c, far, GammaLayouts.sweep(time), GammaLayouts.spin(time), RS, time, 1);
        // Shock rings, vents and the green core glow only appear during the quake.
        if (q <= 0) return;
        // quake shock rings
        for (int k = 0; k < GammaLayouts.SHOCKS.length; k++) {
            float t = time - GammaLayouts.SHOCKS[k];
            if (t < 0 || t > 24) continue;
            // Shock rings fade over 24 ticks along a 1.4-power curve; later shocks start brighter
            // and widen faster.
            float a = (float) Math.pow(1 - t / 24f, 1.4) * (0.55f + 0.08f * k);
            int rgb = k < 2 ? ICE : (k < 4 ? PALE : GAMMA);
            double r = RS * (1.25 + t * (0.42 + 0.05 * k));
            // One ring lies flat around the spin axis, a second faces the camera.
            MultiverseFx.ringTurned(d, c, far[0], r * 0.93, r, rgb, a, k * 0.4);
            MultiverseFx.ringTurned(d, c, view, r * 0.76, r * 0.8, rgb, a * 0.7f, Math.PI / 4);
            MultiverseFx.glow(d, c, RS * (2.4 + t * 0.3), k < 3 ? ICE : LIME, a * 0.5f);
        }
        Crust k = crust();
        for (int v = 0; v < VENTS; v++) {
            int i = k.vents[v];
            // A vent lights as q passes its cell's crack threshold and is fully lit 1/6 later.
            float lit = (q - k.crack[i]) * 6;
            if (lit <= 0) continue;
            double lx = k.at[i * 3], ly = k.at[i * 3 + 1], lz = k.at[i * 3 + 2];
            // The vent cell's spin-frame direction is turned into world space with the ax set by
            // this frame's crust() call.
            Vec3 out = new Vec3(ax[0] * lx + ax[3] * ly + ax[6] * lz,
                    ax[1] * lx + ax[4] * ly + ax[7] * lz,
                    ax[2] * lx + ax[5] * ly + ax[8] * lz);
            // Vent flames lengthen from 1.2·RS to 4.6·RS over the quake and flicker by ±30%.
            double len = RS * (1.2 + 3.4 * q) * (0.7 + 0.3 * Math.sin(time * 1.9 + v * 2.1));
            prism(d, c.add(out.scale(RS * 0.98)), c.add(out.scale(RS + len)), RS * 0.10, RS * 0.02,
                    LIME, 0.75f * Math.min(1, lit), 0);
        }
        MultiverseFx.glow(d, c, RS * (2.0 + 3.2 * q * q), GAMMA, 0.4f * q * q);
    }

    /**
     * Draws both jets along ±pole(frame, theta), each with a trailing sheet, three tapered tubes
     * and outflowing cubes.
     */
    private void jets(Draw d, Vec3 c, Vec3[] frame, double theta, double omega, double rs, float time, float alpha) {
        double len = rs * JET;
        // Capped at 1.15 rad; an omega of 0.5 bends the sheet back 0.75 rad.
        double back = Math.min(1.15, omega * 1.5); // trailing sheet bends back against the spin
        int steps = 6;
        for (int s = -1; s <= 1; s += 2) {
            Vec3 m = pole(frame, theta).scale(s);
            Vec3 base = c.add(m.scale(rs * 0.96));
            Vec3 tip = c.add(m.scale(len));
            Vec3 prev = tip;
            // Six fan triangles from the base to points on the cone that lag theta by up to
            // `back`, fading along the trail and toward their outer edges.
            for (int k = 1; k <= steps; k++) {
                Vec3 e = c.add(pole(frame, theta - back * k / steps).scale(s * len));
                float a0 = 0.24f * alpha * (1 - (k - 1) / (float) steps);
                float a1 = 0.24f * alpha * (1 - k / (float) steps);
                d.quad(base, base, e, prev, AZURE, a0, a1, a1 * 0.3f, a0 * 0.3f);
                prev = e;
            }
            // A wide dim cone reaching 1.2 jet lengths, the sky-blue body, and a white core to
            // 0.72 of the length.
            prism(d, base, c.add(m.scale(len * 1.2)), rs * 0.5, rs * 3.0, DEEP, 0.15f * alpha, 0);
            prism(d, base, tip, rs * 0.30, rs * 0.07, SKYBLUE, 0.75f * alpha, 0);
            prism(d, base, c.add(m.scale(len * 0.72)), rs * 0.13, rs * 0.03, WHITE, alpha, 0);
            // Seven cubes per jet stream outward, each cycle taking 20 ticks (0.05 per tick),
            // shrinking and fading toward the tip.
            for (int k = 0; k < 7; k++) {
                double f = (time * 0.05 + k / 7.0) % 1.0;
                Vec3 p = c.add(m.scale(rs * 1.3 + f * (len - rs * 3.0)));
                cube(d, p.x, p.y, p.z, rs * 0.13 * (1 - 0.6 * f), k % 2 == 0 ? WHITE : ICE, 0.85f * alpha * (float) (1 - f));
            }
            MultiverseFx.glow(d, base, rs * 0.9, WHITE, 0.6f * alpha);
        }
    }

    private void burst(Draw d, float time, float tb) {
        // The white flash fades over 30 ticks while its glow widens 1.2·RS per tick.
        float flash = 1 - ramp(tb, 0, 30);
        Vec3 view = d.cam.subtract(star).normalize();
        MultiverseFx.glow(d, star, RS * (4 + 1.2 * Math.min(tb, 30)), WHITE, flash);
        MultiverseFx.glow(d, star, RS * (7 + 2 * Math.min(tb, 44)), GAMMA, 0.6f * (1 - ramp(tb, 0, 44)));
        MultiverseFx.glow(d, star, RS * 9, EMERALD, 0.25f);
        MultiverseFx.glow(d, star, RS * 2.4, PALE, 0.7f);
        cube(d, star.x, star.y, star.z, RS * 0.5, WHITE, 1);
        glint(d, star, RS * (16f + 22f * flash), 1.8, PALE, 0.7f);
        // Five expansion rings start 3 ticks apart and live 34 ticks; the first two also get a
        // camera-facing ring.
        for (int k = 0; k < 5; k++) {
            float t = tb - k * 3;
            if (t < 0 || t > 34) continue;
            double r = RS * (1.5 + t * 1.5);
            float a = (1 - t / 34f) * 0.8f;
            MultiverseFx.ringTurned(d, star, aim, r * 0.94, r, k % 2 == 0 ? PALE : GAMMA, a, k * 0.5);
            if (k < 2) MultiverseFx.ringTurned(d, star, view, r * 0.66, r * 0.7, WHITE, a * 0.6f, Math.PI / 4);
        }
        // Up to 70 fragments fly out in hashed directions spread over the sphere, each living
        // 24..42 ticks and shrinking to 30%.
        int n = Quality.count(70);
        for (int k = 0; k < n; k++) {
            double h1 = hash(250, k), h2 = hash(251, k), h3 = hash(252, k);
            float life = 24 + 18 * (float) h3;
            if (tb > life) continue;
            double y = 1 - 2 * h1, r = Math.sqrt(1 - y * y), a = h2 * Math.PI * 2;
            double go = RS * (1 + (0.30 + 0.55 * h3) * tb);
            cube(d, star.x + Math.cos(a) * r * go, star.y + y * go, star.z + Math.sin(a) * r * go,
                    1.98 * (1 - 0.7 * tb / life), k % 3 == 0 ? WHITE : (k % 3 == 1 ? LIME : GAMMA),
                    0.85f * (1 - tb / life));
        }
        // the gamma beam, both ends
        double w = 2.2 * (1 + 0.08 * Math.sin(time * 1.3));
        // Beam width breathes ±8%; the forward half reaches head(time)·way, the backward half the
        // same length capped at 900 blocks.
        double len = head(time) * way;
        Vec3 tip = star.add(aim.scale(len));
        Vec3 back = aim.scale(-1);
        gammaBeam(d, star, tip, w, 1);
        rings(d, star, aim, len, 11.0, time, 36.0, 58.0, 1);
        gammaBeam(d, star, star.add(back.scale(Math.min(900, len))), w, 1);
        rings(d, star, back, Math.min(900, len), 11.0, time, 36.0, 58.0, 1);
        // While the tip is in flight it carries a glow and three trailing rings; once it reaches
        // Earth the hit is drawn at earth instead.
        if (len < way) {
            MultiverseFx.glow(d, tip, 30.0, WHITE, 0.9f);
            MultiverseFx.glow(d, tip, 58.0, GAMMA, 0.5f);
            for (int k = 1; k <= 3; k++) {
                MultiverseFx.ringTurned(d, tip.subtract(aim.scale(k * RS)), aim, 6.0 + k * 4.2,
                        7.0 + k * 4.8, PALE, 0.7f - k * 0.15f, 0);
            }
        } else {
            // head() reaches 1 when 0.8f² + 0.3f = 0.8, so f ≈ 0.83 and time ≈ CHASE + 24.07 =
            // 192.07, which is HIT; t therefore starts near zero at the hit.
            float t = time - HIT;
            MultiverseFx.glow(d, earth, 44f + 9f * t, WHITE, Math.max(0, 1 - t / 14f));
            MultiverseFx.glow(d, earth, 70f + 12f * t, GAMMA, 0.75f);
            for (int k = 0; k < 3; k++) {
                // Three rings, 1.5 ticks apart, grow 11 blocks per tick from radius 30 and are
                // drawn only once past it.
                double r = 30.0 + (t - k * 1.5) * 11.0;
                if (r > 30.0) {
                    MultiverseFx.ringTurned(d, earth.subtract(aim.scale(RS * 3)), aim, r * 0.93, r,
                            k == 1 ? WHITE : PALE, 0.7f, 0);
                }
            }
        }
    }

    // ====================================================================== //
    // On the ground: the source star, the beam, the impact and the glass.
    // ====================================================================== //

    private void home(Draw d, float time) {
        // Draw order: night sky, ground sampling, solid rubble and ash, the mushroom, the alpha
        // glass, then additive sky star, beam, impact and radiation; survey() must precede glass()
        // and radiation(), which read cornerY.
        float n = night(time);
        if (n > 0.01f) {
            Toon.sky(d, NIGHT, 0.93f * n);
            GalaxyDisc.starrySky(d, seed, time, n, 400);
        }
        // Ticks since impact, negative before it, which gates every ground effect.
        float t = time - IMPACT;
        float z = zone(time);

        // sample ground heights for the glass sheets
        if (t >= 0) survey();

        // rubble thrown out by the impact
        d.begin(Draw.Mode.SOLID, true);
        // Two rubble waves, one from the impact and a smaller one when the beam is cut at
        // BEAM_END.
        if (t >= 0) {
            Sky.rubble(d, target, t, 90f, Quality.count(90), 230 * power,
                    2.2f * power, earth(), light, seed + 11);
            Sky.rubble(d, target, time - BEAM_END, 70f, Quality.count(50), 150 * power,
                    1.6f * power, earth(), light, seed + 12);
            ash(d, t);
        }
        d.end();

        // The mushroom cloud starts 32 ticks after impact and runs for 258 ticks.
        float tm = time - (IMPACT + 32);
        if (tm >= 0 && tm < 258f) {
            Mushroom.blocky(d, target, tm, 258f, 26.599999999999998 * power, Toon.GREEN_RAMP,
                    Toon.DUST_RAMP, 0.9, light, seed + 31, 0.62);
        }
        if (t >= 0) {
            d.begin(Draw.Mode.ALPHA, true);
            glass(d, time, t);
            d.end();
        }
        d.begin(Draw.Mode.ADD, true);
        skyStar(d, time, n);
        // Covers the beam's descent, its stand on the target and the 40-tick afterglow after
        // BEAM_END.
        if (time >= EXIT && time < BEAM_END + 40) {
            beam(d, time);
        }
        if (t >= 0) impact(d, time, t);
        if (z > 0.01f) radiation(d, time, t, z);
        d.end();
    }

    /** The source star in the sky: presence, pulsations, beam cones. */
    private void skyStar(Draw d, float time, float n) {
        // Skipped while the night sky is faded out, since every layer is scaled by n.
        if (n < 0.02f) return;
        // Size scale has a floor of 0.7 at low power.
        double k = Math.max(0.7, power);
        Vec3 view = d.cam.subtract(source).normalize();
        float tb = time - BURST;
        // Before the burst the sky star mirrors the space star: pulse glow, jets swept with the
        // near frame, and shock rings.
        if (tb < 0) {
            float pg = pulseGlow(time);
            float q = ramp(time, QUAKE, BURST);
            // During the quake the core wobbles between 0.5 and 1.0 strength, and in its second
            // half the colour shifts from ice to lime.
            float sick = q > 0 ? 0.75f + 0.25f * (float) Math.sin(time * 2.7) : 1;
            int rgb = q > 0.5f ? mix(ICE, LIME, (q - 0.5f) * 2) : ICE;
            MultiverseFx.glow(d, source, 34 * k, AZURE, n * (0.22f + 0.30f * pg));
            MultiverseFx.glow(d, source, 13 * k, rgb, n * sick * (0.55f + 0.45f * pg));
            GalaxyDisc.star(d, source.x, source.y, source.z, 3.4 * k, WHITE, n);
            glint(d, source, (34f + 60f * pg) * k, 0.8 * k, WHITE, n * (0.45f + 0.5f * pg));
            jets(d, source, near, GammaLayouts.sweep(time), GammaLayouts.spin(time), 1.9 * k, time, n * 0.8f);
            for (int s = 0; s < GammaLayouts.SHOCKS.length; s++) {
                float t = time - GammaLayouts.SHOCKS[s];
                if (t < 0 || t > 20) continue;
                double r = (9 + t * 2.4) * k;
                MultiverseFx.ringTurned(d, source, view, r * 0.93, r, s < 3 ? ICE : LIME, n * (1 - t / 20f) * 0.7f, s * 0.4);
            }
            return;
        }
        // After the burst the star stays bright until BEAM_END, then dims to a quarter over 60
        // ticks.
        float left = 1 - 0.75f * smooth(ramp(time, BEAM_END, BEAM_END + 60));
        float flare = 1 - ramp(tb, 0, 30);
        MultiverseFx.glow(d, source, (40f + 70f * flare) * k, GAMMA, n * left * 0.5f);
        MultiverseFx.glow(d, source, (16f + 30f * flare) * k, PALE, n * left * 0.9f);
        GalaxyDisc.star(d, source.x, source.y, source.z, 4.5 * k, WHITE, n * left);
        glint(d, source, (60f + 90f * flare) * k * left, 1.1 * k, PALE, n * left * 0.8f);
        // Four expansion rings, 4 ticks apart, each living 34 ticks.
        for (int s = 0; s < 4; s++) {
            float t = tb - s * 4;
            if (t < 0 || t > 34) continue;
            double r = (10 + t * 4.2) * k;
            MultiverseFx.ringTurned(d, source, view, r * 0.94, r, s % 2 == 0 ? PALE : GAMMA,
                    n * (1 - t / 34f) * 0.8f, s * 0.5);
        }
    }

    private void beam(Draw d, float time) {
        double k = Math.max(0.7, power);
        // The beam collapses over the 7 ticks after BEAM_END.
        float cut = 1 - ramp(time, BEAM_END, BEAM_END + 7);
        // Base width 2.94·power, breathing ±10%.
        double w = 7 * power * 0.42 * (1 + 0.1 * Math.sin(time * 1.3));
        if (cut > 0) {
            // beam head travels from the source down to the target
            Vec3 head = Sky.lerp(source, target, Math.pow(ramp(time, EXIT, IMPACT), 1.3));
            // The head follows source → target on a 1.3-power curve from EXIT to IMPACT; the width
            // shrinks to 25% as cut falls.
            gammaBeam(d, source, head, w * (0.25 + 0.75 * cut), cut);
            // Ring spacing and speed scale with k, so small beams keep proportionate rings.
            rings(d, source, down, head.distanceTo(source), w * 3.7, time, 24 * k, 62 * k, cut);
            // Head glow and trailing rings only while the head is still in flight.
            if (time < IMPACT) {
                MultiverseFx.glow(d, head, w * 9, WHITE, 0.95f);
                MultiverseFx.glow(d, head, w * 18, GAMMA, 0.5f);
                for (int i = 1; i <= 3; i++) {
                    MultiverseFx.ringTurned(d, head.subtract(down.scale(i * w * 3)), down,
                            w * (2.4 + i * 1.5), w * (2.8 + i * 1.7), PALE, 0.7f - i * 0.15f, 0);
                }
            }
            return;
        }
        // end of run: the column closes and hangs as an afterglow
        float after = 1 - ramp(time, BEAM_END + 7, BEAM_END + 40);
        // The afterglow column runs the full source-to-target span, brighter at the target end,
        // and fades over 33 ticks.
        prism(d, source, target, w * 2.4, w * 2.4, EMERALD, 0.16f * after, 0.30f * after);
        prism(d, source, target, w * 0.5, w * 0.5, LIME, 0.20f * after, 0.40f * after);
    }

    private void impact(Draw d, float time, float t) {
        // Scale of the impact features: 7 blocks per unit of power.
        double b = 7 * power;
        // Three blasts start 0, 4 and 9 ticks after impact with slowing time scales; the salt
        // shifts each one's angles and hash streams.
        blast(d, target, t / 2f, 8, WHITE, 0);
        blast(d, target, (t - 4) / 2.3f, 10, GAMMA, 1);
        blast(d, target, (t - 9) / 2.6f, 7, PALE, 2);
        // Ground front ring from GammaLayouts.front, fading out around FRONT_TICKS, with a green
        // fill inside that fades over 16 ticks.
        if (t < GammaLayouts.FRONT_TICKS + 8) {
            double fr = GammaLayouts.front(t, power);
            float a = 1 - ramp(t, GammaLayouts.FRONT_TICKS - 6, GammaLayouts.FRONT_TICKS + 8);
            ringFlat(d, target.x, target.y + 0.7, target.z, fr * 0.86, fr, PALE, 0, 0.8f * a);
            ringFlat(d, target.x, target.y + 0.7, target.z, fr, fr * 1.05 + 1, WHITE, 0.9f * a, 0);
            ringFlat(d, target.x, target.y + 0.6, target.z, 0, fr * 0.86, GAMMA, 0.5f * (1 - ramp(t, 0, 16)), 0.25f * (1 - ramp(t, 0, 16)));
        }
        MultiverseFx.glow(d, target.add(0, 8 * power, 0), 95 * power * (1 - ramp(t, 0, 34)),
                PALE, 0.85f * (1 - ramp(t, 0, 34)));
        // Five ground shock rings start 5 ticks apart, each wider and slower than the last.
        for (int k = 0; k < 5; k++) {
            shock(d, target, t - k * 5, 56 + 6 * k, (150 + 34 * k) * power,
                    k == 0 ? WHITE : (k % 2 == 1 ? GAMMA : LIME), k == 0 ? 0.9f : 0.55f);
        }
        embers(d, target.add(0, 2, 0), t, 60, 40 * power, GAMMA);
        // While the beam stands on the target, the base pulses and looping rings and ejecta play.
        if (time < BEAM_END) {
            float pulse = 0.85f + 0.15f * (float) Math.sin(time * 1.7);
            ringFlat(d, target.x, target.y + 0.8, target.z, 0, b * 2.4, WHITE, 0.9f * pulse, 0.55f);
            ringFlat(d, target.x, target.y + 0.8, target.z, b * 2.4, b * 5.5, GAMMA, 0.5f, 0);
            MultiverseFx.glow(d, target.add(0, b, 0), b * 5, WHITE, 0.9f);
            MultiverseFx.glow(d, target.add(0, b * 2, 0), b * 11, GAMMA, 0.5f * pulse);
            for (int k = 0; k < 3; k++) {
                // Three rings each expand over an 18-tick cycle, offset by 6 ticks.
                float f = ((t + k * 6) % 18f) / 18f;
                double r = b * (2 + 12 * f);
                ringFlat(d, target.x, target.y + 0.9, target.z, r * 0.9, r, k % 2 == 0 ? PALE : GAMMA, 0, 0.7f * (1 - f));
            }
            // looping ballistic ejecta
            int n = Quality.count(46);
            // Looping ballistic ejecta: life = 2·v0/g is the flight time back to launch height; at
            // power 1 and h1 = 0, v0 = 1.54, g = 0.21 and life ≈ 14.7 ticks.
            for (int k = 0; k < n; k++) {
                double h1 = hash(210, k), h2 = hash(211, k), h3 = hash(212, k);
                double v0 = b * (0.22 + 0.20 * h1), g = b * 0.03;
                double life = 2 * v0 / g;
                // h2 offsets each particle's loop; a particle is skipped while its loop age
                // exceeds the ticks since impact, since it would have launched before the impact.
                double age = (t + h2 * life) % life;
                if (age > t) continue;
                double ang = h2 * Math.PI * 2 + k;
                double out = b * (0.80 + (0.10 + 0.16 * h3) * age);
                cube(d, target.x + Math.cos(ang) * out, target.y + v0 * age - 0.5 * g * age * age + 0.5,
                        target.z + Math.sin(ang) * out, b * (0.10 + 0.12 * h3) * (1 - 0.5 * age / life),
                        k % 3 == 0 ? WHITE : (k % 3 == 1 ? LIME : GAMMA), 0.9f * (float) (1 - age / life));
            }
            // light streamers from the foot of the beam
            Vec3 foot = target.add(0, 1.5, 0);
            // Twelve tapered light streamers leave the beam's foot in hashed directions, their
            // lengths breathing over time.
            for (int k = 0; k < 12; k++) {
                double ang = hash(213, k) * Math.PI * 2, up = 0.2 + 0.9 * hash(214, k);
                double len = b * (4 + 8 * hash(215, k)) * (0.65 + 0.35 * Math.sin(time * 0.9 + k * 1.7));
                Vec3 way = new Vec3(Math.cos(ang), up, Math.sin(ang)).normalize();
                prism(d, foot, foot.add(way.scale(len)), b * 0.14, b * 0.02, k % 2 == 0 ? WHITE : LIME, 0.6f, 0);
            }
        }
        // The beam's cut at BEAM_END sets off a smaller blast, two shocks and a fading glow.
        float tc = time - BEAM_END;
        if (tc >= 0) {
            blast(d, target, tc / 1.6f, 4.5, PALE, 3);
            shock(d, target, tc, 44, 120 * power, LIME, 0.7f);
            shock(d, target, tc - 5, 50, 150 * power, GAMMA, 0.45f);
            MultiverseFx.glow(d, target.add(0, 6 * power, 0), 60 * power * (1 - ramp(tc, 0, 24)), PALE, 0.7f * (1 - ramp(tc, 0, 24)));
        }
    }

    /**
     * Each blast lives 40 ticks; its radius grows as √(t/40), half of 11·power·size after 10
     * ticks, while cubes on golden-angle spokes rise and fade.
     */
    private void blast(Draw d, Vec3 at, float t, double size, int rgb, int salt) {
        if (t < 0 || t > 40) return;
        double r = 11f * power * size * Math.sqrt(t / 40.0);
        float a = 1 - t / 40f;
        MultiverseFx.glow(d, at.add(0, r * 0.4, 0), r * 1.2, rgb, 0.5f * a);
        // At least six cubes even when Quality.count trims the 96.
        int n = Math.max(6, Quality.count(96));
        for (int k = 0; k < n; k++) {
            double ang = k * 2.39996 + salt, up = hash(300 + salt, k);
            double rr = r * (0.5 + 0.5 * hash(304 + salt, k));
            cube(d, at.x + Math.cos(ang) * rr, at.y + up * r * 1.2 + 0.5, at.z + Math.sin(ang) * rr,
                    (0.9 + 1.1 * (1 - t / 40.0)) * power * Math.sqrt(size), k % 4 == 0 ? WHITE : rgb, 0.8f * a);
        }
    }

    /**
     * Ring of ground-hugging cubes whose radius eases out as 1 − (1 − f)².
     */
    private void shock(Draw d, Vec3 c, float t, float dur, double maxR, int rgb, float alpha) {
        if (t < 0 || t > dur) return;
        double f = t / dur;
        double r = maxR * (1 - (1 - f) * (1 - f));
        // Cube half-size is at least 1.4 blocks; at maxR = 150 it is 1.8.
        double s = Math.max(1.4, maxR * 0.012);
        // About one cube per 2.4·s of circumference, at least 10 and at most Quality.count(170).
        int n = (int) Math.min(Quality.count(170), Math.max(10, 2 * Math.PI * r / (s * 2.4)));
        for (int i = 0; i < n; i++) {
            double a = i * Math.PI * 2 / n;
            // Positions snap to a 2·s grid so the cubes line up blockily; each cube's base rests
            // on ground().
            double x = Math.round((c.x + Math.cos(a) * r) / (s * 2)) * s * 2;
            double z = Math.round((c.z + Math.sin(a) * r) / (s * 2)) * s * 2;
            cube(d, x, ground(x, z, c.y) + s, z, s, rgb, (float) (1 - f) * alpha);
        }
    }

    private void ash(Draw d, float t) {
        // Ash lasts 150 ticks and fades over 95..150.
        if (t > 150f) return;
        int n = Quality.count(48);
        float fade = 1 - ramp(t, 95, 150);
        for (int k = 0; k < n; k++) {
            double h1 = hash(270, k), h2 = hash(271, k), h3 = hash(272, k);
            // life saturates after 50..90 ticks; until then each box spreads out as √life, rises
            // and grows.
            double life = Math.min(1, t / (50 + 40 * h3));
            double ang = h1 * Math.PI * 2;
            double rr = (8 + 40 * h2) * power * Math.sqrt(life);
            double y = (2 + (8 + 46 * h3) * life) * power;
            double s = (2.2 + 3.6 * h2) * power * (0.4 + 0.6 * Math.sqrt(life)) * fade;
            if (s < 0.2) continue;
            double spin = t * 0.01 + k;
            Vec3 dir = new Vec3(Math.cos(spin), 0, Math.sin(spin));
            d.box(new Vec3(target.x + Math.cos(ang) * rr, target.y + y, target.z + Math.sin(ang) * rr),
                    dir.scale(s), new Vec3(0, s, 0), new Vec3(-dir.z, 0, dir.x).scale(s),
                    h3 < 0.3 ? 0x26302A : (h3 < 0.7 ? 0x343E38 : 0x47524A), light);
        }
    }

    // ===================== sampled surface state ===================== //

    private int surveyed = -1;

    /** Samples every grid corner once, then refreshes 220 corners per frame. */
    private void survey() {
        // Corner count per side is one more than the cell count.
        int w = half * 2 + 1;
        int all = w * w;
        // The first call samples all corners; later calls refresh 220 in round-robin order,
        // wrapping at `all`. At power 1, w = 57, so all 3249 corners are renewed every 15 calls.
        int count = surveyed < 0 ? all : 220;
        if (surveyed < 0) surveyed = 0;
        for (int k = 0; k < count; k++) {
            int i = surveyed % w, j = surveyed / w;
            // Corner (i, j) is sampled at the block centre, 0.5 past its integer position.
            double x = baseX + (i - half) * cell + 0.5, z = baseZ + (j - half) * cell + 0.5;
            cornerY[surveyed] = (float) ground(x, z, target.y);
            surveyed = (surveyed + 1) % all;
        }
    }

    /**
     * Draws cell (i, j) as one quad over its four sampled corners, raised by lift; here w is the
     * corner count per side, so k + 1, k + w and k + w + 1 are the cell's other corners.
     */
    private void sheet(Draw d, int i, int j, double lift, float r, float g, float b, float alpha) {
        int w = half * 2 + 1, k = j * w + i;
        double x0 = baseX + (i - half) * cell, z0 = baseZ + (j - half) * cell;
        double x1 = x0 + cell, z1 = z0 + cell;
        d.vertex(x0, cornerY[k] + lift, z0, r, g, b, alpha);
        d.vertex(x1, cornerY[k + 1] + lift, z0, r, g, b, alpha);
        d.vertex(x1, cornerY[k + w + 1] + lift, z1, r, g, b, alpha);
        d.vertex(x0, cornerY[k + w] + lift, z1, r, g, b, alpha);
    }

    /**
     * Height of the nearest sampled corner, or target.y outside the grid; at cell = 3, a point 4
     * blocks east of the base rounds to corner i = half + 1.
     */
    private double floor(double x, double z) {
        int w = half * 2 + 1;
        int i = (int) Math.floor((x - baseX) / cell + 0.5) + half;
        int j = (int) Math.floor((z - baseZ) / cell + 0.5) + half;
        if (i < 0 || j < 0 || i >= w || j >= w) return target.y;
        return cornerY[j * w + i];
    }

    /** Glass sheets on the sampled ground, cooling as the front passes. */
    private void glass(Draw d, float time, float t) {
        double reach = 84.0 * power;
        // Cells within this hot radius, 22.8·power, keep glowing while the beam stands.
        double hot = 38.0 * power * 0.6;
        // The glass front spreads at 2.6·power blocks per tick, so at power 1 a cell 52 blocks out
        // lights 20 ticks after impact.
        double speed = 2.6 * power;
        // Everything fades out over END-46..END+10.
        float gone = 1 - smooth(ramp(time, END - 46, END + 10));
        // cells near the centre stay hot until the beam ends
        float stood = time - BEAM_END;
        int w = half * 2;
        for (int j = 0; j < w; j++) {
            for (int i = 0; i < w; i++) {
                int k = j * w + i;
                byte kind = cellKind[k];
                if (kind == NONE) continue;
                float dd = cellFar[k];
                // Ticks since the front passed this cell; cells it hasn't reached yet are skipped.
                float since = t - dd / (float) speed;
                if (since < 0) continue;
                // Inside the hot radius the cooling clock stays at 0 until 3 ticks before BEAM_END
                // and only runs from then on.
                if (dd < hot) since = Math.max(0, Math.min(since, stood + 3));
                // Cooling takes 70 ticks at the reach and up to 200 at the centre.
                float heat = 1 - smooth(since / (70 + 130 * Math.max(0, 1 - dd / (float) reach)));
                float tone = 0.9f + 0.1f * (float) Math.sin(cellPhase[k] * 3);
                int rgb;
                float a;
                // Burnt cells cool from faint green to near-black; tinted from lime to dark green,
                // more opaque while hot; clear glass from white through lime to pale green.
                if (kind == BURNT) {
                    rgb = mix(0x14110E, 0x9CFF6A, heat * heat * 0.6f);
                    a = 0.62f;
                } else if (kind == TINTED) {
                    rgb = mix(0x17211C, LIME, heat * heat);
                    a = 0.66f + 0.25f * heat;
                } else {
                    rgb = heat > 0.7f ? mix(LIME, WHITE, (heat - 0.7f) / 0.3f)
                            : mix(0xC4F0D8, LIME, heat / 0.7f);
                    a = 0.36f + 0.52f * heat;
                }
                sheet(d, i, j, 0.12, ((rgb >> 16) & 0xFF) / 255f * tone, ((rgb >> 8) & 0xFF) / 255f * tone,
                        (rgb & 0xFF) / 255f * tone, a * gone);
            }
        }
    }

    /** Afterglow radiation: flickering sheets, glints, rising motes and arcs over the glass. */
    private void radiation(Draw d, float time, float t, float z) {
        double reach = 84.0 * power, speed = 2.6 * power;
        // Radius the front has covered by now; radiation only appears inside it.
        double burnt = t * speed;
        // green haze over the zone
        MultiverseFx.glow(d, target.add(0, 10 * power, 0), reach * 0.95, EMERALD, 0.15f * z);
        // Two glows tint the zone, a wide emerald and a smaller toxic green.
        MultiverseFx.glow(d, target.add(0, 5 * power, 0), reach * 0.5, TOXIC, 0.13f * z);
        int w = half * 2;
        for (int j = 0; j < w; j++) {
            for (int i = 0; i < w; i++) {
                int k = j * w + i;
                float dd = cellFar[k];
                // Only cells the front has passed, thinned by Quality.keep.
                if (cellKind[k] == NONE || dd > burnt || !Quality.keep(k)) continue;
                double fl = Math.sin(time * 0.14 + cellPhase[k]);
                // A cell flickers only while its sine exceeds 0.3; the alpha peaks near 0.30·z and
                // drops to 45% at the reach.
                if (fl <= 0.3) continue;
                float a = (float) ((fl - 0.3) * (fl - 0.3)) * 0.62f * z * (1 - 0.55f * dd / (float) reach);
                if (a < 0.025f) continue;
                int rgb = (k & 7) == 0 ? LIME : ((k & 1) == 0 ? TOXIC : EMERALD);
                sheet(d, i, j, 0.20, ((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f, a);
            }
        }
        // occasional white shimmer on the glass
        int glints = Quality.count(60);
        for (int k = 0; k < glints; k++) {
            double tw = Math.sin(time * 0.33 + k * 2.1);
            // Each glint shows only while its sine is above 0.55.
            if (tw < 0.55) continue;
            // The square root of the hash spreads glints evenly over a disc of radius up to
            // 47.5·power.
            double a = hash(260, k) * Math.PI * 2, rr = Math.sqrt(hash(261, k)) * 38.0 * power * 1.25;
            if (rr > burnt) continue;
            double x = target.x + Math.cos(a) * rr, zz = target.z + Math.sin(a) * rr;
            float al = (float) ((tw - 0.55) / 0.45) * z;
            Vec3 p = new Vec3(x, floor(x, zz) + 0.5, zz);
            GalaxyDisc.star(d, p.x, p.y, p.z, 0.4 * power, WHITE, al);
            glint(d, p, 2.6 * power * al, 0.12 * power, PALE, al);
        }
        // drifting motes rising off the glass
        int motes = Quality.count(300);
        for (int k = 0; k < motes; k++) {
            double h1 = hash(230, k), h2 = hash(231, k), h3 = hash(232, k);
            double rr = Math.sqrt(h2) * reach * 0.98;
            if (rr > burnt) continue;
            double life = 70 + 80 * h3;
            // Each mote cycles 0 → 1 at its own rate; sin(πf) fades it in and out as it rises
            // 10..32·power blocks.
            double f = ((time * (0.6 + 0.8 * h1) + h2 * life) % life) / life;
            double ang = h1 * Math.PI * 2 + k;
            double x = target.x + Math.cos(ang) * rr + Math.sin(time * 0.021 + k) * 2.2 * power;
            double zz = target.z + Math.sin(ang) * rr + Math.cos(time * 0.017 + k * 1.3) * 2.2 * power;
            float a = z * (float) Math.sin(Math.PI * f) * (0.55f + 0.45f * (float) Math.sin(time * 0.3 + k));
            GalaxyDisc.star(d, x, floor(x, zz) + 0.6 + f * (10 + 22 * h3) * power, zz,
                    (0.22 + 0.30 * h3) * power, k % 5 == 0 ? PALE : (k % 2 == 0 ? TOXIC : GAMMA), a);
        }
        // short lightning arcs across the glass, reshuffled every 3 ticks
        int slot = (int) (time / 3f);
        int arcs = Quality.count(14);
        for (int k = 0; k < arcs; k++) {
            // A 16-slot stride per 3-tick slot gives every arc a fresh id, so the pattern changes
            // each slot.
            int id = slot * 16 + k;
            // Arcs whose hash is above 0.6 are left out.
            if (hash(240, id) > 0.6) continue;
            double a = hash(241, id) * Math.PI * 2, rr = Math.sqrt(hash(242, id)) * reach * 0.9;
            if (rr > burnt) continue;
            double x = target.x + Math.cos(a) * rr, zz = target.z + Math.sin(a) * rr;
            double turn = hash(243, id) * Math.PI * 2, len = (5 + 9 * hash(244, id)) * power;
            Vec3 from = new Vec3(x, floor(x, zz) + 0.5, zz);
            // The end point lies len blocks away, lifted up to 3·power blocks above the sampled
            // ground.
            Vec3 to = new Vec3(x + Math.cos(turn) * len, 0, zz + Math.sin(turn) * len);
            to = new Vec3(to.x, floor(to.x, to.z) + 0.5 + hash(245, id) * 3 * power, to.z);
            // Arcs burn bright for the first 1.5 ticks of their slot, then drop to 0.55.
            float al = z * (time - slot * 3 < 1.5f ? 1 : 0.55f);
            zap(d, from, to, 4, 1.5 * power, 0.14 * power, al, seed + id);
            cube(d, from.x, from.y, from.z, 0.4 * power, PALE, al);
            cube(d, to.x, to.y, to.z, 0.3 * power, LIME, al);
        }
    }
}
