package com.obbevio.astral.client.fx;

import com.obbevio.astral.AstralSounds;
import com.obbevio.astral.Layouts;
import com.obbevio.astral.MatterLayouts;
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

import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

/**
 * Dark Matter strike: a drill ship arrives over the target, lowers a drill on a chain and bores a
 * shaft, then drops a capsule down it. The capsule opens a glowing hole that tears the ground into
 * a funnel and swallows it, until the hole collapses in a final blast and the ship leaves.
 */
public class DarkMatterFx extends StrikeFx {
    private static final int CRIMSON = 0xD0182C, HOT = 0xFF5A30, PALE = 0xFFC8B0;
    private static final int DEEP = 0x5A0612, EMBER = 0xFFA040, VIOLET = 0x9A4AFF;
    private static final int LILAC = 0xE0C8FF, VOID = 0x020104, DISC_HOT = 0xFFF0D8;
    private static final int DISC_MID = 0xFF8A3A, CHAIN = 0x2E262C, CAPSULE = 0xB8B0B8;
    private static final int GRASS = 0x5E9D34, DIRT = 0x7A5234, STONE = 0x7D7D7D;
    private static final int WOOD = 0x6A4E2E, LEAVES = 0x3E7A2A;
    private static final int[] EARTH = {0x8A5A3C, STONE, 0x6A4A30, 0x5A5A5A, 0x9A6A44};

    private static final int VEINS = 26;
    private static final int VEIN_PTS = 14;

    private final int impact;
    private final double funnel;
    private final double ps;
    private final Vec3 dh, side;
    private final Vec3 hover, from, leaveTo;
    private final Vec3 light;
    private final BoxModel model = BoxModels.get("dark_driller");

    // Crack veins on the floor, generated once: VEINS main cracks radiating out, each with one
    // fork branching off it.
    private final double[][] vx = new double[VEINS * 2][VEIN_PTS];
    private final double[][] vz = new double[VEINS * 2][VEIN_PTS];
    /**
     * Index on the parent where each fork starts; 0 for mains.
     */
    private final int[] vb = new int[VEINS * 2];

    private Vec3 groundAt;
    private double depth = -1;

    public DarkMatterFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.DARK_MATTER, target, dir, seed, power, caster);
        this.impact = type.impactTick;
        this.funnel = 110 * power;
        // Camera distances multiply by ps, so below power 1 they keep their power-1 size.
        this.ps = Math.max(1f, power);
        this.dh = dirH();
        this.side = Layouts.side(dh);
        this.hover = MatterLayouts.shipAt(target);
        // The ship starts 520 blocks behind the hover point along dh and 260 blocks higher.
        this.from = hover.add(dh.scale(-520)).add(0, 260, 0);
        this.leaveTo = hover.add(dh.scale(500)).add(0, 700, 0);
        this.light = keyLight();

        Random r = new Random(seed * 31L + 7L);
        // Mains fill indices 0 to VEINS-1 before any fork is built, and fork v reads main v -
        // VEINS, so the mains must stay first in this loop. The draws from r come in a fixed
        // order, so the same seed always gives the same cracks. Adding or reordering draws changes
        // every layout.
        for (int v = 0; v < VEINS * 2; v++) {
            boolean branch = v >= VEINS;
            // The local from is the fork's start index on its parent, not the ship's start point.
            // 3 + nextInt(6) gives 3 to 8, so from + 1 is at most 9 and stays inside VEIN_PTS.
            int from = branch ? 3 + r.nextInt(6) : 0;
            vb[v] = from;
            // Mains spread evenly around with jitter; forks leave their parent at an angle.
            double ang = branch ? 0 : (v + r.nextDouble() * 0.7) * 2 * Math.PI / VEINS;
            double x = 0, z = 0;
            if (branch) {
                int par = v - VEINS;
                x = vx[par][from];
                z = vz[par][from];
                double pa = Math.atan2(vz[par][from + 1] - z, vx[par][from + 1] - x);
                ang = pa + (r.nextBoolean() ? 0.7 : -0.7);
            }
            // Thirteen steps of this length span 0.735 to 1.05 of the funnel radius for a main and
            // about 0.37 for a fork. At power 1 (funnel 110) a main step is 5.9 to 8.9 blocks and
            // a fork step about 3.1.
            double step = (branch ? 0.35 : 0.7 + 0.3 * r.nextDouble()) * funnel * 1.05 / (VEIN_PTS - 1);
            for (int s = 0; s < VEIN_PTS; s++) {
                vx[v][s] = x;
                vz[v][s] = z;
                ang += (r.nextDouble() - 0.5) * 0.8;
                x += Math.cos(ang) * step;
                z += Math.sin(ang) * step;
            }
        }
    }

    private Vec3 ground() {
        // Computed once on first use and cached, since the target never changes after
        // construction.
        if (groundAt == null) groundAt = new Vec3(target.x, ground(target.x, target.z, target.y), target.z);
        return groundAt;
    }

    private double depth() {
        // -1 marks the value as not yet computed. With no level loaded, -64 stands in as the
        // minimum height.
        if (depth < 0) depth = MatterLayouts.depth(ground().y, mc.level != null ? mc.level.getMinY() : -64, power);
        return depth;
    }

    private float arrive(float t) { return smooth(ramp(t, 0, 70)); }
    private float leave(float t) { return smooth(ramp(t, 800, type.endTick - 6)); }

    /** Hull world position: arrives, hovers with a slow bob, shudders after impact, then leaves. */
    private Vec3 shipPos(float t) {
        // A cubic ease-out on top of the smoothed ramp, so the ship slows hard into its hover
        // spot.
        double k = 1 - Math.pow(1 - arrive(t), 3);
        Vec3 p = Sky.lerp(from, hover, k).add(0, Math.sin(t * 0.05) * 1.5, 0);
        // Shudder from impact until the collapse.
        p = p.add(0, 3.0 * Math.sin(t * 0.9) * ramp(t, impact, impact + 20)
            * (1 - ramp(t, 740, 760)), 0);
        // Lifted by the collapse blast.
        p = p.add(0, 8.0 * Math.sin(Math.PI * ramp(t, 760, 790)), 0);
        // Squared, so the ship pulls away slowly and speeds up toward leaveTo.
        float lv = leave(t);
        if (lv > 0) p = Sky.lerp(p, leaveTo, lv * lv);
        return p;
    }

    private BoxModel.Placement shipAt(float t) {
        return new BoxModel.Placement(shipPos(t), dh, Draw.UP, 5.0);
    }

    /**
     * The drill goes down between ticks 76 and 132 and back up between 258 and 334. The product is
     * 0 outside that span.
     */
    private float lowered(float t) { return smooth(ramp(t, 76, 132)) * (1 - smooth(ramp(t, 258, 334))); }

    /** Hook (drill) world position while the chain lowers and raises it. */
    private Vec3 hookPos(float t, Vec3 anchor) {
        Vec3 a = ground().add(0, 30, 0);
        Vec3 p = Sky.lerp(anchor, a, lowered(t));
        // The hanging hook sways, except while it is held still for drilling.
        float rest = smooth(ramp(t, 128, 138)) * (1 - smooth(ramp(t, 238, 258)));
        // Sway is at most 1.5 blocks and scales with how far the hook is lowered, so at the winch
        // the hook hangs still.
        double amp = (1 - rest) * lowered(t) * 1.5;
        return p.add(side.scale(Math.sin(t * 0.06) * amp)).add(dh.scale(Math.cos(t * 0.045) * amp));
    }

    /** 0 before the bit meets the rock, 1 while boring, fading out at the end. */
    private float drilling(float t) { return smooth(ramp(t, 138, 148)) * (1 - smooth(ramp(t, 232, 238))); }

    private BoxModel.Pose pose(float t) {
        // The bit turns 28 degrees a tick from tick 118 until tick 268. After that the angle holds
        // at 4200 degrees instead of snapping back.
        double deg = Math.max(0, Math.min(t, 268) - 118) * 28f;
        return bone -> "bit".equals(bone) ? new Vec3(0, deg, 0) : null;
    }

    private Vec3 dropPos(float t, Vec3 tip) {
        // Until tick 250 the capsule hangs from the tip. After that its path depends only on t and
        // the ground, not on where the drill is.
        if (t < 250) return tip.add(0, -2.2 * power, 0);
        // Freefall down the shaft along the curve from MatterLayouts.fall.
        Vec3 from = ground().add(0, 11.25 - 2.2 * power, 0);
        // The fall ends 2 blocks above the shaft bottom, the same point holePos starts from.
        return Sky.lerp(from, ground().add(0, -depth() + 2, 0), MatterLayouts.fall(t));
    }

    /** The hole's position: rises from the shaft bottom to its hovering spot. */
    private Vec3 holePos(float t) {
        Vec3 g = ground();
        float stand = smooth(ramp(t, 310, 372));
        return Sky.lerp(g.add(0, -depth() + 2, 0), MatterLayouts.holeAt(g, depth()), stand);
    }

    /** Visible hole radius: appears, grows through the collapse, then shrinks to nothing. */
    private double holeR(float t) {
        if (t < 300 || t >= 760) return 0;
        float fit = smooth(ramp(t, 300, 324));
        // The growth factor goes from 0.35 to 0.8 by tick 372 and to 1.15 by tick 720, so at power
        // 1 the hole reaches about 15 blocks.
        double g = 0.35 + 0.45 * smooth(ramp(t, 300, 372)) + 0.35 * smooth(ramp(t, impact, 720));
        // The shrink is quadratic, so the hole closes slowly at first and reaches zero just as
        // holeR switches to 0 at 760.
        double shrink = 1 - Math.pow(ramp(t, 746, 760), 2);
        return 13 * power * fit * g * shrink;
    }

    /** The radius up to which the ground has been torn away. */
    private double front(float t) { return funnel * MatterLayouts.tear(t, impact); }

    /** The time at which the ground at radius r tears loose. */
    private float tearAt(double r) {
        // Example at power 1: funnel is 110, so r = 55 gives k = 0.5 and a tear time of impact +
        // 75. Anything at or past the funnel radius tears at impact + 300.
        double k = Math.min(1, r / funnel);
        return (float) (impact + 300 * k * k);
    }

    @Override
    protected void onTick(int t) {
        // Arrival.
        if (t > 2 && t < 70 && t % 8 == 0) FxManager.shake(0.4f + t / 80f, target);
        if (t == 4) filmSound(SoundEvents.BEACON_AMBIENT, 0.4f, 1f);
        if (t > 4 && t < 70 && t % 20 == 0) filmSound(SoundEvents.WARDEN_HEARTBEAT, 0.5f, 1f);

        // Chain lowering.
        if (t == 76) filmSound(SoundEvents.CHAIN_PLACE, 0.5f, 1f);
        if (t > 76 && t < 132 && t % 6 == 0) filmSound(SoundEvents.CHAIN_STEP, 0.5f, 0.6f);

        // Drilling.
        if (t == 138) filmSound(SoundEvents.BEACON_ACTIVATE, 0.5f, 1f);
        if (t > 138 && t < 238) {
            // t % 3 varies the volume by up to 0.2 between hits.
            if (t % 8 == 0) filmSound(SoundEvents.GRINDSTONE_USE, 0.5f + (t % 3) * 0.1f, 0.7f);
            if (t % 5 == 0) FxManager.shake(0.8f, target);
        }

        // The capsule drops.
        if (t == 250) filmSound(AstralSounds.DARK_MATTER_DROP, 1f, 1f);

        if (t == 288) filmSound(SoundEvents.AMETHYST_BLOCK_CHIME, 0.5f, 1f);

        // The hole opens.
        if (t == 300) {
            FxManager.flash(0.30f, 0x2A0A3A, null);
            filmSound(SoundEvents.WARDEN_SONIC_CHARGE, 0.3f, 1f);
        }
        if (t == 340) {
            filmSound(AstralSounds.DARK_MATTER_COLLAPSE, 1f, 1f);
            filmSound(SoundEvents.WARDEN_EMERGE, 0.4f, 0.8f);
        }

        // Build-up to impact: growing shake and breaking stone.
        if (t > 340 && t < impact) {
            if (t % 4 == 0) FxManager.shake(1.0f + (t - 340) / 40f, target);
            if (t % 10 == 0) filmSound(SoundEvents.STONE_BREAK, 0.3f + (t % 3) * 0.1f, 0.6f);
        }

        // The shot is filmed 6 ticks ahead of impact.
        if (t == impact - 6) filmShot();
        if (t == impact) {
            FxManager.flash(0.60f, 0x3A1060, target);
            FxManager.shake(10f, target);
            filmSound(SoundEvents.WARDEN_SONIC_BOOM, 0.3f, 1f);
            filmSound(AstralSounds.HEAVY_BLAST, 0.3f, 0.8f);
        }

        // The ground being swallowed.
        if (t > impact && t < 760) {
            if (t % 4 == 0) FxManager.shake(1.6f + 1.2f * (float) Math.sin(t * 0.05), target);
            if (t % 9 == 0) filmSound(SoundEvents.STONE_BREAK, 0.2f + (t % 3) * 0.1f, 0.7f);
            if (t % 40 == 0) filmSound(SoundEvents.WARDEN_HEARTBEAT, 0.3f, 1f);
            if (t % 60 == 30) filmSound(SoundEvents.PORTAL_AMBIENT, 0.4f, 0.8f);
        }

        // Collapse of the hole.
        if (t == 746) filmSound(SoundEvents.BEACON_DEACTIVATE, 0.3f, 1f);
        if (t == 760) {
            FxManager.flash(1.0f, 0xF2E8FF, target);
            FxManager.shake(22f, target);
            filmSound(SoundEvents.GENERIC_EXPLODE.value(), 0.3f, 1f);
            filmSound(AstralSounds.HEAVY_BLAST, 0.35f, 1f);
            filmSound(SoundEvents.WARDEN_SONIC_BOOM, 0.5f, 1f);
        }
        if (t > 760 && t < 800 && t % 4 == 0) FxManager.shake(2.5f, target);
        if (t == 800) filmSound(SoundEvents.BEACON_DEACTIVATE, 0.4f, 1f);
    }

    @Override
    public String caption(float t) {
        if (t < 138) return "caption.astralordnance.arriving";
        if (t < 250) return "caption.astralordnance.cutting";
        if (t < 340) return "caption.astralordnance.silence";
        // Between 340 and 760 the caption reads collapse before impact and impact after it. From
        // 760 to 800 it reads collapse again.
        if (t < 760) return t < impact ? "caption.astralordnance.collapse" : "caption.astralordnance.impact";
        return t < 800 ? "caption.astralordnance.collapse" : "caption.astralordnance.gone";
    }

    @Override
    public CameraShot camera(float t) {
        // No shot is returned before tick 10.
        if (t < 10) return null;
        // Camera positions are kept above the ground with clearOfGround.
        float blend = filmBlend(t, 10, 14, 15);
        Vec3 g = ground();
        Vec3 ship = shipPos(t);

        // Arrival: low, looking up at the incoming ship.
        if (t < 76) {
            Vec3 c = clearOfGround(
                target.add(dh.scale(-130)).add(side.scale(40)).add(0, 8, 0), 6);
            return CameraShot.look(c, Sky.lerp(target.add(0, 80, 0), ship, 0.85), blend);
        }

        BoxModel.Placement at = shipAt(t);
        Vec3 winch = model.anchor("winch", at, BoxModel.Pose.REST);
        Vec3 hook = hookPos(t, winch);

        // Chain lowering: from the side, framing hook and winch.
        if (t < 146) {
            Vec3 c = clearOfGround(
                target.add(side.scale(190)).add(dh.scale(-70)).add(0, 70, 0), 6);
            return CameraShot.look(c, Sky.lerp(hook, winch, 0.40), blend);
        }

        // Drilling: pushes in toward the bore.
        if (t < 238) {
            float push = smooth(ramp(t, 146, 238));
            Vec3 c = clearOfGround(
                target.add(dh.scale(-(62 - 18 * push))).add(side.scale(26)).add(0, 12, 0), 4);
            return CameraShot.look(c, g.add(0, 14 - 6 * push, 0), blend);
        }

        Vec3 tip = model.anchor("tip",
            new BoxModel.Placement(hook, dh, Draw.UP, 5.0), pose(t));
        Vec3 cap = dropPos(t, tip);

        if (t < 254) {
            // Close on the capsule as it leaves the drill.
            Vec3 c = cap.add(dh.scale(-6)).add(side.scale(3)).add(0, -1.2, 0);
            return CameraShot.look(c, cap.add(0, 0.8, 0), blend);
        }
        if (t < 294) {
            // Follow the capsule while it is above ground, then look down the shaft.
            Vec3 c = cap.y > g.y + 8 ? cap.add(side.scale(6)).add(dh.scale(-4)).add(0, 3, 0)
                : g.add(side.scale(4)).add(dh.scale(-3)).add(0, 8, 0);
            return CameraShot.look(c, cap.y > g.y + 8 ? cap : g.add(0, -10, 0), blend);
        }

        // The hole opens: pull back from the shaft.
        if (t < 340) {
            float out = smooth(ramp(t, 294, 340));
            Vec3 c = clearOfGround(target.add(dh.scale(-(40 + 70 * out) * ps))
                .add(side.scale((20 + 20 * out) * ps)).add(0, (10 + 22 * out) * ps, 0), 4);
            return CameraShot.look(c, g.add(0, 2, 0), blend);
        }

        // Build-up to impact: further out and higher.
        if (t < impact + 4) {
            float out = smooth(ramp(t, 340, impact));
            Vec3 c = clearOfGround(target.add(dh.scale(-(80 + 50 * out) * ps))
                .add(side.scale(-30 * ps)).add(0, (34 + 16 * out) * ps, 0), 6);
            return CameraShot.look(c, g.add(0, -4, 0), blend);
        }

        Vec3 hole = holePos(t);

        // After impact: wide view pulling back.
        if (t < impact + 120) {
            float k = smooth(ramp(t, impact, impact + 120));
            Vec3 c = clearOfGround(target.add(dh.scale(-(170 + 50 * k) * ps))
                .add(side.scale(60 * ps)).add(0, (55 + 45 * k) * ps, 0), 8);
            return CameraShot.look(c, Sky.lerp(g, hole, 0.45), blend);
        }

        // Slow orbit around the hole.
        if (t < impact + 240) {
            double ang = (t - impact - 120) * 0.007;
            Vec3 off = dh.scale(-Math.cos(ang)).add(side.scale(Math.sin(ang)));
            Vec3 c = clearOfGround(target.add(off.scale(175 * ps)).add(0, 105 * ps, 0), 8);
            return CameraShot.look(c, Sky.lerp(g, hole, 0.6), blend);
        }

        // Low at the funnel's edge, looking at the hole.
        if (t < impact + 300) {
            Vec3 c = clearOfGround(target.add(dh.scale(-funnel * 1.08))
                .add(side.scale(-funnel * 0.25)).add(0, 26 * ps, 0), 6);
            return CameraShot.look(c, hole, blend);
        }

        // Rising high above the hole.
        if (t < 764) {
            float k = smooth(ramp(t, impact + 300, 760));
            Vec3 c = clearOfGround(target.add(dh.scale(-(130 - 30 * k) * ps))
                .add(0, (190 + 50 * k) * ps, 0), 8);
            return CameraShot.look(c, hole, blend);
        }

        // Collapse: pulling back from the crater.
        if (t < 800) {
            float k = smooth(ramp(t, 760, 800));
            Vec3 c = clearOfGround(target.add(dh.scale(-(220 + 60 * k) * ps))
                .add(side.scale(90 * ps)).add(0, (110 + 50 * k) * ps, 0), 8);
            return CameraShot.look(c, g.add(0, -20, 0), blend);
        }
        // Aftermath: the crater with the departing ship.
        Vec3 c = clearOfGround(target.add(dh.scale(-260 * ps))
            .add(side.scale(-120 * ps)).add(0, 200 * ps, 0), 8);
        return CameraShot.look(c, Sky.lerp(g.add(0, -10, 0), ship, 0.18), blend);
    }

    @Override
    public void render(Draw d, float t) {
        // inFall lasts 60 ticks past the collapse at 760.
        boolean inFall = t >= impact && t < 820;
        // Reduce detail during the heaviest phases.
        if (inFall) Quality.heavy(0.60, 0.55);
        else if (t >= 340) Quality.heavy(0.80, 0.60);
        // The finally restores full quality even when drawing throws, so the reduced settings
        // never carry over to other rendering.
        try {
            draw(d, t);
        } finally {
            Quality.light();
        }
    }

    private void draw(Draw d, float t) {
        float on = arrive(t) * (1 - smooth(ramp(t, type.endTick - 20, type.endTick)));
        // The early exit only applies after tick 10, so the opening frames still draw while the
        // ship is far off.
        if (on < 0.005f && t > 10) return;
        Vec3 g = ground();
        BoxModel.Placement at = shipAt(t);
        BoxModel.Pose pose = pose(t);
        Vec3 winch = model.anchor("winch", at, BoxModel.Pose.REST);
        Vec3 hook = hookPos(t, winch);
        Vec3 tip = model.anchor("tip", new BoxModel.Placement(hook, dh, Draw.UP, 5.0), pose);

        // ---- sky darkening ----
        Vec3 hole = holePos(t);
        double hr = holeR(t);
        // boom ramps up from 20 ticks before impact to 60 ticks after it, and falls away between
        // 760 and 840.
        float boom = smooth(ramp(t, impact - 20, impact + 60)) * (1 - smooth(ramp(t, 760, 840)));
        float dark = 0.25f * on + 0.12f * (hr > 0 ? 1 : 0) + 0.38f * boom;
        // The darkening is capped at 0.75 and fades out over the last 60 ticks.
        Toon.sky(d, 0x0A0612, Math.min(0.75f, dark * (1 - smooth(ramp(t, type.endTick - 60, type.endTick)))));
        if (boom > 0.01f) Toon.sky(d, 0x2A0A3A, 0.18f * boom);

        // ---- ship and drill models ----
        model.renderPart(d, "ship", at, light, BoxModel.Pose.REST);
        // The drill is drawn until tick 340 even when raised, and after that only while lowered.
        if (lowered(t) > 0.02f || t < 340) model.renderPart(d, "drill", new BoxModel.Placement(hook, dh, Draw.UP, 5.0), light, pose);

        d.begin(Draw.Mode.SOLID, true);
        renderChain(d, winch, hook);
        renderCapsule(d, t, tip);
        renderDebris(d, t, g);
        renderTear(d, t, g, hole);
        renderStreams(d, t, g, hole);
        // The dark core of the hole.
        if (hr > 0.05) d.sphere(hole, hr, VOID, 1f);
        d.end();

        d.begin(Draw.Mode.ALPHA, true);
        renderFunnel(d, t, g, hole, hr);
        renderLensDark(d, t, hole, hr);
        d.end();

        d.begin(Draw.Mode.ADD, true);
        renderShipLights(d, t, at, on);
        renderDrill(d, t, g, tip);
        renderDrop(d, t, tip);
        renderVeins(d, t, g);
        renderShaftLight(d, t, g, hole, hr);
        renderHole(d, t, hole, hr);
        renderSkyBend(d, t, g, hole, hr);
        renderCollapse(d, t, g, hole);
        d.end();
    }

    /** The chain from winch to hook, one link per {@code 2*power} of length. */
    private void renderChain(Draw d, Vec3 winch, Vec3 hook) {
        Vec3 axis = hook.subtract(winch);
        double len = axis.length();
        // Below one block there is nothing to draw, and the division below needs a length well
        // above zero.
        if (len < 1) return;
        Vec3 f = axis.scale(1 / len);
        Vec3[] b = Draw.basis(f);
        double link = 2.0 * power;
        // n is rounded up, so the link spacing len / n never exceeds link. Each box spans 1.1
        // links, so neighbours always overlap. Example: len 31 at power 1 gives 16 links about
        // 1.94 apart.
        int n = (int) Math.ceil(len / link);
        Vec3 half = f.scale(link * 0.55);
        for (int i = 0; i < n; i++) {
            // Alternate the link's orientation so the links interlock.
            Vec3 c = winch.add(f.scale(len * (i + 0.5) / n));
            Vec3 w = (i % 2 == 0 ? b[0] : b[1]).scale(0.55 * power);
            Vec3 hgt = (i % 2 == 0 ? b[1] : b[0]).scale(0.18 * power);
            d.box(c, half, w, hgt, CHAIN, light);
        }
    }

    // ---- The capsule ----

    /** The capsule: two end caps joined by four rods, at its current drop position. */
    private void renderCapsule(Draw d, float t, Vec3 tip) {
        // The capsule is only drawn between ticks 234 and 288, while renderDrop keeps its glow for
        // 14 ticks longer.
        if (t < 234 || t > 288) return;
        Vec3 c = dropPos(t, tip);
        double r = 0.5 * power;
        d.box(c.add(0, r * 1.6, 0), new Vec3(r * 0.7, 0, 0), new Vec3(0, r * 0.35, 0), new Vec3(0, 0, r * 0.7), CAPSULE, light);
        d.box(c.add(0, -r * 1.6, 0), new Vec3(r * 0.7, 0, 0), new Vec3(0, r * 0.35, 0), new Vec3(0, 0, r * 0.7), CAPSULE, light);
        for (int k = 0; k < 4; k++) {
            // Rods sit at the four 45-degree corners, and their 1.4 r half-height spans the gap
            // between the caps at ±1.6 r.
            double a = k * Math.PI / 2 + Math.PI / 4;
            Vec3 rd = new Vec3(Math.cos(a) * r * 0.7, 0, Math.sin(a) * r * 0.7);
            d.box(c.add(rd), new Vec3(r * 0.08, 0, 0), new Vec3(0, r * 1.4, 0), new Vec3(0, 0, r * 0.08), CAPSULE, light);
        }
    }

    // ---- Debris and the torn ground ----

    /** Blocks thrown up by the drill while it bores. */
    private void renderDebris(Draw d, float t, Vec3 g) {
        float k = drilling(t);
        if (k < 0.02f) return;
        int n = Quality.count(28);
        for (int i = 0; i < n; i++) {
            double s1 = frac(i * 0.6180339 + 0.13), s2 = frac(i * 0.3819 + 0.71);
            float life = 22 + (float) (s1 * 14);
            // Each piece loops with its own lifetime of 22 to 36 ticks, and the s2 offset puts the
            // pieces out of step.
            float age = (t + (float) (s2 * life)) % life;
            double ang = s1 * Math.PI * 2 + i;
            double spd = (0.25 + 0.35 * s2) * power;
            Vec3 v = new Vec3(Math.cos(ang) * spd, 0.9 * power * (0.6 + s1), Math.sin(ang) * spd);
            // Ballistic arc: launch velocity times age, minus a gravity term that scales with
            // power.
            Vec3 p = g.add(v.scale(age)).add(0, -0.045 * age * age * power, 0);
            if (p.y < g.y) continue;
            double sz = (0.25 + 0.30 * s2) * power * k;
            Vec3 n2 = new Vec3(Math.cos(age * 0.4 + i), Math.sin(age * 0.3), 0.5).normalize();
            Vec3[] b = Draw.basis(n2);
            BlockDebris.cube(earth(), i, p, b[0].scale(sz), b[1].scale(sz), n2.scale(sz), light);
        }
    }

    /** Places one ground slab at radius r and angle ang at time t: it first sags in place, then
     *  spirals inward and down into the hole. Sets slabPos, slabUp, slabIn and slabK; returns
     *  false when the slab is not visible. */
    private boolean slab(float t, Vec3 g, Vec3 hole, double r, double ang, double s2) {
        // Inner ground tears first. bornAt runs from impact at the centre to impact + 300 at the
        // rim, plus up to 18 ticks of per-slab jitter.
        float bornAt = tearAt(r) + (float) (s2 * 18);
        // The sag starts 340 ticks in at the centre and up to 40 ticks later at the rim. It
        // reaches full strength when the slab tears loose.
        float yield = smooth(ramp(t, 340 + (float) (r / funnel) * 40, bornAt));
        if (yield < 0.01f) return false;
        float life = (70 + (float) (s2 * 40)) * (float) Math.sqrt(r / funnel + 0.2);
        double yq = (t - bornAt) / life;
        if (yq >= 1) return false;
        double rr = r, a = ang, y, tilt;
        if (yq < 0) {
            // Still in place: sinking and tilting as it loosens.
            if (yield < 0.05f) return false;
            rr = r; y = g.y - 0.45 * power - yield * (0.6 + 2.5 * (1 - r / funnel)) * power;
            tilt = yield * 0.35;
            slabK = 1;
        } else {
            // Torn loose: spirals inward, hops up briefly, then falls toward the hole while tumbling
            // and shrinking.
            double e = yq * yq;
            // The radius shrinks toward the hole but never below 0.6 of the 13 * power scale holeR
            // uses, so slabs gather round the hole instead of passing through its centre.
            rr = Math.max(13 * power * 0.6, r * Math.pow(1 - yq, 1.35));
            // The spin gets faster for small r, and max(8, r) keeps the term finite near the
            // centre.
            a = ang + 1.1 * yq + 2.4 * e * Math.sqrt(funnel / Math.max(8, r));
            // The half-sine hop lasts only while yq < 0.35 and peaks at yq = 0.175 with a height
            // of 7 * ps. The fall term reaches hole.y exactly at yq = 1.
            y = g.y + (7.0 * ps) * Math.sin(Math.PI * Math.min(1, yq / 0.35)) * (yq < 0.35 ? 1 : 0)
                - (g.y - hole.y) * Math.pow(yq, 1.6);
            tilt = 0.35 + yq * 4.0 + s2 * yq * 6;
            slabK = 1 - 0.55 * e;
        }
        double ca = Math.cos(a), sa = Math.sin(a);
        slabPos = new Vec3(g.x + ca * rr, y, g.z + sa * rr);
        // Tilt the slab outward about its tangent.
        Vec3 out = new Vec3(ca, 0, sa);
        double ct = Math.cos(tilt), st = Math.sin(tilt);
        // slabUp and slabIn are the up and outward axes rotated toward each other by tilt, so they
        // stay a unit pair.
        slabUp = Draw.UP.scale(ct).add(out.scale(st));
        slabIn = out.scale(ct).subtract(Draw.UP.scale(st));
        return true;
    }

    // Slab state computed by slab() and read by renderTear.
    private Vec3 slabPos, slabUp, slabIn;
    private double slabK;

    /** The ground torn up in rings around the hole, slab by slab, with the odd tree on top. */
    private void renderTear(Draw d, float t, Vec3 g, Vec3 hole) {
        if (t < 340 || t > 760) return;
        double span = 7.0f * power;
        int ring = 0;
        int piece = 0;
        // Rings lie 7 * power apart, from 5 * power out to the funnel radius. Each has about one
        // slab per 9 * power of circumference and never fewer than 6.
        for (double r = 5.0f * power; r <= funnel; r += span, ring++) {
            int n = Math.max(6, (int) Math.round(2 * Math.PI * r / (9.0f * power)));
            // Skip rings that have not started to sag yet or whose slabs are all gone.
            if (t < 340 + (float) (r / funnel) * 40) { piece += n; continue; }
            if (t > tearAt(r) + 18 + 110 * Math.sqrt(r / funnel + 0.2)) { piece += n; continue; }
            double slatLen = 2 * Math.PI * r / n * 0.46;
            for (int q = 0; q < n; q++, piece++) {
                if (!Quality.keep(piece)) continue;
                double s2 = hash(ring, q);
                double ang = (q + 0.5 + (ring % 2) * 0.5) / n * Math.PI * 2; // ring stagger
                // slab() writes slabPos, slabUp, slabIn and slabK, which the lines below read.
                // Nothing may call it again before their last use.
                if (!slab(t, g, hole, r, ang, s2)) continue;
                Vec3 tan = new Vec3(-Math.sin(ang), 0, Math.cos(ang));
                double s = slabK * power;
                Vec3 base = slabPos.add(0, -1.1 * s, 0);
                BlockDebris.Palette pal = earth();
                // About 30% of slabs use the underground look and the rest the surface look.
                BlockDebris.slab(s2 < 0.3 ? pal.under(piece) : pal.surface(piece),
                    base.add(slabUp.scale(0.20 * s)), tan.scale(slatLen * slabK), slabUp.scale(1.3 * s),
                    slabIn.scale(span * 0.42 * slabK), 2.5 * power, light);

                // A few slabs beyond the inner rings carry a tree.
                if (s2 > 0.9 && ring > 1) {
                    Vec3 foot = base.add(slabUp.scale(1.5 * s));
                    BlockDebris.slab(pal.log(piece), foot.add(slabUp.scale(3.0 * s)),
                        tan.scale(0.5 * s), slabUp.scale(3.0 * s), slabIn.scale(0.5 * s), 1.5 * power, light);
                    BlockDebris.slab(pal.leaves(piece), foot.add(slabUp.scale(6.5 * s)),
                        tan.scale(2.2 * s), slabUp.scale(1.8 * s), slabIn.scale(2.2 * s), 2f * power, light);
                }
            }
        }
    }

    /** Streams of blocks and small trees spiralling from inside the torn front down into the hole. */
    private void renderStreams(Draw d, float t, Vec3 g, Vec3 hole) {
        if (t < impact || t > 760) return;
        double rim = front(t);
        if (rim < 8) return;
        // Blocks grow in over 30 ticks after impact and vanish between 740 and 760.
        float seal = smooth(ramp(t, impact, impact + 30)) * (1 - smooth(ramp(t, 740, 760)));
        int n = Quality.count(280);
        BlockDebris.Palette pal = earth();
        for (int i = 0; i < n; i++) {
            double s1 = frac(i * 0.6180339 + 0.21), s2 = frac(i * 0.4142135 + 0.63), s3 = frac(i * 0.7320508 + 0.05);
            float life = 60 + (float) (s2 * 70);
            // u runs from 0 to 1 over each particle's lifetime and then restarts, so the stream
            // never runs out.
            double u = (t + s1 * life) % life / life;
            double r0 = rim * (0.35 + 0.7 * s3) + 6 * power;
            // The same floor as in slab(), here half of the 13 * power scale.
            double rr = Math.max(13 * power * 0.5, r0 * Math.pow(1 - u, 1.25));
            double a = s1 * Math.PI * 2 + 1.4 * u + 3.2 * u * u * Math.sqrt(funnel / Math.max(8, r0));
            double y = g.y + (10.0 * ps) * Math.sin(Math.PI * Math.min(1, u / 0.3)) * (u < 0.3 ? 1 : 0)
                + s2 * 16 * ps * (1 - u)
                - (g.y - hole.y) * Math.pow(u, 1.7);
            Vec3 p = new Vec3(g.x + Math.cos(a) * rr, y, g.z + Math.sin(a) * rr);
            double sz = (0.5 + 1.8 * s3 * s3) * power * seal * (1 - 0.6 * u * u);
            if (sz < 0.05) continue;
            Vec3 n2 = new Vec3(Math.cos(t * 0.13 + i), Math.sin(t * 0.11 + i * 0.7), 0.6).normalize();
            Vec3[] b = Draw.basis(n2);
            // Mostly underground blocks, some surface, leaves and mixed blocks, and every 11th a tree.
            int kind = i % 11;
            if (kind == 0) {
                // A small tumbling tree: trunk and leaves.
                Vec3 up = b[0];
                BlockDebris.slab(pal.log(i), p, n2.scale(0.45 * sz), up.scale(4.0 * sz),
                    b[1].scale(0.45 * sz), 0.9 * sz, light);
                BlockDebris.slab(pal.leaves(i), p.add(up.scale(5 * sz)), up.scale(1.6 * sz),
                    b[1].scale(1.8 * sz), n2.scale(1.8 * sz), 1.2 * sz, light);
            } else {
                // Kinds 1 to 6 use the underground look, 7 and 8 the surface, 9 leaves and 10 a
                // mixed pick.
                BlockLook look = kind < 7 ? pal.under(i) : kind < 9 ? pal.surface(i)
                    : kind == 9 ? pal.leaves(i) : pal.pick(i);
                BlockDebris.cube(look, p, b[0].scale(sz), b[1].scale(sz), n2.scale(sz), light);
            }
        }
    }

    /** The funnel surface: while active, a streaked wall curving down to the hole, hot near the
     *  throat; after the collapse, the crater bowl fading out. */
    private void renderFunnel(Draw d, float t, Vec3 g, Vec3 hole, double rh) {
        if (t < impact) return;
        boolean drop = t >= 760;
        double rim = drop ? funnel : front(t);
        if (rim < 6) return;
        double D = depth() + 2;
        // The throat follows the hole at 1.6 times its radius, at least 3. After the collapse it
        // is a fixed 2.
        double rt = drop ? 2 : Math.max(rh * 1.6, 3);
        int an = Quality.segs(64, 18, d.cam, g, rim);
        int rm = Quality.segs(16, 6, d.cam, g, rim);
        // j runs to an inclusive and ang reaches 2π on the last column, so the seam has its own
        // column and the ring closes.
        int cols = an + 1, rows = rm + 1;
        double[] pos = new double[rows * cols * 3];
        float[] col = new float[rows * cols * 4];
        double[] ca = Draw.ringCos(an), sa = Draw.ringSin(an);
        float fade = drop ? 1 - smooth(ramp(t, 780, 910)) : 1;
        if (fade < 0.01f) return;
        float grow = smooth(ramp(t, impact, impact + 25));
        // Rows run from the rim (r = 0) inward to the throat (r = 1).
        for (int i = 0; i < rows; i++) {
            double r = (double) i / rm;
            double rho = rim + (rt - rim) * r;
            double ty = drop ? g.y - D * Math.pow(Math.max(0, 1 - rho / funnel), 1.25)
                : hole.y + (g.y - hole.y) * Math.pow(Math.max(0, (rho - rt) / Math.max(1, rim - rt)), 0.7);
            for (int j = 0; j < cols; j++) {
                int idx = i * cols + j;
                pos[idx * 3] = g.x + ca[j] * rho;
                pos[idx * 3 + 2] = g.z + sa[j] * rho;
                double ang = 2 * Math.PI * j / an;
                pos[idx * 3 + 1] = ty + (drop ? 1.5 : 0.2);
                int cc;
                double aa;
                if (drop) {
                    // The crater after the collapse, lighter near the rim.
                    double turf = Math.max(0, 1 - r / 0.12);
                    cc = Mushroom.mix(0x0E0A12, 0x5A3A7A, turf * 0.8);
                    aa = (0.40 - 0.15 * turf) * fade * fade + 0.30 * turf * fade;
                } else {
                    // Spiral streaks, brightening toward the throat.
                    double streak = 0.5 + 0.5 * Math.sin(5 * ang - 7 * Math.log(rho / rim + 0.05) + t * 0.22);
                    // The fifth power keeps the heat to the inner rows: at r = 0.8 it is only
                    // 0.33.
                    double hot = Math.pow(r, 5);
                    int mid = Mushroom.mix(0x140C10, 0x5A4636, streak * 0.7);
                    cc = Mushroom.mix(mid, DISC_MID, hot * 0.7);
                    aa = (float) (grow * (0.35 + 0.35 * streak) * (0.4 + 0.6 * Math.min(1, r * 4)));
                }
                // Unpacks 0xRRGGBB into 0-to-1 channels, with aa as alpha.
                col[idx * 4] = ((cc >> 16) & 0xFF) / 255f;
                col[idx * 4 + 1] = ((cc >> 8) & 0xFF) / 255f;
                col[idx * 4 + 2] = (cc & 0xFF) / 255f;
                col[idx * 4 + 3] = (float) aa;
            }
        }
        d.grid(pos, col, rows, cols);
    }

    /** A dark ring around the hole, facing the camera. */
    private void renderLensDark(Draw d, float t, Vec3 hole, double rh) {
        if (rh < 0.05) return;
        Vec3 n = d.cam.subtract(hole);
        // With the camera at the hole centre there is no facing direction, so nothing is drawn.
        if (n.lengthSqr() < 1e-4) return;
        n = n.normalize();
        d.disc(hole, n, rh * 1, rh * 5.0, 0, 0.70f, 0f);
    }

    // ---- Ship lights, drill glow and the falling capsule ----

    private void renderShipLights(Draw d, float t, BoxModel.Placement at, float on) {
        float engine = 0.7f + 0.3f * (float) Math.sin(t * 0.3);
        // 5.0 matches the scale the hull is placed at in shipAt.
        double ps2 = 5.0;
        for (int i = 0; i < 3; i++) {
            Vec3 e = model.anchor("eng_" + i, at, BoxModel.Pose.REST);
            d.glow(e, 2.6 * ps2, HOT, 0.55f * on * engine);
        }
        d.glow(model.anchor("eye", at, BoxModel.Pose.REST), 1.6 * ps2, CRIMSON, 0.90f * on);
        d.glow(model.anchor("winch", at, BoxModel.Pose.REST), 2.2 * ps2, CRIMSON, 0.50f * on * engine);
        // Broad faint glow around the hull.
        d.glow(at.point(new Vec3(0, 0, 0)), 40 * ps2, DEEP, 0.12f * on);
    }

    private void renderDrill(Draw d, float t, Vec3 g, Vec3 tip) {
        float cut = drilling(t);
        float warm = smooth(ramp(t, 118, 138)) * (1 - smooth(ramp(t, 238, 250)));
        // The bit warms up before drilling.
        if (warm > 0.01f) d.glow(tip, 2.5 * power, EMBER, 0.8f * warm);

        // The bore mouth on the ground; it turns violet once drilling ends.
        float start = smooth(ramp(t, 138, 168)) * (1 - smooth(ramp(t, impact - 10, impact)));
        double rr = 2.5 * power;
        if (start > 0.01f) {
            boolean still = t > 238;
            d.disc(g.add(0, 0.3, 0), Draw.UP, rr * 0.7, rr * 2.4, still ? VIOLET : HOT,
                (still ? 0.45f : 0.8f) * start, 0f);
            d.disc(g.add(0, 0.28, 0), Draw.UP, 0, rr * 0.8, 0x1A0404, 0.9f * start, 0.9f * start);
        }
        if (cut < 0.01f) return;

        // The cutting beam and glowing shaft, reaching deeper over time.
        float flick = 0.8f + 0.2f * (float) Math.sin(t * 1.7);
        // The shaft reaches full depth at tick 228, before drilling fades out between 232 and 238.
        double d1 = depth() * ramp(t, 138, 228);
        Vec3 bottom = g.add(0, -d1, 0);
        d.beam(tip, bottom, 0.7 * power, PALE, cut * flick);
        d.tube(tip, bottom, 1.6 * power, 1.9 * power, 12, HOT, 0.35f * cut, 0.35f * cut);
        d.glow(g.add(0, 0.6, 0), 9.0f * power * flick, HOT, 0.6f * cut);
        d.glow(g.add(0, 0.6, 0), 4.0f * power, PALE, 0.8f * cut);

        // Sparks thrown out of the bore.
        int n = Quality.count(48);
        for (int i = 0; i < n; i++) {
            double s1 = frac(i * 0.7548776 + 0.2), s2 = frac(i * 0.5698403 + 0.9);
            float life = 10 + (float) (s2 * 10);
            float age = (t + (float) (s1 * life)) % life;
            double ang = s1 * Math.PI * 2 + i * 1.3;
            double spd = (0.5 + 0.7 * s2) * power;
            Vec3 v = new Vec3(Math.cos(ang) * spd, (0.6 + s1 * 0.8) * power, Math.sin(ang) * spd);
            Vec3 p = g.add(v.scale(age)).add(0, -0.06 * age * age * power, 0);
            // q trails p by 1.2 ticks of travel, giving each spark a streak.
            Vec3 q = p.subtract(v.scale(1.2));
            if (p.y < g.y) continue;
            float a = cut * (1 - age / life);
            d.tube(q, p, 0.12 * power, 0.12 * power, 4, (i % 3 == 0 ? HOT : 0xFFE0A0), a, a);
        }
    }

    /** The capsule's pulsing glow, orbiting sparks, and a trail while it falls. */
    private void renderDrop(Draw d, float t, Vec3 tip) {
        if (t < 234 || t > 302) return;
        // A linear fade between 288 and 302, after the capsule model is gone.
        float k = smooth(ramp(t, 234, 246)) * (1 - ramp(t, 288, 302));
        Vec3 c = dropPos(t, tip);
        float blink = 0.65f + 0.35f * (float) Math.sin(t * 0.55);
        d.glow(c, 0.75 * power, 0xFF8070, k);
        d.glow(c, 2.0 * power * (0.8 + 0.4 * blink), CRIMSON, 0.9f * k * blink);
        d.glow(c, 4.5 * power, DEEP, 0.40f * k);
        for (int e = 0; e < 5; e++) {
            double a = t * 0.35 + e * Math.PI * 2 / 5;
            double r2 = (0.7 + 0.25 * Math.sin(t * 0.2 + e)) * power;
            Vec3 p = c.add(Math.cos(a) * r2, Math.sin(a * 1.6 + e) * 0.5 * power, Math.sin(a) * r2);
            d.glow(p, 0.35 * power, (e % 2 == 0 ? HOT : CRIMSON), 0.7f * k);
        }
        if (t > 252 && t < 288) Sky.trail(d, c, Draw.UP, 0.4 * power, 6f * power, CRIMSON, 0.6f * k);
    }

    // ---- Glowing crack veins ----

    /** Glowing cracks growing out across the ground, hidden inside the torn front and fading
     *  after impact. Each segment is a bright band with a wider dim band beneath. */
    private void renderVeins(Draw d, float t, Vec3 g) {
        float grow = smooth(ramp(t, 310, impact));
        if (grow < 0.01f) return;
        float live = 1 - smooth(ramp(t, impact + 40, impact + 160));
        if (live < 0.01f) return;
        // Brief flare at impact.
        float blast = 1 + 1.2f * (1 - ramp(t, impact, impact + 25)) * (t >= impact ? 1 : 0);
        double floor = g.y + 0.35;
        double rim = front(t);
        for (int v = 0; v < VEINS * 2; v++) {
            if (!Quality.keep(v)) continue;
            boolean branch = v >= VEINS;
            // Reach counts segments: a main goes from 0 to 13 as grow goes to 1. A fork grows 1.4
            // times faster but starts vb[v] segments later. Example: grow 0.5 gives a main 6.5
            // segments, six full ones and half of the seventh.
            double reach = grow * (VEIN_PTS - 1) * (branch ? 1.4 : 1) - (branch ? vb[v] : 0);
            if (reach <= 0) continue;
            double w = (branch ? 0.6 : 1.0) * power;
            for (int s = 0; s < VEIN_PTS - 1 && s < reach; s++) {
                // The last segment is drawn partially as the crack grows.
                double u = Math.min(1, reach - s);
                double x0 = vx[v][s], z0 = vz[v][s];
                // A segment whose start lies inside the torn front is dropped, because that ground
                // is gone.
                if (x0 * x0 + z0 * z0 < rim * rim) continue;
                double x1 = x0 + (vx[v][s + 1] - x0) * u;
                double z1 = z0 + (vz[v][s + 1] - z0) * u;
                double dx = x1 - x0, dz = z1 - z0, l = Math.sqrt(dx * dx + dz * dz);
                if (l < 1e-3) continue;
                double px = -dz / l, pz = dx / l;
                // Width tapers along the crack, to about half at the last segment.
                double wl = w * (1 - 0.6 * s / VEIN_PTS);
                float a = (0.55f + 0.45f * (float) Math.sin(t * 0.45 - s * 0.8 + v)) * live
                    * Math.min(2.2f, blast);
                int col = (s < 3) ? LILAC : VIOLET;
                Vec3 ap0 = new Vec3(g.x + x0 + px * wl, floor, g.z + z0 + pz * wl);
                Vec3 am0 = new Vec3(g.x + x0 - px * wl, floor, g.z + z0 - pz * wl);
                Vec3 ap1 = new Vec3(g.x + x1 + px * wl, floor, g.z + z1 + pz * wl);
                Vec3 am1 = new Vec3(g.x + x1 - px * wl, floor, g.z + z1 - pz * wl);
                d.quad(ap0, ap1, am1, am0, col, a, a, a, a);
                double we = wl * 4.0;
                Vec3 bp0 = new Vec3(g.x + x0 + px * we, floor - 0.02, g.z + z0 + pz * we);
                Vec3 bm0 = new Vec3(g.x + x0 - px * we, floor - 0.02, g.z + z0 - pz * we);
                Vec3 bp1 = new Vec3(g.x + x1 + px * we, floor - 0.02, g.z + z1 + pz * we);
                Vec3 bm1 = new Vec3(g.x + x1 - px * we, floor - 0.02, g.z + z1 - pz * we);
                d.quad(bp0, bp1, bm1, bm0, 0x3A1060, 0.35f * a, 0.35f * a, 0.35f * a, 0.35f * a);
            }
        }
    }

    // ---- The shaft light ----

    /** Light from the shaft between the hole opening and impact: a glowing column down to the
     *  hole, a beam upward, a glow at the mouth and rings pulsing inward over the ground. */
    private void renderShaftLight(Draw d, float t, Vec3 g, Vec3 hole, double rh) {
        float k = smooth(ramp(t, 300, 320)) * (1 - smooth(ramp(t, impact, impact + 40)));
        if (k < 0.01f) return;
        float beat = 0.75f + 0.25f * (float) Math.sin(t * 0.4);
        double hr = 2.5 * power;

        d.tube(hole, g, hr * 0.6, hr * 0.9, 12, VIOLET, 0.5f * k, 0.25f * k);
        d.tube(g, g.add(0, 40.0 * ps * k, 0), hr * 0.9, hr * 2.5, 12, VIOLET, 0.35f * k * beat, 0f);

        d.glow(g.add(0, 0.8, 0), 7f * power, LILAC, 0.60f * k * beat);

        for (int e = 0; e < 3; e++) {
            // f falls from 1 to 0 over about 37 ticks, so each ring shrinks inward while its alpha
            // (1 - f) rises. The three rings are a third of a cycle apart.
            float f = 1.0f - (0.9f * t + e * 11) % 33 / 33f;
            double r2 = funnel * (0.08 + 0.55 * f);
            d.disc(g.add(0, 0.5, 0), Draw.UP, r2 * 0.95, r2, VIOLET, 0.30f * k * (1 - f), 0.30f * k * (1 - f));
        }
    }

    // ---- The hole: layered rings, tilted accretion disc and expanding rings ----

    private void renderHole(Draw d, float t, Vec3 hole, double rh) {
        if (rh < 0.05) return;
        Vec3 n = d.cam.subtract(hole);
        if (n.lengthSqr() < 1e-4) return;
        n = n.normalize();
        float flick = 0.85f + 0.15f * (float) Math.sin(t * 0.7);
        // Camera-facing rings around the hole, from a bright edge outward to a faint band.
        d.disc(hole, n, rh * 1.0, rh * 1.10, 0xFFFFFF, 0.95f * flick, 0.60f);
        d.disc(hole, n, rh * 1.10, rh * 1.55, DISC_HOT, 0.60f * flick, 0f);
        d.disc(hole, n, rh * 1.25, rh * 2.30, DISC_MID, 0.40f, 0f);
        d.disc(hole, n, rh * 2.0, rh * 3.2, CRIMSON, 0.18f, 0f);
        // A slightly tilted accretion disc with rotating spiral arms.
        Vec3 tilt = new Vec3(0.12, 1, 0.08).normalize();
        Vec3[] bb = Draw.basis(tilt);
        int an = Quality.segs(64, 20, d.cam, hole, rh * 5);
        int rm = Quality.segs(12, 5, d.cam, hole, rh * 5);
        int cols = an + 1, rows = rm + 1;
        double[] pos = new double[rows * cols * 3];
        float[] col = new float[rows * cols * 4];
        double[] ca = Draw.ringCos(an), sa = Draw.ringSin(an);
        for (int i = 0; i < rows; i++) {
            // The disc spans 1.25 to 5.45 hole radii.
            double r = (double) i / rm, rho = rh * (1.25 + 4.2 * r);
            int c = (r < 0.25) ? Mushroom.mix(DISC_HOT, DISC_MID, r / 0.25)
                : Mushroom.mix(DISC_MID, CRIMSON, (r - 0.25) / 0.75);
            for (int j = 0; j < cols; j++) {
                int idx = i * cols + j;
                double bx = bb[0].x * ca[j] + bb[1].x * sa[j],
                    by = bb[0].y * ca[j] + bb[1].y * sa[j],
                    bz = bb[0].z * ca[j] + bb[1].z * sa[j];
                pos[idx * 3] = hole.x + bx * rho;
                pos[idx * 3 + 1] = hole.y + by * rho;
                pos[idx * 3 + 2] = hole.z + bz * rho;
                double ang = 2 * Math.PI * j / an;
                // Dividing by sqrt(rho / rh) makes the outer parts of the arms turn slower than
                // the inner ones.
                double arms = 0.5 + 0.5 * Math.sin(3 * ang + 5 * Math.log(rho / rh) - t * 0.35 / Math.sqrt(rho / rh));
                // Alpha falls to 0 at the outer row and ramps up over the first sixth of the
                // radius.
                double a = (0.35 + 0.65 * arms) * Math.pow(1 - r, 1.3) * Math.min(1, r * 6 + 0.2);
                col[idx * 4] = ((c >> 16) & 0xFF) / 255f;
                col[idx * 4 + 1] = ((c >> 8) & 0xFF) / 255f;
                col[idx * 4 + 2] = (c & 0xFF) / 255f;
                col[idx * 4 + 3] = (float) (a * 0.95);
            }
        }
        d.grid(pos, col, rows, cols);
        // Expanding, fading rings.
        for (int e = 0; e < 3; e++) {
            float f = (t + e * 13) % 40 / 40f;
            // Each ring grows from 2.2 to 9.2 hole radii over 40 ticks. The pair of discs below is
            // brightest at rr and fades to both sides.
            double rr = rh * (2.2 + 7.0f * f);
            float a = 0.22f * (1 - f) * flick;
            d.disc(hole, n, rr * 0.97, rr, LILAC, 0f, a);
            d.disc(hole, n, rr, rr * 1.03, LILAC, a, 0f);
        }
    }

    // ---- Faint ribbons from the sky bending down into the hole ----

    private void renderSkyBend(Draw d, float t, Vec3 g, Vec3 hole, double rh) {
        float fade = smooth(ramp(t, impact, impact + 60)) * (1 - smooth(ramp(t, 740, 760)));
        if (fade < 0.01f || rh < 0.05) return;
        int n = Quality.count(10);
        int seg = 14;
        Vec3[] path = new Vec3[seg + 1];
        for (int i = 0; i < n; i++) {
            double s2 = frac(i * 0.6180339 + 0.4);
            double baseAng = i * Math.PI * 2 / n + t * 0.004;
            double r0 = funnel * (1.30 + 0.6 * s2), y0 = g.y + (150 + 90 * s2) * ps;
            for (int s = 0; s <= seg; s++) {
                double u = (double) s / seg;
                double e = u * u;
                // e = u² keeps the ribbon wide for most of its length and draws it in near the
                // hole, ending 1.2 hole radii out.
                double rr = r0 * (1 - e) + rh * 1.2 * e;
                double a = baseAng + 1.6 * e;
                double y = y0 + (hole.y - y0) * Math.pow(u, 0.75);
                path[s] = new Vec3(g.x + Math.cos(a) * rr, y, g.z + Math.sin(a) * rr);
            }
            Toon.ribbon(d, path, (0.30 + 0.4 * s2) * ps, i % 3 == 0 ? LILAC : 0x7A6AA0, 0.07f * fade);
        }
    }

    // ---- Collapse: fireballs, shockwaves, a rising column and a ground ring ----

    private void renderCollapse(Draw d, float t, Vec3 g, Vec3 hole) {
        float t0 = t - 760;
        if (t0 < -14) return;

        // Just before the collapse: a glow that shrinks onto the hole.
        if (t0 < 0) {
            // a goes from 0 to 1 over the 14 ticks before the collapse, shrinking the glow from 78
            // * power to 13 * power. The return keeps the blast parts from drawing early.
            float a = 1 + t0 / 14;
            d.glow(hole, 13 * power * (6 - 5 * a), LILAC, 0.5f * a);
            return;
        }
        fireball(d, hole, t0, 40, funnel * 0.55, LILAC);
        fireball(d, hole, t0 - 2, 30, funnel * 0.30, 0xFFFFFF);
        shockwave(d, g, t0, 70, funnel * 1.9, VIOLET);
        Ruin.shock(d, g, t0 - 4, 80, funnel * 2.4, LILAC);
        // A column shooting up from the hole, fading quickly.
        float col = 0.7f * (1 - ramp(t0, 4, 40));
        if (col > 0.01f) {
            // The column reaches 360 blocks above the ground in 8 ticks.
            d.tube(hole, g.add(0, 360 * ramp(t0, 0, 8), 0), funnel * 0.12, funnel * 0.04, 18, LILAC, col, 0f);
        }
        // A glowing ring on the ground at the funnel's edge.
        float ring = 0.5f * (1 - smooth(ramp(t0, 20, 160)));
        if (ring > 0.01f) d.disc(g.add(0, 0.6, 0), Draw.UP, funnel * 0.90, funnel * 1.04, VIOLET, 0f, ring);
    }

    /**
     * Fractional part in [0, 1), also for negative v.
     */
    private static double frac(double v) { return v - Math.floor(v); }

    /**
     * The result depends only on ring and slab, so each slab keeps its look and tree from frame to
     * frame. Values lie in [0, 1) in steps of 1/65536.
     */
    private static double hash(int a, int b) {
        // a and b widen to long in the multiply, so the products do not overflow int.
        long h = a * 73_428_767L ^ b * 912_931L;
        h = (h ^ (h >>> 13)) * 1_274_126_177L;
        h ^= h >>> 16;
        return (h & 0xFFFF) / 65536.0;
    }
}
