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
 * The Planet Eater strike. It arrives from the sky and hangs over the target,
 * siphons the ground up into its mouth, charges and fires a beam through six
 * portals, then lunges down to bite a core of earth out of the ground. The
 * core is carried back to the jaws and spat into a forge sphere in front of
 * the mouth, where it becomes a burning rock that is launched at the target.
 */
public class PlanetEaterFx extends StrikeFx {

    /** Quality levels used once the impact is on screen. */
    private static final double HEAVY_MEDIUM = 0.45;
    /**
     * These levels are passed to Quality.heavy in render from the impact tick on.
     */
    private static final double HEAVY_LOW = 0.42;

    /* Earth palette. */
    private static final int[] EARTH = {
        0x8A5A3C, 0x7D7D7D, 0x6A4A30, 0x8E8E8E, 0x5A5A5A, 0x9A6A44
    };
    private static final int GRASS = 0x5E9D34;
    private static final int AMBER = 0xFFB040, HOT = 0xFFF0C8, EMBER = 0xFF5A1E, FIRE = 0xFF7A2A;
    private static final int PORTAL = 0xFF6A1E;

    /* Piece counts. */
    private static final int SIPHON = 360;
    private static final int FORGE = 200;
    private static final int STUCK = 48;
    private static final int CRUMBS = 60;

    /**
     * Copied from type.impactTick, which render reads directly.
     */
    private final int impact;
    /**
     * Set to 64 in the constructor.
     */
    private final double k;                   // base hull scale
    /**
     * 70 times power.
     */
    private final double r;                   // the swallow radius
    private final Vec3 dh;                    // heading, toward the strike
    private final Vec3 side;
    private final Vec3 hang;                  // where it hangs over the target
    private final Vec3 from;                  // where it came from
    private final Vec3 leaveTo;
    private final Vec3 light;

    private final BoxModel model;
    private static final String[] TIPS = {"tip_l", "tip_r"};

    /* ── the siphon of earth: pre-seeded spiral geometry ── */
    private final double[] sAng = new double[SIPHON];
    private final double[] sRad = new double[SIPHON];   // 0 at the crater, 1 at the swallow radius
    private final double[] sBorn = new double[SIPHON];
    private final double[] sDur = new double[SIPHON];
    private final double[] sSize = new double[SIPHON];
    private final int[] sCol = new int[SIPHON];
    private final boolean[] sTurf = new boolean[SIPHON];

    /* ── the chunk that is torn out and eaten ── */
    private static final int CHUNK_N = 4;               // radius of the hollow block shell
    private static final int[] CHUNK_X, CHUNK_Y, CHUNK_Z;
    private static final boolean[] CHUNK_TOP;
    static {
        // The core's shell is built once, for every instance. It keeps the grid cells whose
        // distance from the centre is in (CHUNK_N - 1.2, CHUNK_N], which for CHUNK_N = 4 is (2.8,
        // 4]. That gives a hollow ball one to two cells thick.
        List<int[]> cells = new ArrayList<>();
        for (int x = -CHUNK_N; x <= CHUNK_N; x++) {
            for (int y = -CHUNK_N; y <= CHUNK_N; y++) {
                for (int z = -CHUNK_N; z <= CHUNK_N; z++) {
                    double r = Math.sqrt(x * x + y * y + z * z);
                    if (r <= CHUNK_N && r > CHUNK_N - 1.2) {
                        cells.add(new int[]{x, y, z});
                    }
                }
            }
        }
        int n = cells.size();
        CHUNK_X = new int[n];
        CHUNK_Y = new int[n];
        CHUNK_Z = new int[n];
        CHUNK_TOP = new boolean[n];
        for (int i = 0; i < n; i++) {
            int[] c = cells.get(i);
            CHUNK_X[i] = c[0];
            CHUNK_Y[i] = c[1];
            CHUNK_Z[i] = c[2];
            // A cell counts as top when it is in the upper half and the cell straight above it
            // falls outside the radius. For example, (0,4,0) is top because (0,5,0) lies at 5 > 4.
            // (0,3,0) is not, because (0,4,0) is still inside.
            CHUNK_TOP[i] = c[1] >= 0
                && Math.sqrt(c[0] * c[0] + (c[1] + 1) * (c[1] + 1) + c[2] * c[2]) > CHUNK_N;
        }
    }

    /* ── the forge store: pieces gathering from the mouth into the forge sphere ── */
    private final double[] fBorn = new double[FORGE];
    private final double[] fDur = new double[FORGE];
    private final double[] fSize = new double[FORGE];
    private final Vec3[] fPlane = new Vec3[FORGE];
    private final Vec3[] fStart = new Vec3[FORGE];

    /* ── blocks stuck on the burning rock ── */
    private final Vec3[] stuck = new Vec3[STUCK];

    /* ── crumbs falling from the torn core ── */
    private final Vec3[] crumbAt = new Vec3[CRUMBS];
    private final double[] crumbBorn = new double[CRUMBS];

    /* Lazily resolved ground points. */
    private Vec3 groundAt;
    private Vec3 biteAt;

    public PlanetEaterFx(Vec3 target, Vec3 dir, long seed, float power,
                         boolean caster) {
        super(WeaponType.PLANET_EATER, target, dir, seed, power, caster);
        this.model = BoxModels.get("planet_eater");
        this.impact = type.impactTick;
        this.k = 64.0;
        this.r = 70.0 * power;
        this.dh = dirH();
        this.side = Layouts.side(dh);
        this.hang = DevourLayouts.eaterAt(target, dir);
        // The hull starts 1600 along the heading, 500 to the other side and 1000 up from the
        // target.
        this.from = target.add(dh.scale(1600.0)).add(side.scale(-500.0)).add(0, 1000.0, 0);
        this.leaveTo = hang.add(dh.scale(500.0)).add(side.scale(300.0)).add(0, 900.0, 0);
        this.light = keyLight();

        // Every piece below is drawn from this one generator, so the same seed always yields the
        // same layout. Adding, removing or reordering a draw shifts every value that comes after
        // it.
        Random rnd = new Random(seed * 31 + 7);
        double span = 72.0;
        for (int i = 0; i < SIPHON; i++) {
            sAng[i] = rnd.nextDouble() * Math.PI * 2.0;
            // The square root spreads pieces evenly over the disc's area instead of bunching them
            // at the centre.
            sRad[i] = Math.sqrt(rnd.nextDouble());
            // inner pieces leave first, outer ones later: the siphon
            // visibly widens as it goes on.
            sBorn[i] = 84.0 + span * Math.min(1.0, sRad[i] * 0.65 + rnd.nextDouble() * 0.35);
            sDur[i] = 34.0 + rnd.nextDouble() * 22.0;
            double big = rnd.nextDouble();
            sSize[i] = (big > 0.88 ? 4.0 + rnd.nextDouble() * 4.0
                                   : 1.2 + rnd.nextDouble() * 2.0) * power;
            sCol[i] = EARTH[rnd.nextInt(EARTH.length)];
            sTurf[i] = rnd.nextDouble() < 0.35;
        }
        for (int i = 0; i < FORGE; i++) {
            fBorn[i] = 282.0 + rnd.nextDouble() * 20.0;
            fDur[i] = 12.0 + rnd.nextDouble() * 8.0;
            fSize[i] = (1.5 + rnd.nextDouble() * 4.0) * power;
            fPlane[i] = new Vec3(rnd.nextGaussian(), rnd.nextGaussian(),
                rnd.nextGaussian()).normalize();
            fStart[i] = new Vec3(rnd.nextGaussian(), rnd.nextGaussian(),
                rnd.nextGaussian()).scale(0.25);
        }
        for (int i = 0; i < STUCK; i++) {
            stuck[i] = new Vec3(rnd.nextGaussian(), rnd.nextGaussian(),
                rnd.nextGaussian()).normalize();
        }
        for (int i = 0; i < CRUMBS; i++) {
            crumbAt[i] = new Vec3(rnd.nextGaussian(), -Math.abs(rnd.nextGaussian()),
                rnd.nextGaussian()).normalize();
            crumbBorn[i] = 260.0 + rnd.nextDouble() * 22.0;
        }
    }

    private Vec3 ground() {
        // The ground height is looked up once and kept for the life of the effect, even if the
        // terrain changes afterward.
        if (groundAt == null) {
            groundAt = new Vec3(target.x, ground(target.x, target.z, target.y), target.z);
        }
        return groundAt;
    }

    private Vec3 bite() {
        // The bite point is resolved once, like the ground point, and reused by every later phase.
        if (biteAt == null) {
            Vec3 b = DevourLayouts.biteAt(target, dir, power);
            biteAt = new Vec3(b.x, ground(b.x, b.z, target.y), b.z);
        }
        return biteAt;
    }

    private float arrive(float time) {
        return smooth(ramp(time, 0, 72));
    }

    private float leave(float time) {
        return smooth(ramp(time, 560, type.endTick - 4));
    }

    /** 1 while the whole body is driving into the ground to bite. */
    private float lunge(float time) {
        float down = ramp(time, 234, 256);
        // This curve runs from 0 to 1 and only rises between 234 and 256, reaching exactly 1 at
        // tick 256. It bites deeper early on, e.g. 0.4 at the halfway tick.
        down = down * down * (2.2f - 1.2f * down);          // fast bury
        float up = smooth(ramp(time, 264, 288));            // rise with the lifted piece
        // The hull is fully down from 256 to 264, then eases back up by 288.
        return Math.min(1f, down) * (1f - up);
    }

    private Vec3 lungeTo() {
        Vec3 b = bite();
        // The lunge stops k * 3.15 = 201.6 short of the bite point, on the line back toward the
        // hang point.
        return b.add(hang.subtract(b).normalize().scale(k * 3.15));
    }

    /** Where the mouth is. The body drifts and breathes; during the bite the
     *  whole hull plunges toward the bite point. */
    private Vec3 centre(float time) {
        float a = arrive(time);
        // This is a cubic ease-out: at half arrival the hull has already covered 87.5% of the way.
        double e = 1 - Math.pow(1 - a, 3);
        // The body bobs ±3 with a period of about 209 ticks.
        Vec3 p = Sky.lerp(from, hang, e).add(0, Math.sin(time * 0.03) * 3.0, 0);
        float lg = lunge(time);
        if (lg > 0f) {
            p = Sky.lerp(p, lungeTo(), lg);
        }
        float l = leave(time);
        // Squaring leave makes the departure start slowly and speed up.
        return l > 0f ? Sky.lerp(p, leaveTo, l * l) : p;
    }

    /** The hull grows as it arrives, then shrinks as it leaves. */
    private double size(float time) {
        // With k = 64 the hull grows from 28.8 to 64 as it arrives and shrinks to 25.6 as it
        // leaves.
        return k * (0.45 + 0.55 * arrive(time)) * (1 - 0.6 * leave(time));
    }

    /** The gaze: locked to the target, except on the lunge — nose-first INTO
     *  the bite point, flowing back to the target as it surfaces. */
    private Vec3 aim(float time) {
        // The gaze turns toward the bite over 226..238 and back to the target over 288..308.
        float onBite = smooth(ramp(time, 226, 238))
            * (1f - smooth(ramp(time, 288, 308)));
        return Sky.lerp(target, bite(), onBite).subtract(centre(time)).normalize();
    }

    /** How hard it is eating, 0..1 — rides the siphon, the ring and the glow. */
    private float feeding(float time) {
        // Feeding ramps on over 84..94 and off over 186..202.
        return smooth(ramp(time, 84, 94)) * (1f - smooth(ramp(time, 186, 202)));
    }

    /** The jaw spread, per phase. During the lunge the spread
     *  SNAPS SHUT — the bite is delivered. */
    private double mandibles(float time) {
        float spread = smooth(ramp(time, 66, 80));
        double base = 4 + 22 * spread + 10 * feeding(time) * (0.6 + 0.4 * Math.sin(time * 0.35));
        // Each phase starts from the value the one before ends on, so the jaw does not jump
        // between phases. The only exception is the small jitter added during the hold.
        if (time < 234) {
            return base;
        }
        if (time < 253) {                                   // biting open
            // From 234 to 250 the jaw widens from its feeding spread to 48.
            return base + (48 - base) * smooth(ramp(time, 234, 250));
        }
        if (time < 282) {                                   // the bite: SHUT hard, hold
            // Over three ticks it swings from 48 to -7, past closed, and holds there with a 1.2
            // jitter until 282.
            double snap = 48 + (-55) * smooth(ramp(time, 253, 256));
            return snap + (time > 256 ? 1.2 * Math.sin(time * 2.1) : 0);
        }
        if (time < 322) {                                   // working the core, gorging
            // From 282 to 292 it reopens from -7 to 30.
            return -7 + 37 * smooth(ramp(time, 282, 292));
        }
        // From 322 to 358 it closes from 30 to 6, then to 0 as it leaves between 560 and 590.
        double after = 30 - 24 * smooth(ramp(time, 322, 358)); // sated, closing
        return after * (1f - smooth(ramp(time, 560, 590)));
    }

    /** The ring's spin — slow drift, faster as it opens to swallow. */
    private double ringTurn(float time) {
        // The 200 added over 164..230 and the 1.4 per tick after 230 meet without a step at tick
        // 230.
        return time * 0.9 + 200 * smooth(ramp(time, 164, 230)) + 1.4 * Math.max(0, time - 230);
    }

    private BoxModel.Pose pose(float time) {
        double m = mandibles(time);
        double turn = ringTurn(time);
        Vec3 left = new Vec3(0, -m, 0);
        Vec3 right = new Vec3(0, m, 0);
        // The two mandibles get mirrored rotations of the same spread. Every other bone gets null.
        Vec3 ring = new Vec3(0, 0, turn);
        return bone -> switch (bone) {
            case "mandible_l" -> left;
            case "mandible_r" -> right;
            case "ring" -> ring;
            default -> null;
        };
    }

    private BoxModel.Placement placement(float time) {
        return new BoxModel.Placement(centre(time), aim(time), Draw.UP, size(time));
    }

    /** The swallow field's strength over the beam build. */
    private float field(float time) {
        // The field forms over 164..180 and fades over 230..250.
        return smooth(ramp(time, 164, 180)) * (1f - smooth(ramp(time, 230, 250)));
    }

    /** One portal's strength — by the time they fade, the beam has come. */
    private float portal(float time, int i) {
        // Portal i opens over ten ticks starting at 178 + 3i, so the sixth opens at 193 and all
        // six fade out together between 232 and 244.
        float o = 178 + i * 3;
        return smooth(ramp(time, o, o + 10)) * (1f - smooth(ramp(time, 232, 244)));
    }

    /** One portal's place on the slowly turning ring in front of the mouth. */
    private Vec3 portalAt(float time, int i, Vec3 c, Vec3 aim, double s) {
        Vec3[] uv = Draw.basis(aim);
        // Portals sit π/3 apart on a ring of radius 2.7 s, 2 s in front of the mouth. The ring
        // turns 0.004 rad per tick. At full size, s = 64, that is a radius of 172.8 and 128 ahead.
        double a = i * Math.PI / 3.0 + 0.5235987755982988 + time * 0.004;
        return c.add(aim.scale(s * 2.0))
            .add(uv[0].scale(Math.cos(a) * s * 2.7)).add(uv[1].scale(Math.sin(a) * s * 2.7));
    }

    /** Where the beam focuses: out in front, between the mouth and the strike. */
    private Vec3 focus(Vec3 c, Vec3 aim, double s) {
        return c.add(aim.scale(s * 4.2));
    }

    /** Where the forge sphere is born: in front of the open maw. */
    private Vec3 forgeAt(Vec3 muzzle, Vec3 aim, double s) {
        return muzzle.add(aim.scale(s * 1.9));
    }

    /** The tight burning sphere at the mouth. */
    private double rockR(float time) {
        // The sphere grows from 15 to 60 times power between ticks 286 and 316.
        return 60.0 * power * (0.25 + 0.75 * smooth(ramp(time, 286, 316)));
    }

    /** A quickening roll out of the forge, into the face of the planet. */
    private Vec3 rockAt(float time, Vec3 forge) {
        float f = ramp(time, 318, impact);
        // The 1.7 power makes the roll start slowly and quicken toward the target. The roll needs
        // impact to come after tick 318.
        return Sky.lerp(forge, target, Math.pow(f, 1.7));
    }

    /** The torn core's place as it is carried back into the jaws, then spat
     *  into the forge. */
    private Vec3 chunkAt(float time, BoxModel.Placement at, BoxModel.Pose pose,
                         Vec3 muzzle, Vec3 forge) {
        // The throat: where the mandible tips close on it.
        Vec3 tl = model.anchor("tip_l", at, pose);
        Vec3 tr = model.anchor("tip_r", at, pose);
        // The core is held 72% of the way from the muzzle to the midpoint of the mandible tips.
        Vec3 held = Sky.lerp(muzzle, tl.add(tr).scale(0.5), 0.72);
        // It starts 12.5 times power above the bite point and is carried into the jaws between
        // ticks 256 and 262.
        Vec3 p = Sky.lerp(bite().add(0, 50.0 * power * 0.25, 0), held,
            smooth(ramp(time, 256, 262)));                    // torn free, carried back
        return Sky.lerp(p, forge, smooth(ramp(time, 282, 298)));
    }

    private double chunkR(float time) {
        // Between 282 and 298 the core shrinks from 40 to 18 times power as it is spat into the
        // forge.
        return 50.0 * power * 0.8 * (1 - 0.55 * smooth(ramp(time, 282, 298)));
    }

    /* ═══════════════════════════ the telegraph ═══════════════════════════ */

    @Override
    protected void onTick(int age) {
        // The arrival shakes fall at ticks 6, 12, ... 66, growing from 0.7 to 1.7.
        if (age > 2 && age < 72 && age % 6 == 0) {
            FxManager.shake(0.6f + age / 60f, target);
        }
        if (age == 68) {
            FxManager.flash(0.35f, AMBER, null);
            filmSound(AstralSounds.EATER_ROAR, 1.0f, 1.0f);
        }
        if (age == 66) {
            filmSound(SoundEvents.PISTON_CONTRACT, 0.3f, 1.0f);     // the jaws parting
        }

        /* ── FEEDING — the siphon draws the ground up into the mouth ── */
        if (age > 84 && age < 196) {
            if (age % 5 == 0) {
                FxManager.shake(1.8f, target);
            }
            if (age % 16 == 0) {
                filmSound(SoundEvents.GRAVEL_BREAK, 0.5f + (age % 3) * 0.1f, 0.6f);
            }
            // This is true only at ticks 85 and 161 inside the feeding window.
            if ((age - 84) % 76 == 1) {
                filmSound(AstralSounds.EATER_SUCK, 1.0f, 1.0f);
            }
            if (age % 24 == 0) {
                filmSound(SoundEvents.WARDEN_HEARTBEAT, 0.5f, 1.0f);
            }
        }

        /* ── the swallow field forms ── */
        if (age == 164) {
            FxManager.flash(0.4f, AMBER, null);
            filmSound(SoundEvents.BEACON_ACTIVATE, 0.5f, 1.0f);    // the field igniting
        }

        /* ── the portals open around the muzzle ── */
        if (age == 178) {
            filmSound(SoundEvents.END_PORTAL_SPAWN, 0.6f, 0.5f); // one note: the funnel opens
        }
        for (int i = 0; i < AstralSounds.PORTAL_PITCHES.length; i++) {
            // These ticks must stay in step with the 178 + 3i opening in portal().
            if (age == 178 + i * 3) {
                // One pitch per portal as it opens.
                filmSound(AstralSounds.EATER_PORTAL, AstralSounds.PORTAL_PITCHES[i], 0.8f);
            }
        }

        /* ── the beam builds ── */
        filmCharge(age, 178, 202);
        if (age == 202) {
            filmShot();
            FxManager.flash(0.8f, AMBER, null);
            FxManager.shake(8.0f, target);
        }

        /* ── THE SHOT — a magma cannon off the mouth for 28 ticks ── */
        if (age > 202 && age < 230 && age % 3 == 0) {
            FxManager.shake(3.0f, target);
        }

        /* ── THE MANDIBLES OPEN, THE HULL LUNGES ─────────────────────
           It drives nose-first toward the bite point. */
        if (age == 234) {
            filmSound(AstralSounds.EATER_ROAR, 0.8f, 1.0f);
            filmSound(SoundEvents.RAVAGER_ROAR, 0.3f, 0.6f);
        }

        /* ── THE BITE — the core is torn out and taken ── */
        if (age == 256) {
            filmSound(SoundEvents.ANVIL_LAND, 0.3f, 1.0f);
            filmSound(net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(), 0.4f, 1.0f);
            filmSound(AstralSounds.HEAVY_BLAST, 0.5f, 1.0f);
            FxManager.flash(0.4f, 0xFFD8A0, bite());
            FxManager.shake(16.0f, bite());
        }
        if (age > 256 && age < 288) {
            if (age % 4 == 0) {
                FxManager.shake(3.5f, bite());
            }
            if (age % 7 == 0) {
                filmSound(SoundEvents.STONE_BREAK, 0.3f + (age % 4) * 0.1f, 0.8f);
            }
        }

        /* ── the forging charge — the crackling sphere at the mouth ── */
        if (age > 282 && age < 318 && age % 7 == 0) {
            // Volume rises with the charge, from about 0.48 at tick 287 to 0.95 at tick 315.
            filmSound(SoundEvents.ANVIL_LAND,
                0.4f + (age - 282) / 60f, 0.6f);
        }

        /* ── the launch ── */
        if (age == 318) {
            filmSound(AstralSounds.EATER_LAUNCH, 1.0f, 1.0f);
            filmSound(SoundEvents.WITHER_SHOOT, 0.4f, 0.4f);
            FxManager.shake(6.0f, null);
        }

        /* ── IMPACT ── */
        if (age == impact) {
            FxManager.flash(1.0f, 0xFFE8C8, target);
            FxManager.shake(34.0f, target);
            filmSound(net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(), 0.4f, 1.0f);
            filmSound(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.5f, 1.0f);
            filmSound(AstralSounds.HEAVY_BLAST, 0.35f, 1.0f);
        }
        if (age > impact && age < impact + 90 && age % 4 == 0) {
            // Strength falls from 3.84 to 0.48 and stays positive, because the window ends before
            // 100 ticks.
            FxManager.shake(4.0f * (1 - (age - impact) / 100f), target);
        }
        if (age > impact && age < impact + 60 && age % 12 == 0) {
            // Volume climbs from 0.3 to 0.8 across the 60-tick tail.
            filmSound(net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(),
                0.3f + (age - impact) / 120f, 0.5f);
        }
    }

    /* ═══════════════════════════ the film ═══════════════════════════ */

    @Override
    public String caption(float time) {
        if (time < 84) {
            return "caption.astralordnance.arriving";
        }
        if (time < 164) {
            return "caption.astralordnance.devouring";
        }
        if (time < 202) {
            return "caption.astralordnance.charging";
        }
        if (time < 230) {
            return "caption.astralordnance.beam_on";
        }
        if (time < 282) {
            return "caption.astralordnance.devouring";
        }
        if (time < impact) {
            return "caption.astralordnance.inbound";
        }
        if (time < 560) {
            return "caption.astralordnance.impact";
        }
        return "caption.astralordnance.gone";
    }

    @Override
    public CameraShot camera(float time) {
        if (time < 10) {
            return null;                      // a beat of nothing before the film takes over
        }
        float blend = filmBlend(time, 10, 14, 15);
        Vec3 c = centre(time);
        Vec3 aim = aim(time);
        double s = size(time);

        if (time < 86) {
            // low near the target, looking up at it coming in.
            Vec3 pos = clearOfGround(target.add(dh.scale(-170)).add(side.scale(-40)).add(0, 14, 0), 6);
            return CameraShot.look(pos, Sky.lerp(target.add(0, 80, 0), c, 0.85), blend);
        }
        if (time < 160) {
            // Off to the side of the siphon, rising slowly.
            float up = smooth(ramp(time, 86, 160));
            Vec3 pos = clearOfGround(target.add(dh.scale(-(r + 170))).add(side.scale(r * 2.0))
                .add(0, 20 + 30 * up, 0), 5);
            return CameraShot.look(pos, Sky.lerp(target.add(0, 10, 0), c, 0.3 + 0.2 * up), blend);
        }
        if (time < 202) {
            // CLOSE on the mouth through the charge.
            float drift = ramp(time, 160, 202);
            Vec3 pos = Sky.lerp(c, target, 0.62 + 0.06 * drift)
                .add(side.scale(-s * (2.4 - 0.6 * drift)))
                .add(0, s * 0.3, 0);
            return CameraShot.look(pos, c.add(aim.scale(s * 1.2)), blend);
        }
        if (time < 232) {
            // The shot from alongside: the magma beam running between mouth and target.
            Vec3 mid = Sky.lerp(target, c, 0.45);
            Vec3 pos = mid.add(side.scale(-380)).add(dh.scale(-100)).add(0, -30, 0);
            return CameraShot.look(clearOfGround(pos, 10), mid, blend);
        }
        if (time < 284) {
            // The bite — low, off to the side of the bite point.
            Vec3 b = bite();
            Vec3 pos = clearOfGround(b.add(side.scale(-330)).add(dh.scale(-200)).add(0, 26, 0), 10);
            return CameraShot.look(pos, Sky.lerp(b.add(0, 40, 0), c, 0.4), blend);
        }
        if (time < 320) {
            // The forge. Close, off the jaw.
            Vec3 muzzle = model.anchor("muzzle", placement(time), pose(time));
            Vec3 forge = forgeAt(muzzle, aim, s);
            Vec3 pos = forge.add(aim.scale(s * 3.6)).add(side.scale(s * 4.4)).add(0, s * 1.2, 0);
            return CameraShot.look(pos, Sky.lerp(forge, muzzle, 0.4), blend);
        }
        if (time < impact + 3) {
            // From near the target, watching the rock come in.
            Vec3 rock = rockAt(time, forgeAt(model.anchor("muzzle",
                placement(time), pose(time)), aim, s));
            Vec3 pos = clearOfGround(target.add(dh.scale(-300)).add(side.scale(120)).add(0, 30, 0), 8);
            return CameraShot.look(pos, Sky.lerp(rock, target, 0.25), blend);
        }
        if (time < impact + 110) {
            // Pulled back and up as the blast spreads.
            float back = smooth(ramp(time, impact, impact + 100));
            Vec3 pos = clearOfGround(target.add(dh.scale(-(560 + 300 * back)))
                .add(side.scale(-200)).add(0, 90 + 110 * back, 0), 8);
            return CameraShot.look(pos, target.add(0, 90 + 70 * back, 0), blend);
        }
        // a slow, distant view as it goes.
        Vec3 pos = clearOfGround(target.add(dh.scale(-900)).add(side.scale(320)).add(0, 300, 0), 8);
        return CameraShot.look(pos, Sky.lerp(target.add(0, 110, 0), c, 0.15), blend);
    }

    /* ═══════════════════════════ render ═══════════════════════════ */

    @Override
    public void render(Draw d, float time) {
        // Heavy quality is set before drawing, and the finally block always restores light
        // quality, even if draw throws.
        if (time >= type.impactTick) {
            Quality.heavy(HEAVY_MEDIUM, HEAVY_LOW);
        }
        try {
            draw(d, time);
        } finally {
            Quality.light();
        }
    }

    private void draw(Draw d, float time) {
        float here = arrive(time) * (1f - smooth(ramp(time, type.endTick - 20, type.endTick)));
        float since = time - impact;
        // The hull is gone only near the end tick. Frames are skipped only once it is gone and 400
        // ticks have passed since impact, so smoke and fires keep drawing until then.
        if (here < 0.005f && time > 10 && since > 400) {
            return;
        }

        Vec3 c = centre(time);
        Vec3 aim = aim(time);
        double s = size(time);
        BoxModel.Placement at = placement(time);
        BoxModel.Pose pose = pose(time);
        Vec3 muzzle = model.anchor("muzzle", at, pose);
        Vec3 forge = forgeAt(muzzle, aim, s);
        Vec3 g = ground();
        double cr = 90.0 * power;                       // crater radius

        // The ground glow fades out over the last 60 ticks.
        float glow = 1f - ramp(time, type.endTick - 60, type.endTick);

        // The darkened sky of a long strike.
        Toon.sky(d, 0x1A0A04, 0.42f * here * (1 - leave(time)));

        // The body. The mandibles are separate bones, so they ride the pose.
        if (here > 0.005f) {
            model.render(d, at, light, pose);
        }

        renderPortals(d, time, c, aim, s);


        d.begin(Draw.Mode.SOLID, true);

        // ── the siphon of earth into the mouth ──
        renderSiphon(d, time, g, muzzle);

        // ── the torn core ──
        renderChunk(d, time, at, pose, muzzle, forge);

        // ── the forge gathers the shattered world at the mouth ──
        renderForge(d, time, muzzle, forge, aim, s);

        // Rubble: the crack of the bite, the crater field, the deep blocks
        // thrown up after it.
        float sinceBite = time - 256;
        Sky.rubble(d, bite(), sinceBite, 70, Quality.count(50),
            260.0f * power, 3.2 * power, earth(), light, seed + 4);
        Sky.rubble(d, target, since, 120, Quality.count(90),
            560.0f * power, 5.0f * power, earth(), light, seed + 5);
        Sky.rubble(d, target, since - 6, 100, Quality.count(50),
            380.0f * power, 2.8 * power, blocks(BlockDebris.Kind.DEEP), light, seed + 6);
        d.end();

        // Dust off the bite.
        Toon.burst(d, bite(), sinceBite, 130, 50.0 * power * 1.3, 30, Toon.DUST, light, seed + 59);

        // ── the impact itself ──
        if (since >= 0) {
            Toon.mushroom(d, target, since, 340, cr * 1.6, Toon.FIRE, light, seed + 61);    // the mushroom
            Toon.burst(d, target, since, 180, cr * 1.2, 26, Toon.DUST, light, seed + 60); // the dust burst
            Ruin.dustWall(d, target, since - 4, 190, 250.0 * power * 1.15, 110.0f * power, Toon.DUST, light, seed + 62); // the dust wall on the ground
        }


        d.begin(Draw.Mode.ALPHA, true);

        // The swallow field's shell.
        float fld = field(time);
        if (fld > 0.01f) {
            // This radius must match fr in renderField so the shell and its rings line up.
            d.sphere(c, s * 2.9 * (0.7 + 0.3 * fld), 0xFF9A50, 0.07f * fld);
        }

        // ── the lingering pillar of smoke ──
        Ruin.smoke(d, target, since - 20, type.endTick - impact + 10,
            220.0 * power * 0.85, 48.0f * power, 420.0f * power, seed + 63);

        // ── dust swirling inward over the crater while it feeds ──
        float feed = feeding(time);
        if (feed > 0.01f) {
            int n = Quality.count(50);
            for (int i = 0; i < n; i++) {
                // u cycles from 0 to 1 about every 167 ticks, offset by i / n per piece. Each
                // piece rises from 2 to 42 and tightens from 1.15 r to 0.55 r, fading as it goes.
                double u = ((time * 0.006 + (double) i / n) % 1.0);
                double a = i * 2.4 + time * 0.05 + u * 5.0;
                double rr = r * (1.15 - 0.6 * u);
                Vec3 p = g.add(Math.cos(a) * rr, 2.0 + u * 40.0, Math.sin(a) * rr);
                d.glow(p, (8.0 + 9.0 * u) * power * Quality.pieceScale(),
                    i % 2 == 0 ? 0x6A5640 : 0x4A3E30,
                    0.35f * feed * (1f - (float) u));
            }
        }

        d.end();

        d.begin(Draw.Mode.ADD, true);

        // ── its own glow: the throat's furnace and the mandible tips ──
        if (here > 0.005f) {
            renderGlow(d, time, at, pose, c, aim, s, muzzle);
        }
        // ── the lights of the siphon column ──
        renderFeedLight(d, time, g, muzzle);

        // ── the swallow field ──
        renderField(d, time, c, aim, s);

        // ── THE BEAM: six portals, and the gun running through them ──
        renderLaser(d, time, c, aim, s, muzzle);

        // ── THE BITE: the shockwave spreads the moment the jaws meet ──
        renderBiteLight(d, time, sinceBite);

        // ── THE FORGE: the rock burning in front of the mouth, and LAUNCH ──
        renderForgeLight(d, time, muzzle, forge, aim, s);

        // ── the impact ──
        renderImpact(d, time, since, cr, glow);


        d.end();
    }

    /** A point along the spiral from the crater up into the open throat:
     *  column axis from ground to mouth, a vortex of rotations around it. */
    private Vec3 column(Vec3 g, Vec3 muzzle, double s, double ang, double rad) {
        // Here s is the fraction of the way from ground to mouth, from 0 to 1, not the hull size.
        // The spiral offset is applied only in x and z, so the vortex stays level even when the
        // axis leans.
        Vec3 axis = muzzle.subtract(g);
        // The radius narrows as (1 - s)^1.3. Halfway up it is about 0.41 of the ground radius, and
        // at the mouth it is 0.
        double rr = rad * Math.pow(1 - s, 1.3);          // wide at the ground, tight at the throat
        return g.add(axis.scale(s)).add(Math.cos(ang) * rr, 0, Math.sin(ang) * rr);
    }

    /** The siphon: earth and turf blocks, ripped from the crater and
     *  drawn into the mouth along the column, tumbling as they go. */
    private void renderSiphon(Draw d, float time, Vec3 g, Vec3 muzzle) {
        if (time < 84 || time > 256) {
            return;
        }
        for (int i = 0; i < SIPHON; i++) {
            if (!Quality.keep(i)) {
                continue;
            }
            // u is the piece's life fraction, from 0 at birth to 1 at the throat. The height
            // fraction gets a small 5% lift over the first 30% of life. After u = 0.2 it climbs as
            // a 1.7 power, so it reaches exactly 1 at u = 1.
            double u = (time - sBorn[i]) / sDur[i];
            if (u <= 0 || u >= 1) {
                continue;
            }
            // accelerate toward the throat
            double s = 0.05 * smooth((float) (u / 0.3))
                + 0.95 * Math.pow(Math.max(0, (u - 0.2) / 0.8), 1.7);
            double ang = sAng[i] + u * 2.5 + s * 6.0;    // the spiral winds on as it rises
            // The piece is lifted by its own size so it starts sitting on the ground rather than
            // half buried.
            Vec3 p = column(g, muzzle, s, ang, r * sRad[i]).add(0, sSize[i], 0);
            // Over the last 15% of its life the piece shrinks to a fifth of its size as it enters
            // the throat.
            double sz = sSize[i] * (1 - 0.8 * smooth((float) ((u - 0.85) / 0.15)));
            double tt = time * 0.12;
            Vec3 n = new Vec3(Math.cos(tt * 1.1 + i), Math.sin(tt * 0.9 + i * 2) + 0.4,
                Math.sin(tt * 1.3 + i * 0.5)).normalize();
            Vec3[] uv = Draw.basis(n);
            BlockDebris.cube(sTurf[i] ? earth().surface(i) : earth().under(i),
                p, uv[0].scale(sz), uv[1].scale(sz), n.scale(sz), light);
        }
    }

    /** The chunk: the crater's core, carried from the bite into the jaws,
     *  then into the forge. */
    private void renderChunk(Draw d, float time, BoxModel.Placement at,
                             BoxModel.Pose pose, Vec3 muzzle, Vec3 forge) {
        if (time < 256 || time > 298) {
            return;
        }
        Vec3 p = chunkAt(time, at, pose, muzzle, forge);
        double cr = chunkR(time);
        double spin = (time - 256) * 0.01;               // slow turn as it is carried
        // A dark rock body inside the block shell.
        d.rock(p, cr * 0.9, 0x5A4430, light, 0.3f, 0.25, seed + 9, spin);
        // The mass itself is BLOCKS: one shell layer — surface blocks on
        // top, under blocks below — turning as one body.
        BlockDebris.Palette land = earth();
        double cell = cr / CHUNK_N;
        // Half-extent is 0.51 of a cell rather than 0.5, so neighbouring cubes overlap slightly
        // and the shell shows no seams.
        double half = cell * 0.51;
        double cs = Math.cos(spin), sn = Math.sin(spin);
        for (int i = 0; i < CHUNK_X.length; i++) {
            double lx = CHUNK_X[i] * cell, lz = CHUNK_Z[i] * cell;
            // Each cell is turned about the vertical through the core's centre by spin.
            double x = p.x + lx * cs - lz * sn;
            double y = p.y + CHUNK_Y[i] * cell;
            double z = p.z + lx * sn + lz * cs;
            BlockLook look = CHUNK_TOP[i] ? land.surface(i) : land.under(i);
            // The cube axes here use the same spin, so each block faces the way it would on one
            // rigid body.
            BlockDebris.cube(look, x, y, z,
                cs * half, 0, sn * half,
                0, half, 0,
                -sn * half, 0, cs * half,
                cell * 0.5, light);
        }
        // crumbs falling off the carried core
        for (int i = 0; i < CRUMBS; i++) {
            if (!Quality.keep(i)) {
                continue;
            }
            double u = time - crumbBorn[i];
            if (u <= 0 || u > 40) {
                continue;
            }
            // The fall is 0.08 u², so a crumb drops 128 after its 40 ticks.
            Vec3 q = Sky.lerp(bite(), p, Math.min(1.0, crumbBorn[i] / Math.max(1f, time)))
                .add(crumbAt[i].scale(cr * 0.9))
                .add(0, -0.08 * u * u, 0);
            double sz = (1.4 + (i % 4)) * power;
            BlockDebris.tumble(earth(), i, q.x, q.y, q.z,
                Math.min(1.5, sz * 0.6), u * 0.2, light);
        }
    }

    /** The forge sphere: pieces gather from the mouth into the forge, the
     *  rock burns with blocks stuck on it, and after the launch it rolls
     *  toward the target. */
    private void renderForge(Draw d, float time, Vec3 muzzle, Vec3 forge, Vec3 aim,
                             double s) {
        if (time < 282 || time >= impact) {
            return;
        }
        double rock = rockR(time);
        // ── the ruin gathering ──
        for (int i = 0; i < FORGE; i++) {
            if (!Quality.keep(i)) {
                continue;
            }
            double u = (time - fBorn[i]) / fDur[i];
            // Gathering pieces are cut off at the launch tick of 318 even if their life has not
            // run out.
            if (u <= 0 || u >= 1 || time > 318) {
                continue;
            }
            Vec3 p = forgePiece(i, u, time, muzzle, forge, aim, s, rock);
            double sz = fSize[i] * (1 - 0.7 * smooth((float) ((u - 0.8) / 0.2)));
            Vec3 n = new Vec3(Math.cos(time * 0.2 + i), Math.sin(time * 0.17 + i),
                Math.cos(time * 0.13 + i * 3)).normalize();
            Vec3[] uv = Draw.basis(n);
            BlockDebris.cube(earth(), i, p, uv[0].scale(sz), uv[1].scale(sz), n.scale(sz), light);
        }
        // ── the burning rock ──
        Vec3 at = rockAt(time, forge);
        // The stuck blocks below use this same spin, so they stay fixed on the rock's surface.
        double spin = time * 0.06 + 0.19 * Math.max(0, time - 318);
        d.rock(at, rock, 0x6E645A, light, 0.32f, 0.3, seed + 3, spin);
        // ── blocks stuck on its surface, turning with it ──
        Vec3[] uvA = Draw.basis(aim);
        double cs = Math.cos(spin), sn = Math.sin(spin);
        for (int i = 0; i < STUCK; i++) {
            if (!Quality.keep(i)) {
                continue;
            }
            Vec3 q = stuck[i];
            double a = q.dot(uvA[0]), b = q.dot(uvA[1]);
            // Each stuck direction keeps its component along aim, and its part in the aim plane is
            // rotated by spin. This turns the blocks about the aim axis.
            Vec3 dirW = aim.scale(q.dot(aim))
                .add(uvA[0].scale(a * cs - b * sn)).add(uvA[1].scale(a * sn + b * cs));
            // Blocks sit at 1.02 of the rock radius, just proud of its surface, and measure 0.12
            // to 0.22 of that radius.
            double sz = rock * (0.12 + 0.05 * (i % 3));
            Vec3[] uv = Draw.basis(dirW);
            BlockDebris.cube(i % 4 == 0 ? earth().surface(i) : earth().pick(i),
                at.add(dirW.scale(rock * 1.02)), uv[0].scale(sz),
                uv[1].scale(sz), dirW.scale(sz), light);
        }
    }

    /** One forge piece's place: leaving the mouth, then spiralling in along
     *  its orbit plane onto the sphere. */
    private Vec3 forgePiece(int i, double u, float time, Vec3 muzzle, Vec3 forge,
                            Vec3 aim, double s, double rock) {
        Vec3[] uv = Draw.basis(fPlane[i]);
        // 7 rad is a little over one full turn across the piece's life.
        double ang = i * 2.39 + u * 7.0;                 // about one wrap in
        // The orbit radius closes from 1.1 s down to the rock radius as (1 - u)^1.4.
        double rad = rock + (s * 1.1 - rock) * Math.pow(1 - u, 1.4);
        Vec3 orbit = forge.add(uv[0].scale(Math.cos(ang) * rad)).add(uv[1].scale(Math.sin(ang) * rad));
        Vec3 start = muzzle.add(fStart[i].scale(s));
        // Pieces leave a spot scattered about 0.25 s around the muzzle and are fully on their
        // orbit by u = 0.4.
        return Sky.lerp(start, orbit, smooth((float) Math.min(1.0, u * 2.5)));
    }

    /** The six portals on the ring in front of the mouth, opening one after
     *  another. */
    private void renderPortals(Draw d, float time, Vec3 c, Vec3 aim, double s) {
        for (int i = 0; i < 6; i++) {
            float o = portal(time, i);
            if (o < 0.01f) {
                continue;
            }
            Vec3 ring = portalAt(time, i, c, aim, s);
            d.portal(ring, aim, s * 0.5 * o, time + i * 7, PORTAL);
        }

    }

    /** IT GLOWS: the throat's furnace, the mandible tips, and a dull warmth
     *  around the hull. */
    private void renderGlow(Draw d, float time, BoxModel.Placement at, BoxModel.Pose pose,
                            Vec3 c, Vec3 aim, double s, Vec3 muzzle) {
        float here = arrive(time) * (1f - leave(time));
        float charge = time < 202 ? ramp(time, 178, 202) : 0f;
        float firing = time >= 202 && time < 230 ? 1f : 0f;
        // Breath: the furnace beats faster while feeding or charging,
        // and swells during the shot.
        float rate = 0.12f + 0.25f * feeding(time) + 0.3f * charge;
        // The breath rate rises from 0.12 up to 0.67 while feeding and charging.
        float pulse = 0.55f + 0.45f * (float) Math.sin(time * rate);

        Vec3 throat = model.anchor("throat", at, pose);
        // The furnace: glow from the muzzle point itself, its size a
        // function of breath, charge and fire.
        d.glow(muzzle, s * (0.28 + 0.12 * pulse + 0.4 * charge + 0.3 * firing),
            EMBER, (0.45f + 0.25f * pulse + 0.30f * charge) * here);
        d.glow(throat, s * (0.12 + 0.06 * pulse + 0.2 * charge),
            HOT, (0.6f + 0.4f * pulse) * here);
        // A wider soft glow at the muzzle rides the breath.
        d.glow(muzzle, s * 0.55, FIRE, 0.12f * pulse * here);

        // A point of light at each mandible tip.
        for (String tip : TIPS) {
            d.glow(model.anchor(tip, at, pose), s * 0.12, EMBER, 0.5f * here);
        }

        // A dull warmth around the hull, stronger while charging.
        d.glow(c, s * 3.3, EMBER, 0.05f * here + 0.08f * charge * here);

        // The arrival heat-trail.
        float come = 1f - smooth(ramp(time, 52, 72));
        // At time 0 the centre is exactly from, which would make the trail direction a zero
        // vector. Skipping the first ticks avoids drawing it from that.
        if (come > 0.01f && time > 2) {
            Sky.trail(d, c.subtract(c.subtract(from).normalize().scale(s * 1.2)),
                c.subtract(from), s * 1.1, s * 6.0, FIRE, 0.35f * come);
        }
    }

    /** The siphon as LIGHT: glowing tubes from the ground up to the mouth,
     *  magma tendrils spiralling up the column, and arcs turning on the
     *  ground around the crater while it feeds. */
    private void renderFeedLight(Draw d, float time, Vec3 g, Vec3 muzzle) {
        float feed = feeding(time);
        if (feed < 0.01f) {
            return;
        }
        Vec3 lip = g.add(0, 0.5, 0);
        // A wide soft column from the ground to the mouth, plus a tight
        // brighter core inside it.
        d.tube(lip, muzzle, r * 1.05, r * 0.08, 32, AMBER, 0.06f * feed, 0.25f * feed);
        d.tube(lip, muzzle, r * 0.45, r * 0.04, 24, HOT, 0.04f * feed, 0.3f * feed);
        // Six tendrils of magma swirling up from the ground into the mouth.
        for (int k = 0; k < 6; k++) {
            Vec3 prev = null;
            for (int j = 0; j <= 18; j++) {
                double sp = j / 18.0;
                double ang = k * Math.PI / 3.0 + sp * 7.0 - time * 0.15;
                Vec3 p = column(g, muzzle, Math.pow(sp, 1.4), ang, r * 1.1);
                if (prev != null) {
                    d.tube(prev, p, 0.8 * power, 0.8 * power, 4,
                        AMBER, 0.5f * feed * (float) sp, 0.5f * feed * (float) sp);
                }
                prev = p;
            }
        }
        // Arcs on the ground, counter-rotating ring by ring.
        Vec3[] uv = {new Vec3(1, 0, 0), new Vec3(0, 0, 1)};
        // The arc rings sit at 0.35, 0.57, 0.79 and 1.01 r and alternate direction. Each has three
        // 1.4 rad arcs spaced a third of a turn apart.
        for (int k = 0; k < 4; k++) {
            double rr = r * (0.35 + 0.22 * k);
            double w = 0.9 * power;
            double spin = time * (0.03 + 0.01 * k) * (k % 2 == 0 ? 1 : -1);
            for (int j = 0; j < 3; j++) {
                double a0 = spin + j * Math.PI * 2 / 3;
                Sky.arc(d, g.add(0, 0.6, 0), uv[0], uv[1], rr - w, rr + w, a0, a0 + 1.4, AMBER, 0.6f * feed);
            }
        }
        d.glow(muzzle, 50.0f * power, HOT, 0.5f * feed);
    }

    /** The swallow field, as LIGHT: a glow around the body, plasma rings
     *  turning on the shell, and a flash ring when it forms. */
    private void renderField(Draw d, float time, Vec3 c, Vec3 aim, double s) {
        float fld = field(time);
        if (fld < 0.01f) {
            return;
        }
        double fr = s * 2.9 * (0.7 + 0.3 * fld);
        d.glow(c, fr * 1.25, EMBER, 0.10f * fld);
        // Plasma rings turning on the shell, six crossing planes.
        Random rnd = new Random(seed + 41);
        for (int k = 0; k < 6; k++) {
            Vec3 axis = new Vec3(rnd.nextGaussian(), rnd.nextGaussian(), rnd.nextGaussian()).normalize();
            Vec3[] uv = Draw.basis(axis);
            double spin = time * 0.02 * (k % 2 == 0 ? 1 : -1.3);
            for (int j = 0; j < 4; j++) {
                double a0 = spin + j * Math.PI / 2;
                Sky.arc(d, c, uv[0], uv[1], fr * 0.995, fr * 1.005, a0, a0 + 1.1,
                    k % 2 == 0 ? AMBER : HOT, 0.45f * fld);
            }
        }
        // ── THE BURST: a camera-facing ring running out as the field forms ──
        float t = time - 164;
        // The burst ring runs outward over the first 24 ticks after the field forms at 164.
        if (t > 0 && t < 24) {
            float f = t / 24f;
            d.disc(c, d.cam.subtract(c).normalize(), fr * (0.6 + 0.6 * f),
                fr * (0.68 + 0.62 * f), HOT, 0.6f * (1 - f), 0);
        }
    }

    /** The charge bolts from the portals to the mouth, then the beam: from
     *  the mouth and each portal into the focus, and from the focus down
     *  to the target. */
    private void renderLaser(Draw d, float time, Vec3 c, Vec3 aim, double s, Vec3 muzzle) {
        Vec3 f = focus(c, aim, s);
        float charge = ramp(time, 188, 202);

        // Charging: lightning from the six portals into the muzzle, and
        // the focus lighting up.
        if (charge > 0 && time < 202) {
            for (int i = 0; i < 6; i++) {
                Vec3 p = portalAt(time, i, c, aim, s);
                // The bolt seed changes every two ticks, so the lightning re-forms at that rate.
                d.bolt(p, muzzle, 8, s * 0.15, 0.6 * power + s * 0.01,
                    AMBER, charge, seed + (long) (time / 2) * 13 + i);
            }
            d.glow(f, s * 0.4 * charge, HOT, charge);
        }


        // The beam lives from 202 to 242. It fades over 226..242, and its head reaches the target
        // over 202..207.
        if (time < 202 || time > 242) {
            return;
        }
        float fade = 1f - ramp(time, 226, 242);
        float reach = ramp(time, 202, 207);             // the beam reaching the target
        double w = (11.0 + 2 * Math.sin(time * 1.4)) * power * fade;
        // The mouth and the portals all feed the focus; the main beam runs
        // from the focus down to the target.
        d.beam(muzzle, f, w * 0.9, AMBER, 1f);
        for (int i = 0; i < 6; i++) {
            d.beam(portalAt(time, i, c, aim, s), f, w * 0.5, PORTAL, portal(time, i));
        }
        Vec3 head = Sky.lerp(f, target, reach);
        d.beam(f, head, w * 1.4, AMBER, 1f);
        d.glow(f, w * 5.0, HOT, 0.8f * fade);
        d.glow(f, w * 10.0, AMBER, 0.45f * fade);
        // Glows strung along the beam from the focus to its head.
        int bloom = Quality.count(14);
        for (int i = 0; i <= bloom; i++) {
            Vec3 p = Sky.lerp(f, head, (double) i / bloom);
            d.glow(p, w * (3 + Math.sin(time * 0.7 + i)), AMBER, 0.10f * fade);
        }
        // The target glow and blast start only once the head has arrived, with their clock
        // starting at tick 207.
        if (reach >= 1f) {
            float pulse = 0.7f + 0.3f * (float) Math.sin(time * 1.7);
            d.glow(target.add(0, 2, 0), 34.0f * power * pulse, HOT, 0.8f * fade);
            d.glow(target.add(0, 2, 0), 70.0f * power, FIRE, 0.5f * fade);
            d.disc(target.add(0, 0.6, 0), Draw.UP, 0, 10.0 * power * 2.6, FIRE, 0.7f * fade, 0);
            fireball(d, target.add(0, 3, 0), time - 202 - 5, 30, 34.0f * power, HOT);
            shockwave(d, target, time - 202 - 5, 30, 120.0f * power, AMBER);
        }
    }

    /** The light of the bite: two shockwaves spreading from the bite point,
     *  a short ignition bloom, and a glowing ring on the ground that fades
     *  out. */
    private void renderBiteLight(Draw d, float time, float since) {
        // Drawing starts six ticks early so the delayed shockwave timing lines up with the bite at
        // 256.
        if (since < -6 || since > 90) {
            return;
        }
        Vec3 b = bite();
        double br = 50.0 * power;
        // The shockwaves spreading out from the contact.
        shockwave(d, b, since, 50, br * 3.2, 0xFFD8A0);
        // The second wave starts five ticks later and spreads to a smaller radius.
        shockwave(d, b, since - 5, 60, br * 2.2, 0xC8A070);
        // The ignition bloom — sharp, and gone inside a beat.
        if (since >= 0 && since < 30) {
            d.glow(b.add(0, 6, 0), br * 1.4 * (1 - since / 30f), 0xFFE0B0,
                0.5f * (1 - since / 30f));
        }
        // The glowing ring around the bite, dimming away.
        if (since >= 0) {
            float a = 1f - ramp(since, 10, 90);
            d.disc(b.add(0, 0.7, 0), Draw.UP, br * 0.9, br * 1.05, EMBER, 0f, 0.6f * a);
        }
    }

    /** Compression before the launch, a fire trail after it. */
    private void renderForgeLight(Draw d, float time, Vec3 muzzle, Vec3 forge, Vec3 aim,
                                  double s) {
        if (time < 282 || time >= impact) {
            return;
        }
        double rock = rockR(time);
        Vec3 at = rockAt(time, forge);
        float heat = ramp(time, 282, 318);
        // The rock glows hotter as it is forged.
        d.glow(at, rock * (1.8 + heat), FIRE, 0.35f + 0.3f * heat);
        d.glow(at, rock * 1.2, HOT, 0.25f * heat);

        if (time < 318) {
            // The forge's COMPRESSION: a tube from the muzzle to the forge.
            d.tube(muzzle, forge, s * 0.18, rock * 0.6, 16, AMBER, 0.35f, 0.15f);
            // Arcs crawling over the rock, sized by the rock, not s.
            for (int i = 0; i < 6; i++) {
                Vec3[] uv = Draw.basis(aim);
                double a = time * 0.3 + i * Math.PI / 3.0;
                Vec3 p = at.add(uv[0].scale(Math.cos(a) * rock * 1.05))
                    .add(uv[1].scale(Math.sin(a) * rock * 1.05));
                Vec3 q = at.add(uv[0].scale(Math.cos(a + 1.6) * rock * 0.95))
                    .add(uv[1].scale(Math.sin(a + 1.6) * rock * 0.95))
                    .add(aim.scale(-rock * 0.3));
                d.bolt(p, q, 6, rock * 0.15, 0.6 * power, FIRE, heat,
                    seed + (long) (time / 2) * 7 + i);
            }
        } else {
            // LAUNCH: a shooting star streaking toward the target.
            Sky.trail(d, at, forge.subtract(target), rock * 1.3, rock * 9.0, FIRE, 1f);
            d.glow(at, rock * 3.0, AMBER, 0.6f);
        }
    }

    /** The warning ring before the impact, the blast and the burning ground after. */
    private void renderImpact(Draw d, float time, float since, double cr, float glow) {
        if (since < 0) {
            // A pulsing red ring on the ground marking where it will land.
            if (time > 196) {
                // The ring pulses with a period of about 12.6 ticks, from tick 196 until impact.
                float pulse = 0.5f + 0.5f * (float) Math.sin(time * 0.5);
                d.disc(target.add(0, 0.6, 0), Draw.UP, cr - 1.5, cr, EMBER, 0f, 0.25f + 0.4f * pulse);
            }
            return;
        }

        // The fireballs at the instant of impact.
        fireball(d, target.add(0, 6, 0), since, 100, cr * 2.2, 0xFFF0D8);
        fireball(d, target.add(0, 6, 0), since - 4, 120, cr * 1.8, FIRE);
        // The third fireball sits 1.4 crater radii up and starts twelve ticks late.
        fireball(d, target.add(0, cr * 1.4, 0), since - 12, 130, cr * 1.4, 0xC84010);
        Ruin.shock(d, target, since, 60, 250.0 * power * 1.2, 0xFFE0B0);

        // The following shockwaves.
        shockwave(d, target, since - 6, 90, 220.0 * power, AMBER);
        shockwave(d, target, since - 14, 110, cr * 1.6, FIRE);

        // A column of fire shooting up from the target, then fading.
        d.tube(target, target.add(0, 700.0f * ramp(since, 0, 16), 0),
            cr * 0.9, cr * 0.35, 18, FIRE, 0.6f * (1 - ramp(since, 16, 90)), 0);

        // Fires burning across the ground.
        Ruin.fires(d, target, since - 10, type.endTick - impact, cr * 0.9, 220.0 * power, 15.0f * power, seed + 64);

        // The burning ground: a hot crater, fire creeping outward, and a
        // bright rim at the edge of the spread.
        float spread = smooth(ramp(since, 10, 80));
        double fireR = 220.0 * power * spread;
        // Spread is 0 until ten ticks after impact, so the burning discs wait until then.
        if (fireR > 1.0) {
            d.disc(target.add(0, 0.6, 0), Draw.UP, 0, cr, 0xFF3A08, 0.4f * glow, 0.20f * glow);
            d.disc(target.add(0, 0.5, 0), Draw.UP, cr, fireR, 0xFF5A14, 0.12f * glow, 0.03f * glow);
            // The rim of burning earth.
            d.disc(target.add(0, 0.7, 0), Draw.UP, fireR - 3.0f * power, fireR + 2.0f * power, HOT, 0f, 0.7f * glow * (1 - spread * 0.7f));
        }
    }


}
