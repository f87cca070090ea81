package com.obbevio.astral.client.fx;

import com.obbevio.astral.AstralSounds;
import com.obbevio.astral.KrakenLayouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.BoxModel;
import com.obbevio.astral.client.BoxModels;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.Quality;
import com.obbevio.astral.client.StrikeFx;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

/**
 * The Kraken, on the ticks of {@link KrakenLayouts} (the server's {@code KrakenStrikes.Main}
 * keeps the same ones):
 *
 * <ul>
 *   <li><b>Omen (0-SAG)</b> — the sky darkens; lightning falls where the server's thunder sounds.</li>
 *   <li><b>Maelstrom (SAG-ARM_RISE)</b> — the bowl blasts open, floods, and a whirlpool spins up
 *       around a sinking eye.</li>
 *   <li><b>Arms (ARM_RISE-HEAD_RISE)</b> — eight arms rise in their order from ROOT around the eye.</li>
 *   <li><b>Rise (HEAD_RISE-HEAD_UP)</b> — the head breaks the surface, its eye opens, it roars.</li>
 *   <li><b>Slams (SLAM0-ROAR)</b> — each arm rears back, whips down along its line and lies there,
 *       then lifts again.</li>
 *   <li><b>Roar (ROAR-ROAR_END)</b> — the head rears up over geysers.</li>
 *   <li><b>Grip and dive (GRIP-IMPLODE)</b> — every arm slams at once and drags inward, then the
 *       kraken sinks into the pinning vortex.</li>
 *   <li><b>Blast (IMPLODE-END)</b> — the eye bursts and the wave runs out at waveR.</li>
 * </ul>
 */
public class KrakenFx extends StrikeFx {
    private static final int SKIN = 0x7A2A3A, SKIN_DARK = 0x4A1626, SUCKER = 0xE0B8B0;
    private static final int WATER = 0x1E6CFF, DEEP = 0x0A2A4A, FOAM = 0xE8F6FF;
    private static final int EYE = 0xFFE24A, BOLT = 0xCFE0FF, SKY = 0x0A1622, DUST = 0x8A7A66;
    // The server's timeline and geometry, under short names.
    private static final int ARMS = KrakenLayouts.ARMS, SAG = KrakenLayouts.SAG, FLOODED = KrakenLayouts.FLOODED;
    private static final int ARM_RISE = KrakenLayouts.ARM_RISE, ARM_UP = KrakenLayouts.ARM_UP;
    private static final int HEAD_RISE = KrakenLayouts.HEAD_RISE, HEAD_UP = KrakenLayouts.HEAD_UP;
    private static final int SLAM0 = KrakenLayouts.SLAM0, WINDUP = KrakenLayouts.WINDUP, WHIP = KrakenLayouts.WHIP;
    private static final int LIE = KrakenLayouts.LIE, LIFT = KrakenLayouts.LIFT;
    private static final int ROAR = KrakenLayouts.ROAR, ROAR_END = KrakenLayouts.ROAR_END, GRIP = KrakenLayouts.GRIP;
    private static final int DIVE = KrakenLayouts.DIVE, IMPLODE = KrakenLayouts.IMPLODE, END = KrakenLayouts.END;
    /** Head model scale per unit of power (the realm's far larger head uses 23). */
    private static final double HEAD = 6.0;
    /** Points along one arm. */
    private static final int SEGS = 20;
    /** The first geyser pulse: the server strikes on every 8th tick from ROAR until ROAR_END - 8. */
    private static final int GEYSER0 = ROAR + (8 - ROAR % 8) % 8;

    private final double p;
    /** The cast direction flattened, as the server lays out the arms from it. */
    private final Vec3 dh, face, side, light;
    /** The flood's surface: the server fills water up to 2 below the target's block. */
    private final double sea;
    private final BoxModel kraken = BoxModels.get("kraken");
    /** Ground points at each arm's tip, cached on first use. */
    private final Vec3[] tips = new Vec3[ARMS];

    public KrakenFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.KRAKEN, target, dir, seed, power, caster);
        this.p = power;
        this.dh = KrakenLayouts.flat(dir);
        this.face = KrakenLayouts.face(dh);
        this.side = KrakenLayouts.side(dh);
        this.light = keyLight();
        this.sea = Math.floor(target.y) - 1.1;
    }

    // =======================================================================
    // Layout
    // =======================================================================

    private Vec3 onGround(Vec3 v) {
        return new Vec3(v.x, ground(v.x, v.z, sea), v.z);
    }

    private Vec3 tip(int arm) {
        if (tips[arm] == null) tips[arm] = onGround(KrakenLayouts.slamPoint(target, dh, arm, KrakenLayouts.SLAM_FAR, p));
        return tips[arm];
    }

    /** A horizontal direction turned {@code a} radians from the face toward the side. */
    private Vec3 around(double a) {
        return face.scale(Math.cos(a)).add(side.scale(Math.sin(a)));
    }

    /** Where lightning falls at thunder tick {@code k}: the server's thunder point, at ground level. */
    private Vec3 thunderAt(int k) {
        return onGround(target.add((k % 3 - 1) * 40 * p, 0, (k % 5 - 2) * 20 * p));
    }

    /** How far the head has risen: 0 under the water, 1 up. */
    private float headUp(float t) {
        return smooth(ramp(t, HEAD_RISE, HEAD_UP)) * (1 - smooth(ramp(t, DIVE, IMPLODE)));
    }

    /** The roars: the one after the head breaks the surface, and the long one from ROAR. */
    private float roar(float t) {
        float first = smooth(ramp(t, 154, 180)) * (1 - smooth(ramp(t, 192, 204)));
        float second = smooth(ramp(t, ROAR - 2, ROAR + 8)) * (1 - smooth(ramp(t, ROAR_END - 12, ROAR_END)));
        return Math.max(first, second);
    }

    /** The head's origin: under the eye, lifted as it rises and as it roars. */
    private Vec3 headPos(float t) {
        return new Vec3(target.x, sea + (-36 + 38 * headUp(t) + 4 * roar(t)) * p, target.z);
    }

    /** Facing back toward the caster, the side the arms leave open, tipped up to roar. */
    private BoxModel.Placement headAt(float t) {
        return new BoxModel.Placement(headPos(t), face.add(0, 0.7 * roar(t), 0), Draw.UP, HEAD * p);
    }

    private BoxModel.Pose headPose(float t) {
        float open = smooth(ramp(t, HEAD_RISE + 10, HEAD_RISE + 30));
        double breath = Math.sin(t * 0.05) * 2 + Math.sin(t * 2.1) * 3 * roar(t);
        double look = Math.sin(t * 0.07) * 8;
        return b -> switch (b) {
            case "body" -> new Vec3(breath, 0, 0);
            case "lid_top" -> new Vec3(95 * (1 - open), 0, 0);
            case "lid_bottom" -> new Vec3(-95 * (1 - open), 0, 0);
            case "iris" -> new Vec3(look * 0.4, look, 0);
            default -> null;
        };
    }

    /**
     * How far an arm leans from upright toward its line: 0 up, 1 flat along the line, negative
     * reared back over the eye. An idle sway, then the arm's own slam and the grip.
     */
    private double lean(int arm, float t) {
        double idle = 0.12 + 0.05 * Math.sin(t * 0.07 + arm);
        int slam = KrakenLayouts.slamTick(arm);
        if (t < GRIP - WINDUP) return strike(idle, t, slam, slam + LIE);
        return strike(idle, t, GRIP, IMPLODE);
    }

    /** Rear back over WINDUP - WHIP ticks, whip down in WHIP, lie until {@code lie}, lift in LIFT. */
    private static double strike(double idle, float t, int hit, int lie) {
        if (t < hit - WINDUP || t > lie + LIFT) return idle;
        if (t < hit - WHIP) return idle + (-0.3 - idle) * smooth(ramp(t, hit - WINDUP, hit - WHIP));
        if (t < hit) {
            float w = ramp(t, hit - WHIP, hit);
            return -0.3 + 1.3 * w * w;   // accelerating down onto the line
        }
        if (t < lie) return 1;
        return 1 + (idle - 1) * smooth(ramp(t, lie, lie + LIFT));
    }

    /** The arm's spine from root to tip, or null while it is under the water. */
    private Vec3[] arm(int arm, float t) {
        float rise = smooth(ramp(t, KrakenLayouts.riseTick(arm), KrakenLayouts.riseTick(arm) + ARM_UP));
        if (rise <= 0 || t >= IMPLODE) return null;
        // The grip drags the arms in toward the eye; the dive pulls them under.
        float pull = smooth(ramp(t, GRIP, DIVE)), sink = smooth(ramp(t, DIVE, IMPLODE));
        double len = KrakenLayouts.ARM_LEN * p * rise * (1 - 0.5 * pull);
        Vec3 o = KrakenLayouts.out(dh, arm);
        Vec3 root = KrakenLayouts.slamPoint(target, dh, arm, KrakenLayouts.ROOT * (1 - 0.4 * pull), p)
                .add(0, sea - target.y - 2 * p - 30 * p * sink, 0);
        double lean = lean(arm, t), tilt = lean * Math.PI / 2;
        Vec3 up = Draw.UP.scale(Math.cos(tilt)).add(o.scale(Math.sin(tilt)));
        Vec3 bend = o.scale(Math.cos(tilt)).subtract(Draw.UP.scale(Math.sin(tilt)));
        Vec3 across = o.cross(Draw.UP);
        // Standing arms hook at the tip and sway; a flat arm lies nearly straight on its line.
        double coil = 0.7 * (1 - Math.max(0, Math.min(1, lean))), sway = 0.3 + 0.7 * coil;
        Vec3[] pts = new Vec3[SEGS + 1];
        for (int i = 0; i <= SEGS; i++) {
            double s = i / (double) SEGS;
            double wave = Math.sin(t * 0.11 + s * 4 + arm * 1.3) * len * 0.08 * s * s * sway;
            double curl = coil * len * 0.22 * s * s * s;
            Vec3 q = root.add(up.scale(len * s)).add(across.scale(wave)).add(bend.scale(curl));
            // Past the stretch that comes out of the water, never through the ground or the
            // flood's surface, except as the kraken sinks.
            double floor = Math.max(sea, ground(q.x, q.z, sea)) - 30 * p * sink + thick(s) * 0.8;
            pts[i] = s < 0.15 || q.y >= floor ? q : new Vec3(q.x, floor, q.z);
        }
        return pts;
    }

    private double thick(double s) {
        return KrakenLayouts.ARM_THICK * p * (1 - 0.85 * s);
    }

    // =======================================================================
    // Timeline
    // =======================================================================

    @Override
    protected void onTick(int age) {
        // The omen.
        if (age == 0) {
            filmSound(SoundEvents.ELDER_GUARDIAN_CURSE, 0.5f, 1.0f);
            filmSound(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.6f, 1.0f);
        }
        if (age < IMPLODE && age % 37 == 11) {
            FxManager.flash(0.3f, BOLT, thunderAt(age));
            filmSound(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.6f + (age % 4) * 0.05f, 0.8f);
        }
        if (age < SAG && age % 4 == 0) FxManager.shake(1 + 3 * age / (float) SAG, null);
        // The bowl blasts open and floods.
        if (age == SAG) {
            FxManager.flash(0.6f, FOAM, target);
            FxManager.shake(20, target);
            filmSound(SoundEvents.GENERIC_EXPLODE.value(), 0.5f, 1.0f);
            filmSound(SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 0.6f, 1.0f);
        }
        if (age > SAG && age < FLOODED && age % 10 == 0) {
            FxManager.shake(3, target);
            filmSound(SoundEvents.GENERIC_SPLASH, 0.5f + 0.4f * age / FLOODED, 0.9f);
        }
        if (age == FLOODED) filmSound(AstralSounds.ABYSS_DEEP, 0.6f, 1.0f);
        // The arms rise, then slam one by one.
        for (int arm = 0; arm < ARMS; arm++) {
            if (age == KrakenLayouts.riseTick(arm)) {
                FxManager.shake(6, target);
                filmSound(SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 0.6f + arm * 0.03f, 0.9f);
            }
            int slam = KrakenLayouts.slamTick(arm);
            if (age == slam - WINDUP) filmSound(SoundEvents.GUARDIAN_ATTACK, 0.45f, 1.0f);
            if (age == slam) {
                FxManager.shake(14, tip(arm));
                FxManager.flash(0.25f, FOAM, tip(arm));
                filmSound(SoundEvents.GENERIC_EXPLODE.value(), 0.5f + arm * 0.02f, 1.0f);
                filmSound(AstralSounds.HEAVY_BLAST, 0.6f, 0.8f);
            }
        }
        // The head.
        if (age == HEAD_RISE) filmSound(AstralSounds.ABYSS_WAKE, 0.7f, 1.0f);
        if (age == 154) {
            FxManager.flash(0.7f, FOAM, target);
            FxManager.shake(22, target);
            filmSound(SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 0.5f, 1.0f);
            filmSound(SoundEvents.GENERIC_EXPLODE.value(), 0.6f, 1.0f);
        }
        if (age == 180) {
            filmSound(SoundEvents.WARDEN_ROAR, 0.5f, 1.0f);
            filmSound(AstralSounds.ABYSS_ROAR, 0.7f, 0.9f);
        }
        if (age > 180 && age < 200 && age % 4 == 0) FxManager.shake(5, null);
        // The roar over the geysers.
        if (age == ROAR - 2) {
            filmSound(AstralSounds.ABYSS_ROAR, 0.6f, 1.0f);
            filmSound(SoundEvents.ENDER_DRAGON_GROWL, 0.5f, 1.0f);
            filmSound(SoundEvents.WARDEN_ROAR, 0.45f, 1.0f);
        }
        if (age == 344) filmSound(SoundEvents.RAVAGER_ROAR, 0.45f, 1.0f);
        if (age >= GEYSER0 && age < ROAR_END - 8 && age % 8 == 0) {
            FxManager.shake(6, target);
            filmSound(SoundEvents.GENERIC_SPLASH, 0.6f, 1.0f);
        }
        // The grip, the pull and the dive.
        if (age == GRIP) {
            FxManager.flash(0.5f, FOAM, target);
            FxManager.shake(24, target);
            filmSound(SoundEvents.GENERIC_EXPLODE.value(), 0.45f, 1.0f);
            filmSound(AstralSounds.HEAVY_BLAST, 0.5f, 1.0f);
        }
        if (age > GRIP && age < DIVE && age % 12 == 0) {
            FxManager.shake(4, null);
            filmSound(SoundEvents.WARDEN_DIG, 0.45f, 1.0f);
        }
        if (age == DIVE) {
            filmSound(SoundEvents.ELDER_GUARDIAN_CURSE, 0.45f, 1.0f);
            filmSound(SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 0.45f, 1.0f);
        }
        if (age > DIVE && age < IMPLODE && age % 3 == 0) FxManager.shake(2 + 8 * ramp(age, DIVE, IMPLODE), null);
        // The blast and the wave.
        if (age == IMPLODE) {
            FxManager.flash(1.0f, 0xDFF4FF, target);
            FxManager.shake(40, target);
            filmSound(AstralSounds.HEAVY_BLAST, 0.45f, 1.0f);
            filmSound(SoundEvents.WARDEN_SONIC_BOOM, 0.4f, 1.0f);
            filmSound(SoundEvents.GENERIC_EXPLODE.value(), 0.35f, 1.0f);
        }
        if (KrakenLayouts.waveR(age) > 0 && age % 6 == 0) {
            FxManager.shake(8 * (float) KrakenLayouts.waveForce(KrakenLayouts.waveR(age)), null);
            if (age % 18 == 0) filmSound(SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 0.5f, 0.8f);
        }
    }

    @Override
    public String caption(float t) {
        if (t < SAG) return "caption.astralordnance.kraken_omen";
        if (t < ARM_RISE) return "caption.astralordnance.kraken_maelstrom";
        if (t < HEAD_RISE) return "caption.astralordnance.kraken_arms";
        if (t < SLAM0 - WINDUP) return "caption.astralordnance.kraken_rise";
        if (t < ROAR - 2) return "caption.astralordnance.kraken_slam";
        if (t < GRIP - WINDUP) return "caption.astralordnance.kraken_roar";
        if (t < DIVE) return "caption.astralordnance.kraken_grip";
        if (t < IMPLODE) return "caption.astralordnance.kraken_dive";
        return "caption.astralordnance.impact";
    }

    @Override
    public CameraShot camera(float t) {
        if (t < 8) return null;
        float f = filmBlend(t, 8, 14, 20);
        Vec3 mid = target.add(0, 4 * p, 0);
        if (t < ARM_RISE) {
            // High over the open side, settling as the bowl floods.
            float g = smooth(ramp(t, 8, ARM_RISE));
            Vec3 eye = target.add(around(0.35).scale((130 - 30 * g) * p)).add(0, (80 - 25 * g) * p, 0);
            return CameraShot.look(clearOfGround(eye, 6), target, f);
        }
        if (t < HEAD_RISE) {
            // A slow turn while the arms come up.
            float g = ramp(t, ARM_RISE, HEAD_RISE);
            Vec3 eye = target.add(around(0.35 - 0.6 * g).scale(100 * p)).add(0, (50 - 15 * g) * p, 0);
            return CameraShot.look(clearOfGround(eye, 6), target.add(0, 14 * p, 0), f);
        }
        if (t < SLAM0 - WINDUP) {
            // Low and face on as the head breaks the surface.
            float g = ramp(t, HEAD_RISE, SLAM0 - WINDUP);
            Vec3 eye = target.add(face.scale((75 - 10 * g) * p)).add(side.scale(-12 * p)).add(0, (6 + 4 * g) * p, 0);
            return CameraShot.look(clearOfGround(eye, 3), headPos(t).add(0, 8 * p, 0), f);
        }
        if (t < ROAR - 2) {
            // A high arc over the slams.
            float g = ramp(t, SLAM0 - WINDUP, ROAR - 2);
            Vec3 eye = target.add(around(-0.9 + 1.8 * g).scale(150 * p)).add(0, 95 * p, 0);
            return CameraShot.look(clearOfGround(eye, 8), target.add(face.scale(-20 * p)), f);
        }
        if (t < GRIP - WINDUP) {
            // Close below the roaring head.
            float g = ramp(t, ROAR - 2, GRIP - WINDUP);
            Vec3 eye = target.add(around(0.25).scale((60 - 8 * g) * p)).add(0, 5 * p, 0);
            return CameraShot.look(clearOfGround(eye, 3), headPos(t).add(0, 12 * p, 0), f);
        }
        if (t < IMPLODE) {
            // Overhead, climbing through the grip and the dive.
            float g = ramp(t, GRIP - WINDUP, IMPLODE);
            Vec3 eye = target.add(face.scale(60 * p)).add(0, (120 + 30 * g) * p, 0);
            return CameraShot.look(clearOfGround(eye, 8), target, f);
        }
        // Pull out ahead of the wave.
        float g = smooth(ramp(t, IMPLODE, END));
        Vec3 eye = target.add(around(0.4).scale((170 + 60 * g) * p)).add(0, (60 + 30 * g) * p, 0);
        return CameraShot.look(clearOfGround(eye, 8), mid, f);
    }

    // =======================================================================
    // Rendering
    // =======================================================================

    @Override
    public void render(Draw d, float t) {
        float dark = smooth(ramp(t, 0, 30)) * (1 - smooth(ramp(t, END - 40, END)));
        Toon.sky(d, SKY, 0.45f * dark);
        float up = headUp(t);

        // The kraken.
        d.begin(Draw.Mode.SOLID, true);
        for (int arm = 0; arm < ARMS; arm++) {
            Vec3[] pts = arm(arm, t);
            if (pts != null) drawArm(d, pts, KrakenLayouts.out(dh, arm), lean(arm, t));
        }
        // Rubble from the bowl, each slam, the grip and the blast.
        Sky.rubble(d, target, t - SAG, 90, Quality.count(80), 160 * p, 1.8 * p, earth(), light, seed + 1);
        for (int arm = 0; arm < ARMS; arm++) {
            Sky.rubble(d, tip(arm), t - KrakenLayouts.slamTick(arm), 70, Quality.count(24), 90 * p, 1.2 * p,
                    earth(), light, seed + 20 + arm);
            Sky.rubble(d, tip(arm), t - GRIP, 50, Quality.count(10), 60 * p, 0.9 * p, earth(), light, seed + 30 + arm);
        }
        Sky.rubble(d, target, t - IMPLODE, 100, Quality.count(90), 220 * p, 2.0 * p, earth(), light, seed + 9);
        d.end();
        if (up > 0) kraken.render(d, headAt(t), light, headPose(t));

        // Spray.
        Toon.burst(d, target, t - SAG, 50, 12 * p, 16, Toon.DUST, light, seed + 2);
        for (int arm = 0; arm < ARMS; arm++) {
            Vec3 root = KrakenLayouts.slamPoint(target, dh, arm, KrakenLayouts.ROOT, p).add(0, sea - target.y, 0);
            Toon.burst(d, root, t - KrakenLayouts.riseTick(arm), 30, 5 * p, 10, Toon.BLUE, light, seed + 40 + arm);
            Toon.burst(d, onGround(KrakenLayouts.slamPoint(target, dh, arm, 50, p)),
                    t - KrakenLayouts.slamTick(arm), 40, 7 * p, 12, Toon.BLUE, light, seed + 50 + arm);
        }
        Toon.burst(d, target, t - 154, 50, 16 * p, 20, Toon.BLUE, light, seed + 3);
        Toon.burst(d, target, t - IMPLODE, 60, 20 * p, 24, Toon.BLUE, light, seed + 7);

        d.begin(Draw.Mode.ALPHA, true);
        flood(d, t);
        maelstrom(d, t);
        geysers(d, t);
        slamDust(d, t);
        wave(d, t);
        d.end();

        d.begin(Draw.Mode.ADD, true);
        bolts(d, t);
        if (up > 0.05f) {
            float open = smooth(ramp(t, HEAD_RISE + 10, HEAD_RISE + 30)) * up;
            Vec3 eye = kraken.anchor("pupil", headAt(t), headPose(t));
            d.glow(eye, (5 + 3 * roar(t)) * p * open, EYE, 0.35f * open);
            d.glow(eye, 12 * p * open, EYE, 0.12f * open);
        }
        shockwave(d, target, t - SAG, 40, KrakenLayouts.LAKE * 1.3 * p, 0xCFE8FF);
        shockwave(d, target, t - 154, 40, 40 * p, FOAM);
        for (int arm = 0; arm < ARMS; arm++) {
            shockwave(d, tip(arm), t - KrakenLayouts.slamTick(arm), 30, 18 * p, FOAM);
            shockwave(d, tip(arm), t - GRIP, 24, 12 * p, FOAM);
        }
        fireball(d, target.add(0, 2, 0), t - IMPLODE, 40, 34 * p, WATER);
        shockwave(d, target, t - IMPLODE, 40, 60 * p, FOAM);
        d.end();
    }

    /** One arm: lit tapering shells in dark bands, pale suckers along the inner side. */
    private void drawArm(Draw d, Vec3[] pts, Vec3 out, double lean) {
        double tilt = lean * Math.PI / 2;
        Vec3 inner = out.scale(Math.cos(tilt)).subtract(Draw.UP.scale(Math.sin(tilt)));
        for (int i = 0; i < SEGS; i++) {
            double ra = thick(i / (double) SEGS), rb = thick((i + 1) / (double) SEGS);
            d.shell(pts[i], pts[i + 1], ra, rb, i % 3 == 0 ? SKIN_DARK : SKIN, SKIN, light, 0.35f);
            if (i > 1 && i % 2 == 0) d.puff(pts[i].add(inner.scale(ra * 0.85)), ra * 0.35, SUCKER, light, 0.4f);
        }
        d.puff(pts[SEGS], thick(1), SKIN, light, 0.35f);
    }

    /** The water rising in the bowl until the real flood takes over. */
    private void flood(Draw d, float t) {
        float fill = smooth(ramp(t, SAG + 4, FLOODED));
        float a = 0.75f * (1 - smooth(ramp(t, FLOODED - 10, FLOODED + 10)));
        if (fill <= 0 || a < 0.01f) return;
        double depth = KrakenLayouts.PIT_DEPTH * p, below = depth * (1 - fill);
        // The bowl's floor is a half-ellipse, so the water at this height reaches out this far.
        double r = KrakenLayouts.LAKE * p * Math.sqrt(Math.max(0, 1 - (below / depth) * (below / depth)));
        Vec3 c = new Vec3(target.x, sea - below + 0.2, target.z);
        d.disc(c, Draw.UP, 0, r, WATER, a, a * 0.8f);
        d.disc(c.add(0, 0.1, 0), Draw.UP, r * 0.9, r, FOAM, 0, a);
    }

    /** The whirlpool: foam spirals turning on KrakenLayouts.spin, a funnel at the eye, mist at POOL. */
    private void maelstrom(Draw d, float t) {
        float on = smooth(ramp(t, SAG, FLOODED)) * (1 - smooth(ramp(t, IMPLODE, IMPLODE + 20)));
        if (on < 0.01f) return;
        // The vortex tightens in the dive.
        float pin = smooth(ramp(t, DIVE, IMPLODE));
        double spin = KrakenLayouts.spin(t), R = KrakenLayouts.LAKE * p;
        Vec3 c = new Vec3(target.x, sea + 0.3, target.z);
        int n = Quality.high() ? 32 : 18;
        for (int k = 0; k < 6; k++) {
            Vec3[] pts = new Vec3[n + 1];
            for (int j = 0; j <= n; j++) {
                double rho = R * (1 - 0.92 * j / (double) n);
                double a = spin + k * Math.PI / 3 + (2.2 + 1.5 * pin) * (1 - rho / R);
                pts[j] = c.add(Math.cos(a) * rho, 0, Math.sin(a) * rho);
            }
            Toon.ribbon(d, pts, 0.9 * p, FOAM, 0.45f * on);
        }
        double funnel = (6 + 8 * pin) * p * on;
        d.tube(c, c.add(0, -funnel, 0), (8 - 2 * pin) * p, 1 * p, 24, DEEP, 0.8f * on, 0.95f * on);
        d.disc(c.add(0, 0.1, 0), Draw.UP, 6 * p, 10 * p, FOAM, 0.5f * on, 0);
        d.disc(c.add(0, 0.4, 0), Draw.UP, KrakenLayouts.POOL * p * 0.85, KrakenLayouts.POOL * p, FOAM, 0, 0.2f * on);
    }

    /** The geysers around the roaring head, one per server geyser strike. */
    private void geysers(Draw d, float t) {
        for (int at = GEYSER0; at < ROAR_END - 8; at += 8) {
            float g = t - at;
            if (g < 0 || g > 24) continue;
            double h = 28 * p * Math.sin(Math.PI * g / 24), a = at * 1.3;
            Vec3 base = new Vec3(target.x + Math.cos(a) * 14 * p, sea, target.z + Math.sin(a) * 14 * p);
            float fade = 1 - g / 24f;
            d.tube(base, base.add(0, h, 0), 5 * p, 2 * p, 16, FOAM, 0.6f * fade, 0.1f * fade);
            d.sphere(base.add(0, h, 0), 4 * p, FOAM, 0.35f * fade);
        }
    }

    /** Dust thrown up along each arm's line as it slams, and along the even arms in the pull. */
    private void slamDust(Draw d, float t) {
        for (int arm = 0; arm < ARMS; arm++) {
            float g = t - KrakenLayouts.slamTick(arm);
            if (g >= 0 && g < 60) {
                for (double r = KrakenLayouts.SLAM_NEAR + 4; r < KrakenLayouts.SLAM_FAR; r += 16) {
                    Vec3 at = onGround(KrakenLayouts.slamPoint(target, dh, arm, r, p)).add(0, 2 * p, 0);
                    d.sphere(at, (3 + g * 0.15) * p, DUST, 0.35f * (1 - g / 60));
                }
            }
            float pull = t - GRIP;
            if (arm % 2 == 0 && pull > 0 && t < DIVE) {
                float s = (pull % 12) / 12;
                Vec3 at = onGround(KrakenLayouts.slamPoint(target, dh, arm, 60, p)).add(0, (1 + 4 * s) * p, 0);
                d.sphere(at, (3 + 4 * s) * p, DUST, 0.3f * (1 - s));
            }
        }
    }

    /** The outward wave at the server's waveR, its height falling with waveForce. */
    private void wave(Draw d, float t) {
        double r = KrakenLayouts.waveR(t);
        if (r < 0) return;
        double R = r * p, force = KrakenLayouts.waveForce(r), h = (3 + 9 * force) * p;
        Vec3 base = new Vec3(target.x, sea, target.z);
        float a = (float) force;
        d.tube(base, base.add(0, h, 0), R, R + 1.5 * p, 64, WATER, 0.7f * a, 0.25f * a);
        d.disc(base.add(0, h, 0), Draw.UP, R - 2 * p, R + 1.5 * p, FOAM, 0, 0.6f * a);
        d.disc(base.add(0, 0.3, 0), Draw.UP, Math.max(0, R - 12 * p), R, WATER, 0, 0.3f * a);
    }

    /** Lightning where the server's thunder sounds, for a few ticks each. */
    private void bolts(Draw d, float t) {
        for (int k = 11; k < IMPLODE; k += 37) {
            float g = t - k;
            if (g < 0 || g > 6) continue;
            Vec3 foot = thunderAt(k);
            d.bolt(foot.add(0, 140, 0), foot, 12, 6, 0.5, BOLT, 1 - g / 6, seed + k);
        }
    }
}
