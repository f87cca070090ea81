/*
 * Scripts a black-hole jet strike on one tick timeline. First comes an orbital scene where a black
 * hole fires a beam into a planet. Then comes a ground scene where a jet runs from a black hole at
 * the source point down to the target, bursts at tick 252 and leaves glowing radiation patches.
 * onTick fires the timed sounds, flashes, shakes and film shots, while caption and camera map the
 * same ticks to text keys and a camera path. The constructor fixes every anchor point once.
 * Helpers such as glowUp, cross, head, night and zone turn a tick into a weight that both the
 * camera and the drawing code read, and each scatter reseeds its Random from seed on every frame
 * so its layout stays put.
 */
package com.obbevio.astral.client.fx;

import com.obbevio.astral.AstralSounds;
import com.obbevio.astral.CosmicLayouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.Quality;
import com.obbevio.astral.client.StrikeFx;

import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

public class BlackHoleJetFx extends StrikeFx {

    /**
     * Passed to Quality.heavy while frames from impact onward are drawn.
     */
    private static final double HEAVY_MEDIUM = 0.45, HEAVY_LOW = 0.42;
    /**
     * Height of the orbital stage above the target; camera and draw both tell the two scenes apart
     * by distance to this point.
     */
    private static final double SPACE = 3300;

    private static final int JET = 0x8FD0FF;
    private static final int HOT = 0xE0F2FF;
    private static final int PALE = 0xCFE4FF;
    private static final int DEEP = 0x3A7CE0;
    private static final int RAD = 0x5CFFB0;
    private static final int RAD2 = 0x3AE8D8;
    private static final int RAD_HAZE = 0x7CFFC8;

    private static final int[] BOOM = {
            0xFFFFFF, 0x8FD0FF, 0xCFE4FF, 0x5CFFB0, 0x5AA8FF, 0xB4FFE0
    };
    private static final int[] VORTEX = {
            0xFFFFFF, 0xE8F4FF, 0xB8DCFF, 0x8FC4FF, 0x5A9CF0, 0x3A6AC8
    };

    /**
     * Base counts; swirl arms, clumps and motes go through Quality.count and swirl segments
     * through Quality.segs before use.
     */
    private static final int SWIRL_ARMS = 14;
    private static final int SWIRL_SEGS = 30;
    private static final int CLUMPS = 70;
    private static final int MOTES = 16;

    /**
     * Field initializers run after super(...) returns, so type is already set here.
     */
    private final int impact = type.impactTick;
    private final int boom = 252;

    private final Vec3 dh, side, light;
    private final Vec3 space, hole, earth, axis, source;

    public BlackHoleJetFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.BLACK_HOLE_JET, target, dir, seed, power, caster);
        dh = dirH();
        side = CosmicLayouts.side(dh);
        light = keyLight();
        space = target.add(0, SPACE, 0);
        // The black hole sits 230 blocks along dh, 50 to one side and 35 up from the orbital
        // point; the planet is placed on the opposite side and lower, so the beam crosses the
        // view.
        hole = space.add(dh.scale(230)).add(side.scale(50)).add(0, 35, 0);
        earth = space.add(dh.scale(40)).add(side.scale(-55)).add(0, -32, 0);
        // Unit vector from hole to planet; it orients the orbital black hole's rings and tubes and
        // the planet-hit disc.
        axis = earth.subtract(hole).normalize();
        source = CosmicLayouts.bhjSource(target, dh, power);
    }

    /**
     * Rises smoothly over ticks 92–140, then drops to 40% by 150. Worked: at 140 it is 1×(1−0)=1,
     * and at 150 it is 1×(1−0.6)=0.4.
     */
    private float glowUp(float age) {
        return smooth(ramp(age, 92, 140)) * (1 - 0.6f * smooth(ramp(age, 140, 150)));
    }

    /**
     * Squared ramp, so the orbital beam tip starts slow and speeds up. A ramp of 0.5 (tick 146)
     * gives 0.25, and it reaches the planet at tick 152.
     */
    private float cross(float age) {
        float r = ramp(age, 140, 152);
        return r * r;
    }

    /**
     * Jet front from source to target over ticks 168–impact; the 1.4 power makes it accelerate, so
     * a ramp of 0.5 places the head about 0.38 of the way.
     */
    private Vec3 head(float tick) {
        float t = ramp(tick, 168, impact);
        return Sky.lerp(source, target, Math.pow(t, 1.4));
    }

    /**
     * Night-sky weight, snapping on over ticks 167–169 and fading out from boom+70 to boom+150
     * (322 to 402).
     */
    private float night(float tick) {
        return smooth(ramp(tick, 167, 169)) * (1 - smooth(ramp(tick, boom + 70, boom + 150)));
    }

    /**
     * Radiation weight, in from boom+6 to boom+40 and out across the last 40 ticks before endTick
     * and 25 past it.
     */
    private float zone(float tick) {
        return smooth(ramp(tick, boom + 6, boom + 40))
                * (1 - smooth(ramp(tick, type.endTick - 40, type.endTick + 25)));
    }

    @Override
    protected void onTick(int tick) {
        if (tick == 8) filmSound(AstralSounds.BH_HUM, 1f, 1f);
        if (tick == 20) { FxManager.flash(0.7f, 0xFFFFFF, target); filmSound(SoundEvents.BEACON_ACTIVATE, 0.5f, 1f); }
        if (tick == 50) filmSound(AstralSounds.BH_HUM, 0.85f, 1f);
        if (tick == 92) filmSound(AstralSounds.BH_HUM, 1.15f, 1f);
        filmCharge(tick, 92, 140);

        // Charge tremor every 5 ticks from 95 to 135, growing from 0.4 toward 2.4 as glowUp
        // climbs.
        if (tick > 92 && tick < 140 && tick % 5 == 0)
            FxManager.shake(0.4f + 2.0f * glowUp(tick), target);
        if (tick == 140) {
            FxManager.flash(0.8f, 0xE0F2FF, target);
            FxManager.shake(5f, target);
            filmShot();
            filmSound(AstralSounds.BH_JET, 1f, 1f);
        }
        if (tick == 152) FxManager.flash(0.6f, 0x8FD0FF, target);
        if (tick == 168) {
            FxManager.flash(0.9f, 0xFFFFFF, target);
            filmSound(AstralSounds.BH_JET, 0.8f, 1f);
        }
        if (tick == impact) {
            FxManager.flash(0.9f, 0xFFFFFF, target);
            FxManager.shake(10.0f, target);
            filmShot();
        }
        // Steady rumble every third tick between the jet landing and the burst.
        if (tick > impact && tick < boom && tick % 3 == 0)
            FxManager.shake(3.5f, target);
        if (tick == boom) {
            FxManager.flash(1.0f, 0xFFFFFF, target);
            FxManager.shake(16.0f, target);
            filmShot();
        }
        if (tick == boom + 8) FxManager.flash(0.6f, 0x5CFFB0, target);
        // Buzz repeats every 60 ticks from boom+20: 272, 332, 392 and so on.
        if (tick >= boom + 20 && (tick - boom - 20) % 60 == 0)
            filmSound(AstralSounds.RADIATION_BUZZ, 1f, 0.8f);
        // Aftershocks on ticks 256, 260 … 308, each scaled down linearly from 4 as the 60-tick
        // window passes.
        if (tick > boom && tick < boom + 60 && tick % 4 == 0)
            FxManager.shake(4.0f * (1 - ramp(tick, boom, boom + 60)), target);
    }

    @Override
    public String caption(float tick) {
        // Checks run in order, so each key covers the span from the previous bound up to its own
        // bound.
        if (tick < 92) return "caption.astralordnance.feeding";
        if (tick < 140) return "caption.astralordnance.charging";
        if (tick < impact) return "caption.astralordnance.firing";
        if (tick < boom + 40) return "caption.astralordnance.impact";
        return "caption.astralordnance.spreading";
    }

    @Override
    public CameraShot camera(float tick) {
        if (tick < 6) return null;
        float k = filmBlend(tick, 6, 10, 24);

        // Opening ground shot: the eye sits 120×power behind the target, and the look point climbs
        // from 40 to 240 blocks above a spot ahead during ticks 6–20.
        if (tick < 20) {
            Vec3 e = clearOfGround(target.add(dh.scale(-120 * power)).add(side.scale(30)).add(0, 12, 0), 6);
            Vec3 c = target.add(dh.scale(60)).add(0, 40 + 200 * smooth(ramp(tick, 6, 20)), 0);
            return CameraShot.look(e, c, k);
        }
        // Orbital shot. The eye drifts 40 blocks forward while the look point slides from 0.35 to
        // 0.6 of the way from the hole–planet midpoint toward the hole.
        if (tick < 168) {
            float s = ramp(tick, 20, 140);
            Vec3 e = space.add(dh.scale(-40 + 40 * smooth(s))).add(side.scale(10)).add(0, 6, 0);
            Vec3 c = Sky.lerp(hole.add(earth).scale(0.5), hole, 0.35 + 0.25 * smooth(s));
            float ship = smooth(ramp(tick, 142, 154));
            // Over ticks 142–154 the look point swings toward a spot 20% of the way from planet to
            // hole, following the beam, which cross brings to the planet at 152.
            c = Sky.lerp(c, earth.add(hole.subtract(earth).scale(0.2)), ship);
            return CameraShot.look(e, c, k);
        }
        // Ground side shot from 210×power to the side, looking at a point 55% of the way from
        // source to the moving jet head.
        Vec3 e = target.add(dh.scale(-70 * power)).add(side.scale(210 * power)).add(0, 24, 0);
        Vec3 c = Sky.lerp(source, head(tick), 0.55);
        // Over impact±10 the eye and look point ease to a closer view of the strike point.
        float hit = smooth(ramp(tick, impact - 10, impact + 10));
        e = Sky.lerp(e, target.add(dh.scale(-110 * power)).add(side.scale(130 * power)).add(0, 22, 0), hit);
        c = Sky.lerp(c, target.add(dh.scale(10)).add(0, 70 * power, 0), hit);
        float pull = smooth(ramp(tick, boom - 2, boom + 40));
        // The retreat direction turns by up to 0.25 rad between boom and filmEnd. At angle 0, away
        // is −dh plus −0.45 side, normalized.
        double ang = 0.25 * ramp(tick, boom, filmEnd());
        Vec3 away = dh.scale(-Math.cos(ang)).add(side.scale(Math.sin(ang) - 0.45)).normalize();
        e = Sky.lerp(e, target.add(away.scale(620 * power)).add(0, 240 * power, 0), pull);
        c = Sky.lerp(c, target.add(0, 60 * power, 0), pull);
        // Second move after the pull-back, from boom+60 to boom+200, lifting the eye from
        // 240×power to 420×power.
        float up = smooth(ramp(tick, boom + 60, boom + 200));
        e = Sky.lerp(e, target.add(away.scale(760 * power)).add(0, 420 * power, 0), up);
        return CameraShot.look(clearOfGround(e, 8), c, k);
    }

    @Override
    public void render(Draw d, float tick) {
        if (tick >= type.impactTick) {
            Quality.heavy(HEAVY_MEDIUM, HEAVY_LOW);
        }
        // Quality is shared state, so the finally restores light settings even if drawing throws.
        try {
            draw(d, tick);
        } finally {
            Quality.light();
        }
    }

    private void draw(Draw d, float tick) {
        // Camera is up at the orbital scene: draw space instead of the ground strike
        if (d.cam.distanceTo(space) < 400) {
            space(d, tick);
            return;
        }
        // Ground view before the jet appears: only the sky darkens to stars over ticks 6–20, and
        // below a 0.01 fade nothing is drawn.
        if (tick < 168) {
            float fade = smooth(ramp(tick, 6, 20));
            if (fade > 0.01f) {
                Toon.sky(d, 0, 0.9f * fade);
                GalaxyDisc.starrySky(d, seed, tick, fade, 400);
            }
            return;
        }
        float nf = night(tick);
        if (nf > 0.01f) {
            Toon.sky(d, 0x010410, 0.95f * nf);
            GalaxyDisc.starrySky(d, seed, tick, nf, 400);
            // Pole points from source to target, so the black hole's shorter 12·rs tube aims down
            // the jet path.
            Vec3 hpole = target.subtract(source).normalize();
            blackHole(d, source, hpole, 5f * power, tick, nf, glowUp(tick) * 0.4f + 0.3f);
        }
        // The jet's own fade ends at boom+4, so the check skips calls that would draw nothing.
        if (tick < boom + 4) jet(d, tick);
        // burn and blast get ticks relative to their own start, so their timings count from 0.
        if (tick >= impact) burn(d, tick - impact);
        if (tick >= boom) blast(d, tick - boom);
        float z = zone(tick);
        if (z > 0.01f) radiation(d, tick, z);
    }

    private void space(Draw d, float tick) {
        Toon.sky(d, 0x01020A, 1f);
        GalaxyDisc.starrySky(d, seed, tick, 1f, 400);

        d.begin(Draw.Mode.ADD, true);
        // Nine backdrop glows step 65 sideways and 22 up each, alternating two tints by parity.
        for (int i = 0; i < 9; i++) {
            Vec3 p = space.add(dh.scale(330)).add(side.scale(-260 + i * 65)).add(0, -80 + i * 22, 0);
            d.glow(p, 70, i % 2 == 0 ? 0x2A3A70 : 0x3A2A60, 0.12f);
        }
        d.end();

        float up = glowUp(tick);
        blackHole(d, hole, axis, 9, tick, 1f, up);

        // Light direction comes from the hole, tilted up by 0.3 before normalizing, so the
        // planet's lit side faces the black hole.
        Vec3 sun = hole.subtract(earth).normalize().add(0, 0.3, 0).normalize();
        d.begin(Draw.Mode.SOLID, true);
        Planets.body(d, "planet_earth", earth, 11, side, new Vec3(0.2, 1, 0.1).normalize(), sun);
        d.end();

        d.begin(Draw.Mode.ADD, true);
        d.glow(earth, 22, 0x6AA8FF, 0.25f);

        float c = cross(tick);
        // The beam grows from the hole toward the planet as cross runs from 0 to 1; the radius
        // wobbles ±10%.
        if (tick >= 140 && c > 0) {
            Vec3 tip = Sky.lerp(hole, earth, c);
            double r = 6 * (1 + 0.1 * Math.sin(tick * 1.7));
            d.beam(hole, tip, r, 0x8FD0FF, 1f);
            d.beam(hole, tip, r * 0.4, 0xFFFFFF, 1f);
            d.glow(tip, r * 4, 0xFFFFFF, 0.9f);
            spiral(d, hole, tip, r * 1.6, tick, 40);
            // After contact, p counts ticks since 152. The white flash grows 3 blocks a tick and
            // its alpha reaches 0 at p=20.
            if (c >= 1) {
                float p = tick - 140 - 12;
                d.glow(earth, 20 + 3 * p, 0xFFFFFF, Math.max(0, 1 - p / 20));
                d.glow(earth, 30 + 4 * p, 0x8FD0FF, 0.8f);
                d.disc(earth.subtract(axis.scale(10)), axis, 0, 18 + 4 * p, HOT, 0.8f, 0);
            }
        }
        d.end();
    }

    /**
     * Draws in three passes: additive rings, swirl and jets; an alpha black core; then an additive
     * photon ring and flare facing the camera. The core pass has to come between the others for it
     * to hide the glow behind it.
     */
    private void blackHole(Draw d, Vec3 c, Vec3 axis, double rs, float tick, float a, float rise) {
        Vec3[] l = Draw.basis(axis);
        Vec3 u = l[0];
        Vec3 v = l[1];
        Vec3 camDir = d.cam.subtract(c).normalize();

        d.begin(Draw.Mode.ADD, true);
        d.glow(c, rs * 16, 0x3A7CE0, 0.25f * a);
        d.glow(c, rs * 8, 0x8FD0FF, 0.3f * a);

        // Six radii in units of rs give five rings using VORTEX[0..4]. Each ring is 0.11 fainter
        // than the one inside it and pulses with its own phase.
        double[] r = {1.5, 2.2, 3.2, 4.6, 6.4, 9.0};
        for (int i = 0; i < r.length - 1; i++) {
            float pulse = 0.85f + 0.15f * (float) Math.sin(tick * 0.3 - i);
            d.disc(c, axis, rs * r[i], rs * r[i + 1], VORTEX[i],
                    (0.75f - i * 0.11f) * a * pulse, (0.62f - i * 0.11f) * a * pulse);
        }

        // Each arm is a log spiral from 1.4 to 9 rs whose angle grows with ln(rr).
        int arms = Quality.count(SWIRL_ARMS);
        int segs = Quality.segs(SWIRL_SEGS, 8);
        Vec3[] pts = new Vec3[segs + 1];
        float[] alf = new float[segs + 1];
        for (int w = 0; w < arms; w++) {
            double base = w * Math.PI * 2 / arms;
            for (int i = 0; i <= segs; i++) {
                double t = (double) i / segs;
                double rr = 1.4 + 7.6 * t;
                // Spin slows outward by (rr/1.4)^1.2: the inner edge turns 0.25 rad per tick,
                // while at 9 rs it is about 0.027.
                double ang = base + 1.7 * Math.log(rr) + tick * 0.25 / Math.pow(rr / 1.4, 1.2);
                pts[i] = c.add(u.scale(Math.cos(ang) * rr * rs)).add(v.scale(Math.sin(ang) * rr * rs));
                // Fade-in envelope peaks near t≈0.385 at about 0.54·a. For t ≥ 1/1.3 (about 0.77)
                // the sine reaches π, so alpha is 0.
                alf[i] = (float) (Math.sin(Math.PI * Math.min(1, t * 1.3)) * (1 - 0.6 * t)) * 0.7f * a;
            }
            int col = VORTEX[w % 3];
            for (int i = 0; i < segs; i++) {
                Vec3 seg = pts[i + 1].subtract(pts[i]);
                // Axis × segment lies in the disc plane, square to the arm; zero-length crosses
                // are skipped before normalizing. The ribbon widens from 0.15 to 0.27 rs outward.
                Vec3 w2 = axis.cross(seg);
                if (w2.lengthSqr() < 1e-8) continue;
                w2 = w2.normalize().scale(rs * (0.15 + 0.12 * i / segs));
                d.quad(pts[i], pts[i + 1], pts[i + 1].add(w2), pts[i].add(w2), col, alf[i], alf[i + 1], 0, 0);
                d.quad(pts[i], pts[i + 1], pts[i + 1].subtract(w2), pts[i].subtract(w2), col, alf[i], alf[i + 1], 0, 0);
            }
        }

        // Reseeded every frame with three draws per clump in fixed order, so each clump keeps its
        // radius, start angle and size, and only tick moves it.
        Random rng = new Random(seed + 17);
        int clumps = Quality.count(CLUMPS);
        for (int i = 0; i < clumps; i++) {
            double rr = rs * (1.6 + rng.nextDouble() * 6.0);
            // Angular speed goes as (rs/rr)^1.5: about 0.44 rad per tick at 1.6 rs, and about
            // 0.043 at 7.6 rs.
            double ang = rng.nextDouble() * Math.PI * 2 + tick * 0.9 * Math.pow(rs / rr, 1.5);
            Vec3 p = c.add(u.scale(Math.cos(ang) * rr)).add(v.scale(Math.sin(ang) * rr));
            d.glow(p, rs * (0.2 + rng.nextDouble() * 0.3), (i % 3 == 0) ? 0xFFFFFF : (i % 3 == 1) ? 0xCFE4FF : 0x8FD0FF, 0.5f * a);
        }

        // Polar tubes: 12 rs along the axis, narrowing from 0.16 to 0.12 rs, and 30 rs the other
        // way, widening to 0.3 rs.
        d.tube(c, c.add(axis.scale(rs * 12)), rs * 0.16, rs * 0.12, 6, 0xCFE4FF, 0.7f * a, 0);
        d.tube(c, c.subtract(axis.scale(rs * 30)), rs * 0.16, rs * 0.3, 6, 0xCFE4FF, 0.7f * a, 0);
        d.end();

        // As rise nears 1, the core's opacity falls to 30% of a and the shadow rim disappears, so
        // the glow shows through.
        d.begin(Draw.Mode.ALPHA, true);
        d.sphere(c, rs, 0x000000, a * (1 - 0.7f * rise));
        d.disc(c, camDir, rs * 0.98, rs * 1.2, 0x000000, 0.85f * a * (1 - rise), 0);
        d.end();

        d.begin(Draw.Mode.ADD, true);
        // Centred 1.05 rs toward the camera so the ring draws in front of the black sphere.
        Vec3 ring = c.add(camDir.scale(rs * 1.05));
        d.disc(ring, camDir, rs * 1.08, rs * 1.22, 0xFFFFFF, 0f, 0.95f * a);
        d.disc(ring, camDir, rs * 1.22, rs * 1.6, 0xCFE4FF, 0.7f * a, 0f);
        if (rise > 0.01f) {
            float flick = 0.9f + 0.1f * (float) Math.sin(tick * 2.3);
            d.glow(c, rs * (1.2 + 2.2 * rise), 0xFFFFFF, rise * flick * a);
            d.glow(c, rs * (2.5 + 4.0f * rise), 0xE0F2FF, 0.45f * rise * a);
            Vec3[] sb = Draw.basis(camDir);
            // Six directions 30° apart, starting at 0.2 rad, each drawn both ways, give twelve
            // spikes. Indices 0 and 3 are 16 rs long, the rest 7 rs, all scaled by rise.
            for (int i = 0; i < 6; i++) {
                double off = i * Math.PI / 6 + 0.2;
                Vec3 dd = sb[0].scale(Math.cos(off)).add(sb[1].scale(Math.sin(off)));
                double len = rs * (i % 3 == 0 ? 16 : 7) * rise;
                d.tube(c, c.add(dd.scale(len)), rs * 0.25, 0.05, 4, 0xFFFFFF, 0.9f * rise * a, 0);
                d.tube(c, c.subtract(dd.scale(len)), rs * 0.25, 0.05, 4, 0xFFFFFF, 0.9f * rise * a, 0);
            }
        }
        d.end();
    }

    /**
     * Two strands offset by π wind round the segment a–b; segments shorter than 1 block are
     * skipped.
     */
    private void spiral(Draw d, Vec3 a, Vec3 b, double r, float tick, int segs) {
        Vec3 axis = b.subtract(a);
        double len = axis.length();
        if (len < 1) return;
        Vec3 dir = axis.scale(1 / len);
        Vec3[] basis = Draw.basis(dir);
        int n = Quality.segs(segs, 16);
        for (int w = 0; w < 2; w++) {
            Vec3 prev = null;
            for (int i = 0; i <= n; i++) {
                double t = (double) i / n;
                // Twist is 0.05 rad per block of length, so a 100-block span gets 5 rad, and the
                // pattern spins 0.5 rad per tick.
                double ang = t * len * 0.05 + tick * 0.5 + w * Math.PI;
                Vec3 p = a.add(axis.scale(t)).add(basis[0].scale(Math.cos(ang) * r)).add(basis[1].scale(Math.sin(ang) * r));
                if (prev != null) {
                    d.tube(prev, p, 0.4 * power, 0.4 * power, 4, 0xCFE4FF, 0.6f, 0.6f);
                }
                prev = p;
            }
        }
    }

    private void jet(Draw d, float tick) {
        // Jet alpha drops from 1 to 0 over boom to boom+4, then it stops drawing.
        float off = 1 - ramp(tick, boom, boom + 4);
        if (off <= 0) return;
        Vec3 head = head(tick);
        double r = 26 * power * (1 + 0.08 * Math.sin(tick * 1.3));

        d.begin(Draw.Mode.ADD, true);
        d.beam(source, head, r, 0x8FD0FF, off);
        d.beam(source, head, r * 0.45, 0xFFFFFF, off);
        d.glow(head, r * 3.0, 0xFFFFFF, off);
        spiral(d, source, head, r * 1.6, tick, 70);
        Vec3 axis = head.subtract(source);
        double len = axis.length();
        if (len > 1) {
            Vec3 dv = axis.scale(1 / len);
            for (int i = 0; i < 7; i++) {
                // Seven rings, each 1/7 apart, travel down the jet at 0.05 of its length per tick
                // and wrap to the source. Worked: at tick 10, ring 0 is at 0.5 and ring 1 at about
                // 0.643.
                double s = ((tick * 0.05) + i / 7.0) % 1.0;
                d.disc(source.add(dv.scale(s * len)), dv, r * 1.3, r * 2.0,
                        (i % 2 == 0) ? 0xFFFFFF : 0xCFE4FF, 0.45f * off, 0);
            }
        }
        d.end();
    }

    private void burn(Draw d, float tick) {
        // Relative cutoff boom−impact+4 equals absolute tick boom+4, the same tick the jet
        // vanishes, so the burn and blast overlap for four ticks.
        if (tick > boom - impact + 4) return;
        double r = 26 * power;
        d.begin(Draw.Mode.ADD, true);
        d.glow(target.add(0, 2, 0), r * 4, 0xFFFFFF, 1f);
        d.glow(target.add(0, 2, 0), r * 8, 0x8FD0FF, 0.6f);
        d.disc(target.add(0, 0.5, 0), Draw.UP, 0, r * 3.2, HOT, 0.8f, 0f);
        // Five rings cycle every 40 ticks, 8 ticks apart; the +80 keeps the modulo argument
        // non-negative for early ticks. Worked: tick 0, ring 1 gives (0−8+80)%40=32.
        for (int i = 0; i < 5; i++)
            shockwave(d, target, (tick - i * 8 + 80) % 40, 40, r * 7.0, i % 2 == 0 ? 0x8FD0FF : 0x5CFFB0);
        // Each subsystem uses its own seed offset, so its random stream is unaffected by the
        // others' draw counts.
        Random rng = new Random(seed + 7);
        for (int i = 0; i < 18; i++) {
            double a = rng.nextDouble() * Math.PI * 2;
            double up = 0.3 + rng.nextDouble() * 0.9;
            double p = (40 + rng.nextDouble() * 60) * power * (0.7 + 0.3 * Math.sin(tick * 0.6 + i));
            Vec3 dir = new Vec3(Math.cos(a), up, Math.sin(a)).normalize();
            d.tube(target.add(0, 1, 0), target.add(0, 1, 0).add(dir.scale(p)),
                    1.3 * power, 0.05, 5, i % 2 == 0 ? 0xFFFFFF : 0x8FD0FF, 0.6f, 0f);
        }
        d.end();
        Toon.burst(d, target, tick, 60, 34 * power, 14, Toon.DUST, light, seed + 3);
    }

    private void blast(Draw d, float tick) {
        double r = 90 * power;
        d.begin(Draw.Mode.SOLID, true);
        Sky.rubble(d, target, tick, 110, Quality.count(80), r * 6.0, r * 0.06, earth(), light, seed + 90);
        d.end();
        Mushroom.blocky(d, target, tick, 260, r * 1.7, Toon.ICE_RAMP, Toon.DUST_RAMP, 1.0, light, seed + 11, 0.68);
        Ruin.dustWall(d, target, tick - 4, 190, 220 * power * 1.2, 100 * power, Toon.ASH, light, seed + 12);

        d.begin(Draw.Mode.ALPHA, true);
        Ruin.smoke(d, target, tick - 20, type.endTick - boom + 10, 220 * power * 0.7, 46 * power, 380 * power, seed + 13);
        d.end();

        d.begin(Draw.Mode.ADD, true);
        Ruin.fires(d, target, tick - 10, type.endTick - boom, r * 0.9, 220 * power, 14 * power, seed + 14);
        Ruin.shock(d, target, tick, 70, 260 * power * 1.15, 0xC8FFE8);
        // Scorch disc fades over the last 60 ticks before the effect ends.
        float burnt = 1 - ramp(tick, type.endTick - boom - 60, type.endTick - boom);
        d.disc(target.add(0, 0.6, 0), Draw.UP, 0, r, 0x60FFC0, 0.3f * burnt, 0.12f * burnt);

        Random rng = new Random(seed + 99);
        // All 44 rays fade out between relative ticks 10 and 70.
        float rays = 1f - ramp(tick, 10, 70);
        for (int i = 0; i < 44; i++) {
            double a = rng.nextDouble() * Math.PI * 2;
            double up = 0.3 + rng.nextDouble() * 1.1;
            Vec3 dir = new Vec3(Math.cos(a), up, Math.sin(a)).normalize();
            // Ray i reaches full length after 14 + i%6 ticks (14–19), which staggers the spread.
            double len = (140 + rng.nextDouble() * 230) * power * smooth(ramp(tick, 0, 14 + i % 6));
            d.tube(target.add(0, 2, 0), target.add(0, 2, 0).add(dir.scale(len)),
                    2.8 * power, 0.1, 6, BOOM[i % BOOM.length], 0.7f * rays, 0f);
        }
        fireball(d, target.add(0, 6, 0), tick, 30, r * 1.8, 0xFFFFFF);
        fireball(d, target.add(0, 12, 0), tick - 3, 46, r * 2.5, 0x8FD0FF);
        fireball(d, target.add(0, 18, 0), tick - 8, 54, r * 2.9, 0x5CFFB0);
        // Six waves start 5 ticks apart; each lasts 6 ticks longer and reaches 0.1 more of the
        // 220×power base. BOOM has six entries, so BOOM[i] stays in range.
        for (int i = 0; i < 6; i++)
            shockwave(d, target, tick - i * 5, 60 + i * 6, 220 * power * (0.7 + i * 0.1), BOOM[i]);

        // A halo climbs 60 blocks over relative ticks 6–80 while its band widens from about 2r to
        // 7r and fades out.
        float w = ramp(tick, 6, 80);
        d.disc(target.add(0, r * 2.0 + 60 * w, 0), Draw.UP, r * (2.0f + 5.0f * w),
                r * (2.3 + 5.6 * w), 0xFFFFFF, 0.6f * (1 - w), 0f);
        d.end();
    }

    private void radiation(Draw d, float tick, float z) {
        // Sets the scale of the whole zone; patch offsets and radii are fractions of it.
        double reach = 260 * power;
        d.begin(Draw.Mode.ADD, true);
        d.glow(target.add(0, 18, 0), reach * 0.9, 0x7CFFC8, 0.12f * z);
        d.disc(target.add(0, 0.3, 0), Draw.UP, 0, reach, RAD2, 0.12f * z, 0f);

        // Seeded once per frame and shared by all patches, so a later patch's motes depend on how
        // many draws earlier patches used under the current quality count.
        Random rng = new Random(seed + 123);
        int motes = Quality.count(MOTES);
        // Each entry gives an offset along dh, an offset along side, and a radius, all as
        // fractions of reach.
        for (int patch = 0; patch < CosmicLayouts.BHJ_PATCHES.length; patch++) {
            double[] p = CosmicLayouts.BHJ_PATCHES[patch];
            Vec3 base = target.add(dh.scale(p[0] * reach)).add(side.scale(p[1] * reach));
            double pr = p[2] * reach;
            // Patch centre snaps to the ground height at its x/z, plus 0.4 blocks.
            Vec3 c = new Vec3(base.x, ground(base.x, base.z, target.y) + 0.4, base.z);
            float pulse = 0.75f + 0.25f * (float) Math.sin(tick * 0.12 + patch * 1.7);
            d.disc(c, Draw.UP, 0, pr, 0x5CFFB0, 0.5f * z * pulse, 0.12f * z);
            d.disc(c.add(0, 0.1, 0), Draw.UP, pr * 0.85, pr * 1.05, RAD2, 0f, 0.35f * z * pulse);
            d.glow(c.add(0, pr * 0.15, 0), pr * 0.9, 0x7CFFC8, 0.12f * z * pulse);
            for (int i = 0; i < motes; i++) {
                double ang = rng.nextDouble() * Math.PI * 2;
                // The square root spreads motes evenly over the disc's area instead of bunching
                // them at the centre.
                double rr = Math.sqrt(rng.nextDouble()) * pr;
                double rise = 0.15 + rng.nextDouble() * 0.25;
                // Each mote climbs rise×1.6 blocks per tick from a random start and wraps at 60.
                // Alpha is 1 − lift/60, so a mote 30 blocks up shows at half strength.
                double lift = (tick * rise * 1.6 + rng.nextDouble() * 60) % 60;
                Vec3 m = c.add(Math.cos(ang) * rr + Math.sin(tick * 0.05 + i) * 1.5, lift, Math.sin(ang) * rr);
                float al = (float) (1 - lift / 60) * z;
                d.glow(m, (1.0 + 0.8 * rng.nextDouble()) * power,
                        (i % 3 == 0) ? 0xC8FFE8 : 0x5CFFB0, 0.7f * al);
            }
        }
        d.end();
    }
}
