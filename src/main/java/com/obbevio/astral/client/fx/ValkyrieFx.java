/*
 * Scripts and draws an eight-figure aerial strike over about 500 ticks: figures emerge from a
 * parted cloud lid, throw three volleys of light spears, merge their spears into one giant spear
 * that falls onto the target at tick 382, then rise away. The constructor precomputes every thrown
 * spear's release point by running pose() at its throw tick, along with the side-blast ticks and a
 * jittered grid of cloud cells. pose() writes a shared set of p* fields that maiden() then reads.
 * During the solid pass maiden() stores per-figure values in the m* arrays, and the additive pass
 * of the same frame draws from them, so the solid pass must run first. onTick fires flashes,
 * shakes and sounds on fixed ticks, while caption() and camera() choose their output by age band.
 */
package com.obbevio.astral.client.fx;

import com.obbevio.astral.AstralSounds;
import com.obbevio.astral.Layouts;
import com.obbevio.astral.MultiverseLayouts;
import com.obbevio.astral.ValkyrieLayouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.Quality;
import com.obbevio.astral.client.StrikeFx;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

/**
 * VALKYRIES. Eight winged maidens descend through a parted cloud lid, throw
 * three volleys of light spears at the ground, then gather a giant spear above
 * the target and hurl it down before ascending again.
 */
public class ValkyrieFx extends StrikeFx {
    /**
     * N counts the figures (index i) and J the side blasts. S is the spear count, indexed s, with
     * volley k = s / N and figure i = s % N, so 24 / 8 gives three volleys.
     */
    private static final int N = 8, S = 24, J = 8;

    /**
     * Colours are packed 0xRRGGBB ints; fbox unpacks them channel by channel with shifts.
     */
    private static final int SKY = 0x2A1C0C, GOLD = 0xFFD86A, HOT = 0xFFF2C4, CORE = 0xFFFFFF;
    private static final int AMBER = 0xFFA830, PALE = 0xFFE8A0;
    private static final int SKIN = 0xF0C8A0, STEEL = 0xC9CFDA, STEEL_DK = 0x8E96A6;
    private static final int GILT = 0xE8B83C, GILT_DK = 0x9C7420, CAPE = 0xA81E30, CAPE_DK = 0x741424;
    private static final int HAIR = 0xF2D266, FEATHER = 0xFAFAF6, FEATHER2 = 0xE2E6EE;
    private static final int VISOR = 0x1A1410, SHIELD = 0x2F5FB8;
    /**
     * cc holds values 0..11, which divides evenly by both 3 and 4, so "cc % 3" into CLOUD_LIT and
     * "cc % 4" into CLOUD_FAR each spread the cells over every entry.
     */
    private static final int[] CLOUD_LIT = {0xFFE6A8, 0xFFDA90, 0xF8E2B4};
    private static final int[] CLOUD_FAR = {0xC8BBA4, 0xB8AE9C, 0xD4C8B0, 0xA89E90};

    /** The giant spear's pieces: offset along the shaft, half length, half width (fractions of its length). */
    private static final double[][] GIANT_PARTS = {
        { -0.47, 0.025, 0.04 }, { -0.43, 0.012, 0.028 }, { -0.02, 0.41, 0.016 },
        { 0.4, 0.02, 0.034 }, { 0.45, 0.025, 0.05 }, { 0.51, 0.03, 0.068 }, { 0.57, 0.03, 0.06 },
        { 0.625, 0.025, 0.045 }, { 0.67, 0.02, 0.03 }, { 0.7, 0.015, 0.016 }
    };
    /**
     * Tip offset as a fraction of the spear length, just past the last part (0.7 + 0.015 = 0.715);
     * giantAt uses it so the tip touches the target at the impact tick.
     */
    private static final double TIP = 0.72;

    /**
     * dh and side give the horizontal strike frame, light shades the maiden and dust boxes, and
     * cloudLight is a fixed direction used only for cloud boxes.
     */
    private final Vec3 dh, side, light, cloudLight, gate, hold;
    /** Each spear's ground point (filled lazily) and the point it leaves the maiden's hand. */
    private final Vec3[] landAt = new Vec3[S], release = new Vec3[S];
    /** The side blasts' ground points (filled lazily) and their ticks. */
    private final Vec3[] blastAt = new Vec3[N];
    /**
     * Blast ticks are filled in the constructor because onTick compares the age against every
     * entry each tick, while blastAt only needs its ground sample once a blast is drawn or fires.
     */
    private final int[] blastTick = new int[N];

    // ---- cloud cells around the gate ----
    private final int cells;
    /**
     * Parallel arrays sized for the worst case; only the first cells entries are valid.
     */
    private final double[] cx, cy, cz, cs, cp;
    private final int[] cc;

    // ---- the current maiden pose: pose() fills it, maiden() reads it ----
    private Vec3 pc, pR, pA, pF, pFwd, pUp, phU, phF, pHand, pSd;
    private Vec3 pShield, pShieldN, pArm, pTip;
    /**
     * pFlap is the wing-beat value that maiden() turns into segment angles; pFold (0..0.55) pulls
     * the wings toward the spine.
     */
    private double pFlap, pFold;
    /**
     * Scale of the held spear, from 0 (hidden) to 1 (full), copied to mSpear for the additive
     * pass.
     */
    private float pSpear;

    // ---- per-maiden values kept from the solid pass for the additive pass ----
    private final Vec3[] mHand = new Vec3[N], mSd = new Vec3[N];
    /**
     * mTip holds each figure's spear tip from the latest solid pass; giant() aims its feeding
     * beams from it and skips null entries.
     */
    private final Vec3[] mEyeL = new Vec3[N], mEyeR = new Vec3[N], mC = new Vec3[N], mTip = new Vec3[N];
    private final float[] mSpear = new float[N];
    private final boolean[] mShown = new boolean[N];

    /**
     * dh, side and hold must be assigned before the release loop, because pose() reads them; at()
     * reads only state set by the super constructor.
     */
    public ValkyrieFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.VALKYRIES, target, dir, seed, power, caster);
        dh = dirH();
        side = Layouts.side(dh);
        light = keyLight();
        cloudLight = new Vec3(0.3, -0.8, 0.25).normalize();
        gate = ValkyrieLayouts.gate(target, dir, power);
        hold = ValkyrieLayouts.hold(target, power);
        // each thrown spear starts from the tip of the held spear at its throw tick
        for (int s = 0; s < S; s++) {
            // Same decomposition as everywhere else; for example s = 13 gives volley 1 and figure
            // 5.
            int k = s / N, i = s % N;
            pose(i, ValkyrieLayouts.throwTick(k, i));
            // The release point lies 4 * power along the spear direction from the hand that pose()
            // computed for that throw tick.
            release[s] = pHand.add(pSd.scale(4.0F * power));
        }
        for (int j = 0; j < J; j++) {
            blastTick[j] = ValkyrieLayouts.sideTick(seed, j);
        }
        // ---- a jittered grid of cloud cells, thinning toward the rim ----
        double zone = 12.0F * power, sky = 135 * power;
        // zone and sky both scale with power, so n = ceil(135 / 12) = 12 at any power, and the
        // grid runs from -12 to 12 on each axis.
        int n = (int) Math.ceil(sky / zone), k = 0;
        // 25 * 25 grid points, each adding at most two layers, gives 1250 slots.
        int max = (2 * n + 1) * (2 * n + 1) * 2;
        double[] x = new double[max], y = new double[max], z = new double[max];
        double[] s = new double[max], p = new double[max];
        int[] c = new int[max];
        for (int i = -n; i <= n; i++) for (int j = -n; j <= n; j++) {
            // A unique id per grid point (0..624) keeps every hash call for that point distinct.
            int id = (i + n) * (2 * n + 1) + (j + n);
            // Each cell is jittered by up to 0.35 of a cell width around its grid position.
            double ox = (i + (MultiverseLayouts.hash(seed, 930, id) - 0.5) * 0.7) * zone;
            double oz = (j + (MultiverseLayouts.hash(seed, 931, id) - 0.5) * 0.7) * zone;
            // d is the distance from the gate axis as a fraction of the lid radius.
            double d = Math.sqrt(ox * ox + oz * oz) / sky;
            // Cells beyond the rim are dropped. The keep threshold 1.2 - d * d falls toward the
            // rim; at d = 0.9 it is 0.39, so only hashes up to 0.39 survive there, which thins the
            // lid.
            if (d > 1 || MultiverseLayouts.hash(seed, 932, id) > 1.2 - d * d) continue;
            // The inner 60% of the lid gets a second, higher layer.
            int layers = d < 0.6 ? 2 : 1;
            for (int l = 0; l < layers; l++) {
                // Cell size shrinks by up to 30% toward the rim (the factor 1 - 0.3 * d).
                double h = (7 + 4 * MultiverseLayouts.hash(seed, 933 + l, id)) * power * (1 - 0.3 * d);
                x[k] = ox + (l == 1 ? 3 * power : 0);
                z[k] = oz + (MultiverseLayouts.hash(seed, 936 + l, id) - 0.5) * 4 * power;
                // The second layer sits 8 * power higher, each cell has extra random height, and
                // half the cell size is added to lift it.
                y[k] = (l * 8 + MultiverseLayouts.hash(seed, 939 + l, id) * 5) * power + h * 0.5;
                s[k] = h;
                // A per-cell phase used by cloudLid for bobbing, lift-off spread and size pulsing.
                p[k] = MultiverseLayouts.hash(seed, 942 + l, id) * Math.PI * 2;
                c[k] = (int) (MultiverseLayouts.hash(seed, 945 + l, id) * 12.0);
                k++;
            }
        }
        // Only this count is looped over in cloudLid; the arrays keep their full length.
        cells = k;
        cx = x;
        cy = y;
        cz = z;
        cs = s;
        cp = p;
        cc = c;
    }

    // ---------- ground points, resolved on first use ----------

    private Vec3 landAt(int s) {
        // Ground height is sampled on first request and cached, so onTick, the scorch rings,
        // flying() and hit() all share one point per spear.
        if (landAt[s] == null) {
            Vec3 xz = ValkyrieLayouts.spear(target, seed, s, power);
            landAt[s] = new Vec3(xz.x, ground(xz.x, xz.z, target.y), xz.z);
        }
        return landAt[s];
    }

    private Vec3 blastAt(int j) {
        if (blastAt[j] == null) {
            Vec3 xz = ValkyrieLayouts.sideBlast(target, seed, j, power);
            blastAt[j] = new Vec3(xz.x, ground(xz.x, xz.z, target.y), xz.z);
        }
        return blastAt[j];
    }

    /**
     * The figure's flight-path position at time t; pose() and camera() sample it at nearby times
     * to get velocity and look-ahead.
     */
    private Vec3 at(int i, double t) {
        return ValkyrieLayouts.at(target, dir, seed, i, t, power);
    }

    // ---------- timing ----------

    private float open(float a) {
        // Opening factor: rises across ticks 2..42 and falls across 478..498.
        return smooth(ramp(a, 2, 42)) * (1 - smooth(ramp(a, 478, 498)));
    }

    private float clouds(float a) {
        // Cloud presence: rises across ticks 0..18 and falls across 474..500, finishing after the
        // figures vanish at 476.
        return smooth(ramp(a, 0, 18)) * (1 - smooth(ramp(a, 474, 500)));
    }

    private static boolean shown(int i, float a) {
        // Each figure is visible from its own emerge tick until tick 476.
        return a >= ValkyrieLayouts.emerge(i) && a < 476;
    }

    private float upright(int i, float a) {
        // Figures stand upright from 278..292 and leave that pose in a staggered way: a0 is 420
        // for figures 0 and 4 and 432 for figures 3 and 7.
        float a0 = 420 + (i % 4) * 4;
        return smooth(ramp(a, 278, 292)) * (1 - smooth(ramp(a, a0, a0 + 10)));
    }

    private static int volley(int i, float a) {
        // Volley k = floor((a - 126) / 36), clamped to 0..2, so the arm switches to the next
        // target 14 ticks before 140 + 36k; a = 161 gives 0 and a = 162 gives 1.
        int k = (int) Math.floor((a - 140.0F + 14.0F) / 36.0F);
        return Math.max(0, Math.min(2, k));
    }

    // ---------- the pose: one function positions the body frame, the hands,
    // the spear and the shield, so every part comes out of the same maths ----

    private void pose(int i, float a) {
        // One body unit; every offset in pose() and maiden() is a multiple of it, so a whole
        // figure scales with power.
        double u = 0.3 * power;
        Vec3 c = at(i, a);
        // Velocity from a central difference over ±0.6 ticks.
        Vec3 v = at(i, a + 0.6).subtract(at(i, a - 0.6));
        float up = upright(i, a);

        // forward: the flight direction, turned toward the hold once upright
        Vec3 inward = hold.subtract(c).multiply(1, 0, 1);
        // Horizontal direction toward the hold, falling back to dh when the figure is directly
        // above it.
        inward = inward.lengthSqr() < 1e-6 ? dh : inward.normalize();
        // When hovering, with near-zero velocity, forward faces inward instead.
        Vec3 fwd = v.lengthSqr() < 1e-6 ? inward : v.normalize();
        fwd = Sky.lerp(fwd, inward, up).normalize();
        Vec3 right = fwd.cross(Draw.UP);
        if (right.lengthSqr() < 1e-4) right = side;
        right = right.normalize();
        // right and upv complete an orthonormal frame around fwd; if fwd is vertical, right falls
        // back to side.
        Vec3 upv = right.cross(fwd).normalize();

        // bank into turns while flying
        Vec3 ahead = at(i, a + 3).subtract(at(i, a + 1.8));
        // Banking uses a look-ahead chord from a + 1.8 to a + 3 and is skipped once the figure is
        // nearly upright.
        if (ahead.lengthSqr() > 1e-6 && up < 0.99) {
            // Bank is -4 times the sideways part of the upcoming turn, clamped to ±0.75 rad and
            // faded out by uprightness; a sideways part of 0.1 gives -0.4 rad.
            double bank = Math.max(-0.75, Math.min(0.75, ahead.normalize().subtract(fwd).dot(right) * -4)) * (1 - up);
            // u2 is built before right is overwritten, because both rotations need the unrotated
            // right and upv.
            Vec3 u2 = upv.scale(Math.cos(bank)).add(right.scale(Math.sin(bank)));
            right = right.scale(Math.cos(bank)).subtract(upv.scale(Math.sin(bank)));
            upv = u2;
        }

        // the spine: tilted into the flight, straight up once upright
        double beta = 0.4 + 1.0 * up;
        // The spine tilts from fwd toward upv by beta, which runs from 0.4 rad in flight to 1.4
        // rad upright.
        Vec3 along = fwd.scale(Math.cos(beta)).add(upv.scale(Math.sin(beta))).normalize();
        Vec3 front = along.cross(right).normalize();
        // the head's basis faces mostly along the flight
        Vec3 hF = fwd.scale(0.85).add(front.scale(0.15)).normalize();
        // The head's up axis is the spine with its component along the head's facing removed, so
        // hU and hF stay perpendicular.
        Vec3 hU = along.subtract(hF.scale(along.dot(hF))).normalize();
        pc = c;
        pR = right;
        pA = along;
        pF = front;
        pFwd = fwd;
        pUp = upv;
        phU = hU;
        phF = hF;
        // wings fold in steep dives and beat slower once folded
        double steep = Math.max(0, -fwd.y);
        // Wings fold only in dives: fwd.y = -0.5 gives a fold of 0.35, capped at 0.55 and fading
        // to zero when upright.
        pFold = Math.min(0.55, steep * 0.7) * (1 - up);
        // Beat speed rises from 0.26 to 0.38 rad per tick when upright, amplitude shrinks with the
        // fold, and the i * 0.9 offset keeps the figures out of step.
        pFlap = Math.sin(a * (0.26 + 0.12 * up) + i * 0.9) * (0.6 - 0.25 * pFold) + 0.05;

        // The shoulder offset must match the one maiden() uses for the drawn arm, or the arm would
        // detach from the body.
        Vec3 sh = c.add(along.scale(10.5 * u)).add(right.scale(5 * u));
        int k = volley(i, a);
        int T = ValkyrieLayouts.throwTick(k, i);
        // k * N + i is the same spear index the constructor and onTick use, so the arm aims at the
        // ground point that spear lands on.
        Vec3 aim = ValkyrieLayouts.spear(target, seed, k * N + i, power).subtract(c).normalize();
        // spear arm: carried, wound back before the throw, then followed through
        Vec3 carry = fwd.scale(0.85).add(along.scale(-0.25)).add(right.scale(0.15)).normalize();
        // Wound-back pose points away from the aim and up the spine.
        Vec3 wound = aim.scale(-0.55).add(along.scale(0.75)).add(right.scale(0.2)).normalize();
        Vec3 thrown = aim.scale(0.9).add(right.scale(0.1)).normalize();
        // Wind-up runs over the 9 ticks before T - 1.
        float wind = smooth(ramp(a, T - 10, T - 1));
        // Follow-through snaps in over T - 1..T + 2 and eases out over T + 6..T + 18.
        float follow = ramp(a, T - 1, T + 2) * (1 - smooth(ramp(a, T + 6, T + 18)));
        Vec3 arm = Sky.lerp(Sky.lerp(carry, wound, wind), thrown, follow).normalize();
        // The spear points along the flight while carried and turns toward the aim during the
        // throw.
        Vec3 sd = Sky.lerp(fwd, aim, Math.max(wind, follow)).normalize();
        // For a throw at T = 150 the held spear vanishes from tick 149 and regrows across
        // 165..174; after tick 250 it is no longer hidden.
        float spear = 1;
        // the held spear leaves with the throw and regrows before the next volley
        if (a >= T - 1 && a < T + 24 && a < 250) spear = ramp(a, T + 15, T + 24);
        // arm and spear turn toward the hold ring
        float ring = smooth(ramp(a, 282, 300));
        // From 282..300 the arm and spear swing toward the hold, where the giant spear forms.
        if (ring > 0) {
            Vec3 to = hold.subtract(sh).normalize();
            arm = Sky.lerp(arm, to.scale(0.8).add(along.scale(0.2)).normalize(), ring).normalize();
            sd = Sky.lerp(sd, to, ring).normalize();
        }
        // the spears merge into the giant one: the hand empties and the arm lifts
        if (a >= 368) {
            // From tick 368 the hand is empty and the arm lifts over 10 ticks.
            spear = 0;
            arm = Sky.lerp(arm, along.scale(0.7).add(right.scale(0.5)).normalize(), smooth(ramp(a, 368, 378)))
                .normalize();
        }
        pArm = arm;
        // The hand sits 10 units along the arm.
        pHand = sh.add(arm.scale(10 * u));
        pSd = sd;
        pSpear = spear;
        // The tip lies 23 units along the spear, where handSpear draws its white point (head at 20
        // plus 3).
        pTip = pHand.add(sd.scale(23 * u));

        // shield arm: held forward and to the left
        Vec3 sarm = fwd.scale(0.55).add(right.scale(-0.55)).add(along.scale(-0.35)).normalize();
        // The shield shoulder mirrors the spear shoulder across the spine.
        Vec3 ssh = c.add(along.scale(10.5 * u)).add(right.scale(-5 * u));
        pShield = ssh.add(sarm.scale(8 * u));
        pShieldN = fwd.scale(0.55).add(right.scale(-0.8)).normalize();
    }

    /**
     * Fires tick-exact effects, so every condition here tests age for equality or a range; each
     * event plays once as the age passes its tick.
     */
    @Override
    protected void onTick(int age) {
        if (age == 4) {
            FxManager.flash(0.45F, HOT, gate);
            FxManager.shake(2.0F, null);
            filmSound(SoundEvents.BEACON_ACTIVATE, 0.6F, 1.0F);
            filmSound(SoundEvents.AMETHYST_BLOCK_RESONATE, 0.5F, 1.0F);
        }
        if (age == 34) filmSound(SoundEvents.BELL_BLOCK, 0.5F, 1.0F);
        // Wing flaps sound at 42, 56, ... 280, and the pitch cycles 1.1, 1.2, 1.3; at 42, 42 / 14
        // % 3 = 0 gives 1.1.
        if (age >= 40 && age < 292 && age % 14 == 0)
            filmSound(SoundEvents.ENDER_DRAGON_FLAP, 1.1F + (age / 14 % 3) * 0.1F, 0.6F);
        if (age == 60) filmSound(AstralSounds.SONIC_PASS, 0.8F, 0.8F);
        // Throw sounds play only for even-numbered figures; landing effects are keyed to each
        // spear's own tick.
        for (int s = 0; s < S; s++) {
            int k = s / N, i = s % N;
            if (age == ValkyrieLayouts.throwTick(k, i) && i % 2 == 0)
                filmSound(SoundEvents.BLAZE_SHOOT, 1.3F, 0.5F);
            if (age == ValkyrieLayouts.spearTick(s)) {
                FxManager.flash(0.22F, PALE, landAt(s));
                FxManager.shake(3.5F, landAt(s));
                // The modulo tests spread different sounds over different spears so the impacts do
                // not all sound alike.
                if (s % 2 == 0) filmSound(SoundEvents.GENERIC_EXPLODE.value(), 0.9F + (s % 5) * 0.06F, 0.7F);
                if (s % 3 == 0) filmSound(SoundEvents.LIGHTNING_BOLT_IMPACT, 1.1F, 0.5F);
                if (s % 4 == 1) filmSound(SoundEvents.AMETHYST_BLOCK_CHIME, 0.6F, 1.0F);
            }
        }
        if (age == 300) {
            filmSound(SoundEvents.BEACON_POWER_SELECT, 0.6F, 1.0F);
            FxManager.flash(0.25F, HOT, hold);
        }
        filmCharge(age, 300, 368);
        // The spear is released here; giantAt starts its dive at the same tick.
        if (age == 368) {
            FxManager.flash(0.55F, HOT, hold);
            FxManager.shake(7, null);
            filmSound(SoundEvents.TRIDENT_THUNDER.value(), 0.6F, 1.0F);
            filmSound(SoundEvents.WARDEN_SONIC_CHARGE, 0.8F, 0.8F);
        }
        // Tick 382 is when giantAt brings the spear tip onto the target.
        if (age == 382) {
            FxManager.flash(1.0F, 0xFFF8E0, target);
            FxManager.shake(24, target);
            filmSound(AstralSounds.HEAVY_BLAST, 0.5F, 1.0F);
            filmSound(SoundEvents.GENERIC_EXPLODE.value(), 0.45F, 1.0F);
            filmSound(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.6F, 1.0F);
        }
        // Afterglow over ticks 383..395, falling linearly; at age 389 it is 0.7 * 0.5 = 0.35.
        if (age > 382 && age < 396) {
            FxManager.flash(0.7F * (1 - (age - 382) / 14.0F), GOLD, target);
        }
        // Each side blast shakes at its own tick, and only even-numbered blasts add a sound.
        for (int j = 0; j < J; j++) if (age == blastTick[j]) {
            FxManager.shake(6, blastAt(j));
            if (j % 2 == 0) filmSound(SoundEvents.GENERIC_EXPLODE.value(), 0.8F, 0.8F);
        }
        if (age == 420) {
            filmSound(SoundEvents.BEACON_DEACTIVATE, 0.6F, 1.0F);
            filmSound(SoundEvents.ENDER_DRAGON_FLAP, 0.8F, 0.8F);
        }
    }

    /**
     * Maps the age to a caption key by the same phase bands the camera and onTick use.
     */
    @Override
    public String caption(float age) {
        if (age < 40)
            return "caption.astralordnance.valkyries_light";
        if (age < 140)
            return "caption.astralordnance.valkyries_dive";
        if (age < 250)
            return "caption.astralordnance.valkyries_volley";
        if (age < 368)
            return "caption.astralordnance.valkyries_spear";
        if (age < 382)
            return "caption.astralordnance.valkyries_hurl";
        if (age < 420)
            return "caption.astralordnance.impact";
        return "caption.astralordnance.valkyries_ascend";
    }

    /**
     * Picks a shot by age band, each band returning early; null before tick 4 leaves the view
     * alone.
     */
    @Override
    public CameraShot camera(float age) {
        if (age < 4) return null;
        // One blend value is shared by every shot.
        float blend = filmBlend(age, 4, 12, 22);
        double u = power;
        Vec3 up = Draw.UP;

        if (age < 52) return CameraShot.look(   // low, looking up at the opening gate
            clearOfGround(target.add(dh.scale((-58 + 8 * ramp(age, 4, 52)) * u)).add(side.scale(20 * u)).add(0, 2, 0), 2),
            gate.add(0, (-28 + 10 * ramp(age, 4, 52)) * u, 0), blend);
        if (age < 104) {                        // beside the first maiden, pushed clear of the others
            // Follows figure 0 with its velocity estimated over ±2 ticks.
            Vec3 l = at(0, age), v = at(0, age + 2).subtract(at(0, age - 2)).normalize();
            Vec3 r = v.cross(up);
            r = r.lengthSqr() < 1e-4 ? side : r.normalize();
            Vec3 flat = new Vec3(r.x, 0, r.z);
            flat = flat.lengthSqr() < 1e-4 ? side : flat.normalize();
            // The camera sits 34 units out to the side, slightly ahead and below the figure.
            Vec3 pos = l.add(flat.scale(34 * u)).add(v.multiply(1, 0, 1).scale(8 * u)).add(0, -2 * u, 0);
            // If another figure is within 22 units, the camera is pushed out along flat by the
            // shortfall; a figure 15 units away pushes it 7 further. Pushes add up in figure
            // order.
            for (int i = 1; i < N; i++) {
                double d = at(i, age).distanceTo(pos);
                if (d < 22 * u) pos = pos.add(flat.scale(22 * u - d));
            }
            return CameraShot.look(clearOfGround(pos, 3), l.add(v.scale(-7 * u)).add(0, -3 * u, 0), blend);
        }
        if (age < 146) return CameraShot.look(
            clearOfGround(target.add(dh.scale((-66 + 8 * ramp(age, 104, 146)) * u)).add(side.scale((24 - 14 * ramp(age, 104, 146)) * u)).add(0, 6 * u, 0), 3),
            target.add(0, 20 * u, 0), blend);
        if (age < 198) {                        // orbiting with the third maiden
            int i = 2;
            // Orbits with figure 2 on a 61-unit radius, trailing its angle by 0.2 rad.
            double a = ValkyrieLayouts.orbitAngle(seed, i, age) - 0.2;
            Vec3 m = at(i, age);
            double r = 61 * u;
            Vec3 pos = clearOfGround(new Vec3(target.x + Math.cos(a) * r, m.y + 6 * u, target.z + Math.sin(a) * r), 3);
            return CameraShot.look(pos, Sky.lerp(m, target, 0.3), blend);
        }
        if (age < 250) return CameraShot.look(
            clearOfGround(target.add(side.scale((-14 + 8 * ramp(age, 198, 250)) * u)).add(dh.scale(-46 * u)).add(0, 7 * u, 0), 2.5),
            target.add(dh.scale(12 * u)).add(0, 28 * u, 0), blend);
        if (age < 300) {                        // rising and pulling back
            float r = ramp(age, 250, 300);
            return CameraShot.look(
                clearOfGround(target.add(dh.scale((-62 - 10 * r) * u)).add(side.scale(18 * u)).add(0, (10 + 12 * r) * u, 0), 3),
                target.add(0, (40 + 28 * r) * u, 0), blend);
        }
        if (age < 362) {                        // circling the hold
            float r = ramp(age, 300, 362);
            double a = -0.4 + 0.5 * r;
            // Sweeps from -0.4 to 0.1 rad around the hold at a radius of 46.
            Vec3 off = dh.scale(-Math.cos(a)).add(side.scale(Math.sin(a))).scale(46 * u);
            Vec3 pos = hold.add(off).add(0, (6 - 3 * r) * u, 0);
            return CameraShot.look(pos, hold.add(0, -12 * u, 0), blend);
        }
        // Looks 35% of the way from the falling spear to the target; the age is capped at 382 so
        // the spear is never sampled past impact.
        if (age < 388) return CameraShot.look(  // following the giant spear down
            clearOfGround(target.add(side.scale(52 * u)).add(dh.scale(-24 * u)).add(0, 46 * u, 0), 4),
            Sky.lerp(giantAt(Math.min(age, 382)), target, 0.35), blend);
        if (age < 442) return CameraShot.look(  // wide on the impact
            clearOfGround(target.add(dh.scale((-128 - 22 * ramp(age, 388, 442)) * u)).add(side.scale(42 * u)).add(0, (22 + 10 * ramp(age, 388, 442)) * u, 0), 5),
            target.add(0, 30 * u, 0), blend);
        // far back, watching the maidens' centre as they ascend
        float z = smooth(ramp(age, 442, 476));
        Vec3 mid = Vec3.ZERO;
        // Samples at most tick 475, the last tick on which the figures are shown.
        for (int i = 0; i < N; i++) mid = mid.add(at(i, Math.min(age, 475)));
        mid = mid.scale(1.0 / N);
        Vec3 pos = clearOfGround(target.add(dh.scale(-165 * u)).add(side.scale(-40 * u)).add(0, (26 + 14 * z) * u, 0), 4);
        return CameraShot.look(pos, Sky.lerp(mid, gate, 0.1).add(0, -8 * u, 0), blend);
    }

    // ---------- rendering ----------

    @Override
    public void render(Draw d, float age) {
        // ti counts ticks since impact and is negative before it.
        float op = open(age), cl = clouds(age), ti = age - 382;
        Toon.sky(d, SKY, 0.55F * cl);

        // ===== SOLID: clouds, maidens, rubble and dust =====
        d.begin(Draw.Mode.SOLID, true);
        if (cl > 0.001F) cloudLid(d, age, cl, op);
        // mShown is rewritten for every figure on every frame, so the additive pass never reads
        // stale visibility.
        for (int i = 0; i < N; i++) {
            mShown[i] = shown(i, age);
            if (mShown[i]) {
                pose(i, age);
                maiden(d, i, age);
            }
        }
        // Rubble and dust start at impact.
        if (ti >= 0) {
            Sky.rubble(d, target, ti, 90, Quality.count(80), 220 * power, 2.1F * power, earth(), light, seed + 13);
            dust(d, target, ti, 1.0);
        }
        d.end();

        // ===== ALPHA: scorch rings on the ground =====
        d.begin(Draw.Mode.ALPHA, true);
        // Scorch rings fade out over ticks 480..520.
        float gone = 1 - ramp(age, 480, 520);
        for (int s = 0; s < S; s++) {
            float t = age - ValkyrieLayouts.spearTick(s);
            if (t < 0) continue;
            Vec3 g = landAt(s);
            // Each scorch ring appears over 3 ticks after its spear lands.
            float a = 0.7F * ramp(t, 0, 3) * gone;
            MultiverseFx.ringTurned(d, g.add(0, 0.12, 0), Draw.UP, 0, 4.2 * power, 0x2A2014, a, s * 0.4);
        }
        if (ti >= 0) {
            float a = 0.8F * ramp(ti, 0, 6) * gone;
            MultiverseFx.ringTurned(d, target.add(0, 0.1, 0), Draw.UP, 0, 32 * power, 0x241C12, a * 0.7F, 0.2);
            MultiverseFx.ringTurned(d, target.add(0, 0.12, 0), Draw.UP, 0, 17 * power, 0x0C0A06, a, 0.75);
        }
        d.end();

        // ===== ADD: light, eyes, spears, the giant spear and the blasts =====
        d.begin(Draw.Mode.ADD, true);
        // the gate's light dims while the volleys fly and comes back for the ascent
        float dim = 1 - 0.7F * smooth(ramp(age, 100, 130)) * (1 - smooth(ramp(age, 420, 450)));
        if (op > 0.001F) lightShafts(d, age, op, dim);
        for (int i = 0; i < N; i++) {
            if (!mShown[i]) continue;
            float e = age - ValkyrieLayouts.emerge(i);
            // A flash marks each figure's first 10 ticks after emerging.
            if (e < 10) MultiverseFx.glow(d, mC[i], 14 * power, HOT, 0.7F * (1 - e / 10));
            MultiverseFx.cube(d, mEyeL[i].x, mEyeL[i].y, mEyeL[i].z, 0.22 * power, HOT, 1);
            MultiverseFx.cube(d, mEyeR[i].x, mEyeR[i].y, mEyeR[i].z, 0.22 * power, HOT, 1);
            MultiverseFx.glow(d, mEyeL[i].add(mEyeR[i]).scale(0.5), 1.6 * power, GOLD, 0.5F);
            MultiverseFx.glow(d, mC[i], 9 * power, PALE, 0.12F);
            if (mSpear[i] > 0.01F) handSpear(d, mHand[i], mSd[i], 0.3 * power, mSpear[i]);
        }
        // each spear flies for 12 ticks before landing, then its hit plays out
        for (int s = 0; s < S; s++) {
            float t = age - ValkyrieLayouts.spearTick(s);
            // A thrown spear is drawn in the 12 ticks before its landing tick, with f running
            // 0..12.
            if (t >= -12 && t < 0) flying(d, s, t + 12);
            // Impact effects last 60 ticks.
            if (t >= 0 && t < 60) hit(d, s, t);
        }
        // giant() checks its own time window.
        giant(d, age);
        if (ti >= 0) finale(d, ti);
        // ---- the side blasts: a gold pillar, a burst and a square shockwave ----
        for (int j = 0; j < J; j++) {
            float t = age - blastTick[j];
            // Each side blast plays for 50 ticks.
            if (t < 0 || t > 50) continue;
            Vec3 g = blastAt(j);
            // The pillar rises over 2 ticks and fades across 8..34.
            float pil = ramp(t, 0, 2) * (1 - ramp(t, 8, 34));
            d.tube(g, g.add(0, 34 * power, 0), 3 * power, 1.4 * power, 4, GOLD, 0.6F * pil, 0);
            burst(d, g, t * 1.2F, 1.9, j % 2 == 0 ? HOT : GOLD);
            squareShock(d, g, t, 30, 30 * power, GOLD, 0.8F, j * 0.3);
        }
        d.end();
    }

    /** The slowly turning cloud lid: cells inside the opening are pushed out to
     *  its rim, cells near the opening are lit, and the lid lifts away at the end. */
    private void cloudLid(Draw d, float age, float cl, float op) {
        // The hole radius grows from 12 to 38 times power as the gate opens.
        double hole = (12 + 26 * op) * power, grow = Quality.pieceScale();
        // The whole lid turns 0.0012 rad per tick, and each cell's offset is rotated by that
        // angle.
        double turn = age * 0.0012, cos = Math.cos(turn), sin = Math.sin(turn);
        for (int k = 0; k < cells; k++) {
            if (!Quality.keep(k)) continue;
            double ox = cx[k] * cos - cz[k] * sin, oz = cx[k] * sin + cz[k] * cos;
            double r = Math.sqrt(ox * ox + oz * oz);
            // Cells inside 1.25 times the hole are pushed radially out to that rim; with power 1
            // and a fully open hole (rim 47.5), a cell at 20 is scaled by 2.375. The max() keeps a
            // cell at the centre from dividing by near zero.
            if (r < hole * 1.25) {
                double f = hole * 1.25 / Math.max(r, 0.5 * power);
                ox *= f;
                oz *= f;
                r = hole * 1.25;
            }
            // Lift-off starts after tick 476 and grows as cl falls, by 10..50 times power
            // depending on the cell's phase.
            double lift = age > 476 ? (1 - cl) * (30 + 20 * Math.sin(cp[k])) * power : 0;
            double x = gate.x + ox, z = gate.z + oz;
            double y = gate.y + cy[k] + lift + Math.sin(age * 0.025 + cp[k]) * 1.4 * power;
            // Size follows cl and the quality scale and pulses by ±5%.
            double h = cs[k] * cl * grow * (1 + 0.05 * Math.sin(age * 0.04 + cp[k] * 2));
            // Cells near the opening are lit; at full opening and power 1 the lit radius is 2 * 38
            // + 6 = 82.
            int rgb = r < hole * 2 * Math.max(op, 0.2) + 6 * power ? CLOUD_LIT[cc[k] % 3] : CLOUD_FAR[cc[k] % 4];
            d.box(new Vec3(x, y, z), new Vec3(h, 0, 0), new Vec3(0, h * 0.7, 0), new Vec3(0, 0, h), rgb, cloudLight);
        }
    }

    private void lightShafts(Draw d, float age, float op, float dim) {
        MultiverseFx.glow(d, gate, 60 * power * op, PALE, 0.45F * op * dim);
        MultiverseFx.glow(d, gate, 26 * power * op, CORE, 0.55F * op);
        for (int k = 0; k < 3; k++) {
            // Three rings of radius 16, 25 and 34 times power, scaled by the opening, with
            // alternating spin.
            double r = (16 + k * 9) * power * op;
            MultiverseFx.ringTurned(d, gate.add(0, -2 * power - k * 1.5 * power, 0), Draw.UP, r * 0.86, r,
                k == 1 ? HOT : GOLD, 0.45F * op, age * 0.01 * (k % 2 == 0 ? 1 : -1) + k);
        }
        // two broad shafts straight down from the gate
        Vec3 foot = new Vec3(gate.x, target.y, gate.z);
        d.tube(gate, foot, 20 * power * op, 30 * power * op, 4, PALE, 0.08F * op * dim, 0.02F * op * dim);
        d.tube(gate, foot, 8 * power * op, 12 * power * op, 4, HOT, 0.08F * op * dim, 0.02F * op * dim);
        // seven slanted, flickering rays fanning out to the ground
        for (int k = 0; k < 7; k++) {
            // Seven evenly spaced rays, each jittered by up to 0.6 rad and slowly turning.
            double a = k * Math.PI * 2 / 7 + MultiverseLayouts.hash(seed, 950, k) * 0.6 + age * 0.002;
            // Each ray lands 40..90 times power from the gate axis.
            double rr = (40 + 50 * MultiverseLayouts.hash(seed, 951, k)) * power;
            Vec3 g = new Vec3(gate.x + Math.cos(a) * rr, target.y, gate.z + Math.sin(a) * rr);
            // Flicker stays between 0.4 and 1.0.
            float fl = 0.7F + 0.3F * (float) Math.sin(age * 0.05 + k * 1.7);
            d.tube(gate.add(0, -4 * power, 0), g, 4 * power * op, 10 * power * op, 4, GOLD, 0.07F * op * fl * dim, 0);
        }
    }

    // ---------- the boxes ----------

    private void part(Draw d, Vec3 c, Vec3 ax, Vec3 ay, Vec3 az, double hx, double hy, double hz, int rgb) {
        // hx, hy and hz are half-extents along the given axes.
        d.box(c, ax.scale(hx), ay.scale(hy), az.scale(hz), rgb, light);
    }

    /** Two axes perpendicular to {@code along}, the second leaning toward {@code upHint}. */
    private static Vec3[] frame(Vec3 along, Vec3 upHint) {
        // If along is parallel to upHint, the cross product vanishes and the world x axis is used
        // instead.
        Vec3 x = along.cross(upHint);
        if (x.lengthSqr() < 1e-6) x = along.cross(new Vec3(1, 0, 0));
        x = x.normalize();
        // The second axis, x × along, is perpendicular to along and leans toward upHint.
        return new Vec3[] { x, x.cross(along).normalize() };
    }

    /** A box-limb from {@code a} to {@code b}, {@code w} wide and {@code th} thick. */
    private void limb(Draw d, Vec3 a, Vec3 b, Vec3 upHint, double w, double th, int rgb) {
        Vec3 l = b.subtract(a);
        double len = l.length();
        // Zero-length limbs are skipped, which avoids dividing by zero below.
        if (len < 1e-6) return;
        Vec3 f = l.scale(1 / len);
        Vec3[] fr = frame(f, upHint);
        // The box is centred between the ends with half its length along the limb.
        d.box(a.add(b).scale(0.5), fr[0].scale(w), fr[1].scale(th), f.scale(len * 0.5), rgb, light);
    }

    // ---------- THE MAIDEN: built off the frame pose() left behind
    // (pc pR pA pF = centre, right, spine, front) ----

    private void maiden(Draw d, int i, float age) {
        double u = 0.3 * power;
        Vec3 c = pc, R = pR, A = pA, F = pF;
        // The chest centre, kept for the additive pass's emerge flash and body glow.
        mC[i] = c.add(A.scale(6 * u));

        // ---- legs, kicking in opposite phase ----
        for (int sg : new int[] { -1, 1 }) {
            // The π offset puts the two legs in opposite phase.
            double phase = Math.sin(age * 0.2 + i + (sg > 0 ? 0 : Math.PI)) * 1.2 * u;
            Vec3 hip = c.add(R.scale(sg * 2 * u)).add(A.scale(-2 * u));
            Vec3 knee = hip.add(A.scale(-6 * u)).add(F.scale(phase * 0.4));
            Vec3 foot = knee.add(A.scale(-5 * u)).add(F.scale(phase - 0.8 * u));
            limb(d, hip, knee, F, 1.8 * u, 1.9 * u, STEEL);        // thigh
            limb(d, knee, foot, F, 1.7 * u, 1.8 * u, STEEL_DK);    // shin
            part(d, foot.add(F.scale(0.6 * u)), R, A, F, 2 * u, 1.3 * u, 2.4 * u, GILT_DK);   // boot
        }

        // skirt, buckle and belt
        part(d, c.add(A.scale(-2.2 * u)), R, A, F, 4.4 * u, 2 * u, 2.6 * u, CAPE_DK);
        part(d, c.add(A.scale(-2.6 * u)).add(F.scale(2.4 * u)), R, A, F, 3 * u, 1.8 * u, 0.4 * u, GILT);
        part(d, c.add(A.scale(0.4 * u)), R, A, F, 4.4 * u, 0.9 * u, 2.6 * u, GILT_DK);
        // chest and breastplate trim
        part(d, c.add(A.scale(6 * u)), R, A, F, 4 * u, 5.4 * u, 2.2 * u, STEEL);
        part(d, c.add(A.scale(8 * u)).add(F.scale(2.2 * u)), R, A, F, 3.4 * u, 2.6 * u, 0.5 * u, GILT);
        part(d, c.add(A.scale(4.4 * u)).add(F.scale(2.2 * u)), R, A, F, 2.4 * u, 1.2 * u, 0.4 * u, GILT_DK);
        for (int sg : new int[] { -1, 1 })                      // pauldrons
            part(d, c.add(A.scale(11 * u)).add(R.scale(sg * 4.9 * u)), R, A, F, 2.1 * u, 1.4 * u, 2.7 * u, GILT);

        // ---- the head, on its own basis ----
        Vec3 hU = phU, hF = phF;
        // The head sits 15.6 units up the spine, nudged along the head's facing.
        Vec3 hc = c.add(A.scale(15.6 * u)).add(hF.scale(0.6 * u));
        part(d, hc, R, hU, hF, 3.6 * u, 3.6 * u, 3.6 * u, SKIN);

        // hair falling behind, swaying
        double wave = Math.sin(age * 0.3 + i) * 0.8 * u;
        part(d, hc.add(hF.scale(-4.4 * u)).add(hU.scale(-1.6 * u)), R, hU, hF, 3.2 * u, 2.6 * u, 1.4 * u, HAIR);
        part(d, hc.add(hF.scale(-6.8 * u)).add(hU.scale(-2.6 * u + wave)), R, hU, hF, 2.6 * u, 2 * u, 1.6 * u, HAIR);
        // helmet, its crest and nose guard
        part(d, hc.add(hU.scale(1.5 * u)).add(hF.scale(-0.3 * u)), R, hU, hF, 4.1 * u, 2.7 * u, 4.1 * u, STEEL);
        part(d, hc.add(hU.scale(4.6 * u)).add(hF.scale(-0.4 * u)), R, hU, hF, 0.7 * u, 0.8 * u, 3.6 * u, GILT);
        part(d, hc.add(hU.scale(-0.9 * u)).add(hF.scale(3.85 * u)), R, hU, hF, 0.5 * u, 1.2 * u, 0.2 * u, STEEL_DK);
        // the visor band; the eyes glow on it in the additive pass
        Vec3 visor = hc.add(hU.scale(0.5 * u)).add(hF.scale(3.86 * u));
        part(d, visor, R, hU, hF, 3.3 * u, 0.6 * u, 0.15 * u, VISOR);
        // The eyes sit 0.15 units in front of the visor so the additive cubes show on its face.
        mEyeL[i] = visor.add(R.scale(1.5 * u)).add(hF.scale(0.15 * u));
        mEyeR[i] = visor.add(R.scale(-1.5 * u)).add(hF.scale(0.15 * u));
        // winged helmet: three feathers on each side
        for (int sg : new int[] { -1, 1 }) {
            // The three feathers per side shorten (5.6, 4.3, 3.0 units), step down 1.1 each, and
            // bend further down.
            Vec3 base = hc.add(R.scale(sg * 4.3 * u)).add(hU.scale(1.6 * u));
            Vec3 w = hF.scale(-0.72).add(hU.scale(0.62)).add(R.scale(sg * 0.28)).normalize();
            for (int k = 0; k < 3; k++) {
                double len = (5.6 - 1.3 * k) * u;
                Vec3 a = base.add(hU.scale(-k * 1.1 * u));
                Vec3 dirK = w.add(hU.scale(-0.18 * k)).normalize();
                limb(d, a, a.add(dirK.scale(len)), R, 0.75 * u, 0.3 * u, k == 0 ? CORE : FEATHER2);
            }
        }
        // cape: streams back in flight, hangs once upright
        Vec3 cape = c.add(A.scale(11.4 * u)).add(F.scale(-2.6 * u));
        // The cape streams opposite the flight and blends to hanging down as uprightness grows.
        Vec3 back = pFwd.scale(-1).add(A.scale(-0.35)).normalize();
        Vec3 hang = A.scale(-1).add(F.scale(-0.25)).normalize();
        Vec3 cdir = Sky.lerp(back, hang, upright(i, age)).normalize();
        // Each cape segment starts where the last one ended, making a chain.
        for (int k = 0; k < 3; k++) {                           // three fluttering segments
            double flut = Math.sin(age * 0.35 - k * 0.9 + i) * 0.25;
            Vec3 dk = cdir.add(F.scale(-flut)).normalize();
            Vec3 next = cape.add(dk.scale(4.6 * u));
            limb(d, cape, next, F, (4.0 + 0.5 * k) * u, 0.35 * u, k == 2 ? CAPE_DK : CAPE);
            cape = next;
        }

        // the spear arm and hand
        Vec3 sh = c.add(A.scale(10.5 * u)).add(R.scale(5 * u));
        // The arm runs from the shoulder to the hand that pose() placed.
        limb(d, sh, pHand, A, 1.5 * u, 1.5 * u, STEEL);
        part(d, pHand, R, A, F, 1.8 * u, 1.8 * u, 1.8 * u, GILT);
        // the shield arm and a cross-shaped shield with a gold rim and boss
        Vec3 ssh = c.add(A.scale(10.5 * u)).add(R.scale(-5 * u));
        limb(d, ssh, pShield, A, 1.5 * u, 1.5 * u, STEEL);
        Vec3 n = pShieldN;
        // The shield frame is built around its normal with the spine as hint; the two crossed
        // boxes at each depth form the cross shape.
        Vec3[] sf = frame(n, A);
        Vec3 sc0 = pShield.add(n.scale(1.2 * u));
        d.box(sc0, sf[0].scale(5.6 * u), sf[1].scale(3.8 * u), n.scale(0.5 * u), GILT, light);
        d.box(sc0, sf[0].scale(3.8 * u), sf[1].scale(5.6 * u), n.scale(0.5 * u), GILT, light);
        // The blue inset sits 0.45 units in front of the gold rim.
        Vec3 sc1 = sc0.add(n.scale(0.45 * u));
        d.box(sc1, sf[0].scale(4.7 * u), sf[1].scale(2.9 * u), n.scale(0.25 * u), SHIELD, light);
        d.box(sc1, sf[0].scale(2.9 * u), sf[1].scale(4.7 * u), n.scale(0.25 * u), SHIELD, light);
        d.box(sc1.add(n.scale(0.5 * u)), sf[0].scale(1.3 * u), sf[1].scale(1.3 * u), n.scale(0.5 * u), GILT, light);

        // ---- the wings: three bone segments per side, each with rows of feathers
        // hanging back along the spine; low quality keeps only the long row ----
        Vec3 N0 = F.scale(-1);
        // The segments lengthen outward; N0 points backward from the figure's front.
        double[] segLen = { 9 * u, 10 * u, 11 * u };
        // The short feather row is drawn only when the quality level is above 0.
        boolean full = Quality.level() > 0;
        // s0 = -1 and 1 build the two mirrored wings from the same loop.
        for (int s0 = -1; s0 <= 1; s0 += 2) {
            Vec3 joint = c.add(A.scale(9.6 * u)).add(F.scale(-2.6 * u)).add(R.scale(s0 * 1.8 * u));
            for (int s = 0; s < 3; s++) {
                // outer segments swing further with the flap; the fold pulls them toward the spine
                double th = pFlap * (0.55 + 0.45 * s) + 0.25 - 0.08 * s;
                // Segment 0 swings by 0.55 of the flap and segment 2 by 1.45, so the outer
                // wingtips move most.
                Vec3 out = R.scale(s0 * Math.cos(th)).add(N0.scale(Math.sin(th))).add(A.scale(0.1 - 0.06 * s));
                // Folding shortens the outward reach and pulls the segment down the spine.
                out = out.normalize().scale(1 - pFold * 0.7).subtract(A.scale(pFold * 0.9)).normalize();
                Vec3 next = joint.add(out.scale(segLen[s]));
                // A normal perpendicular to the segment and the spine orients the bone box.
                Vec3 nrm = out.cross(A).normalize();
                Vec3[] wf = frame(out, nrm);
                fbox(d, joint.add(next).scale(0.5), wf[0].scale(0.9 * u * (1 - s * 0.15)), wf[1].scale(0.5 * u), out.scale(segLen[s] * 0.5), FEATHER);
                int m = 3;                                     // feathers per segment
                for (int j = 0; j < m; j++) {
                    // Feathers sit at 1/6, 1/2 and 5/6 of the way along the segment.
                    double al = (j + 0.5) / m;
                    Vec3 base = joint.add(next.subtract(joint).scale(al));
                    for (int l = full ? 0 : 1; l < 2; l++) {
                        // The short row is 3.6 units and the long row 7.8; outer segments are
                        // longer, and on segment 2 each later feather adds 15%, so s = 2, j = 2, l
                        // = 1 gives 7.8 * 1.9 = 14.82 units.
                        double lf = (3.6 + 4.2 * l) * u * (1 + 0.3 * s + (s == 2 ? 0.15 * j : 0));
                        Vec3 fd = A.scale(-1).add(out.scale(0.12 + 0.28 * s * al + 0.06 * l)).normalize();
                        Vec3 fn = fd.cross(out).normalize();
                        // The cross product's sign depends on the wing side, so the normal is
                        // flipped to face backward on both wings.
                        if (fn.dot(N0) < 0) fn = fn.scale(-1);   // keep the feather normal facing back
                        Vec3 ctr = base.add(fd.scale(lf * 0.5 + 0.4 * u * l)).add(fn.scale(-0.3 * u * l));
                        // Each feather covers 62% of its slice of the segment.
                        double wd = segLen[s] / m * 0.62;
                        fbox(d, ctr, out.scale(wd), fd.scale(lf * 0.5), fn.scale(0.28 * u),
                            l == 0 ? FEATHER : FEATHER2);
                        // gilt tips on the outer segment's long feathers
                        if (l == 1 && s == 2)
                            fbox(d, ctr.add(fd.scale(lf * 0.5 + 0.9 * u)), out.scale(wd * 0.75), fd.scale(0.9 * u), fn.scale(0.24 * u), GILT);
                    }
                }
                joint = next;
            }
        }

        // These copies outlive the shared p* fields, which the next pose() call overwrites.
        mHand[i] = pHand;
        mSd[i] = pSd;
        mSpear[i] = pSpear;
        mTip[i] = pTip;
    }

    /** An oriented box drawn as flat-colored quads, each face shaded by its
     *  direction (lighter facing up, darker facing down or sideways). */
    private static void fbox(Draw d, Vec3 c, Vec3 hx, Vec3 hy, Vec3 hz, int rgb) {
        // Each axis gives two opposite faces, drawn with the other two axes as the face edges.
        Vec3[] ax = { hx, hy, hz };
        for (int f = 0; f < 3; f++) {
            Vec3 a = ax[f], u = ax[(f + 1) % 3], w = ax[(f + 2) % 3];
            double len = a.length();
            if (len < 1e-9) continue;
            for (int s = -1; s <= 1; s += 2) {
                // Top faces come out at 0.94 and bottom faces at 0.66; a face along x (with no y
                // component) comes out at 0.74.
                double shade = 0.8 + 0.14 * (a.y * s / len) - 0.06 * Math.abs(a.x / len);
                // Channels are clamped at 255 in case a shade above 1 ever overflows them.
                int r = (int) Math.min(255, ((rgb >> 16) & 0xFF) * shade);
                int g = (int) Math.min(255, ((rgb >> 8) & 0xFF) * shade);
                int b = (int) Math.min(255, (rgb & 0xFF) * shade);
                Vec3 m = c.add(a.scale(s));
                d.quad(m.add(u).add(w), m.subtract(u).add(w), m.subtract(u).subtract(w), m.add(u).subtract(w), (r << 16) | (g << 8) | b, 1, 1, 1, 1);
            }
        }
    }

    /** Six faces at one uniform alpha, for glowing pieces. */
    private static void lightBox(Draw d, Vec3 c, Vec3 u, Vec3 f, Vec3 v, int rgb, float a) {
        // Nearly invisible boxes are skipped entirely.
        if (a < 0.01F) return;
        Vec3[] ax = { u, f, v };
        for (int i = 0; i < 3; i++) {
            Vec3 n = ax[i], p = ax[(i + 1) % 3], q = ax[(i + 2) % 3];
            for (int s = -1; s <= 1; s += 2) {
                Vec3 m = c.add(n.scale(s));
                d.quad(m.add(p).add(q), m.subtract(p).add(q), m.subtract(p).subtract(q), m.add(p).subtract(q), rgb, a, a, a, a);
            }
        }
    }

    // ---------- the spear: shaft, halo, head, tip and crossguard, all glowing ----------

    private void handSpear(Draw d, Vec3 hand, Vec3 sd, double u, float a) {
        // Offsets scale by u: the shaft spans from 12 behind to 18 ahead of the hand, the
        // crossguard sits at 17.2, the head at 20 and the white point at 23.
        Vec3[] uv = Draw.basis(sd);
        Vec3 mid = hand.add(sd.scale(3 * u));
        lightBox(d, mid, uv[0].scale(0.45 * u), sd.scale(15 * u), uv[1].scale(0.45 * u), GOLD, 0.9F * a);
        lightBox(d, mid, uv[0].scale(0.9 * u), sd.scale(15.5 * u), uv[1].scale(0.9 * u), AMBER, 0.2F * a);
        Vec3 head = hand.add(sd.scale(20 * u));
        lightBox(d, head, uv[0].scale(1.5 * u), sd.scale(2.4 * u), uv[1].scale(0.5 * u), HOT, 0.95F * a);
        lightBox(d, head.add(sd.scale(3 * u)), uv[0].scale(0.7 * u), sd.scale(1.0 * u), uv[1].scale(0.4 * u), CORE, a);
        lightBox(d, hand.add(sd.scale(17.2 * u)), uv[0].scale(2 * u), sd.scale(0.4 * u), uv[1].scale(0.6 * u), GOLD, 0.9F * a);
        MultiverseFx.glow(d, head, 5 * u, GOLD, 0.45F * a);
    }

    /** A thrown spear on a shallow arc from its release point to its ground
     *  point, trailed by fading cubes; {@code f} runs 0..12. */
    private void flying(Draw d, int s, float f) {
        // fr runs from 0 toward 1, since f stays below 12.
        Vec3 a = release[s], b = landAt(s);
        double fr = f / 12;
        // The arc rises 4 * power above the straight line at its midpoint.
        Vec3 p = Sky.lerp(a, b, fr).add(0, Math.sin(Math.PI * fr) * 4 * power, 0);
        // Direction comes from a point 0.05 further along the arc, clamped to the landing point.
        double f2 = Math.min(1, fr + 0.05);
        Vec3 q = Sky.lerp(a, b, f2).add(0, Math.sin(Math.PI * f2) * 4 * power, 0);
        Vec3 sd = q.subtract(p).normalize();
        Vec3 tip = p.add(sd.scale(6 * power));
        // With u = 0.5 * power the base sits 11.5 * power behind the tip, so handSpear's white
        // point (23 units) lands exactly on it.
        handSpear(d, tip.subtract(sd.scale(11.5 * power)), sd, 0.5 * power, 1);
        // Eight trail cubes sit at 0.045 steps behind the spear, growing and fading with distance.
        for (int k = 1; k <= 8; k++) {
            double fk = Math.max(0, fr - k * 0.045);
            Vec3 c = Sky.lerp(a, b, fk).add(0, Math.sin(Math.PI * fk) * 4 * power, 0);
            MultiverseFx.cube(d, c.x, c.y, c.z, (0.5 + 0.18 * k) * power, k < 3 ? HOT : GOLD, 0.6F * (1 - k / 9F));
        }
        MultiverseFx.glow(d, tip, 4 * power, HOT, 0.6F);
    }

    /** A spear's impact: a brief light pillar, a burst, two square shockwaves and a fading ring. */
    private void hit(Draw d, int s, float t) {
        Vec3 g = landAt(s);
        // The pillar rises over 2 ticks and fades across 6..30.
        float pil = ramp(t, 0, 2) * (1 - ramp(t, 6, 30));
        if (pil > 0.01F) {
            Vec3 topP = g.add(0, 46 * power, 0);
            d.tube(g, topP, 2.6 * power, 1.4 * power, 4, GOLD, 0.35F * pil, 0.04F * pil);
            d.tube(g, topP, 1.1 * power, 0.6 * power, 4, CORE, 0.8F * pil, 0.1F * pil);
            MultiverseFx.glow(d, g.add(0, 3 * power, 0), 6 * power, HOT, 0.55F * pil);
        }
        burst(d, g, t * 1.3F, 1.1, s % 3 == 0 ? HOT : GOLD);
        // Two shockwaves, 4 ticks apart, the second turned by 0.785 rad so their squares cross.
        squareShock(d, g, t, 22, 18 * power, GOLD, 0.6F, s * 0.37);
        squareShock(d, g, t - 4, 26, 26 * power, PALE, 0.3F, s * 0.37 + 0.785);
        if (t < 60) MultiverseFx.ringTurned(d, g.add(0, 0.2, 0), Draw.UP, 1.4 * power, 2.4 * power, AMBER, 0.5F * (1 - t / 60), s * 0.4);
    }

    /** The giant spear: beams from the maidens' spear tips feed it while it forms
     *  over the hold, then it is hurled point-down onto the target. */
    private void giant(Draw d, float age) {
        // Drawn only between the start of the feeding beams at 294 and impact at 382.
        if (age < 294 || age > 382) return;
        // The spear forms over ticks 300..350.
        float form = ramp(age, 300, 350);
        double len = 52 * power;
        Vec3 f = Sky.DOWN;
        Vec3 c = giantAt(age);
        if (age < 368) {
            // beams from each maiden's spear tip into the forming spear, plus two rings at the hold
            float flick = 0.75F + 0.25F * (float) Math.sin(age * 1.3);
            // Beams start one tick apart per figure, from 294 + i; mTip is checked because a
            // figure may never have been posed.
            for (int i = 0; i < N; i++) if (mShown[i] && mTip[i] != null) {
                float a = smooth(ramp(age, 294 + i, 304 + i)) * flick;
                Vec3 t0 = mTip[i];
                // Beam ends are spread along the shaft at -0.27, -0.09, 0.09 and 0.27 of its
                // length.
                Vec3 to = c.add(f.scale((i % 4 - 1.5) * 0.18 * len));
                d.tube(t0, to, 0.9 * power, 1.4 * power, 4, GOLD, 0.6F * a, 0.4F * a);
                d.tube(t0, to, 0.35 * power, 0.5 * power, 4, CORE, 0.8F * a, 0.6F * a);
            }
            for (int k = 0; k < 2; k++) {
                double r = (19 + k * 4) * power;
                MultiverseFx.ringTurned(d, hold.add(0, (2 - k * 3) * power, 0), Draw.UP, r * 0.9, r,
                    k == 0 ? GOLD : HOT, 0.5F * form, age * 0.02 * (k == 0 ? 1 : -1));
            }
        }
        // Nothing more is drawn before forming begins.
        if (form <= 0) return;
        Vec3[] uv = Draw.basis(f);
        // The cross-section turns 0.03 rad per tick about the vertical shaft.
        double spin = age * 0.03;
        Vec3 u0 = uv[0].scale(Math.cos(spin)).add(uv[1].scale(Math.sin(spin)));
        Vec3 v0 = uv[1].scale(Math.cos(spin)).subtract(uv[0].scale(Math.sin(spin)));
        float bright = 0.4F + 0.6F * form;
        // pieces appear from the centre outward as the spear forms
        for (double[] p : GIANT_PARTS) {
            // A piece starts once form * 1.4 passes 1.1 times its offset: the shaft (offset -0.02)
            // appears almost at once, the tip piece (0.7) only after form reaches about 0.55.
            float in = smooth((form * 1.4F - (float) Math.abs(p[0]) * 1.1F) * 2.5F);
            if (in <= 0) continue;
            Vec3 at = c.add(f.scale(p[0] * len));
            double grow = 0.6 + 0.4 * in;
            Vec3 hf = f.scale(p[1] * len * grow);
            // Width is stretched 1.3 along one spin axis and 0.5 along the other, so the blade
            // reads as flat.
            Vec3 hu = u0.scale(p[2] * len * grow * 1.3);
            Vec3 hv = v0.scale(p[2] * len * grow * 0.5);
            // Three nested boxes, an amber halo, gold and a white core, give each piece its glow.
            lightBox(d, at, hu.scale(2), hf.add(f.scale(0.5 * power)), hv.scale(2), AMBER, 0.18F * in * bright);
            lightBox(d, at, hu.scale(1.4), hf, hv.scale(1.4), GOLD, 0.45F * in * bright);
            lightBox(d, at, hu, hf, hv, CORE, 0.85F * in * bright);
        }
        // The glow sits at the same tip offset giantAt uses to place the tip on the target.
        Vec3 tip = c.add(f.scale(TIP * len));
        MultiverseFx.glow(d, c, len * (0.25 + 0.2 * form), GOLD, 0.25F * bright);
        MultiverseFx.glow(d, tip, len * 0.12, CORE, 0.55F * bright);
        if (age > 368) {
            // while it falls: a beam from the hold to the tip and a trail of cubes behind it
            float fl = ramp(age, 368, 382);
            // During the dive a beam links the hold to the falling tip.
            d.tube(hold.add(0, 10 * power, 0), tip, 5 * power, 2.5 * power, 4, GOLD, 0.25F, 0.6F);
            d.tube(hold.add(0, 10 * power, 0), tip, 2 * power, 1.2 * power, 4, CORE, 0.3F, 0.85F);
            // Twelve trail cubes sample the path 0.8 ticks apart and alternate sides of the shaft.
            for (int k = 1; k <= 12; k++) {
                Vec3 p = giantAt(age - k * 0.8F).add(f.scale(-0.25 * len));
                double o = (k % 2 == 0 ? 1 : -1) * (2.0 + k * 0.4) * power;
                MultiverseFx.cube(d, p.x + o * u0.x, p.y, p.z + o * u0.z, (1.2 + k * 0.4) * power,
                        k < 4 ? CORE : GOLD, 0.55F * (1 - k / 13F) * (0.5F + fl));
            }
        }
    }

    /** The giant spear's centre: hovering over the hold and rising slightly
     *  until tick 368, then diving until its tip meets the target at 382. */
    private Vec3 giantAt(float age) {
        // Must use the same length as giant() so that TIP * len lands the tip on the target.
        double len = 52 * power;
        float raise = smooth(ramp(age, 350, 368));
        // The spear hovers with a small bob and rises 8 * power across ticks 350..368.
        Vec3 held = hold.add(0, (8 * raise + 0.8 * Math.sin(age * 0.07)) * power, 0);
        if (age <= 368) return held;
        // The dive lasts ticks 368..382.
        float f = ramp(age, 368, 382);
        Vec3 end = target.add(0, TIP * len, 0);
        // Raising f to the power 1.8 makes the dive start slowly and end fast; halfway, f = 0.5,
        // it has covered about 29% of the drop.
        return Sky.lerp(held, end, Math.pow(f, 1.8));
    }

    // ---------- THE STRIKE: column of light, bursts, domes and shockwaves ----------

    private void finale(Draw d, float t) {
        // The light column rises over 3 ticks and fades across 28..80.
        float col = ramp(t, 0, 3) * (1 - ramp(t, 28, 80));
        // The column reaches 6 * power above the gate.
        Vec3 top = new Vec3(target.x, gate.y + 6 * power, target.z);
        d.tube(target, top, 18 * power, 24 * power, 4, AMBER, 0.3F * col, 0.1F * col);
        d.tube(target, top, 10 * power, 13 * power, 4, GOLD, 0.55F * col, 0.25F * col);
        d.tube(target, top, 4.5 * power, 5.5 * power, 4, CORE, 0.9F * col, 0.45F * col);
        MultiverseFx.glow(d, target.add(0, 8 * power, 0), 75 * power * (1 - ramp(t, 0, 30)), HOT, 0.8F * (1 - ramp(t, 0, 30)));
        // Three bursts are staggered by 0, 5 and 9 ticks and expand at slightly different rates.
        burst(d, target, t / 2, 8, GOLD);
        burst(d, target, (t - 5) / 2.2F, 6, CORE);
        burst(d, target, (t - 9) / 2.6F, 10, AMBER);
        // two expanding domes over four staggered square shockwaves
        dome(d, target, t - 2, 54, 66 * power);
        // The second dome starts 12 ticks after the first and is smaller.
        dome(d, target, t - 14, 50, 44 * power);
        // Four shockwaves, 5 ticks apart, reach 160 to 265 times power.
        for (int k = 0; k < 4; k++)
            squareShock(d, target, t - k * 5, 60, (160 + k * 35) * power, k == 1 ? HOT : GOLD, k == 0 ? 0.8F : 0.45F, k * 0.4);
        embers(d, target.add(0, 2, 0), t, 60, 40 * power, AMBER);
    }

    /** An expanding, fading half-dome built from square rings of cubes. */
    private void dome(Draw d, Vec3 c, float t, float dur, double maxR) {
        // A dome exists only for dur ticks after its start.
        if (t < 0 || t > dur) return;
        double f = t / dur;
        // The radius eases out as 1 - (1 - f)^2; halfway it is already 75% of maxR.
        double r = maxR * (1 - (1 - f) * (1 - f));
        float a = (float) Math.pow(1 - f, 1.2) * 0.7F;
        // Cube size follows the dome size with a floor of 1.2.
        double s = Math.max(1.2, maxR * 0.022);
        // Nine rings are stacked from 5° to 85° of elevation; cap limits the cube count per ring.
        int layers = 9, cap = Quality.count(70);
        for (int l = 0; l < layers; l++) {
            double phi = (l + 0.5) / layers * Math.PI / 2;
            // Each ring is a square whose half-width shrinks and height grows with the angle;
            // height is flattened to 90%.
            double half = r * Math.cos(phi), y = r * Math.sin(phi) * 0.9;
            int rgb = l < 3 ? GOLD : l < 6 ? PALE : HOT;
            // Cubes are spaced about 2.6 cube sizes apart, with at least one and at most cap / 4
            // per side.
            int per = (int) Math.max(1, Math.min(cap / 4, Math.ceil(2 * half / (s * 2.6))));
            for (int side = 0; side < 4; side++) for (int k = 0; k < per; k++) {
                double along = -half + 2 * half * k / per;
                double x, z;
                switch (side) {
                    case 0: x = along; z = -half; break;
                    case 1: x = half; z = along; break;
                    case 2: x = -along; z = half; break;
                    default: x = -half; z = -along; break;
                }
                MultiverseFx.cube(d, c.x + x, c.y + y + s, c.z + z, s, rgb, a);
            }
        }
        MultiverseFx.cube(d, c.x, c.y + r * 0.9 + s, c.z, s * 1.6, CORE, a);
    }

    /** A square expanding shockwave of cubes, turned by {@code turn} and set on the ground. */
    private void squareShock(Draw d, Vec3 c, float t, float dur, double maxR, int rgb, float alpha, double turn) {
        // Returns early outside its window, so callers can pass negative or late times.
        if (t < 0 || t > dur) return;
        double f = t / dur;
        // The same ease-out radius as dome().
        double r = maxR * (1 - (1 - f) * (1 - f));
        double s = Math.max(1.25, maxR * 0.012);
        // At least 2 cubes per side, capped by quality.
        int per = (int) Math.max(2, Math.min(Quality.count(160) / 4, Math.ceil(2 * r / (s * 2.6))));
        double cos = Math.cos(turn), sin = Math.sin(turn);
        float a = (float) (1 - f) * alpha;
        for (int side = 0; side < 4; side++) for (int k = 0; k < per; k++) {
            double along = -r + 2 * r * k / per;
            double x, z;
            switch (side) {
                case 0: x = along; z = -r; break;
                case 1: x = r; z = along; break;
                case 2: x = -along; z = r; break;
                default: x = -r; z = -along; break;
            }
            // The square is rotated by turn, and each cube is set on the ground height at its own
            // position.
            double wx = c.x + x * cos - z * sin, wz = c.z + x * sin + z * cos;
            MultiverseFx.cube(d, wx, ground(wx, wz, c.y) + s, wz, s, rgb, a);
        }
    }

    /**
     * A burst lasts 40 ticks; its radius grows with the square root of time.
     */
    private void burst(Draw d, Vec3 at, float t, double size, int rgb) {
        if (t < 0 || t > 40) return;
        // At t = 10 with size 1 and power 1 the radius is 11 * 0.5 = 5.5.
        double r = 11 * power * size * Math.sqrt(t / 40.0);
        float a = 1 - t / 40;
        MultiverseFx.glow(d, at.add(0, r * 0.4, 0), r * 1.2, rgb, (size > 2 ? 0.45F : 0.2F) * a);
        // Bursts larger than size 2 get up to 90 cubes, others up to 12, and never fewer than 4.
        int n = Math.max(4, Quality.count(size > 2 ? 90 : 12));
        for (int k = 0; k < n; k++) {
            // Successive cubes are 2.39996 rad apart, so they spread evenly around the centre.
            double ang = k * 2.39996, up = MultiverseLayouts.hash(seed, 960, k), rr = r * (0.5 + 0.5 * MultiverseLayouts.hash(seed, 961, k));
            MultiverseFx.cube(d, at.x + Math.cos(ang) * rr, at.y + up * r * 1.2 + 0.5, at.z + Math.sin(ang) * rr,
                (0.9 + 1.1 * (1 - t / 40.0)) * power * Math.sqrt(size), k % 4 == 0 ? CORE : rgb, 0.7F * a);
        }
    }

    /** Rising, spreading dust boxes around {@code c}, scaled by {@code size}. */
    private void dust(Draw d, Vec3 c, float ti, double size) {
        // Dust lives for 140 ticks after impact and fades across 90..140.
        if (ti < 0 || ti > 140) return;
        int n = Quality.count(46);
        float fade = 1 - ramp(ti, 90, 140);
        for (int k = 0; k < n; k++) {
            double h1 = MultiverseLayouts.hash(seed, 970, k), h2 = MultiverseLayouts.hash(seed, 971, k), h3 = MultiverseLayouts.hash(seed, 972, k);
            // Each particle reaches full spread after 50..90 ticks, set by its own hash.
            double life = Math.min(1, ti / (50 + 40 * h3));
            double ang = h1 * Math.PI * 2;
            // Radius and height grow with the square root of life, so dust spreads quickly at
            // first.
            double rr = (4 + 34 * h2) * power * size * Math.sqrt(life);
            double y = (2 + (8 + 46 * h3) * life) * power * size;
            double s = (2.5 + 4 * h2) * power * size * (0.4 + 0.6 * Math.sqrt(life)) * fade;
            // Particles that have shrunk below 0.2 are skipped.
            if (s < 0.2) continue;
            int rgb = h3 < 0.3 ? 0x6A5C48 : h3 < 0.7 ? 0x857258 : 0xA88E62;
            double spin = ti * 0.01 + k;
            Vec3 ax = new Vec3(Math.cos(spin), 0, Math.sin(spin));
            d.box(new Vec3(c.x + Math.cos(ang) * rr, c.y + y, c.z + Math.sin(ang) * rr),
                ax.scale(s), new Vec3(0, s, 0), new Vec3(-ax.z, 0, ax.x).scale(s), rgb, light);
        }
    }
}
