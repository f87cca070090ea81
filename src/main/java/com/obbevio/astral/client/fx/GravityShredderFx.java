/*
 * Client-side animation of the gravity shredder strike, driven entirely by the tick value t passed
 * in by its caller. The constructor derives a fixed layout from seed and power: rings of ground
 * strips, an orbit for each strip piece, and a cloud of chips, all from one seeded Random so the
 * same seed gives the same scene. The private curve methods turn t into the engine's position and
 * size, crush progress, and the ball's radius and position; the camera and every render pass read
 * those same curves. onTick fires sounds, flashes and shakes at fixed ages, while caption and
 * camera pick phase text and shots. render wraps draw in a heavier quality setting, and draw runs
 * solid, alpha and additive passes in that order.
 */
package com.obbevio.astral.client.fx;

import com.obbevio.astral.AstralSounds;
import com.obbevio.astral.DevourLayouts;
import com.obbevio.astral.Layouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.BlockDebris;
import com.obbevio.astral.client.BlockLook;
import com.obbevio.astral.client.BoxModel;
import com.obbevio.astral.client.BoxModels;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.Quality;
import com.obbevio.astral.client.StrikeFx;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

/**
 * Phase ticks are fixed in the code: arrival up to 46–50, shredding 50–168, collapse 168–210, the
 * hammer shot at 210, impact at the weapon type's impact tick, and departure from 420 to the
 * type's end tick.
 */
public class GravityShredderFx extends StrikeFx {

    /**
     * Packed RGB colours; the draw calls take alpha as a separate argument.
     */
    private static final int VIOLET = 0xA070FF;
    private static final int PALE = 0xE0D0FF;
    private static final int DEEP = 0x5020B0;
    private static final int SPARK = 0xFFE8C0;

    /**
     * Same value as type.impactTick, which render also reads directly.
     */
    private final int impact;
    private final double baseSize;
    /**
     * Outer radius of the torn ground area; it also scales the warp rings, the tube and the camera
     * offsets.
     */
    private final double radius;
    private final Vec3 horiz, side;
    /**
     * from sits 300 ahead along horiz and 900 up from the engine, and leaveTo sits 200 behind and
     * 1000 up; enginePos moves between these points.
     */
    private final Vec3 engine, from, leaveTo, orbit, light;
    private final BoxModel model;

    /**
     * ring is the ring index and radius its distance from the ground centre; angle is the strip's
     * centre direction around that ring, length its arc length, tear the tick at which it starts
     * to peel, and turn the twist direction (+1 or -1).
     */
    private record Strip(int ring, double radius, double angle, double length, double tear, int turn) {
    }

    private final List<Strip> strips = new ArrayList<>();

    /**
     * Indexed as stripIndex * PIECES + piece, so each strip owns three consecutive entries.
     */
    private Vec3[] pieceU, pieceV;
    private double[] pieceR, piecePhase, pieceSpeed;

    private static final int PIECES = 3;

    /**
     * Per-chip start angle, orbit radius, vertical tilt factor and cube size, filled once in the
     * constructor.
     */
    private final double[] cAng, cRad, cTilt, cSize;
    private static final int CHIPS = 260;

    public GravityShredderFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.GRAVITY_SHREDDER, target, dir, seed, power, caster);
        this.model = BoxModels.get("gravity_engine");
        this.impact = type.impactTick;

        this.baseSize = 60.0D;
        this.radius = 70.0D * power;

        this.horiz = dirH();
        this.side = Layouts.side(horiz);
        this.engine = DevourLayouts.engineAt(target, dir);
        this.from = engine.add(horiz.scale(300)).add(0, 900, 0);
        this.leaveTo = engine.add(horiz.scale(-200)).add(0, 1000, 0);
        this.orbit = DevourLayouts.orbitAt(target);
        this.light = keyLight();

        // Concentric rings of ground strips; outer rings tear loose first.
        double width = 3F * Math.max(1F, power);
        int rings = (int) Math.ceil(radius / width);
        double rotate = 100.0D;
        for (int j = 0; j < rings; j++) {
            // Ring centre radius: ring 0 sits at 68.5 and ring 22 at 2.5, while ring 23 would be
            // -0.5 and stops the loop, so 23 rings are used at power 1.
            double rj = radius - width / 2 - width * j;
            if (rj < 1.2D) break;
            // Strip count aims at arcs about 7 * power long, with at least 3: ring 0 at power 1
            // gives round(2π * 68.5 / 7) = 61 strips.
            int m = Math.max(3, (int) Math.round(2 * Math.PI * rj / (7F * Math.max(1F, power))));
            for (int q = 0; q < m; q++) {
                double frac = (q + 0.5D) / m;
                double angle = -Math.PI + frac * Math.PI * 2.0D;
                // Each strip covers 90% of its share of the circumference, which leaves a gap
                // between neighbours; ring 0 at power 1 gives about 6.35.
                double length = (2 * Math.PI * rj / m) * 0.9D;
                // Tear ticks run from 50 on the outer ring toward 150, offset within a ring by the
                // strip's position so the tearing sweeps around it; ring 22 at power 1 tears
                // between about 141.7 and 145.8.
                double tear = 50.0D + ((j + frac * 0.98D) / (double) rings) * rotate;
                // Twist direction alternates from strip to strip and shifts by one from ring to
                // ring, like a checkerboard.
                strips.add(new Strip(j, rj, angle, length, tear, ((q + j) % 2 == 0) ? 1 : -1));
            }
        }

        int n = strips.size() * PIECES;
        this.pieceU = new Vec3[n];
        this.pieceV = new Vec3[n];
        this.pieceR = new double[n];
        this.piecePhase = new double[n];
        this.pieceSpeed = new double[n];
        // Pieces draw from this Random first and chips after them, so the chip values depend on
        // how many strips were built.
        Random rnd = new Random(seed * 17L + 3L);
        for (int i = 0; i < n; i++) {
            // A normal tilted randomly from vertical sets a mostly horizontal orbit plane for each
            // piece.
            Vec3 normal = new Vec3(rnd.nextGaussian() * 0.45D, 1.0D, rnd.nextGaussian() * 0.45D).normalize();
            Vec3[] basis = Draw.basis(normal);
            pieceU[i] = basis[0];
            pieceV[i] = basis[1];
            // Orbit radius between 36 and 92 times power around the ball centre.
            pieceR[i] = 80D * power * (0.45D + 0.7D * rnd.nextDouble());
            piecePhase[i] = rnd.nextDouble() * Math.PI * 2D;
            pieceSpeed[i] = 0.05D + 0.05D * rnd.nextDouble();
        }

        this.cAng = new double[CHIPS];
        this.cRad = new double[CHIPS];
        this.cTilt = new double[CHIPS];
        this.cSize = new double[CHIPS];
        // Chip angle covers a full turn; radius spans 24 to 96 times power, tilt is within ±0.45
        // and size within 0.3 to 0.9 times power.
        for (int i = 0; i < CHIPS; i++) {
            cAng[i] = rnd.nextDouble() * Math.PI * 2D;
            cRad[i] = 80D * power * (0.3D + 0.9D * rnd.nextDouble());
            cTilt[i] = (rnd.nextDouble() - 0.5D) * 0.9D;
            cSize[i] = (0.3D + 0.6D * rnd.nextDouble()) * power;
        }
    }

    // Ground point below the target, cached on first use.
    private Vec3 groundAt;
    /**
     * The ground height under the target is looked up once and reused by every later frame.
     */
    private Vec3 ground() {
        if (groundAt == null) groundAt = new Vec3(target.x, ground(target.x, target.z, target.y), target.z);
        return groundAt;
    }

    // ---------------- Curves ----------------
    private float arrive(float t) {
        // Arrival progress over ticks 0 to 46, eased.
        return smooth(ramp(t, 0, 46));
    }

    private float leave(float t) {
        // Departure starts at tick 420 and completes 4 ticks before the end tick.
        return smooth(ramp(t, 420, type.endTick - 4));
    }

    private Vec3 enginePos(float t) {
        // Ease-out cubic: at arrive 0.5, e = 1 - 0.5³ = 0.875, so most of the descent happens
        // early.
        double e = 1.0D - Math.pow(1.0F - arrive(t), 3.0D);
        Vec3 at = Sky.lerp(from, engine, e).add(0.0D, Math.sin(t * 0.04D) * 2.0D, 0.0D);
        // Dip of up to 18 blocks between tick 210 and impact + 14, deepest at the middle of that
        // window because of the half sine.
        at = at.add(0.0D, -18.0D * Math.sin(Math.PI * ramp(t, 210, impact + 14)), 0.0D);
        float l = leave(t);
        // Squaring l makes the departure slow at first and fast at the end.
        return l > 0 ? Sky.lerp(at, leaveTo, l * l) : at;
    }

    private double size(float t) {
        // Starts at half size (30) and grows to 60 on arrival, then shrinks back toward 30 as it
        // leaves.
        return baseSize * (0.5D + 0.5D * arrive(t)) * (1.0D - 0.5D * leave(t));
    }

    private float crush(float t) {
        return smooth(ramp(t, 168, 206));
    }

    private double ballR(float t) {
        double max = 20D * power;
        // Ball radius grows from 0 at tick 176 to 44 * power at tick 208; it is 0 before 176, and
        // render and renderGrind skip the ball while it stays at 0.2 or less.
        return max * 2.2D * smooth(ramp(t, 176, 208));
    }

    private Vec3 ballAt(float t) {
        float f = ramp(t, 210, impact);
        // Stays at the orbit point until tick 210, then falls along f² to rest 0.4 radii above the
        // ground at impact.
        return Sky.lerp(orbit, ground().add(0.0D, ballR(t) * 0.4D, 0.0D), f * f);
    }

    // ---------------- Model pose ----------------
    private BoxModel.Pose pose(float t) {
        float open = smooth(ramp(t, 30, 50));
        float close = smooth(ramp(t, 168, 210));
        float let = smooth(ramp(t, impact + 20, impact + 50));
        // Clamp angle: 26 once opened (tick 50), swinging to -16 when closed at tick 210 (open 1,
        // close 1, let 0 gives -16), and settling at +10 once let reaches 1 at impact + 50.
        double th = 26.0F * open * (1.0F - close) - 16.0F * close * (1.0F - let) + 10.0F * let;
        // The halo spins at 2.5 per tick plus up to 400 more during the crush.
        double halo = t * 2.5D + 400.0F * crush(t);
        return bone -> switch (bone) {
            case "clamp_0" -> new Vec3(th * 0.75D, -th * 0.75D, 0);
            case "clamp_1" -> new Vec3(th * 0.75D, th * 0.75D, 0);
            case "clamp_2" -> new Vec3(-th * 0.75D, th * 0.75D, 0);
            case "clamp_3" -> new Vec3(-th * 0.75D, -th * 0.75D, 0);
            case "halo" -> new Vec3(0, halo, 0);
            default -> null;
        };
    }

    private BoxModel.Placement placement(float t) {
        Vec3 p = enginePos(t);
        // Aims the model from its current position at a point 10 above the ground under the
        // target.
        Vec3 down = ground().add(0.0D, 10.0D, 0.0D).subtract(p).normalize();
        return new BoxModel.Placement(p, down, horiz, size(t));
    }

    @Override
    protected void onTick(int age) {
        // Shakes every 6 ticks during arrival, growing from about 0.72 at age 6 to 1.44 at age 42.
        if (age > 2 && age < 46 && age % 6 == 0) FxManager.shake(0.6F + age / 50.0F, target);
        if (age == 4) filmSound(AstralSounds.SHREDDER_HUM, 1F, 1F);
        if (age > 4 && age < 46 && age % 24 == 0) filmSound(SoundEvents.WARDEN_HEARTBEAT, 0.5F, 1.0F);
        if (age == 46) {
            FxManager.flash(0.35F, VIOLET, null);
            filmSound(SoundEvents.BEACON_POWER_SELECT, 0.3F, 1.0F);
        }
        if (age == 50) filmSound(SoundEvents.WARDEN_SONIC_CHARGE, 0.4F, 1.0F);

        if (age > 50 && age < 168) {
            if (age % 4 == 0) FxManager.shake(1.4F, target);
            if (age % 12 == 0) filmSound(SoundEvents.STONE_BREAK, 0.4F + (age % 3) * 0.1F, 0.6F);
            // Fires the grind loop at ages 51 and 127; the next one, 203, is past the window.
            if ((age - 50) % 76 == 1) filmSound(AstralSounds.SHREDDER_GRIND, 1F, 1F);
        }

        if (age == 168) {
            FxManager.flash(0.4F, PALE, null);
            filmSound(SoundEvents.WARDEN_SONIC_CHARGE, 0.3F, 1.0F);
            filmSound(AstralSounds.SHREDDER_HUM, 0.8F, 1.0F);
        }
        if (age > 168 && age < 210 && age % 6 == 0) {
            // Anvil hits every 6 ticks through the collapse, their volume rising from 0.475 at age
            // 174 to 0.85 at age 204.
            filmSound(SoundEvents.ANVIL_LAND, 0.4F + (age - 168) / 80F, 0.7F);
            FxManager.shake(2.5F, target);
        }
        if (age == 210) {
            filmShot();
            FxManager.shake(6F, target);
        }

        if (age == impact) {
            FxManager.flash(1.0F, PALE, target);
            FxManager.shake(24F, target);
            filmSound(SoundEvents.GENERIC_EXPLODE.value(), 0.35F, 1.0F);
            filmSound(AstralSounds.SHREDDER_SLAM, 1F, 1F);
        }
        // Aftershocks every 4 ticks for 40 ticks after impact.
        if (age > impact && age < impact + 40 && age % 4 == 0) FxManager.shake(2.5F, target);
    }

    @Override
    public String caption(float t) {
        // Caption thresholds follow the phase ticks; the last switch, 420, matches the start of
        // departure.
        if (t < 50) return "caption.astralordnance.arriving";
        if (t < 168) return "caption.astralordnance.shredding";
        if (t < 210) return "caption.astralordnance.collapse";
        if (t < 420) return "caption.astralordnance.impact";
        return "caption.astralordnance.gone";
    }

    @Override
    public CameraShot camera(float t) {
        // No camera shot before tick 10.
        if (t < 10) return null;
        float b = filmBlend(t, 10, 14, 15);
        Vec3 e = enginePos(t);

        if (t < 56) {
            // Arrival shot: low, 100 behind and 30 to the side, looking 80% of the way from a
            // point 60 above the target toward the engine.
            Vec3 position = clearOfGround(target.add(horiz.scale(-100)).add(side.scale(30)).add(0, 10, 0), 6);
            return CameraShot.look(position, Sky.lerp(target.add(0, 60, 0), e, 0.8), b);
        }
        if (t < 154) {
            float u = smooth(ramp(t, 56, 154));
            // Shredding shot: pulled back past the ring edge and rising from 16 to 30 above the
            // target while its aim climbs from 6 to about 69.
            Vec3 position = clearOfGround(target.add(horiz.scale(-(radius + 46))).add(side.scale(radius * 1.4D)).add(0, 16 + 14 * u, 0), 6);
            return CameraShot.look(position, target.add(0, 6 + 62.99999999999999D * u, 0), b);
        }
        if (t < 188) {
            // Orbits the ball point, starting opposite horiz plus 0.6 rad and turning 0.012 rad
            // per tick, at radius 208 * power.
            double a = Math.atan2(-horiz.z, -horiz.x) + 0.6D + (t - 150F) * 0.012D;
            double k = 80D * power * 2.6D;
            Vec3 position = orbit.add(Math.cos(a) * k, 10.0, Math.sin(a) * k);
            return CameraShot.look(clearOfGround(position, 6), orbit, b);
        }
        if (t < impact + 4) {
            Vec3 position = clearOfGround(target.add(horiz.scale(-240)).add(side.scale(-80)).add(0, 34, 0), 6);
            // Distant shot whose aim slides from near the orbit point toward the falling ball
            // between tick 188 and impact.
            return CameraShot.look(position, Sky.lerp(Sky.lerp(orbit, e, 0.2D), ballAt(t), ramp(t, 188, impact)), b);
        }
        if (t < impact + 90) {
            float u = smooth(ramp(t, impact, impact + 80));
            // After impact the camera backs away from 380 to 560 and climbs from 70 to 170 over 80
            // ticks.
            Vec3 position = clearOfGround(target.add(horiz.scale(-(380 + 180 * u))).add(side.scale(120)).add(0, 70 + 100 * u, 0), 8);
            return CameraShot.look(position, target.add(0, 60 + 40 * u, 0), b);
        }
        Vec3 position = clearOfGround(target.add(horiz.scale(-600)).add(side.scale(-180)).add(0, 300, 0), 8);
        return CameraShot.look(position, Sky.lerp(target.add(0, 40, 0), e, 0.25D), b);
    }

    @Override
    public void render(Draw d, float t) {
        // Heavier quality settings from tick 50, and stronger ones from impact on; before tick 50
        // none is set.
        if (t >= type.impactTick) Quality.heavy(0.45D, 0.5D);
        else if (t >= 50) Quality.heavy(0.75D, 0.6D);
        try {
            draw(d, t);
        } finally {
            Quality.light();
        }
    }
    private void draw(Draw d, float t) {
        // Presence fades in with arrival and out over the last 20 ticks.
        float here = arrive(t) * (1.0F - smooth(ramp(t, type.endTick - 20, type.endTick)));
        // Below the threshold after tick 10 nothing at all is drawn; before tick 10 the scene
        // draws even at zero presence.
        if (here < 0.005F && t > 10) return;

        BoxModel.Placement at = placement(t);
        BoxModel.Pose pose = pose(t);
        Vec3 e = enginePos(t);
        double s = size(t);
        Vec3 g = ground();
        float since = t - impact;
        float dark = here * (1.0F - leave(t));

        Toon.sky(d, 0x0C0418, 0.45F * dark);
        model.render(d, at, light, pose);

        // Solid pass: strips, chips, the rock ball while it is above 0.2 radius and before impact,
        // and rubble.
        d.begin(Draw.Mode.SOLID, true);
        renderStrips(d, t, g);
        renderChips(d, t);
        double br = ballR(t);
        if (br > 0.2D && since < 0) d.rock(ballAt(t), br, 0x2E2836, light, 0.3F, 0.22D, seed + 9, t * 0.2D);
        Sky.rubble(d, g, since, 110F, Quality.count(90), 420F * power, 4F * power, blocks(BlockDebris.Kind.DEEP), light, seed + 5);
        d.end();

        // Mushroom, burst and dust wall are drawn only from impact on.
        if (since >= 0) {
            Toon.mushroom(d, g, since, 260F, 60D * power * 1.3D, Toon.ASH, light, seed + 61);
            Toon.burst(d, g, since, 140F, 60D * power * 1.2D, 26, Toon.DUST, light, seed + 60);
            Ruin.dustWall(d, g, since - 3, 170F, 160D * power * 1.15D, 80F * power, Toon.DUST, light, seed + 62);
        }

        d.begin(Draw.Mode.ALPHA, true);
        // Dark tint around the engine, fading as it leaves.
        d.sphere(e, s * 2.2D, 0x10061E, 0.14F * dark);

        float grind = grinding(t);
        if (grind > 0.01F) {
            int n = Quality.count(40);
            for (int i = 0; i < n; i++) {
                double a = i * 2.4D + t * 0.07D;
                // (i * 0.37) mod 1 spreads the dust radii between 0.5 and 1 of the full size, and
                // the crush pulls them in to 20%.
                double rr = 80D * power * (0.5D + 0.5D * ((i * 0.37D) % 1.0D)) * (1.0D - 0.8D * crush(t));
                Vec3 p = orbit.add(Math.cos(a) * rr, Math.sin(i * 1.3D + t * 0.03D) * 8D * power, Math.sin(a) * rr);
                d.glow(p, (6D + 4D * Math.sin(i)) * power * Quality.pieceScale(), (i % 2 == 0) ? 0x5A4A3C : 0x3A3030, 0.3F * grind);
            }
        }

        // Smoke starts 10 ticks before impact and lasts until the end tick.
        Ruin.smoke(d, g, since + 10, type.endTick - impact + 10, 60D * power * 1.6D, 40F * power, 340F * power, seed + 77);
        d.end();

        // Additive pass, drawn last so the glows sit on top of the solid and alpha geometry.
        d.begin(Draw.Mode.ADD, true);
        renderWarp(d, t, at, pose, e, s, g);
        renderCracks(d, t, g);
        renderGrind(d, t);
        renderHammer(d, t, at, pose);
        renderImpact(d, t, since, g);
        d.end();
    }

    private float grinding(float t) {
        // On from ticks 70 to 90 and off between 200 and 210; chips, dust and sparks all share
        // this gate.
        return smooth(ramp(t, 70, 90)) * (1.0F - smooth(ramp(t, 200, 210)));
    }

    private Vec3 orbitPos(int i, float t) {
        float cf = crush(t);
        // The orbit radius moves from the piece's own radius toward 0.8 of the ball radius,
        // weighted by crush^1.3.
        double ro = pieceR[i] + (ballR(t) * 0.8D - pieceR[i]) * Math.pow(cf, 1.3D);
        // Adds up to 9 radians of extra spin as the crush completes, so the pieces whirl faster
        // while they close in.
        double th = piecePhase[i] + pieceSpeed[i] * t + cf * cf * 9.0F;
        return ballAt(t).add(pieceU[i].scale(Math.cos(th) * ro)).add(pieceV[i].scale(Math.sin(th) * ro));
    }

    private void renderStrips(Draw d, float t, Vec3 g) {
        // Strips exist only from tick 50 to 212.
        if (t < 50 || t > 212) return;
        float cf = crush(t);
        for (int si = 0; si < strips.size(); si++) {
            // Quality.keep thins out strips by index when detail is reduced.
            if (!Quality.keep(si)) continue;
            Strip st = strips.get(si);
            // tt counts ticks since this strip tore; strips that have not torn yet are skipped.
            float tt = t - (float) st.tear;
            if (tt < 0) continue;

            Vec3 radial = new Vec3(Math.cos(st.angle), 0.0D, Math.sin(st.angle));
            Vec3 tangent = new Vec3(-radial.z, 0.0D, radial.x);

            // The peel completes 22 ticks after the tear; lift rises from 2 toward 2 + 22 * power
            // and the strip slides 25% toward the centre.
            float peel = smooth(tt / 22F);
            double twist = st.turn * tt * 0.09D;
            double lift = 2.0F + 22F * peel * power;
            Vec3 mid = g.add(radial.scale(st.radius * (1.0D - 0.25D * peel))).add(0.0D, lift - 1.0D, 0.0D);
            double cT = Math.cos(twist);
            double sT = Math.sin(twist);
            // up and across are the vertical and radial axes rotated about the tangent by the
            // twist angle.
            Vec3 up = Draw.UP.scale(cT).add(radial.scale(sT));
            Vec3 across = radial.scale(cT).subtract(Draw.UP.scale(sT));
            double curl = 0.5D * peel;

            for (int p = 0; p < PIECES; p++) {
                int i = si * PIECES + p;
                // The three pieces sit at -1/3, 0 and +1/3 of the strip length, and curl bends the
                // outer two up.
                double off = (p - 1.0D) * st.length / 3D;

                Vec3 along = tangent.scale(Math.cos(curl * (p - 1))).add(up.scale(Math.sin(curl * (p - 1))));
                Vec3 inStrip = mid.add(along.scale(off * (1.0D + 0.15D * peel)));
                // Each piece leaves the strip 20 ticks after the tear, 3 ticks later per piece
                // index, blending to its orbit over 18 ticks.
                float fly = smooth((tt - 20F - p * 3) / 18F);
                Vec3 pos = fly > 0 ? Sky.lerp(inStrip, orbitPos(i, t), fly) : inStrip;
                // Once the crush passes 0.97 the pieces are not drawn at all.
                if (cf > 0.97D) continue;

                double shrink = 1.0D - 0.5D * cf;
                Vec3 hx = along.scale((st.length / 3D) * 0.46D * shrink);
                Vec3 hy = up.scale(1.2D * power * shrink);
                Vec3 hz = across.scale(1.45D * power * shrink);
                // While flying, the slab axes blend from the strip frame to a tumbling frame that
                // changes with time and index.
                if (fly > 0) {
                    double tum = (t - st.tear) * 0.13D + i;
                    Vec3 n = new Vec3(Math.cos(tum), Math.sin(tum * 1.3D), Math.sin(tum * 0.7D)).normalize();
                    Vec3[] b = Draw.basis(n);
                    double l = (st.length / 3D) * 0.46D * shrink;
                    hx = Sky.lerp(hx, b[0].scale(l), fly);
                    hy = Sky.lerp(hy, b[1].scale(1.2D * power * shrink), fly);
                    hz = Sky.lerp(hz, n.scale(1.4D * power * shrink), fly);
                }
                // Every third piece uses deep blocks and the rest use surface earth.
                BlockLook look = (i % 3 == 0) ? blocks(BlockDebris.Kind.DEEP).under(i) : earth().surface(i);
                BlockDebris.slab(look, pos.add(hy.scale(0.3D)), hx, hy.scale(1.3D), hz, 2.5D * power, light);
            }
        }
    }

    private void renderChips(Draw d, float t) {
        float grind = grinding(t);
        if (grind < 0.01F) return;
        float cf = crush(t);
        Vec3 c = ballAt(t);
        for (int i = 0; i < CHIPS; i++) {
            if (!Quality.keep(i)) continue;
            // Spin speed ranges from 0.09 to 0.15 per tick by i mod 4, with the same extra crush
            // spin as the pieces.
            double a = cAng[i] + t * (0.09D + 0.02D * (i % 4)) + cf * cf * 9.0F;
            // The crush shrinks the chip cloud to 15% of its radius, and the vertical wobble fades
            // out.
            double rr = cRad[i] * (1.0D - 0.85D * cf);
            Vec3 p = c.add(Math.cos(a) * rr,
                    Math.sin(a * 2.0D + i) * cTilt[i] * rr * 0.5D + Math.sin(i * 0.7D) * 6D * power * (1.0F - cf),
                    Math.sin(a) * rr);

            double sz = cSize[i] * grind;
            Vec3 n = new Vec3(Math.cos(t * 0.3D + i), Math.sin(t * 0.2D + i), 0.4D).normalize();
            Vec3[] b = Draw.basis(n);
            BlockDebris.cube(blocks(BlockDebris.Kind.DEEP), i, p, b[0].scale(sz), b[1].scale(sz), n.scale(sz), light);
        }
    }

    private void renderWarp(Draw d, float t, BoxModel.Placement at, BoxModel.Pose pose, Vec3 e, double s, Vec3 g) {
        // Warp visuals fade with arrival and departure and are skipped when nearly gone.
        float here = arrive(t) * (1.0F - leave(t));
        if (here < 0.01F) return;

        Vec3 toCam = d.cam.subtract(e).normalize();
        d.disc(e, toCam, s * 2.15D, s * 2.3D, PALE, 0.25F * here, 0);
        d.disc(e, toCam, s * 1.9D, s * 2.15D, VIOLET, 0, 0.18F * here);

        for (int step = 0; step < 3; step++) {
            // Three camera-facing ripples, 14 ticks apart on a 42-tick cycle, grow from 2.2 to 5
            // engine sizes while they fade.
            float f = ((t + step * 14) % 42F) / 42F;
            double rr = s * (2.2D + 2.8D * f);
            d.disc(e, toCam, rr, rr * 1.03D, PALE, 0.22F * (1F - f) * here, 0.22F * (1F - f) * here);
        }

        Vec3 lens = model.anchor("lens", at, pose);
        // Pull is on from tick 36 to 50 and off between impact + 10 and impact + 40.
        float pull = smooth(ramp(t, 36, 50)) * (1.0F - smooth(ramp(t, impact + 10, impact + 40)));
        float flick = 0.6F + 0.4F * (float) Math.sin(t * 0.4D);
        d.glow(lens, s * (0.3D + 0.2D * flick), VIOLET, 0.8F * here);
        d.glow(lens, s * 0.12D, PALE, here);
        d.glow(e, s * 3.4D, DEEP, 0.12F * here);

        if (pull < 0.01F) return;
        for (int step = 0; step < 8; step++) {
            // Eight discs travel from the lens to the orbit point on a cycle of about 107 ticks
            // (64 / 0.6); their alpha follows sin(π f), so they are invisible at both ends.
            float f = ((t * 0.6F + step * 8) % 64F) / 64F;
            Vec3 p = Sky.lerp(lens, orbit, f);
            // Only the x component is used, as a scalar interpolation from 0.8 engine sizes to
            // 1.25 times radius.
            double rr = Sky.lerp(new Vec3(s * 0.8D, 0, 0), new Vec3(radius * 1.25D, 0, 0), f).x;
            d.disc(p, Draw.UP, rr * 0.94D, rr, PALE, 0.3F * pull * (float) Math.sin(Math.PI * f), 0.3F * pull * (float) Math.sin(Math.PI * f));
        }
        d.tube(lens, orbit, s * 0.3D, radius * 0.9D, 24, VIOLET, 0.12F * pull, 0.05F * pull);

        for (int step = 0; step < 3; step++) {
            // f falls from 1 to 0, so the ground rings contract from 1.4 to 0.2 of the radius,
            // repeating every 45 ticks.
            float f = 1.0F - ((t * 0.8F + step * 12) % 36F) / 36F;
            double rr = radius * (0.2D + 1.2D * f);
            d.disc(g.add(0.0D, 0.7D, 0.0D), Draw.UP, rr * 0.95D, rr, VIOLET, 0.4F * pull * (1F - f), 0.4F * pull * (1F - f));
        }
    }

    private void renderCracks(Draw d, float t, Vec3 g) {
        if (t > 160) return;
        float warm = smooth(ramp(t, 36, 50));
        // Crack spacing: power 1 rounds 0.4 to 0, clamped to 1, giving a gap of 3; power 5 gives
        // 6.
        double gap = 3L * Math.max(1L, Math.round(power / 2.5D));
        int rings = (int) Math.ceil(radius / gap);
        double rotate = 100.0D;

        for (int j = 0; j <= rings; j++) {
            double rj = radius - gap * j;
            if (rj < 1.0D) break;
            // Ring tear ticks run from 50 to 150, matching the sweep of the strip tears.
            double tear = 50.0D + ((double) j / rings) * rotate;
            float tt = (float) (t - tear);
            float a;
            // Before the tear a ring glows at 0.25 of the warm-up and brightens to 0.75 over the
            // last 30 ticks; after the tear it fades over 14 ticks.
            if (tt < 0) a = warm * (0.25F + 0.5F * ramp(tt, -30, 0));
            else a = 1.0F - ramp(tt, 0, 14);
            if (a < 0.02F) continue;
            // The line widens from 0.25 to 0.75 between 20 ticks before the tear and 4 after.
            double w = 0.25D + 0.5D * ramp(tt, -20, 4);
            d.disc(g.add(0.0D, 0.55D, 0.0D), Draw.UP, rj - w, rj + w, VIOLET, a, a);
        }

        for (Strip st : strips) {
            float tt = (float) (t - st.tear);
            float a;
            if (tt < 0) a = warm * (0.2F + 0.5F * ramp(tt, -25, 0));
            else a = 1.0F - ramp(tt, 0, 10);
            if (a < 0.02F) continue;
            // Angular half-width of the strip (half its arc over its radius); the crack sits just
            // past its leading edge and runs 3 across the ring.
            double half = st.length / 2.0D / st.radius;
            Vec3 dirA = new Vec3(Math.cos(st.angle - half * 1.1D), 0.0D, Math.sin(st.angle - half * 1.1D));

            Vec3 p0 = g.add(dirA.scale(st.radius - 1.5D)).add(0.0D, 0.6D, 0.0D);
            Vec3 p1 = g.add(dirA.scale(st.radius + 1.5D)).add(0.0D, 0.6D, 0.0D);
            d.tube(p0, p1, 0.3D, 0.3D, 4, VIOLET, a, a);
        }
    }

    private void renderGrind(Draw d, float t) {
        float grind = grinding(t);
        if (grind > 0.01F) {
            // Sparks pick new pieces every 2 ticks.
            int frame = (int) (t / 2F);
            int n = Quality.count(36);
            for (int j = 0; j < n; j++) {
                // Mixes the frame and the slot with fixed multipliers, masks the sign bit so the
                // value is non-negative, and takes it modulo the piece count.
                int i = (int) (((frame * 7919L + j * 104729L) & 0x7fffffffL) % pieceR.length);
                int si = i / PIECES;
                // Skips strips torn under 30 ticks ago, whose pieces are still close to the
                // ground.
                if (t - strips.get(si).tear < 30D) continue;

                Vec3 p = orbitPos(i, t);
                d.glow(p, (3D + 2D * Math.sin(j + t)) * power, SPARK, 0.8F * grind);
                d.glow(p, 7F * power, VIOLET, 0.35F * grind);
                Vec3 q = orbitPos((i + 1) % pieceR.length, t);
                // Arcs only between neighbouring pieces within 20 * power, compared as squared
                // distances.
                if (p.distanceToSqr(q) < 400F * power * power) {
                    d.bolt(p, q, 5, 1.5D * power, 0.2D * power, PALE, 0.7F * grind, seed + frame * 31L + j);
                }
            }
        }

        double br = ballR(t);
        // Ball glow and six rotating bolts until impact.
        if (br > 0.2D && t < impact) {
            Vec3 c = ballAt(t);
            float hot = crush(t);
            d.glow(c, br * (2.2D + 0.4D * Math.sin(t * 0.8D)), VIOLET, 0.5F * hot);
            d.glow(c, br * 1.1D, PALE, 0.3F * hot);
            for (int i = 0; i < 6; i++) {
                double a = t * 0.4D + i * (Math.PI / 3D);
                Vec3 p = c.add(Math.cos(a) * br, Math.sin(a * 1.7D) * br * 0.6D, Math.sin(a) * br);
                Vec3 q = c.add(Math.cos(a + 2D) * br, Math.cos(a * 1.3D) * br * 0.6D, Math.sin(a + 2D) * br);
                d.bolt(p, q, 6, br * 0.2D, 0.25D * power, VIOLET, hot, seed + (long) (t / 2F) * 13 + i);
            }
            // During the collapse, rings close in from br + 112 * power to the ball's edge every
            // 18 ticks, brightening as they shrink.
            if (t > 168 && t < 210) {
                Vec3 toCam = d.cam.subtract(c).normalize();
                for (int step = 0; step < 3; step++) {
                    float f = ((t + step * 6) % 18F) / 18F;
                    double rr = br + 80D * power * 1.4D * (1F - f);
                    d.disc(c, toCam, rr * 0.96D, rr, PALE, 0.4F * f, 0.4F * f);
                }
            }
        }
    }

    private void renderHammer(Draw d, float t, BoxModel.Placement at, BoxModel.Pose pose) {
        // Shown from tick 206 until 12 ticks after impact.
        if (t < 206 || t > impact + 12) return;

        // Fades in over ticks 206 to 210 and out over the 12 ticks after impact.
        float a = smooth(ramp(t, 206, 210)) * (1.0F - ramp(t, impact, impact + 12));
        Vec3 lens = model.anchor("lens", at, pose);
        // Aims at the falling ball, then at the ground once impact has passed.
        Vec3 c = t < impact ? ballAt(t) : ground();
        d.beam(lens, c, 5F * power, VIOLET, a);
        d.tube(lens, c, 14F * power, 9F * power, 24, DEEP, 0.25F * a, 0.25F * a);
        // The trail points back toward the orbit point where the ball came from.
        if (t < impact) Sky.trail(d, c, orbit.subtract(c).add(0, 1, 0), ballR(t) * 1.2D, 30F * power, VIOLET, a);
    }

    private void renderImpact(Draw d, float t, float since, Vec3 g) {
        if (since < 0) return;
        double cr = 60D * power;

        // Impact layers are staggered by 0, 3, 6, 8 and 14 ticks so they don't all start together.
        fireball(d, g.add(0, 3, 0), since, 60F, cr * 2.6D, PALE);
        fireball(d, g.add(0, 3, 0), since - 3, 70F, cr * 2.2D, VIOLET);
        Ruin.shock(d, g, since, 60F, 160D * power * 1.25D, 0xE8D8FF);
        shockwave(d, g, since - 6, 70F, 160D * power, VIOLET);
        shockwave(d, g, since - 14, 80F, cr * 2.2D, DEEP);
        Ruin.fires(d, g, since - 8, type.endTick - impact, cr * 0.95D, cr * 1.9D, 11F * power, seed + 64);

        float in = ramp(since, 0, 26);
        // A bright ring closes in from about 2.5 to about 0.9 crater radii over the first 26
        // ticks.
        if (in < 1F) d.disc(g.add(0, 0.8D, 0), Draw.UP, cr * (2.4D - 1.6D * in), cr * (2.6D - 1.6D * in), PALE, 0.7F * (1F - in), 0.7F * (1F - in));
        // The crater glow pulses, and fades over the last 50 ticks.
        float glow = 1.0F - ramp(t, type.endTick - 50, type.endTick);
        d.disc(g.add(0, 0.6D, 0), Draw.UP, 0, cr, VIOLET, 0.35F * glow * (0.7F + 0.3F * (float) Math.sin(t * 0.3D)), 0.05F * glow);
        // The column shoots to 520 high within 10 ticks and fades between 10 and 60 ticks after
        // impact.
        d.tube(g, g.add(0, 520 * ramp(since, 0, 10), 0), cr * 0.8D, cr * 0.2D, 18, VIOLET, 0.5F * (1F - ramp(since, 10, 60)), 0);
    }
}
