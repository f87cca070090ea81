package com.obbevio.astral.client.fx;
import com.obbevio.astral.MultiverseLayouts;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.Quality;
import com.obbevio.astral.client.StrikeFx;

import net.minecraft.world.phys.Vec3;

public class MultiverseFx extends StrikeFx {

    /** Distance of the low camera behind the target, scaled by power. */
    static final float CAM_DIST = 70;

    /** Sideways offset of the low camera, scaled by power. */
    static final float CAM_ASIDE = 24;

    /** Height of the low camera above the target. */
    static final double CAM_HEIGHT = 10;

    /** Margin passed to clearOfGround. */
    static final double GROUND_MARGIN = 6;

    /** Start of the camera fade-in; no camera before this. */
    private static final float CAM_FADE_IN_FROM = 10;

    /** Second blend time passed to filmBlend. */
    private static final float CAM_FADE_IN_TO = 14;

    /** Third blend time passed to filmBlend. */
    private static final float CAM_FADE_OUT_FROM = 30;

    /** Sphere sizes, as fractions of the sky radius. */
    private static final double[] SZ = {
            0.100, 0.075, 0.120, 0.075, 0.110, 0.085, 0.120, 0.080};

    /** Each sphere's own colour. */
    private static final int[] LASER = {
            0x3A8CFF, 0xFFD23C, 0x9FE8FF, 0xFF5A2A, 0xD060FF, 0x8CFF5A, 0xB4F4FF, 0xFF8A1E};

    /** Arm colour of each galaxy. */
    private static final int[] GAL_ARM = {
            0x3A8CFF, 0xFF5AC8, 0x3AE8C8, 0xFFB43A, 0xB45CFF, 0x6AFF5A, 0xFF4A4A, 0x5AC8FF,
            0xFFE14A, 0xFF7AD0, 0x3AFFC0, 0xC08AFF};

    /** Flash colour of each hole collapse. */
    private static final int[] HOLE_RGB = {
            0xFFD23C, 0xFF8A1E, 0xFFE070, 0xFFC03A, 0xFF6A2A, 0xFFB040, 0xFFE8A0};

    private final Vec3 dh;
    private final Vec3 side;
    private final Vec3 light;
    private final Vec3 coreDir;
    /**
     * Indices 0 to 7 are the eight spheres and index 8 is the core.
     */
    private final Vec3[] spinAxis = new Vec3[9];
    /**
     * The decor arrays are looped up to Quality.count(30), which must not exceed this length of
     * 30.
     */
    private final Vec3[] decorDir = new Vec3[30];
    private final Vec3[] decorAxis = new Vec3[30];
    private final double[] decorSize = new double[30];
    private final int[] decorLook = new int[30];
    private final int[] decorBorn = new int[30];
    /**
     * Indexed by trigger 0..5 in onTick, so it must hold at least six colours.
     */
    private static final int[] TRIG_A;

    /**
     * Discrete events: flashes and screen shakes keyed to the timeline.
     */
    @Override
    protected void onTick(int age) {
        // A shake as each sphere is born; the core's is stronger.
        for (int k = -1; k < 8; k++) {
            if (age == MultiverseLayouts.born(k)) {
                FxManager.shake(k < 0 ? 4F : 1.5F, null);
            }
        }
        if (age == 170) {
            FxManager.shake(5F, null);
        }
        // Rising shake while charging.
        if (age >= 230 && age < 300 && age % 2 == 0) {
            FxManager.shake(2F + 8F * ramp(age, 230, 300), null);
        }
        if (age == 350) {
            FxManager.flash(0.7F, 0x9FD8FF, null);
            FxManager.shake(8F, null);
        }

        // The impact, then a rumble until 440.
        if (age == type.impactTick) {
            FxManager.flash(1F, 0xFFFFFF, target);
            FxManager.shake(16F, target);
        }
        // Fires every third tick strictly between the impact and 440. It gives no rumble unless
        // impactTick is below 439.
        if (age > type.impactTick && age < 440 && age % 3 == 0) {
            FxManager.shake(6F, target);
        }

        // A full flash at 440 that fades out over 18 ticks.
        if (age == 440) {
            FxManager.flash(1F, 0xE8F4FF, target);
            FxManager.shake(22F, target);
        }
        if (age > 440 && age < 458) {
            // Over ages 441..457 the alpha falls from 17/18, about 0.94, to 1/18, about 0.06.
            FxManager.flash(1F - (age - 440) / 18F, 0xB4D8FF, target);
        }

        // Each sphere's merge, in its own colour.
        for (int k = 0; k < 8; k++) {
            if (age == MultiverseLayouts.mergeStart(k) + 30) {
                FxManager.flash(0.3F, LASER[k], null);
                FxManager.shake(3F, null);
            }
        }

        // Galaxies: birth, pairwise merges and their falls.
        for (int g = 0; g < 12; g++) {
            if (age == MultiverseLayouts.galaxyBorn(g)) {
                FxManager.flash(0.2F, GAL_ARM[g], null);
            }
            // Only even g tests this, so each pair g, g+1 gets one merge flash.
            if (g % 2 == 0 && age == mergeAt(g)) {
                FxManager.flash(0.5F, 0xFFFFFF, null);
                FxManager.shake(6F, null);
            }
            // Same +30 offset as the galaxy plume in render, so the flash and the plume start on
            // the same tick.
            if (age == MultiverseLayouts.galaxyFall(g) + 30) {
                FxManager.flash(0.45F, GAL_ARM[g], target);
                FxManager.shake(10F, target);
            }
        }

        // A small shake on every laser hit.
        for (int n = 0; n < 48; n++) {
            if (age == MultiverseLayouts.laser(n) + 5) {
                FxManager.shake(3F, target);
            }
        }

        // Planet impacts.
        for (int i = 0; i < 15; i++) {
            // Same +44 offset as the planet plume in render.
            if (age == MultiverseLayouts.planet(i) + 44) {
                FxManager.flash(0.4F, 0xFFB03C, target);
                FxManager.shake(12F, target);
            }
        }

        // Neutron star hits.
        for (int i = 0; i < 6; i++) {
            // Matches the first gamma plume (ray 0) in render. The second ray lands six ticks
            // later without a flash.
            if (age == MultiverseLayouts.neutron(i) + 16) {
                FxManager.flash(0.5F, 0x9AFFB4, target);
            }
        }

        // Black hole collapses.
        for (int i = 0; i < 6; i++) {
            // Uses HOLE_RGB[0..5] only. Hole 6 gets no flash from this loop.
            if (age == MultiverseLayouts.holeCollapse(i)) {
                FxManager.flash(0.4F, HOLE_RGB[i], target);
                FxManager.shake(10F, target);
            }
        }

        // Rumble before the final collapse at 1366.
        if (age >= 1300 && age < 1356 && age % 3 == 0) {
            FxManager.shake(4F, target);
        }
        if (age == 1366) {
            FxManager.flash(1F, 0xFFFFFF, target);
            FxManager.shake(24F, target);
        }

        // A pulsing beat every 24 ticks.
        if (age >= 1430 && age < 1580 && age % 2 == 0) {
            // Only even ages reach here and 1430 is even, so beat takes only even values 0, 2, …,
            // 22 and beat 10 is reachable. At age 1440 beat is 10: the 11 shake and the 22 shake
            // both fire that tick. An odd start tick would make beat 10 unreachable.
            int beat = (age - 1430) % 24;
            FxManager.shake(beat < 10 ? 7F : 11F, null);
            if (beat == 10) {
                FxManager.shake(22F, null);
                FxManager.flash(0.18F, 0xD8C8A8, null);
            }
        }

        for (int c = 0; c < 6; c++) {
            if (age == MultiverseLayouts.trigger(c) + 15) {
                FxManager.flash(0.45F, TRIG_A[c], null);
                FxManager.shake(8F, null);
            }
        }

        if (age == 1600) {
            FxManager.flash(0.5F, 0xC8A0FF, null);
        }

        if (age == 1800) {
            FxManager.flash(0.8F, 0xD0D8E8, null);
        }

        // Steady tint until the bang, with a growing shake at the end.
        if (age > 1800 && age < 1930) {
            FxManager.flash(0.28F, 0x707C94, null);
        }
        if (age >= 1870 && age < 1930 && age % 3 == 0) {
            FxManager.shake(2F + 6F * ramp(age, 1870, 1930), null);
        }

        // The bang: a fading white flash, a decaying shake and late afterglows.
        int t = age - 1930;
        if (t >= 4 && t < 26) {
            // Over t = 4..25 the alpha falls from 1 to 1 − 21/22, about 0.045. It never reaches
            // zero inside the window.
            FxManager.flash(1F - (t - 4) / 22F, 0xFFFFFF, null);
        }
        if (t >= 4 && t < 120 && t % 3 == 0) {
            // Runs on multiples of three only. The first shake is at t = 6, 26 × 0.95 = 24.7, and
            // the last at t = 117, about 0.65.
            FxManager.shake(26F * (1F - t / 120F), null);
        }
        if (t == 100) {
            FxManager.flash(0.7F, 0x7FFFD4, null);
        }
        if (t >= 112 && t < 142) {
            // Over t = 112..141 the alpha falls from 0.45 to 0.015.
            FxManager.flash(0.45F * (1F - (t - 112) / 30F), 0xFFE0A0, null);
        }
    }

    @Override
    public String caption(float time) {
        // First match wins, so thresholds must stay ascending. 2042 is the bang at 1930 plus 112,
        // where the late afterglow and dawn start.
        if (time < 100) return "caption.astralordnance.mj_gather";
        if (time < 300) return "caption.astralordnance.mj_charge";
        if (time < 350) return "caption.astralordnance.mj_silence";
        if (time < 520) return "caption.astralordnance.mj_judgment";
        if (time < 650) return "caption.astralordnance.mj_merge";
        if (time < 1430) return "caption.astralordnance.mj_power";
        if (time < 1505) return "caption.astralordnance.mj_time";
        if (time < 1600) return "caption.astralordnance.mj_gravity";
        if (time < 1800) return "caption.astralordnance.mj_chaos";
        if (time < 1930) return "caption.astralordnance.mj_stop";
        if (time < 2042) return "caption.astralordnance.mj_bang";
        return "caption.astralordnance.mj_dawn";
    }

    /**
     * Scripted camera path through the whole effect; none before the fade-in.
     */
    @Override
    public CameraShot camera(float time) {
        // Branches are tested in rising time order and the first match wins, so each threshold
        // must stay above the one before it.
        if (time < CAM_FADE_IN_FROM) {
            return null;
        }
        float blend = filmBlend(time, CAM_FADE_IN_FROM, CAM_FADE_IN_TO,
                CAM_FADE_OUT_FROM);
        // Also serves as the base for the post-bang low shots, which raise it by 14 and by 20 ×
        // power.
        Vec3 low = clearOfGround(target.add(dh.scale(-CAM_DIST * power))
                .add(side.scale(CAM_ASIDE * power)).add(0, CAM_HEIGHT, 0), GROUND_MARGIN);

        // Looking up at the core, tilted slightly forward.
        Vec3 upLook = coreDir.add(dh.scale(0.35)).normalize();

        // Turn the view from straight ahead up towards the core.
        if (time < 170) {
            Vec3 ahead = dh.add(0, 0.1, 0).normalize();
            // The turn completes by time 55, and the view holds on the core until 170.
            double f = smooth(ramp(time, CAM_FADE_IN_FROM, 55));
            Vec3 look = ahead.scale(1 - f).add(upLook.scale(f)).normalize();
            return CameraShot.look(low, low.add(look.scale(100)), blend);
        }

        // Slowly pan sideways while charging.
        if (time < 300) {
            // a runs from 0 to 0.35, so the side weight moves from −0.12 to +0.02.
            double a = ramp(time, 170, 300) * 0.35;
            Vec3 look = coreDir.add(dh.scale(0.15 + 0.10 * a)).add(side.scale(-0.12 + a * 0.40)).normalize();
            return CameraShot.look(low, low.add(look.scale(100)), blend);
        }

        // Far off to the side, mostly looking at the core.
        if (time < type.impactTick - 2) {
            Vec3 at = clearOfGround(target.add(side.scale(-200 * power)).add(dh.scale(-140 * power))
                    .add(0, 30 * power, 0), GROUND_MARGIN + 2);
            Vec3 toTarget = target.subtract(at).normalize();
            Vec3 look = coreDir.scale(0.74).add(toTarget.scale(0.26)).normalize();
            return CameraShot.look(at, at.add(look.scale(100)), blend);
        }

        if (time < 520) {
            Vec3 pos = clearOfGround(target.add(dh.scale(-230 * power)).add(side.scale(70 * power))
                    .add(0, 40 * power, 0), GROUND_MARGIN + 2);
            return CameraShot.look(pos, target.add(0, 70 * power, 0), blend);
        }

        if (time < 650) {
            Vec3 back = clearOfGround(target.add(dh.scale(-220 * power)).add(side.scale(-40 * power)).add(0, 10, 0), 6);
            return CameraShot.look(back, back.add(upLook.scale(100)), blend);
        }

        // Push in and rise until the first galaxy falls.
        if (time < MultiverseLayouts.galaxyFall(0) - 6) {
            // The push ramps towards galaxyFall(0) but this branch ends six ticks earlier, so push
            // never quite reaches 1.
            double push = smooth(ramp(time, 650, MultiverseLayouts.galaxyFall(0)));
            Vec3 pos = clearOfGround(target.add(dh.scale((-250 + 35 * push) * power)).add(side.scale(20 * power))
                    .add(0, (45 + 10 * push) * power, 0), GROUND_MARGIN + 2);
            return CameraShot.look(pos, target.add(dh.scale(40 * power)).add(0, (118 - 6 * push) * power, 0), blend);
        }
        // High and far back, drifting sideways.
        if (time < 988) {
            // Starts where the push-in branch ends, so the position drifts on from that point.
            double drift = ramp(time, MultiverseLayouts.galaxyFall(0) - 6, 988);
            Vec3 pos = clearOfGround(target.add(dh.scale(-380 * power)).add(side.scale((70 - 50 * drift) * power)).add(0, 190 * power, 0), GROUND_MARGIN + 2);
            return CameraShot.look(pos, target.add(dh.scale(60 * power)).add(0, 70 * power, 0), blend);
        }
        // Slow orbit around the target.
        if (time < 1190) {
            // The angle sweeps from −0.35 to 0.25 radians. The view aims at a point 60 × power
            // past the target, on the far side from the camera.
            double a = -0.35 + 0.60 * ramp(time, 988, 1190);
            Vec3 back = dh.scale(-Math.cos(a)).add(side.scale(Math.sin(a)));
            Vec3 pos = clearOfGround(target.add(back.scale(400 * power)).add(0, 130 * power, 0), GROUND_MARGIN + 2);
            return CameraShot.look(pos, target.add(back.scale(-60 * power)).add(0, 95 * power, 0), blend);
        }
        // Wide shot of the holes.
        if (time < 1296) {
            // The drift ramps to 1300 but the branch ends at 1296, so it peaks at 106/110, about
            // 0.96.
            double drift = ramp(time, 1190, 1300);
            Vec3 pos = clearOfGround(holeWideCam((float) drift), GROUND_MARGIN + 2);
            return CameraShot.look(pos, target.add(0, 50 * power, 0), blend);
        }
        // Close shot of the final collapse.
        if (time < 1369) {
            Vec3 c = target.add(0, 118.0 * power, 0);
            // Holds at 1 from 1366 to 1368. This position does not pass through clearOfGround.
            double drift = ramp(time, 1296, 1366);
            Vec3 pos = holeCloseCam((float) drift);
            return CameraShot.look(pos, c, blend);
        }
        // Through the gap between the holes.
        if (time < 1430) {
            Vec3 pos = clearOfGround(target.add(holeGap().scale(330 * power)).add(0, 80 * power, 0), GROUND_MARGIN + 2);
            return CameraShot.look(pos, target.add(0, 70 * power, 0), blend);
        }
        if (time < 1600) {
            Vec3 pos = clearOfGround(target.add(dh.scale(-230 * power)).add(0, 20 * power, 0), GROUND_MARGIN + 2);
            return CameraShot.look(pos, target.add(0, 75 * power, 0), blend);
        }
        // Slowly rotating top-down view.
        if (time < 1800) {
            // 0.003 radians per tick turns the offset about the vertical axis by 0.6 radians over
            // the 200 ticks.
            double a = (time - 1600) * 0.003;
            Vec3 off = dh.scale(-150 * power).add(0, 240 * power, 0);
            Vec3 turned = new Vec3(off.x * Math.cos(a) - off.z * Math.sin(a), off.y,
                    off.x * Math.sin(a) + off.z * Math.cos(a));
            return CameraShot.look(target.add(turned), target, blend);
        }
        // Between 1800 and 1822 this test fails and the low shot below is used.
        if (time >= 1822 && time < 1870) {
            Vec3 pos = clearOfGround(target.add(dh.scale(-120 * power)).add(side.scale(40 * power))
                    .add(0, 24 * power, 0), GROUND_MARGIN);
            return CameraShot.look(pos, target.add(dh.scale(10 * power)).add(0, 16 * power, 0), blend);
        }
        if (time < 1980) {
            Vec3 pos = low.add(0, 14 * power, 0);
            return CameraShot.look(pos, pos.add(coreDir.add(dh.scale(0.30)).normalize().scale(100)), blend);
        }
        if (time < 2080) {
            Vec3 pos = low.add(0, 20 * power, 0);
            return CameraShot.look(pos, pos.add(coreDir.scale(0.95).add(dh.scale(0.50)).normalize().scale(100)), blend);
        }
        // High final view over the target.
        Vec3 high = clearOfGround(target.add(dh.scale(-260 * power)).add(side.scale(90 * power))
                .add(0, 110 * power, 0), GROUND_MARGIN + 2);
        return CameraShot.look(high, target.add(dh.scale(120 * power)).add(0, 60 * power, 0), blend);
    }

    @Override
    public void render(Draw d, float time) {
        float tt = still(time);

        // -- the sky --
        sky(d, time);

        Vec3 core = posOf(d, -1, tt);
        double coreR = radiusOf(-1, tt);

        // -- opaque solids --
        d.begin(Draw.Mode.SOLID, true);
        for (int k = 0; k < 8; k++) {
            blockSphere(d, k, posOf(d, k, tt), radiusOf(k, tt), spinAxis[k], turnOf(k, tt));
        }
        // The core uses the ninth spin axis but turnOf(-1), matching its k = -1 elsewhere.
        blockSphere(d, 8, core, coreR, spinAxis[8], turnOf(-1, tt));
        // Decorative universes on the sky sphere, at low face resolution.
        int decor = Quality.count(30);
        int small = faceRes(0, true);
        for (int i = 0; i < decor; i++) {
            // Placed at skyR from the camera, so these move with the view and sit on the sky
            // sphere.
            universeCube(d, decorLook[i], small, d.cam.add(decorDir[i].scale(skyR())),
                    decorR(i, tt), decorAxis[i], decorTurn(i, tt));
        }

        solids(d, frozen(time));

        eye(d, time);
        d.end();

        // -- holes and gates: alpha --
        d.begin(Draw.Mode.ALPHA, true);
        // Seven holes, 0 to 6. Only holes 0 to 5 are hidden during a solo shot.
        for (int i = 0; i <= 6; i++) {
            double rh = holeR(i, time);
            if (rh <= 0.05) continue;

            if (i < 6 && soloShot(time)) continue;

            Vec3 c = holeAt(i);
            // Discs face the camera.
            Vec3 vn = d.cam.subtract(c).normalize();
            // Solid black centre and a fading dark halo.
            ringTurned(d, c, vn, 0, rh * 1.2, 0x000000, 0.85F, 0.85F, 0);
            // The halo spans 1.2 to 3.8 hole radii, with alpha falling from 0.7 to 0.
            ringTurned(d, c, vn, rh * 1.2, rh * 3.8, 0x000000, 0.7F, 0, 0);
        }

        // One gate per planet, growing as it opens.
        for (int i = 0; i < 15; i++) {
            float open = gateOpen(i, time);
            if (open <= 0) continue;
            Vec3 g = gate(i);
            double r = MultiverseLayouts.planetSize(seed, i) * power * 1.5 * open;
            // Starts turned by 0.785 radians and spins by 0.01 radians per tick.
            ringTurned(d, g, d.cam.subtract(g).normalize(), 0, r, 0x0A0218, 0.9F, 0.9F,
                    0.785 + time * 0.01);
        }
        d.end();

        // -- additive glow --
        d.begin(Draw.Mode.ADD, true);
        spheresGlow(d, time, tt, core, coreR);

        phaseOne(d, time, tt, core, coreR);

        phaseTwo(d, time, core);

        phaseThree(d, time, tt, core, coreR);

        bigBang(d, time, core);
        d.end();

        // -- ground plumes: at most four at once, newest first --
        int clouds = 0;
        // Planet impacts.
        for (int i = 14; i >= 0 && clouds < 4; i--) {
            float tl = time - MultiverseLayouts.planet(i) - 44;
            if (tl < 0 || tl >= 80) continue;
            clouds++;
            Toon.plume(d, onGround(
                            MultiverseLayouts.planetSpot(target, seed, i, power)),
                    tl, 80, MultiverseLayouts.planetSize(seed, i) * 0.90 * power,
                    Toon.FIRE_RAMP, Toon.DUST_RAMP, 0.30, light, seed + 60L + i);
        }
        // Gamma ray hits, two rays per neutron star.
        for (int i = 5; i >= 0 && clouds < 4; i--) {
            for (int ray = 1; ray >= 0 && clouds < 4; ray--) {
                // Ray 1 lands six ticks after ray 0. Its loop runs first, so the later ray counts
                // first against the cap.
                float tl = time - MultiverseLayouts.neutron(i) - 16 - ray * 6;
                if (tl < 0 || tl >= 80) continue;
                clouds++;
                Toon.plume(d, onGround(
                                MultiverseLayouts.gamma(target, seed, i, ray, power, 0.0)),
                        tl, 80, 16 * power, Toon.GREEN_RAMP, Toon.DUST_RAMP, 0.30, light,
                        seed + 120L + i * 4 + ray);
            }
        }
        // Hole jets.
        for (int i = 6; i >= 0 && clouds < 4; i--) {
            float tl = time - MultiverseLayouts.holeJet(i) - 6;
            if (tl < 0 || tl >= 80) continue;
            if (i < 6 && soloShot(time)) continue;
            clouds++;
            // The last jet rises under the target, the others under their holes.
            Vec3 under = i >= 6 ? onGround(target) : onGround(holeAt(i));
            // The last jet is wider, 26 × power against 14 × power for the others.
            Toon.plume(d, under, tl, 80, (i >= 6 ? 26 : 14) * power, Toon.ICE_RAMP, Toon.DUST_RAMP, 0.30,
                    light, seed + 140L + i);
        }
        // Galaxy impacts.
        for (int g = 11; g >= 0 && clouds < 4; g--) {
            float tl = time - MultiverseLayouts.galaxyFall(g) - 30;
            if (tl < 0 || tl >= 80) continue;
            clouds++;
            Toon.plume(d, onGround(
                            MultiverseLayouts.galaxySpot(target, seed, g, power)),
                    tl, 80, 24.0 * MultiverseLayouts.galaxySize(seed, g) * power, Toon.BLUE_RAMP, Toon.DUST_RAMP, 0.30,
                    light, seed + 40L + g);
        }
    }

    // ------------------------------------------------------------------ sky

    /**
     * Darkens the sky, shows a day-cycle sky between 1430 and 1590, and fades in a dawn
     * after the bang.
     */
    private void sky(Draw d, float time) {
        // Fades in over the first 20 ticks and fades out between 2040 and 2095.
        float black = smooth(ramp(time, 0, 20)) * (1 - smooth(ramp(time, 2040, 2095)));

        // Day-cycle colour following the sun angle, reddened near the horizon.
        int rgb = 0;
        // Ramps up over 1430..1438 and down over 1580..1590, so it is zero outside that span.
        float on = ramp(time, 1430, 1438) * (1 - ramp(time, 1580, 1590));
        if (on > 0) {
            double s = Math.sin(MultiverseLayouts.sunAngle(time));
            // At s = 0 this gives 0.3. Full day is reached at s ≥ 0.35 and full night at s ≤
            // −0.15.
            double day = Math.max(0, Math.min(1, s * 2 + 0.3));
            int sky = Mushroom.mix(0x05061A, 0x5AA8FF, day);
            // Within |s| < 0.25 the colour mixes towards orange, reaching a weight of 0.5 at s =
            // 0.
            if (Math.abs(s) < 0.25) {
                sky = Mushroom.mix(sky, 0xFF8A4A, 0.5 * (1 - Math.abs(s) / 0.25));
            }
            rgb = Mushroom.mix(0, sky, on);
        }
        Toon.sky(d, rgb, 0.97F * black);

        // Dawn after the bang.
        float tb = time - 1930 - 112;
        if (tb > -30) {
            float dawn = smooth(ramp(tb, -30, 20)) * (1 - smooth(ramp(time, 2120, 2180)));
            Toon.sky(d, Mushroom.mix(0xFFB070, 0xFFE8C0, ramp(tb, 0, 80)), 0.55F * dawn);
        }
    }


    // ----------------------------------------------------------------- glow

    private void spheresGlow(Draw d, float time, float tt, Vec3 core, double coreR) {
        // Decorative universes: a birth spark, then a tinted glow and frame.
        int decor = Quality.count(30);
        for (int i = 0; i < decor; i++) {
            Vec3 p = d.cam.add(decorDir[i].scale(skyR()));
            // Rises over the four ticks before birth, then fades from six to twenty ticks after
            // it.
            float spark = ramp(time, decorBorn[i] - 4, decorBorn[i])
                    * (1 - ramp(time, decorBorn[i] + 6, decorBorn[i] + 20));
            if (spark > 0) {
                glow(d, p, decorSize[i] * skyR() * 1.5, 0xFFFFFF, spark);
            }
            double r = decorR(i, tt);
            // The birth spark above is drawn even while the universe itself has no radius yet.
            if (r <= 0) {
                continue;
            }
            int tint = LASER[decorLook[i]];
            glow(d, p, r * 1.8, tint, 0.15F);
            universeFrame(d, p, r, decorAxis[i], decorTurn(i, tt), tint, 0.50F);
        }
        // The eight spheres and the core (k = -1).
        for (int k = -1; k < 8; k++) {
            int b = MultiverseLayouts.born(k);
            Vec3 p = k < 0 ? core : posOf(d, k, tt);
            double R = skyR();
            // The core's birth flash is sized from 0.30 of the sky radius, and the spheres' from
            // SZ.
            double size = (k < 0 ? 0.30 : SZ[k]) * R;

            // Birth flash.
            float spark = ramp(time, b - 6, b) * (1 - ramp(time, b + 10, b + 30));
            if (spark > 0) {
                glow(d, p, size * 0.5, 0xFFFFFF, spark);
            }

            double r = radiusOf(k, tt);
            if (r <= 0) continue;
            int tint = k < 0 ? 0xFFF0B0 : LASER[k];
            glow(d, p, r * (k < 0 ? 1.55 : 1.70), tint, k < 0 ? 0.40F : 0.18F);
            universeFrame(d, p, r, spinAxis[k < 0 ? 8 : k], turnOf(k, tt),
                    k < 0 ? 0xFFFFFF : tint, k < 0 ? 0.9F : 0.7F);
            // The core also gets an inner glow and two counter-rotating rings.
            if (k < 0) {
                Vec3 view = d.cam.subtract(p).normalize();
                glow(d, p, r * 1.05, 0xFFFFF0, 0.30F);
                ringTurned(d, p, view, r * 1.00, r * 1.16, 0xFFFFFF, 0.8F, 0, tt * 0.004);
                ringTurned(d, p, view, r * 1.20, r * 1.26, 0xB4E0FF, 0.35F, 0, -tt * 0.006 + 0.785);
            }
        }
    }

}
