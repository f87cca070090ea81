/*
 * Scripts a jack-in-the-box strike as a fixed timeline in ticks. A jester pops from a box at tick
 * 66, throws cards, lets balloons and wind-up soldiers loose, releases gas and fireworks, and
 * hurls a deck that turns into a card storm. He then raises a fair whose carousel and wheel blow
 * up, and escapes up an airship ladder before the finale at 806 and the HA HA letters. Every
 * position is recomputed from the time t with target, dh, power and the JesterLayouts functions,
 * so the only state kept between frames is the sound budget and the cached ground heights. camera
 * and render each call groundAll before reading those heights, and onTick plays sounds, shakes and
 * flashes on the same exact ticks the drawing code uses.
 */
package com.obbevio.astral.client.fx;

import com.obbevio.astral.AstralSounds;
import com.obbevio.astral.JesterLayouts;
import com.obbevio.astral.Layouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.BoxModel;
import com.obbevio.astral.client.BoxModels;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.Quality;
import com.obbevio.astral.client.StrikeFx;

import java.util.Random;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

/**
 * Every beat is keyed to a literal tick or to a JesterLayouts timing function. The same ticks
 * recur across caption, facing, pose, filmSounds, onTick, camera and render, so moving one beat
 * means updating each of those places together.
 */
public final class JesterFx extends StrikeFx {
    /**
     * Colour ints handed to the Draw and MultiverseFx calls below; the named ones recur across the
     * jester's props and lights.
     */
    private static final int PURPLE = 0x7A2CA8;
    private static final int GREEN = 0x4CC040;
    private static final int VENOM = 0x7CFF5A;
    private static final int GOLD = 0xF2B82E;
    private static final int INK = 0x221A22;
    /**
     * Always indexed modulo its length, so any number of cards, balloons, horses or stars cycles
     * through these eight colours; balloon 11, for example, takes entry 3.
     */
    private static final int[] CONFETTI = {
            0x9A3CD8, 0x5AD048, 0xFF8A1E, 0xFFFFFF,
            0xE0283A, 0xC890FF, 0xB8F07A, 0xFFD23C};
    /**
     * gas picks one entry per puff from its seeded Random, so each puff keeps its colour from
     * frame to frame.
     */
    private static final int[] GAS = {
            0x6CE04A, 0x9CF060, 0x3CB83A, 0xB8F07A, 0x58C850, 0xD8F070};
    /**
     * Colour ramps handed to Mushroom.blocky for the finale cloud, the carousel cloud and the even
     * ring blasts.
     */
    private static final int[] FINALE = {
            0x2A1236, 0x5A1E78, 0x9A3AC0, 0x58C83A, 0xC8F060, 0xF8FFE0};
    private static final int[] FINALE_DUST = {
            0x2E2236, 0x4A3458, 0x6A4A7A, 0x7A6A88, 0x9AB880, 0xD8F0C0};
    /**
     * Returns null for every bone, the same answer pose and boxPose give for bones they don't
     * name. It is used for models drawn in their modelled shape and for reading the ship's hook
     * anchor.
     */
    private static final BoxModel.Pose REST = bone -> null;

    /**
     * Each model is looked up once per effect by key and reused every frame.
     */
    private final BoxModel jester = BoxModels.get("jester");
    private final BoxModel box = BoxModels.get("jester_box");
    private final BoxModel card = BoxModels.get("jester_card");
    private final BoxModel soldier = BoxModels.get("jester_soldier");
    private final BoxModel ship = BoxModels.get("jester_airship");
    private final BoxModel bomb = BoxModels.get("jester_bomb");
    /**
     * balloonsDraw uses entry i % 3 for balloon i, so the sixteen balloons cycle through these
     * three models.
     */
    private final BoxModel[] balloons = {
            BoxModels.get("jester_balloon_r"),
            BoxModels.get("jester_balloon_g"),
            BoxModels.get("jester_balloon_b")};
    /**
     * Fixed frame for the whole show. side comes from dh through Layouts.side, and front is dh
     * reversed, the direction the jester and most camera offsets face.
     */
    private final Vec3 dh, side, front, light;
    /**
     * ks scales the jester through Champ.scale at 10 * power, and boxK scales the box in direct
     * proportion to power.
     */
    private final double ks, boxK, crown;
    /**
     * One cached ground height per card per throw, seven cards each, stored at k * 7 + i; card 5
     * of throw 2 lives at 19.
     */
    private final double[] cardGround = new double[JesterLayouts.CARD_T.length * 7];
    /**
     * One cached ground height per storm card; every storm loop runs over exactly these 48
     * indices.
     */
    private final double[] stormGround = new double[48];
    /**
     * Ground heights under the wheel's base and under the carousel, read by wheel(), carouselBase
     * and the blast code.
     */
    private double wheelGround, caroGround;
    /**
     * Set by the first groundAll so the map is sampled only once; until then every cache above
     * holds Java's default zeros.
     */
    private boolean grounded;
    /**
     * Lasting terrain damage, registered in the constructor and drawn from render every frame.
     */
    private final Havoc havoc;

    /**
     * Builds the fixed frame and the model scales, then registers three lasting hits on the ticks
     * of the carousel blast (610), the wheel's fall (688) and the finale (806). dh must be set
     * first because side and front both derive from it.
     */
    public JesterFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.JESTER, target, dir, seed, power, caster);
        dh = dirH();
        side = Layouts.side(dh);
        front = dh.scale(-1);
        light = keyLight();
        ks = Champ.scale(jester, 10 * power);
        crown = jester.anchorAt("crown").y;
        boxK = 4.654545454545455 * power;
        // Lasting damage at the carousel, the wheel and the finale; the grove keeps clear of
        // the wheel's line and the carousel's footprint.
        havoc = new Havoc(target, power, seed, 940);
        // The wheel's axle is taken at tick 688, the tick of its fall blast, so the damage is
        // placed under the fall rather than under the wheel's starting point.
        var c = JesterLayouts.carousel(target, dh, power);
        var w = JesterLayouts.wheelAxle(target, dh, power, 688);
        // Each hit sits on the sampled terrain under its layout point rather than at the target's
        // height, so the damage follows hills. The seeds are offset per hit so their patterns
        // differ.
        havoc.hit(610, new Vec3(c.x, ground(c.x, c.z, target.y), c.z), 11 * power, 26 * power, 5, seed + 3);
        havoc.hit(688, new Vec3(w.x, ground(w.x, w.z, target.y), w.z),
                12 * power, 28 * power, 6, seed + 4);
        // The finale hit is centred on the target, and the record it returns has its height set to
        // 1.3 afterwards.
        havoc.hit(806, new Vec3(target.x, ground(target.x, target.z, target.y), target.z),
                42 * power, 110 * power, 11, seed + 5).height = 1.3;

        // keepOut returns true in two cases. The first is a point whose offset from the wheel
        // base, projected on dh, is under 18 * power either way, which is a strip through the
        // wheel base. The second is a point within 18 * power of the carousel centre, since 324 is
        // 18 squared. At power 1, a point 10 blocks from the carousel gives 100 < 324 and returns
        // true.
        var wb = JesterLayouts.wheelBase(target, dh, power);
        havoc.keepOut = (x, z) -> {
            var ox = x - wb.x;
            var oz = z - wb.z;
            double along = ox * dh.x + oz * dh.z;
            var cx = x - c.x;
            var cz = z - c.z;
            return Math.abs(along) < 18 * power || cx * cx + cz * cz < 324 * power * power;
        };
        havoc.grove(28, 48 * power, 130 * power, 4, 50 * power, 92 * power);
    }

    /** Caption identifying the phase on screen. */
    @Override
    public String caption(float t) {
        // Thresholds are tested in ascending order and the first match wins, so each bound is the
        // tick where the next caption takes over. The pop caption lasts until ten ticks before the
        // first card throw, the same cut the camera uses.
        if (t < 66) return "caption.astralordnance.jester_music";
        if (t < JesterLayouts.CARD_T[0] - 10) return "caption.astralordnance.jester_pop";
        if (t < 178) return "caption.astralordnance.jester_cards";
        if (t < 228) return "caption.astralordnance.jester_balloons";
        if (t < 324) return "caption.astralordnance.jester_soldiers";
        if (t < 418) return "caption.astralordnance.jester_gas";
        if (t < 528) return "caption.astralordnance.jester_deck";
        if (t < 590) return "caption.astralordnance.jester_fair";
        if (t < 628) return "caption.astralordnance.jester_carousel";
        if (t < 694) return "caption.astralordnance.jester_wheel";
        if (t < 748) return "caption.astralordnance.jester_airship";
        if (t < 772) return "caption.astralordnance.jester_bow";
        if (t < 806) return "caption.astralordnance.jester_escape";
        if (t < 836) return "caption.astralordnance.jester_boom";
        if (t < 880) return "caption.astralordnance.jester_haha";
        return "caption.astralordnance.jester_exit";
    }

    // -- the ground under each piece, sampled once ------------------------------------------

    /** Sample the map under every piece once. */
    private void groundAll() {
        // Runs once. camera and render both call it before reading any cached height, and these
        // caches are never refreshed afterwards, so they keep whatever terrain was loaded on the
        // first call.
        if (grounded) return;
        grounded = true;
        for (int k = 0; k < JesterLayouts.CARD_T.length; k++)
            for (int i = 0; i < 7; i++) {
                // Samples the ground under each card's layout landing point, stored at k * 7 + i
                // to match cardLandAt.
                var l = JesterLayouts.cardLand(target, dh, power, k, i);
                cardGround[k * 7 + i] = ground(l.x, l.z, target.y);
            }
        for (int i = 0; i < 48; i++) {
            var l = JesterLayouts.stormLand(target, power, i);
            stormGround[i] = ground(l.x, l.z, target.y);
        }
        var w = JesterLayouts.wheelBase(target, dh, power);
        var c = JesterLayouts.carousel(target, dh, power);
        wheelGround = ground(w.x, w.z, target.y);
        caroGround = ground(c.x, c.z, target.y);
    }

    /**
     * Unlike the caches, this samples the map on every call; it places soldiers, balloon shocks,
     * fireworks, rockets and ring blasts.
     */
    private Vec3 onGround(Vec3 v) { return new Vec3(v.x, ground(v.x, v.z, target.y), v.z); }

    // -- the box ----------------------------------------------------------------------------

    /** The top of the box lid, where he stands. */
    private Vec3 stage(float t) {
        // Lifts the lid point by 2 * boxK / 16, about 0.58 at power 1, so his feet rest above the
        // lid.
        return JesterLayouts.lid(target, power, t)
                .add(0, 2 * boxK / 16, 0);
    }

    /** Offset of his feet from the lid as the spring pops and settles. */
    private double spring(float t) {
        // Before the pop at 66 he waits 12 * power below the lid. After it, a spring term rises
        // toward 9 * power while oscillating, with its swing faded out over 80 to 96, and a
        // sinking term starting at -12 * power decays away. At t = 66 the first term is zero and
        // the second is exactly -12 * power, so nothing jumps at the pop.
        double p = power;
        if (t < 66) return -10 * p * 1.2;
        double f = t - 66, fade = 1 - smooth(ramp(t, 80, 96));
        double coil = 9 * p * (1 - Math.exp(-f * 0.55))
                * (0.72 + 0.28 * Math.cos(f * 0.5)) * fade;
        return coil - 10 * p * 1.2 * Math.exp(-f * 0.8);
    }

    /** True once he has popped out of the box. */
    private boolean onStage(float t) {
        // Gates drawing of the jester, the spring and his pose-driven parts; before 66 he stays
        // hidden in the box.
        return t >= 66;
    }

    /** He faces front, turning toward each of his targets in turn. */
    private Vec3 facing(float t) {
        // Starts from front's angle and layers turns on it. Each card throw turns him 0.8 of the
        // way toward its aim, and a full spin is added over 324 to 416. The carousel and wheel
        // windows then set the angle afresh from base, so any card or spin turn is dropped inside
        // them. From 772 he faces straight front.
        double base = Math.atan2(front.z, front.x), a = base;
        if (t >= 772) return front;
        for (int k = 0; k < JesterLayouts.CARD_T.length; k++) {
            float w = smooth(ramp(t, JesterLayouts.CARD_T[k] - 12, JesterLayouts.CARD_T[k] - 4))
                    * (1 - smooth(ramp(t, JesterLayouts.CARD_T[k] + 6, JesterLayouts.CARD_T[k] + 14)));
            // Each active throw assigns the angle rather than adding to it, so if two throw
            // windows overlap, the later throw wins.
            if (w > 0)
                a = base + turnTo(base, JesterLayouts.cardAim(dh, k)) * 0.8 * w;
        }
        // Adds a full circle on top of whatever angle the card step left, so the turn ends where
        // it began.
        if (t >= 324 && t < 416)
            a += Math.PI * 2 * smooth(ramp(t, 324, 416));
        float wc = smooth(ramp(t, 586, 596)) * (1 - smooth(ramp(t, 618, 628)));
        if (wc > 0) {
            var c = JesterLayouts.carousel(target, dh, power).subtract(target);
            a = base + turnTo(base, Math.atan2(c.z, c.x)) * 0.6 * wc;
        }
        float ww = smooth(ramp(t, 624, 632)) * (1 - smooth(ramp(t, 692, 704)));
        if (ww > 0) {
            // The axle is held at its 682 position so he keeps looking at where the wheel stopped
            // rolling.
            var c = JesterLayouts.wheelAxle(target, dh, power, Math.min(t, 682)).subtract(target);
            a = base + turnTo(base, Math.atan2(c.z, c.x)) * 0.7 * ww;
        }
        return new Vec3(Math.cos(a), 0, Math.sin(a));
    }

    /**
     * Gives the shortest signed angle between two headings, wrapped by atan2 into -pi to pi. From
     * 3.0 to -3.0 the raw difference is -6.0, which wraps to about 0.28, so he turns the short way
     * round.
     */
    private static double turnTo(double from, double to) {
        double d = to - from;
        return Math.atan2(Math.sin(d), Math.cos(d));
    }

    /** Where the jester is right now — on the lid until 772, then hanging from the ladder. */
    private BoxModel.Placement placement(float t) {
        // Until 772 he stands at stage plus the spring offset, with his changing facing. From 780
        // he hangs so his right hand grips the ladder's bottom rung. In between he hops from
        // stage(772) to the 780 grip point, lifted by sin(f * pi) * 4 * power, which is zero at
        // both ends of f and peaks at 4 * power midway.
        if (t < 772)
            return new BoxModel.Placement(stage(t).add(0, spring(t), 0),
                    facing(t), Draw.UP, ks);
        // The 780 grip point serves as a fixed goal during the hop. hangOrigin calls pose rather
        // than placement, so there is no recursion here.
        var hang = hangOrigin(Math.max(t, 780));
        if (t >= 780) return new BoxModel.Placement(hang, front, Draw.UP, ks);
        float f = smooth(ramp(t, 772, 780));
        var o = Sky.lerp(stage(772), hang, f).add(0, Math.sin(f * Math.PI) * 4 * power, 0);
        return new BoxModel.Placement(o, front, Draw.UP, ks);
    }

    // -- the ladder and his grip ------------------------------------------------------------

    private Vec3 ladderTop(float t) {
        // The ladder hangs from a point 10 * power below the ship's path point and 7 * power to
        // the side.
        return JesterLayouts.ship(target, dh, power, t)
                .subtract(0, 10 * power, 0).add(side.scale(7 * power));
    }

    private double ladderLen(float t) {
        // full reaches from the ladder top at tick 780 down to 13 * power above the lid at 780.
        // Before 780 the ladder pays out from zero to full over 736 to 768; after 780 it reels in
        // toward 5 * power over 780 to 844. Both phases measure against tick 780, so the ship's
        // and the lid's positions at that tick fix the length.
        double full = ladderTop(780).y - (stage(780).y + 10 * power * 1.3);
        if (t < 780) return full * smooth(ramp(t, 736, 768));
        return full + (5 * power - full) * smooth(ramp(t, 780, 844));
    }

    private Vec3 ladderBottom(float t) { return ladderTop(t).subtract(0, ladderLen(t), 0); }

    /** Where his body must be placed so the right hand closes on the bottom rung. */
    private Vec3 hangOrigin(float t) {
        // Places the body at the rung, finds where that pose puts the right hand, and shifts the
        // body by rung minus hand. If the hand first lands 1.2 above and 0.4 right of the rung,
        // the body moves 1.2 down and 0.4 left. This is a single correction step using the same
        // facing and scale.
        var rung = ladderBottom(t);
        var pl = new BoxModel.Placement(rung, front, Draw.UP, ks);
        var hand = jester.anchor("hand_r", pl, pose(t));
        return rung.add(rung.subtract(hand));
    }

    // -- his body ---------------------------------------------------------------------------

    /** The jaw angle while laughing. */
    private static double laugh(float t, double amount) {
        // The jaw opens between 16 and 28, times amount, chattering with |sin| at 0.85 radians per
        // tick.
        return amount * (16 + 12 * Math.abs(Math.sin(t * 0.85)));
    }

    /** Is he laughing right now (for jaw and bells). */
    private boolean laughing(float t) {
        // Each window starts on the tick of a JOKER_LAUGH cue in filmSounds (66, 184, 302, 462,
        // 615, 748, 880). The 615 and 638 windows overlap, so together he laughs from 615 to 698.
        return (t >= 66 && t < 100) || (t >= 184 && t < 218)
                || (t >= 302 && t < 334) || (t >= 462 && t < 492) || (t >= 615 && t < 646)
                || (t >= 638 && t < 698) || (t >= 748 && t < 784) || (t >= 880 && t < 924);
    }

    /** Build the whole-body pose. */
    private BoxModel.Pose pose(float t) {
        // The idle jaw breathes between 0 and 6. The bells swing widest while springing (1.4),
        // less while laughing (0.9) and least otherwise (0.4).
        double jaw = laughing(t) ? laugh(t, 1) : 3 + 3 * Math.sin(t * 0.1);
        double sway = Math.sin(t * 0.21), sway2 = Math.sin(t * 0.21 + 1.3);
        // The springing stance lasts through tick 96, the end of the spring's fade in spring().
        boolean springing = t < 96;
        double bells = springing ? 1.4 : laughing(t) ? 0.9 : 0.4;
        // Default stance, blended toward by each action below.
        var r = new Vec3[16];
        // Slots 0 to 10 hold the bone angles the returned switch reads, in the order of its cases.
        // Each action below writes into these slots, so later blocks layer over earlier ones.
        r[0] = new Vec3(-4, 0, 0);               // body
        r[1] = new Vec3(4 * sway2, 10 * sway, 4 * sway);   // head
        r[2] = new Vec3(14, 0, -10);             // arm_r
        r[3] = new Vec3(20, 0, 0);               // fore_r
        r[4] = new Vec3(8, 0, 12);               // arm_l
        r[5] = new Vec3(26, 0, 0);               // fore_l
        r[6] = r[7] = r[8] = r[9] = Vec3.ZERO;   // legs
        r[10] = new Vec3(-6 * sway2, 0, 0);      // mallet, held lax
        // Replaces the default stance outright instead of blending: arms flung up and legs kicking
        // in opposite phase with k.
        if (springing) {
            var k = Math.sin((t - 66) * 0.5);
            r[0] = new Vec3(6, 0, 0); r[1] = new Vec3(18, 0, 10 * k);
            r[2] = new Vec3(150, 0, -30); r[3] = new Vec3(10, 0, 0);
            r[4] = new Vec3(160, 0, 40); r[5] = new Vec3(14, 0, 0);
            r[6] = new Vec3(20 * k, 0, -6); r[7] = new Vec3(-20 * k, 0, 6);
            r[8] = r[9] = new Vec3(-30, 0, 0); r[10] = Vec3.ZERO;
        }
        // Each throw has three phases. The wind-up runs from CARD_T - 10 to - 2, the sweep from -
        // 2 to + 3, and the return, carried by back, from + 6 to + 16. The left arm's target moves
        // from (40, -20, -30) scaled by wind at sweep 0 to (90, 10, 80) scaled by wind at sweep 1.
        for (int k = 0; k < JesterLayouts.CARD_T.length; k++) {
            float wind = smooth(ramp(t, JesterLayouts.CARD_T[k] - 10, JesterLayouts.CARD_T[k] - 2));
            float sweep = smooth(ramp(t, JesterLayouts.CARD_T[k] - 2, JesterLayouts.CARD_T[k] + 3));
            float back = 1 - smooth(ramp(t, JesterLayouts.CARD_T[k] + 6, JesterLayouts.CARD_T[k] + 16));
            if (wind > 0 && back > 0) {
                double ax = 40 + 50 * sweep, az = -30 + 110 * sweep;
                r[4] = Champ.mix(r[4], new Vec3(ax * wind, -20 + 30 * sweep, az * wind), back);
                r[5] = Champ.mix(r[5], new Vec3(70 - 60 * sweep, 0, 0), back);
                r[0] = Champ.mix(r[0], new Vec3(-10 * sweep, 0, 0), back);
            }
        }
        // Both arms raised.
        float up = smooth(ramp(t, 176, 184)) * (1 - smooth(ramp(t, 204, 218)));
        // The window 176 to 218 frames the balloon release and the laugh cued at 184.
        if (up > 0) {
            r[2] = Champ.mix(r[2], new Vec3(160, 0, -40), up);
            r[4] = Champ.mix(r[4], new Vec3(165, 0, 45), up);
            r[1] = Champ.mix(r[1], new Vec3(26, 0, 0), up);
        }
        // Raise the mallet and slam it down.
        float lift = smooth(ramp(t, 228, 240));
        // The slam lands over 242 to 246, around the LEVER_CLICK cue at 242; the soldiers appear
        // from 248.
        float slam = smooth(ramp(t, 242, 246));
        float rest = 1 - smooth(ramp(t, 256, 268));
        // The weight is the smaller of lift and rest, so the pose rises in and then fades out. As
        // slam goes from 0 to 1, the right arm drops from 170 to 60 and the body pitches from 4 to
        // -26.
        if (lift > 0 && rest > 0) {
            r[2] = Champ.mix(r[2], new Vec3(170 - 110 * slam, 0, -10), Math.min(lift, rest));
            r[3] = Champ.mix(r[3], new Vec3(10 + 30 * slam, 0, 0), Math.min(lift, rest));
            r[10] = Champ.mix(r[10], new Vec3(-20 + 10 * slam, 0, 0), Math.min(lift, rest));
            r[0] = Champ.mix(r[0], new Vec3(4 - 30 * slam, 0, 0), Math.min(lift, rest));
            r[4] = Champ.mix(r[4], new Vec3(30, 0, 50), Math.min(lift, rest));
        }
        // Conducting: the arms sweep in turn.
        float conduct = smooth(ramp(t, 320, 330)) * (1 - smooth(ramp(t, 408, 418)));
        // The arms swing in opposite phase. With w = sin(0.3 t), the right arm aims at 70 + 50w
        // and the left at 70 - 50w, so one rises as the other falls; legs and head follow the same
        // beat.
        if (conduct > 0) {
            double w = Math.sin(t * 0.3);
            r[2] = Champ.mix(r[2], new Vec3(70 + 50 * w, 0, -70), conduct);
            r[4] = Champ.mix(r[4], new Vec3(70 - 50 * w, 0, 70), conduct);
            r[3] = Champ.mix(r[3], new Vec3(20, 0, 0), conduct);
            r[5] = Champ.mix(r[5], new Vec3(20, 0, 0), conduct);
            r[0] = Champ.mix(r[0], new Vec3(6, 0, 6 * w), conduct);
            r[1] = Champ.mix(r[1], new Vec3(18, 0, -10 * w), conduct);
            r[6] = Champ.mix(r[6], new Vec3(10 * w, 0, 0), conduct);
            r[7] = Champ.mix(r[7], new Vec3(-10 * w, 0, 0), conduct);
        }
        // The deep bow.
        float bow = smooth(ramp(t, 748, 756)) * (1 - smooth(ramp(t, 768, 772)));
        // Runs from 748 to 772, so the bow ends just as placement hands him over to the ladder.
        if (bow > 0) {
            r[0] = Champ.mix(r[0], new Vec3(-62, 0, 0), bow);
            r[1] = Champ.mix(r[1], new Vec3(-10, 0, 0), bow);
            r[2] = Champ.mix(r[2], new Vec3(40, 0, -80), bow);
            r[3] = Champ.mix(r[3], new Vec3(10, 0, 0), bow);
            r[4] = Champ.mix(r[4], new Vec3(70, -30, 10), bow);
            r[5] = Champ.mix(r[5], new Vec3(100, 0, 0), bow);
            r[6] = Champ.mix(r[6], new Vec3(14, 0, 0), bow);
            r[7] = Champ.mix(r[7], new Vec3(-34, 0, 0), bow);
            r[9] = Champ.mix(r[9], new Vec3(-30, 0, 0), bow);
        }
        // Riffling the deck, then hurling it.
        float deck = smooth(ramp(t, 418, 424)) * (1 - smooth(ramp(t, 448, 458)));
        // The right arm's weight is deck * (1 - hurl), so it lets go as the hurl rises over 440 to
        // 445. The left arm keeps full deck weight and swings up by 110 * hurl. deckAt releases
        // the deck from the left hand at 444.
        if (deck > 0) {
            float hurl = smooth(ramp(t, 440, 445));
            double riffle = Math.sin(t * 1.6) * (1 - hurl);
            r[2] = Champ.mix(r[2], new Vec3(60 + 8 * riffle, 0, -14), deck * (1 - hurl));
            r[3] = Champ.mix(r[3], new Vec3(50, 0, 0), deck * (1 - hurl));
            r[4] = Champ.mix(r[4], new Vec3(60 - 8 * riffle + 110 * hurl, 0, 14 + 10 * hurl), deck);
            r[5] = Champ.mix(r[5], new Vec3(50 - 40 * hurl, 0, 0), deck);
            r[1] = Champ.mix(r[1], new Vec3(-12 + 40 * hurl, 0, 0), deck);
            r[0] = Champ.mix(r[0], new Vec3(4 - 10 * hurl, 0, 0), deck);
        }
        // Arms raised while the fair rises.
        float fair = smooth(ramp(t, 526, 536)) * (1 - smooth(ramp(t, 582, 596)));
        // Held from 526 to 596 while the fair rises, with a slow sway at 0.25 radians per tick.
        if (fair > 0) {
            double w = Math.sin(t * 0.25);
            r[2] = Champ.mix(r[2], new Vec3(130 + 10 * w, 0, -60), fair);
            r[4] = Champ.mix(r[4], new Vec3(130 - 10 * w, 0, 60), fair);
            r[1] = Champ.mix(r[1], new Vec3(16, 0, 0), fair);
            r[0] = Champ.mix(r[0], new Vec3(8, 0, 0), fair);
        }
        // Pressing the buzzer.
        float buzz = smooth(ramp(t, 590, 598)) * (1 - smooth(ramp(t, 614, 624)));
        // The press dips the forearm from 602 to 607, bracketing the LEVER_CLICK cue at 604; the
        // carousel then blows at 610.
        if (buzz > 0) {
            double press = (t >= 602 && t < 607) ? 12 : 0;
            r[4] = Champ.mix(r[4], new Vec3(88 - press, -10, 6), buzz);
            r[5] = Champ.mix(r[5], new Vec3(4 + press, 0, 0), buzz);
            r[0] = Champ.mix(r[0], new Vec3(-8, 0, 0), buzz);
            r[1] = Champ.mix(r[1], new Vec3(-6, 0, 0), buzz);
        }
        // A shaking belly laugh.
        float belly = smooth(ramp(t, 634, 642)) * (1 - smooth(ramp(t, 692, 702)));
        // Covers 634 to 702, the wheel's breakaway and roll, shaking at 1.7 radians per tick.
        if (belly > 0) {
            double shake = Math.sin(t * 1.7);
            r[0] = Champ.mix(r[0], new Vec3(-24 - 6 * shake, 0, 0), belly);
            r[1] = Champ.mix(r[1], new Vec3(26 + 6 * shake, 0, 0), belly);
            r[2] = Champ.mix(r[2], new Vec3(40, 0, 20), belly);
            r[3] = Champ.mix(r[3], new Vec3(80, 0, 0), belly);
            r[4] = Champ.mix(r[4], new Vec3(40, 0, -20), belly);
            r[5] = Champ.mix(r[5], new Vec3(80, 0, 0), belly);
        }
        // Hanging from the ladder, swinging.
        if (t >= 772) {
            double swing = Math.sin(t * 0.22);
            r[0] = new Vec3(4 * swing, 0, 0); r[1] = new Vec3(14, 0, 6 * swing);
            r[2] = new Vec3(172, 0, -10); r[3] = new Vec3(4, 0, 0);
            r[4] = new Vec3(166, 0, 14); r[5] = new Vec3(8, 0, 0);
            r[6] = new Vec3(18 * swing, 0, -4); r[7] = new Vec3(-18 * swing, 0, 4);
            r[8] = r[9] = new Vec3(-24, 0, 0); r[10] = Vec3.ZERO;
            // Waving with the free arm, then a bow from the ladder.
            float wave = smooth(ramp(t, 876, 884));
            // bowl is used as a mix weight on its own, not times wave, for the body, head and
            // legs. The wave starts with the laugh at 880.
            if (wave > 0) {
                float bowl = smooth(ramp(t, 900, 908)) * (1 - smooth(ramp(t, 920, 928)));
                double w = Math.sin(t * 0.9);
                r[4] = Champ.mix(r[4], new Vec3(100 + 30 * w - 40 * bowl, 0, 70 - 50 * bowl), wave);
                r[5] = Champ.mix(r[5], new Vec3(20 + 40 * bowl, 0, 0), wave);
                r[0] = Champ.mix(r[0], new Vec3(-40, 0, 0), bowl);
                r[1] = Champ.mix(r[1], new Vec3(-14, 0, 0), bowl);
                r[6] = Champ.mix(r[6], new Vec3(30, 0, 0), bowl);
                r[7] = Champ.mix(r[7], new Vec3(30, 0, 0), bowl);
            }
        }
        final var pr = r;
        double ring = Math.sin(t * 0.55);
        // The pose captures this tick's angles. The jaw angle is applied negated, the six hat
        // bones swing with ring scaled by bells, and the tails sway with bells too. Bones not
        // listed get null.
        return bone -> switch (bone) {
            case "body" -> pr[0];
            case "head" -> pr[1];
            case "arm_r" -> pr[2];
            case "fore_r" -> pr[3];
            case "arm_l" -> pr[4];
            case "fore_l" -> pr[5];
            case "leg_r" -> pr[6];
            case "leg_l" -> pr[7];
            case "shin_r" -> pr[8];
            case "shin_l" -> pr[9];
            case "mallet" -> pr[10];
            case "jaw" -> new Vec3(-jaw, 0, 0);
            case "hat_r" -> new Vec3(0, 0, -8 * ring) .multiply(bells, bells, bells);
            case "hat_r2" -> new Vec3(4 * ring, 0, -10 * ring) .multiply(bells, bells, bells);
            case "hat_l" -> new Vec3(0, 0, 8 * ring) .multiply(bells, bells, bells);
            case "hat_l2" -> new Vec3(-4 * ring, 0, 10 * ring) .multiply(bells, bells, bells);
            case "hat_b" -> new Vec3(-8 * ring, 0, 0) .multiply(bells, bells, bells);
            case "hat_b2" -> new Vec3(-10 * ring, 0, 4 * ring) .multiply(bells, bells, bells);
            case "tails" -> new Vec3(10 + 6 * sway * bells, 0, 0);
            case "tails2" -> new Vec3(6 + 8 * sway2 * bells, 0, 0);
            default -> null;
        };
    }

    // -- the lid ----------------------------------------------------------------------------

    /** Lid and crank angles for the box: cranked, rattled, flung open, then shut. */
    private BoxModel.Pose boxPose(float t) {
        // Closed until the pop. From 66 the lid sits at 118 with a wobble of 10 * exp(-0.2 (t -
        // 66)), already under 0.03 by tick 96. It then shuts over 780 to 786, matching the
        // trapdoor cue at 786.
        double open = t < 66 ? 0
                : t < 780 ? 118 + 10 * Math.exp(-(t - 66) * 0.2) * Math.sin((t - 66) * 1.3)
                : 118 * (1 - smooth(ramp(t, 780, 786)));
        // The crank turns 24 per tick from 30, when the music starts, and stops at 66, reaching
        // (66 - 30) * 24 = 864.
        double crank = t < 30 ? 0 : (Math.min(t, 66) - 30) * 24;
        // From 52 to 66 the lid also rattles by up to 6 beyond its open angle.
        return bone -> bone.equals("lid")
                ? new Vec3(-open - (t > 52 && t < 66 ? 6 * Math.abs(Math.sin(t * 2.2)) : 0), 0, 0)
                : bone.equals("crank") ? new Vec3(crank, 0, 0) : null;
    }

    // -- the airship ------------------------------------------------------------------------

    /** The heading the ship's nose points — along its flight path. */
    private Vec3 shipHeading(float t) {
        // Takes the ship's displacement over one tick centred on t. With less than 0.01 of
        // horizontal motion it keeps dh. Otherwise it blends from dh toward the motion by speed /
        // (0.4 * power), so at power 1 a speed of 0.2 gives a halfway heading, and any speed from
        // 0.4 up points fully along the path.
        var v = JesterLayouts.ship(target, dh, power, t + 0.5f)
                .subtract(JesterLayouts.ship(target, dh, power, t - 0.5f));
        var h = new Vec3(v.x, 0, v.z);
        return h.lengthSqr() < 0.0001 ? dh
                : Sky.lerp(dh, h.normalize(), Math.min(1, h.length() / (0.4 * power))).normalize();
    }

    /**
     * The path point is the ship's reference, and the model origin is lowered from it by 24 * k /
     * 16, which is 11.25 at power 1.
     */
    private BoxModel.Placement shipAt(float t) {
        var m = JesterLayouts.ship(target, dh, power, t);
        double k = 7.5 * power;
        return new BoxModel.Placement(m.subtract(0, 24 * k / 16, 0),
                shipHeading(t), Draw.UP, k);
    }

    // -- the bomb ---------------------------------------------------------------------------

    private double bombK() { return 4 * power; }

    /** Where the bomb hangs or falls. */
    private Vec3 bombAt(float t) {
        // Hangs 36 * bombK / 16 + 2 * power below the ship's hook, 11 at power 1. From 736 it
        // blends over ten ticks to a point above the target whose height follows the lid plus
        // bombDrop. rope and fuse add 36 * bombK / 16 back on to reach the bomb's top.
        var hook = ship.anchor("hook", shipAt(t), REST);
        var hang = hook.subtract(0, 36 * bombK() / 16 + 2 * power, 0);
        if (t < 736) return hang;
        var over = new Vec3(target.x, stage(t).y + JesterLayouts.bombDrop(t) * power, target.z);
        return Sky.lerp(hang, over, smooth(ramp(t, 736, 746)));
    }

    // -- sound ------------------------------------------------------------------------------

    private int cueTick = -1, cues;

    /** Play a sound; optional cues are skipped once two have played this tick. */
    private void cue(int age, SoundEvent s, float pitch, float vol, boolean key) {
        // The budget resets whenever the age changes. Key cues always play and always count;
        // optional ones are dropped once two cues have played this tick. If two key cues fire
        // first, every optional cue on that tick is dropped. cueTick starts at -1, so age 0 resets
        // it too.
        if (cueTick != age) { cueTick = age; cues = 0; }
        if (!key && cues >= 2) return;
        cues++;
        filmSound(s, pitch, vol);
    }

    private void filmSounds(int age) {
        // Each cue matches an exact integer age, so it fires on that one tick only; most beats
        // here line up with a shake or flash in onTick.
        if (age == 10) cue(age, AstralSounds.VR_RISE, 1.4f, 0.7f, true);
        if (age == 30) cue(age, AstralSounds.JOKER_MUSIC, 1.0f, 0.9f, true);
        if (age == 66) { cue(age, AstralSounds.JOKER_POP, 1.0f, 1.0f, true);
            cue(age, AstralSounds.JOKER_LAUGH, 1.0f, 1.0f, true); }
        // Each throw plays a sweep as the cards leave at CARD_T and a blast 14 ticks later when
        // they land, with pitch rising with k.
        for (int k = 0; k < JesterLayouts.CARD_T.length; k++) {
            if (age == JesterLayouts.CARD_T[k])
                cue(age, SoundEvents.PLAYER_ATTACK_SWEEP, 0.6f + 0.08f * k, 0.5f, true);
            if (age == JesterLayouts.CARD_T[k] + 14)
                cue(age, AstralSounds.HEAVY_BLAST, 0.9f + 0.1f * k, 0.8f, true);
        }
        if (age == 184) cue(age, AstralSounds.JOKER_LAUGH, 1.08f, 0.8f, true);
        // Only balloons 0, 3, 6, 9, 12 and 15 make a sound, alternating explode and firework by
        // the parity of i / 3. Balloon 9, for example, gets the firework blast at pitch 0.8.
        for (int i = 0; i < 16; i += 3)
            if (age == JesterLayouts.balloonPop(i))
                cue(age, i / 3 % 2 == 0 ? SoundEvents.GENERIC_EXPLODE.value() : SoundEvents.FIREWORK_ROCKET_LARGE_BLAST,
                        0.75f + 0.05f * (i % 4), 0.5f, false);
        if (age == 242) cue(age, SoundEvents.LEVER_CLICK, 0.6f, 0.5f, true);
        // Six clanks at 248, 258, and so on up to 298 while the soldiers march, with pitch cycling
        // through three steps by age / 10.
        if (age >= 248 && age < 300 && (age - 248) % 10 == 0)
            cue(age, SoundEvents.ARMOR_STAND_HIT, 1.4f + 0.05f * ((age / 10) % 3), 0.35f, false);
        if (age == 290) cue(age, SoundEvents.TNT_PRIMED, 0.8f, 0.5f, false);
        // Soldier 9's blast is a key cue; even soldiers get an optional explode and odd ones stay
        // silent.
        for (int i = 0; i < 10; i++)
            if (age == JesterLayouts.soldierBoom(i)) {
                if (i == 9)
                    cue(age, AstralSounds.HEAVY_BLAST, 0.8f, 0.8f, true);
                else if (i % 2 == 0)
                    cue(age, SoundEvents.GENERIC_EXPLODE.value(), 0.7f + 0.04f * i, 0.5f, false);
            }
        if (age == 302) cue(age, AstralSounds.JOKER_LAUGH, 0.92f, 0.8f, true);
        if (age == 324) cue(age, AstralSounds.JOKER_GAS, 1.0f, 0.8f, true);
        if (age == 394) cue(age, AstralSounds.JOKER_GAS, 0.85f, 0.5f, false);
        // k = 0, 2, ..., 12 gives ticks 350 to 398, each equal to 334 + 4k + 16. That is the
        // moment fireworks() ends that rocket's streak and bursts it. Blast and twinkle alternate
        // by k % 4.
        for (int k = 0; k < 14; k += 2)
            if (age == 334 + k * 4 + 16)
                cue(age, k % 4 == 0 ? SoundEvents.FIREWORK_ROCKET_LARGE_BLAST : SoundEvents.FIREWORK_ROCKET_TWINKLE,
                        0.8f + 0.03f * (k % 5), 0.45f, false);
        if (age == 436) cue(age, AstralSounds.JOKER_DECK, 1.0f, 0.9f, true);
        if (age == 458) cue(age, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, 0.7f, 0.7f, true);
        if (age == 462) cue(age, AstralSounds.JOKER_LAUGH, 1.15f, 0.8f, true);
        // Only even storm cards sound: multiples of four alternate between blast and explode, and
        // the rest twinkle. All are optional, so crowded ticks thin out.
        for (int i = 0; i < 48; i += 2)
            if (age == JesterLayouts.stormHit(i)) {
                if (i % 4 == 0)
                    cue(age, i / 4 % 2 == 0 ? SoundEvents.FIREWORK_ROCKET_LARGE_BLAST : SoundEvents.GENERIC_EXPLODE.value(),
                            0.75f + 0.04f * (i / 4 % 5), 0.45f, false);
                else
                    cue(age, SoundEvents.FIREWORK_ROCKET_TWINKLE, 0.85f + 0.05f * ((i / 2) % 3), 0.35f, false);
            }
        if (age == 532) { cue(age, AstralSounds.VR_RISE, 0.8f, 0.7f, true);
            cue(age, AstralSounds.JOKER_FAIR, 1.0f, 0.9f, true); }
        if (age == 586) cue(age, AstralSounds.JOKER_FAIR, 0.9f, 0.6f, true);
        if (age == 604) cue(age, SoundEvents.LEVER_CLICK, 1.4f, 0.6f, true);
        if (age == 610) { cue(age, AstralSounds.HEAVY_BLAST, 0.8f, 1.0f, true);
            cue(age, SoundEvents.GENERIC_EXPLODE.value(), 0.6f, 0.6f, true); }
        if (age == 615) cue(age, AstralSounds.JOKER_LAUGH, 0.95f, 0.9f, true);
        // Horses landing.
        for (int i = 0; i < 8; i += 3)
            if (age == JesterLayouts.horseLand(i))
                cue(age, SoundEvents.GENERIC_EXPLODE.value(), 0.75f + 0.05f * i, 0.45f, false);
        // Horses 0, 3 and 6 sound just above as they land. Ticks 632 and 635 are the two scaffold
        // blasts drawn in fairLight.
        if (age == 632)
            cue(age, SoundEvents.GENERIC_EXPLODE.value(), 0.75f, 0.6f, true);
        if (age == 635)
            cue(age, SoundEvents.GENERIC_EXPLODE.value(), 0.65f, 0.6f, true);
        if (age == 634) cue(age, AstralSounds.JOKER_WHEEL, 1.0f, 1.0f, true);
        if (age == 664) cue(age, AstralSounds.JOKER_WHEEL, 0.85f, 0.7f, false);
        // 688 is the wheel's fall, the same tick the lasting hit and the fall blasts use.
        if (age == 688) { cue(age, AstralSounds.HEAVY_BLAST, 0.7f, 1.0f, true);
            cue(age, SoundEvents.GENERIC_EXPLODE.value(), 0.5f, 0.6f, true); }
        if (age == 694) cue(age, AstralSounds.PLANE_DRONE, 0.75f, 0.7f, true);
        if (age == 736) {
            cue(age, SoundEvents.CHAIN_PLACE, 0.6f, 0.5f, true);
            cue(age, SoundEvents.TNT_PRIMED, 0.7f, 0.6f, true); }
        if (age == 748) cue(age, AstralSounds.JOKER_LAUGH, 0.8f, 1.0f, true);
        if (age == 772) cue(age, SoundEvents.PLAYER_ATTACK_SWEEP, 0.6f, 0.5f, true);
        if (age == 780) cue(age, SoundEvents.CHAIN_PLACE, 0.8f, 0.5f, true);
        if (age == 786) cue(age, SoundEvents.WOODEN_TRAPDOOR_CLOSE, 0.5f, 0.7f, true);
        if (age == 794) { cue(age, SoundEvents.ANVIL_LAND, 0.5f, 0.6f, true);
            cue(age, SoundEvents.TNT_PRIMED, 0.6f, 0.6f, true); }
        if (age == 806) { cue(age, AstralSounds.JOKER_FINALE, 1.0f, 1.0f, true);
            cue(age, SoundEvents.GENERIC_EXPLODE.value(), 0.5f, 0.6f, true); }
        // Ring blasts 0, 2, 4 and 6 sound at 816, 820, 824 and 828: a heavy blast when k % 4 == 0
        // and an explode otherwise. Only the first is a key cue.
        for (int k = 0; k < 8; k += 2)
            if (age == 816 + k * 2)
                cue(age, k % 4 == 0 ? AstralSounds.HEAVY_BLAST : SoundEvents.GENERIC_EXPLODE.value(),
                        0.72f + 0.04f * k, 0.6f, k == 0);
        if (age == 836) cue(age, AstralSounds.JOKER_HAHA, 1.0f, 1.0f, true);
        if (age == 880) cue(age, AstralSounds.JOKER_LAUGH, 0.9f, 1.0f, true);
        if (age == 904) cue(age, AstralSounds.PLANE_DRONE, 0.8f, 0.6f, true);
    }

    // -- shakes and flashes, on the same beats ----------------------------------------------

    @Override
    protected void onTick(int age) {
        // Sounds play first, then shakes and flashes on the same beats; shake strength grows with
        // the event, up to 22 at the finale.
        filmSounds(age);
        if (age == 10) FxManager.shake(3, target);
        if (age == 66) { FxManager.flash(0.35f, 0xFFF0C0, target); FxManager.shake(7, target); }
        for (int k = 0; k < JesterLayouts.CARD_T.length; k++)
            if (age == JesterLayouts.CARD_T[k] + 14) {
                // The first card landing shakes harder than the later ones and alone adds a flash.
                FxManager.shake(k == 0 ? 8 : 6, target);
                if (k == 0) FxManager.flash(0.3f, 0xFFE0A0, target);
            }
        // Shakes only for balloons whose index is a multiple of three, the same ones that sound.
        for (int i = 0; i < 16; i++)
            if (age == JesterLayouts.balloonPop(i) && i % 3 == 0) FxManager.shake(3, target);
        for (int i = 0; i < 10; i++)
            if (age == JesterLayouts.soldierBoom(i)) FxManager.shake(4, target);
        // Even rockets shake as they burst, on the same ticks as their sound cues.
        for (int k = 0; k < 14; k++)
            if (age == 334 + k * 4 + 16 && k % 2 == 0) FxManager.shake(2, target);
        if (age == 458) { FxManager.flash(0.25f, 0xFFF0C0, target); FxManager.shake(4, target); }
        for (int i = 0; i < 48; i += 4)
            if (age == JesterLayouts.stormHit(i)) FxManager.shake(2, target);
        // A shake every six ticks while the fair rises: 534, 540, and so on to 570, seven in all.
        if (age > 532 && age < 572 && age % 6 == 0)
            FxManager.shake(3, target);
        if (age == 610) { FxManager.flash(0.5f, 0xFFE0A0, target); FxManager.shake(10, target); }
        for (int i = 0; i < 8; i++)
            if (age == JesterLayouts.horseLand(i)) FxManager.shake(3, target);
        if (age == 632 || age == 635)
            FxManager.shake(5, target);
        // Shakes every fourth tick from 640 to 680 while the wheel rolls.
        if (age >= 638 && age < 682 && age % 4 == 0)
            FxManager.shake(2, target);
        if (age == 688) { FxManager.flash(0.55f, 0xFFE0A0, target); FxManager.shake(11, target); }
        if (age == 786 || age == 794)
            FxManager.shake(3, target);
        if (age == 806) { FxManager.flash(1.0f, 0xFFF4D0, target); FxManager.shake(22, target); }
        // Shakes every fifth tick from 810 to 855 after the finale, ten aftershocks in all.
        if (age > 806 && age < 856 && age % 5 == 0)
            FxManager.shake(5, target);
        for (int k = 0; k < 8; k += 2)
            if (age == 816 + k * 2) FxManager.shake(6, target);
        // Letters with no rows are gaps that neither shake nor draw; every other letter shakes on
        // its burst.
        for (int l = 0; l < JesterLayouts.LETTERS.length; l++)
            if (JesterLayouts.LETTERS[l].length > 0 && age == JesterLayouts.letterBurst(l))
                FxManager.shake(2, target);
    }

    // -- the camera -------------------------------------------------------------------------

    @Override
    public CameraShot camera(float t) {
        // No shot for the first six ticks. After that, one branch per time window sets pos and at,
        // each easing with its own f across the window, and the result passes through
        // clearOfGround with 1.5 and then filmBlend. groundAll runs first because several shots
        // read caroGround and wheelGround.
        if (t < 6) return null;
        groundAll();
        double p = power;
        Vec3 pos, at;
        var st = stage(t);
        // Opening: closing in on the box.
        if (t < 62) {
            // Closes in from 26 to 17 power-units in front and 9 to 6 to the side while rising,
            // over ticks 6 to 62.
            float f = smooth(ramp(t, 6, 62));
            pos = target.add(front.scale((26 - 9 * f) * p)).add(side.scale((9 - 3 * f) * p))
                    .add(0, (2.5 + 1.0 * f) * p, 0);
            at = target.add(0, (3 + 1.2 * f) * p, 0);
        } else if (t < 92) {
            // Here f is linear rather than smoothed. The look point follows the spring's positive
            // part at 0.6, so the camera tips up with the pop.
            float f = ramp(t, 62, 92);
            pos = target.add(front.scale((22 + 4 * f) * p)).add(side.scale((-8 - 2 * f) * p))
                    .add(0, 2 * p, 0);
            at = st.add(0, (2 + 5 * f) * p + Math.max(0, spring(t)) * 0.6, 0);
        // Then close on his face, until the cards fly.
        } else if (t < JesterLayouts.CARD_T[0] - 10) {
            // Frames his eyes from in front along his facing, drifting in from 4.2 to 3.4
            // power-units, so the shot turns with him as he aims.
            var pl = placement(t);
            var eyes = jester.anchor("eyes", pl, pose(t));
            var fwd = facing(t);
            float f = ramp(t, 92, JesterLayouts.CARD_T[0] - 10);
            pos = eyes.add(fwd.scale((4.2 - 0.8 * f) * p))
                    .add(Layouts.side(fwd).scale((1.4 - 0.8 * f) * p)).add(0, -0.5 * p, 0);
            at = eyes.add(0, -0.3 * p, 0);
        // Then over his shoulder as the cards fly.
        } else if (t < 176) {
            // Sits behind his head on the dh side, sliding from 7 to -7 across so the cards cross
            // the frame.
            var head = st.add(0, 10 * p, 0);
            float f = ramp(t, JesterLayouts.CARD_T[0] - 10, 176);
            pos = head.add(dh.scale(10 * p)).add(side.scale((7 - 14 * f) * p))
                    .add(0, 5 * p, 0);
            at = target.add(front.scale(16 * p)).add(side.scale((-4 + 8 * f) * p));
        // Then a slow orbit through the balloons.
        } else if (t < 226) {
            float f = ramp(t, 176, 226);
            // Orbits from 0.6 radians on one side of front to 0.3 on the other, with the radius
            // shrinking from 38 to 34 and the height from 17 to 14 times power.
            double a = Math.atan2(front.z, front.x) + 0.6 - 0.9 * f;
            pos = target.add(Math.cos(a) * (38 - 4 * f) * p, (17 - 3 * f) * p,
                    Math.sin(a) * (38 - 4 * f) * p);
            at = target.add(0, 10 * p, 0);
        // Then down beside one marching soldier until it blows.
        } else if (t < 320) {
            // Follows soldier 1. Its distance is frozen one tick before its blast and kept at
            // least 12.5 * power. The pull-back f is timed from soldier 0's blast.
            int i = 1;
            var sd = JesterLayouts.soldierDir(i);
            double out = Math.max(JesterLayouts.soldierOut(p, i, Math.min(t, JesterLayouts.soldierBoom(i) - 1)),
                    12.5 * p);
            var s = onGround(target.add(sd.scale(out)));
            var across = new Vec3(-sd.z, 0, sd.x);
            float f = smooth(ramp(t, JesterLayouts.soldierBoom(0) - 4, JesterLayouts.soldierBoom(0) + 8));
            pos = s.add(sd.scale((9 + 12 * f) * p)).add(across.scale((6 + 6 * f) * p))
                    .add(0, (2.2 + 5 * f) * p, 0);
            at = Sky.lerp(s.add(0, 1.4 * p, 0), target.add(0, 6 * p, 0), 0.45 + 0.2 * f);
        // Then an orbit through the gas.
        } else if (t < 414) {
            float f = ramp(t, 320, 414);
            // A wider orbit turning 1.3 radians while climbing from 10 to 18 times power.
            double a = Math.atan2(front.z, front.x) - 0.7 + 1.3 * f;
            pos = target.add(Math.cos(a) * (40 - 6 * f) * p, (10 + 8 * f) * p,
                    Math.sin(a) * (40 - 6 * f) * p);
            at = target.add(0, (10 + 10 * f) * p, 0);
        // Then the deck: close on his hands, then following it to the burst.
        } else if (t < 446) {
            var chest = jester.anchor("chest", placement(t), pose(t));
            float f = ramp(t, 414, 446);
            pos = chest.add(front.scale((10 - 2 * f) * p)).add(side.scale((3.5 - 1.5 * f) * p))
                    .add(0, (0.5 + 0.5 * f) * p, 0);
            at = chest.add(0, (0.8 + 1.5 * f) * p, 0);
        } else if (t < 470) {
            // Holds a fixed spot while the aim slides from his head to the deck's burst point,
            // which the deck reaches at 458.
            float f = smooth(ramp(t, 446, 462));
            pos = target.add(front.scale(20 * p)).add(side.scale(-7 * p)).add(0, 1.5 * p, 0);
            at = Sky.lerp(st.add(0, 10 * p, 0), JesterLayouts.deckBurst(target, dh, power), f);
        // Then a high orbit over the storm.
        } else if (t < 528) {
            float f = ramp(t, 470, 528);
            double a = Math.atan2(front.z, front.x) - 0.5 + 0.9 * f;
            pos = target.add(Math.cos(a) * (62 - 8 * f) * p, (40 - 10 * f) * p,
                    Math.sin(a) * (62 - 8 * f) * p);
            at = target.add(0, (12 - 6 * f) * p, 0);
        // The fair rising, then the carousel and the buzzer.
        } else if (t < 574) {
            float f = smooth(ramp(t, 528, 574));
            pos = target.add(front.scale((46 - 8 * f) * p)).add(0, (4 + 3 * f) * p, 0);
            at = target.add(0, (6 + 7 * f) * p, 0);
        } else if (t < 594) {
            // Uses the cached ground height under the carousel instead of sampling again.
            var c = new Vec3(JesterLayouts.carousel(target, dh, power).x, caroGround,
                    JesterLayouts.carousel(target, dh, power).z);
            float f = ramp(t, 574, 594);
            double a = Math.atan2(front.z, front.x) - 0.9 + 0.8 * f;
            pos = c.add(Math.cos(a) * 24 * p, (7 - 2 * f) * p, Math.sin(a) * 24 * p);
            at = c.add(0, 6 * p, 0);
        } else if (t < 610) {
            var hand = jester.anchor("buzzer", placement(t), pose(t));
            var fwd = facing(t);
            // Frames the buzzer anchor from a point 5 * power out along his facing and to one
            // side.
            pos = hand.add(fwd.scale(5 * p)).add(Layouts.side(fwd).scale(-3 * p)).add(0, 1.2 * p, 0);
            at = hand.add(fwd.scale(-1.5 * p)).add(0, 0.6 * p, 0);
        // The carousel blowing up.
        } else if (t < 630) {
            var c = new Vec3(JesterLayouts.carousel(target, dh, power).x, caroGround,
                    JesterLayouts.carousel(target, dh, power).z);
            float f = smooth(ramp(t, 610, 630));
            pos = c.add(front.scale((36 + 14 * f) * p)).add(side.scale((10 + 6 * f) * p))
                    .add(0, (8 + 6 * f) * p, 0);
            at = c.add(0, (8 + 4 * f) * p, 0);
        // The wheel rolling, then its fall.
        } else if (t < 688) {
            // Tracks the rolling axle, then holds at its 682 position once it stops.
            var w = wheel(Math.min(t, 682));
            float f = smooth(ramp(t, 630, 688));
            pos = w.add(front.scale((34 + 6 * f) * p)).add(side.scale((-16 + 4 * f) * p))
                    .add(0, (-4 + 2 * f) * p, 0);
            at = w.add(side.scale(-4 * p)).add(0, -3 * p, 0);
        } else if (t < 702) {
            var w = wheel(682);
            float f = ramp(t, 688, 702);
            pos = w.add(front.scale((40 + 10 * f) * p)).add(side.scale(12 * p))
                    .add(0, (6 + 4 * f) * p, 0);
            at = w.add(0, (2 + 6 * f) * p, 0);
        // The airship and its bomb.
        } else if (t < 746) {
            float f = ramp(t, 702, 746);
            var s = JesterLayouts.ship(target, dh, power, t);
            pos = target.add(front.scale(30 * p)).add(side.scale(-12 * p)).add(0, 4 * p, 0);
            // The aim sits a quarter to a half of the way from just under the ship toward the
            // bomb.
            at = Sky.lerp(s.subtract(0, 6 * p, 0), bombAt(t), 0.25 + 0.25 * f);
        } else if (t < 772) {
            var chest = jester.anchor("chest", placement(t), pose(t));
            float f = ramp(t, 746, 772);
            pos = chest.add(front.scale((9 - 2 * f) * p)).add(side.scale(2.5 * p)).add(0, -1.5 * p, 0);
            at = chest.add(0, (0.5 + 2.5 * f) * p, 0);
        // His escape up the ladder, then the blast.
        } else if (t < 792) {
            var chest = jester.anchor("chest", placement(t), pose(t));
            float f = smooth(ramp(t, 772, 792));
            pos = target.add(front.scale((24 + 4 * f) * p)).add(side.scale(12 * p)).add(0, 3 * p, 0);
            at = Sky.lerp(chest, target.add(0, 9 * p, 0), 0.35 + 0.3 * f);
        } else if (t < 808) {
            float f = ramp(t, 792, 808);
            pos = target.add(front.scale((22 + 8 * f) * p)).add(side.scale(8 * p))
                    .add(0, (4 + 2 * f) * p, 0);
            at = target.add(0, (9 - 1 * f) * p, 0);
        } else if (t < 840) {
            float f = ramp(t, 808, 840);
            // Pulls far out, 140 to 156 power-units in front and 28 to 34 up, while the aim
            // climbs.
            pos = target.add(front.scale((140 + 16 * f) * p)).add(side.scale(56 * p))
                    .add(0, (28 + 6 * f) * p, 0);
            at = target.add(0, (26 + 22 * f) * p, 0);
        // The HA HA letters.
        } else if (t < 878) {
            float f = ramp(t, 840, 878);
            var h = JesterLayouts.hahaCenter(target, dh, power);
            pos = target.add(front.scale((176 - 12 * f) * p)).add(side.scale((-14 + 10 * f) * p))
                    .add(0, (36 + 6 * f) * p, 0);
            // Aims 22 percent of the way from the letters' centre toward a point 50 * power above
            // the target.
            at = Sky.lerp(h, target.add(0, 50 * p, 0), 0.22);
        // Pulling back from him as he waves, then a high wide exit.
        } else if (t < 902) {
            var chest = jester.anchor("chest", placement(t), pose(t));
            float f = smooth(ramp(t, 878, 914));
            pos = chest.add(front.scale((16 + 34 * f) * p)).add(side.scale((6 + 10 * f) * p))
                    .add(0, (-4 - 4 * f) * p, 0);
            at = chest.add(0, (1 + 6 * f) * p, 0);
        } else {
            float f = smooth(ramp(t, 902, 940));
            // A high, wide exit whose aim drifts slightly toward the departing ship.
            pos = target.add(front.scale((104 - 12 * f) * p)).add(side.scale((58 - 10 * f) * p))
                    .add(0, (104 + 18 * f) * p, 0);
            at = Sky.lerp(target.add(front.scale(10 * p)).add(0, 4 * p, 0),
                    JesterLayouts.ship(target, dh, power, t), 0.1 + 0.12 * f);
        }
        return CameraShot.look(clearOfGround(pos, 1.5), at,
                filmBlend(t, 6, 10, 16));
    }

    // -- the wheel's axle on the ground -----------------------------------------------------

    private Vec3 wheel(float t) {
        // The layout axle assumes the target's height. Adding wheelGround - target.y puts it on
        // the sampled ground under the wheel base, so groundAll must have run first.
        var a = JesterLayouts.wheelAxle(target, dh, power, t);
        return a.add(0, wheelGround - target.y, 0);
    }

    // -- render -----------------------------------------------------------------------------

    @Override
    public void render(Draw d, float t) {
        // Draws in this order: whole models, a SOLID batch, havoc, the gas, an ALPHA batch, an ADD
        // batch, then toon bursts and mushrooms, and last the letters. balloonsDraw and gas open
        // and close their own batches, and they are called where no batch opened here is open.
        groundAll();
        var hole = onGround(target);
        // The jack-in-the-box body.
        if (t >= 10 && t < 806) {
            // The box rises with JesterLayouts.rise. At rise 1 it sits on the target, and each
            // unit below 1 lowers it 6.4 * power. It is drawn from 10 until the finale at 806.
            var o = target.add(0, 6.4 * power * (JesterLayouts.rise(t) - 1), 0);
            box.render(d, new BoxModel.Placement(o, front, Draw.UP, boxK), light, boxPose(t));
        }
        if (onStage(t)) {
            var pl = placement(t);
            jester.render(d, pl, light, pose(t));
        }
        cards(d, t);
        balloonsDraw(d, t);
        soldiers(d, t);
        storm(d, t);

        if (t >= 694 && t < 970) {
            var ss = shipAt(t);
            double spin = t * 40;
            // Only prop_0 gets a pose, spinning 40 per tick.
            ship.render(d, ss, light, bone -> bone.equals("prop_0") ? new Vec3(0, 0, spin) : null);
            if (t >= 728 && t < 806) {
                var b = bombAt(t);
                bomb.render(d, new BoxModel.Placement(b, front, Draw.UP, bombK()), light, REST);
            }
        }

        d.begin(Draw.Mode.SOLID, true);
        // The spring is drawn only from the pop until 98, just after its wobble fades at 96.
        if (onStage(t) && t < 98) coil(d, t);
        if (t >= 10 && t < 40)
            Sky.rubble(d, hole, t - 10, 30, 24, 8 * power, 0.7 * power, earth(), light, seed + 1);
        if (t >= 728 && t < 794)
            rope(d, t);
        if (t >= 736 && t < 970)
            ladder(d, t);
        if (t >= 418 && t < 458) deck(d, t);
        if (t >= 532 && t < 688) wheelDraw(d, t);
        if (t >= 532 && t < 610) carouselDraw(d, t);
        if (t >= 610 && t < JesterLayouts.horseLand(7)) horsesFlying(d, t);
        if (t >= 532 && t < 580) {
            // Dust as the wheel and the carousel rise out of the ground.
            Sky.rubble(d, new Vec3(wheel(532).x, wheelGround,
                    wheel(532).z), t - 532, 46, 30,
                    16 * power, 0.9 * power, earth(), light, seed + 3);
            var c = JesterLayouts.carousel(target, dh, power);
            Sky.rubble(d, new Vec3(c.x, caroGround, c.z), t - 532, 46, 30,
                    12 * power, 0.9 * power, earth(), light, seed + 4);
        }
        // confetti returns outside its own window, so these calls run every frame. The pop's lift
        // is the lid's height above the hole, which raises the flakes by at least that much.
        confetti(d, hole, t - 66, 60, 70, 10 * power, stage(66).y - hole.y, seed + 2);
        confetti(d, JesterLayouts.deckBurst(target, dh, power).subtract(0, 0, 0), t - 458, 50, 90,
                14 * power, 0, seed + 5);
        if (t >= 610 && t < 670) {
            var c = JesterLayouts.carousel(target, dh, power);
            Sky.rubble(d, new Vec3(c.x, caroGround, c.z), t - 610, 60, 40,
                    26 * power, 1.1 * power, earth(), light, seed + 6);
        }
        if (t >= 688 && t < 748) {
            var w = wheel(682);
            Sky.rubble(d, new Vec3(w.x, wheelGround, w.z), t - 688, 60, 46,
                    30 * power, 1.2 * power, earth(), light, seed + 8);
            confetti(d, new Vec3(w.x, wheelGround, w.z), t - 688, 50, 90,
                    26 * power, 10 * power, seed + 10);
        }
        // The finale blast throws up the ground and a flood of confetti.
        if (t >= 806) {
            // From 806 on, the finale throws up a long rubble and confetti burst from the ground
            // under the target.
            Sky.rubble(d, hole, t - 806, 110, 130, 130 * power, 2.4 * power, earth(), light, seed + 7);
            confetti(d, hole, t - 806, 60, 280, 110 * power, 40 * power, seed + 9);
        }
        d.end();

        // Lasting terrain damage.
        havoc.render(d, t, mc.level, cinematic, light, earth());

        if (t >= 324 && t < 450) gas(d, t);

        d.begin(Draw.Mode.ALPHA, true);
        if (t >= 30 && t < 66) notes(d, t);
        stars(d, t);
        stormStars(d, t);
        d.end();
        d.begin(Draw.Mode.ADD, true);
        // The pop glow shrinks and fades linearly to nothing at 86.
        if (t >= 66 && t < 86) {
            var s = stage(66);
            blockShock(d, hole, t - 66, 20, 16 * power, 0xFFF0C0, 1);
            MultiverseFx.glow(d, s.add(0, 2 * power, 0),
                    10 * power * (1 - (t - 66) / 20), 0xFFE0A0, 0.6f * (1 - (t - 66) / 20));
        }
        cardBlasts(d, t);
        balloonBlasts(d, t);
        soldierBlasts(d, t);
        fireworks(d, t);
        deckLight(d, t);
        stormBlasts(d, t);
        fairLight(d, t);
        ringLight(d, t);
        if (t >= 728 && t < 806) fuse(d, t);
        // bt is the time since the finale; the three shock rings start 0, 6 and 12 ticks in.
        float bt = t - 806;
        if (bt >= 0 && bt < 90) {
            blockShock(d, hole, bt, 56, 130 * power, 0xFFFFFF, 3);
            blockShock(d, hole, bt - 6, 64, 100 * power, 0xB050FF, 2);
            blockShock(d, hole, bt - 12, 64, 72 * power, VENOM, 2);
            fireball(d, hole.add(0, 8 * power, 0), bt, 40, 50 * power, 0xFFB03C);
        }
        if (bt >= 0 && bt < 100) streamers(d, hole, bt);
        d.end();

        blasts(d, t);
        fairBlasts(d, t);
        if (bt >= 0) {
            Mushroom.blocky(d, hole, bt, 154, 44.199999999999996 * power, FINALE, FINALE_DUST, 1.0, light,
                    seed + 11, 1.1);
            Toon.burst(d, hole, bt, 56, 26 * power, 30, Toon.FIRE, light, seed + 12);
        }
        // Eight ring blasts two ticks apart from 816, each drawn for up to 60 ticks. Every one
        // gets a fire burst, and even ones also get a small mushroom.
        for (int k = 0; k < 8; k++) {
            float bk = t - 816 - k * 2;
            if (bk < 0 || bk > 60) continue;
            var g = onGround(JesterLayouts.ringBlast(target, power, k));
            Toon.burst(d, g, bk, 30, 5 * power, 9, Toon.FIRE, light, seed + 300 + k);
            if (k % 2 == 0)
                Mushroom.blocky(d, g, bk, 60, 6.5 * power, FINALE, FINALE_DUST, 0.3, light,
                        seed + 310 + k, 0.55);
        }

        // The letters are drawn twice: solid pixels in ALPHA, then the rockets and glow in ADD.
        if (t >= 836 && t < 944) {
            d.begin(Draw.Mode.ALPHA, true);
            hahaPixels(d, t);
            d.end();
            d.begin(Draw.Mode.ADD, true);
            haha(d, t);
            d.end();
        }
    }

    // -- the spring and the music -----------------------------------------------------------

    /** The spring under his feet: turning loops in alternating green and purple. */
    private void coil(Draw d, float t) {
        // Skipped while the top is still below -1. The spring runs from 1.5 * power under the lid
        // to the top as nine loops. Each loop is four boxes on a square of half-size 1.3 * power,
        // rotated 0.5 more per loop and 0.3 per tick, so the spring twists and turns.
        double top = spring(t);
        if (top < -1) return;
        var base = stage(t).subtract(0, 1.5 * power, 0);
        double len = top + 1.5 * power;
        int n = 9;
        double r = 1.3 * power, w = 0.18 * power;
        var fx = front;
        var sx = side;
        for (int i = 0; i < n; i++) {
            // Loop i sits at (i + 0.5) / 9 of the length, so the loops are evenly spaced with half
            // a gap at each end.
            double y = len * (i + 0.5) / n;
            var c = base.add(0, y, 0);
            int rgb = i % 2 == 0 ? GREEN : PURPLE;
            double tw = i * 0.5 + t * 0.3;
            var a = fx.scale(Math.cos(tw)).add(sx.scale(Math.sin(tw)));
            var b = fx.scale(-Math.sin(tw)).add(sx.scale(Math.cos(tw)));
            var hy = new Vec3(0, w, 0);
            d.box(c.add(a.scale(r)), b.scale(r), hy, a.scale(w), rgb, light);
            d.box(c.subtract(a.scale(r)), b.scale(r), hy, a.scale(w), rgb, light);
            d.box(c.add(b.scale(r)), a.scale(r), hy, b.scale(w), rgb, light);
            d.box(c.subtract(b.scale(r)), a.scale(r), hy, b.scale(w), rgb, light);
        }
    }

    /** Music notes floating up off the lid while the crank turns. */
    private void notes(Draw d, float t) {
        // Each note cycles ph from 0 to 1 about every 33 ticks, offset by i / n so the notes are
        // spread out. Over a cycle it climbs 9 * power, widens from 1.5 to 5.5 times power and
        // fades in and out with sin(pi * ph).
        var top = stage(t);
        int n = Quality.count(8);
        for (int i = 0; i < n; i++) {
            double ph = ((t - 30) * 0.03 + (double) i / n) % 1;
            double a = i * 2.4 + ph * 2.0;
            var p = top.add(Math.cos(a) * (1.5 + ph * 4) * power,
                    ph * 9 * power,
                    Math.sin(a) * (1.5 + ph * 4) * power);
            float al = (float) Math.sin(ph * Math.PI) * 0.9f;
            int rgb = CONFETTI[i % CONFETTI.length];
            // Each note is a head cube, a smaller cube up and to the side, and a stem tube between
            // them.
            MultiverseFx.cube(d, p.x, p.y, p.z, 0.32 * power, rgb, al);
            MultiverseFx.cube(d, p.x + 0.5 * power, p.y + 1.1 * power, p.z, 0.16 * power, rgb, al);
            d.tube(p.add(0.3 * power, 0, 0), p.add(0.5 * power, 1.1 * power, 0),
                    0.08 * power, 0.08 * power, 4, rgb, al, al);
        }
    }

    // -- the rope and the bomb --------------------------------------------------------------

    /** The rope from the ship's hook down to the top of the bomb. */
    private void rope(Draw d, float t) {
        // A single box from the hook to the bomb's top. It is skipped below 0.1 of length so
        // normalize never receives a near-zero vector.
        var hook = ship.anchor("hook", shipAt(t), REST);
        var b = bombAt(t).add(0, 36 * bombK() / 16, 0);
        var ax = b.subtract(hook);
        if (ax.lengthSqr() < 0.01) return;
        var mid = hook.add(b).scale(0.5);
        var half = ax.scale(0.5);
        var n = Draw.basis(ax.normalize())[0].scale(0.12 * power);
        var m = Draw.basis(ax.normalize())[1].scale(0.12 * power);
        d.box(mid, half, n, m, 0x6A4A2A, light);
    }

    /** The fuse on top of the bomb, burning down with a flickering tip and sparks. */
    private void fuse(Draw d, float t) {
        // The fuse shortens from 3.2 to 0.4 times power over 736 to 806, with its tip swaying
        // sideways. The flicker fl swings between 0.4 and 1.0.
        var top = bombAt(t).add(0, 36 * bombK() / 16, 0);
        float burnt = ramp(t, 736, 806);
        double len = (3.2 - 2.8 * burnt) * power;
        var tip = top.add(Math.sin(t * 0.3) * 0.3 * power, len, 0);
        d.tube(top, tip, 0.18 * power, 0.14 * power, 4, 0x806040, 0.6f, 0.6f);
        float fl = 0.7f + 0.3f * (float) Math.sin(t * 2.7);
        MultiverseFx.cube(d, tip.x, tip.y, tip.z, 0.35 * power * fl, 0xFFF4C0, 0.95f);
        MultiverseFx.cube(d, tip.x, tip.y, tip.z, 0.8 * power * fl, 0xFF8A1E, 0.5f);
        MultiverseFx.glow(d, tip, 3 * power, 0xFFB03C, 0.6f * fl);
        sparks(d, tip, t, 0.6 * power);
    }

    /** Sparks thrown off a point. */
    private void sparks(Draw d, Vec3 at, float t, double size) {
        // Each spark's phase climbs at 0.37 per tick, offset per spark. The floor of the same sum
        // counts its relaunches and turns the angle by 1.7 each time, so a relaunched spark flies
        // in a new direction. It reaches 4 * size outward while arcing up to 3 * size, shrinking
        // and fading as ph nears 1.
        int n = Quality.count(10);
        for (int k = 0; k < n; k++) {
            double ph = (t * 0.37 + k * 0.618) % 1;
            double ang = k * 2.39996 + Math.floor(t * 0.37 + k * 0.618) * 1.7;
            double r = ph * 4 * size;
            double y = Math.sin(ph * Math.PI) * 3 * size;
            MultiverseFx.cube(d, at.x + Math.cos(ang) * r,
                    at.y + y, at.z + Math.sin(ang) * r, size * 0.25 * (1 - ph),
                    k % 2 == 0 ? 0xFFF4C0 : 0xFF8A1E, (float) (1 - ph));
        }
    }

    // -- the cards --------------------------------------------------------------------------

    /** The point a card throw leaves from. */
    private Vec3 cardFrom(int k) {
        // Taken at the throw tick itself, so every card of throw k starts from the same point
        // whatever the current frame.
        var pl = placement(JesterLayouts.CARD_T[k]);
        return jester.anchor("hand_l", pl, pose(JesterLayouts.CARD_T[k]));
    }

    /** Where a card lands, on the ground. */
    private Vec3 cardLandAt(int k, int i) {
        // Lifted 0.3 above the ground height cached by groundAll.
        var l = JesterLayouts.cardLand(target, dh, power, k, i);
        return new Vec3(l.x, cardGround[k * 7 + i] + 0.3, l.z);
    }

    /** Paint the cards in the air and the hand full of cards. */
    private void cards(Draw d, float t) {
        // Each flight lasts 14 ticks, and card i runs 0.25 * i ticks ahead with f = (tk + 0.25 i)
        // / 14. At tk = 13, card 6 gives 14.5 / 14 and is already down. The card model is begun at
        // most once per frame and ended only if something was drawn.
        boolean begun = false;
        double cs = 1.8 * power;
        for (int k = 0; k < JesterLayouts.CARD_T.length; k++) {
            float tk = t - JesterLayouts.CARD_T[k];
            if (tk < 0 || tk >= 14) continue;
            var from = cardFrom(k);
            for (int i = 0; i < 7; i++) {
                double f = (tk + i * 0.25) / 14.0;
                if (f >= 1) continue;
                var land = cardLandAt(k, i);
                var p = JesterLayouts.cardAt(from, land, power, f);
                var v = land.subtract(from);
                var h = new Vec3(v.x, 0, v.z).normalize();
                // spin turns fwd about the vertical at 0.9 per tick, offset per card, and lie,
                // across fwd, tilts the other axis 0.35 off vertical.
                double spin = tk * 0.9 + i;
                var fwd = h.scale(Math.cos(spin)).add(new Vec3(-h.z, 0, h.x).scale(Math.sin(spin)));
                var lie = Draw.UP.cross(fwd).normalize();
                if (!begun) { card.begin(d); begun = true; }
                card.draw(d, new BoxModel.Placement(p,
                        Draw.UP.add(lie.scale(0.35)).normalize(), fwd, cs), light, REST);
            }
        }
        if (begun) card.end(d);
        // The fan of cards in his hand before each throw.
        for (int k = 0; k < JesterLayouts.CARD_T.length; k++) {
            float tk = t - JesterLayouts.CARD_T[k];
            if (tk < -12 || tk >= 0) continue;
            var pl = placement(t);
            var hand = jester.anchor("hand_l", pl, pose(t));
            var fwd = facing(t);
            card.begin(d);
            for (int i = 0; i < 5; i++) {
                double a = (i - 2) * 0.32;
                var up = Draw.UP.scale(Math.cos(a)).add(Layouts.side(fwd).scale(Math.sin(a)));
                card.draw(d, new BoxModel.Placement(
                        hand.add(fwd.scale(0.2 * power + i * 0.02 * power)),
                        fwd.scale(-1), up, cs * 0.6), light, REST);
            }
            card.end(d);
        }
    }

    /** Shock rings and fireballs where each card lands. */
    private void cardBlasts(Draw d, float t) {
        // From the landing, 14 ticks after the throw and on the tick of the blast cue, each card
        // lights a coloured shock and a fireball for 30 ticks.
        for (int k = 0; k < JesterLayouts.CARD_T.length; k++) {
            float tk = t - JesterLayouts.CARD_T[k] - 14;
            if (tk < 0 || tk > 30) continue;
            for (int i = 0; i < 7; i++) {
                var g = cardLandAt(k, i);
                blockShock(d, g, tk, 18, 7 * power, CONFETTI[(i + k) % CONFETTI.length], 1);
                fireball(d, g.add(0, 1.5 * power, 0), tk, 12, 4.5 * power, 0xFFB03C);
            }
        }
    }

    // -- the balloons -----------------------------------------------------------------------

    /** Paint 16 balloons in three colours drifting up, each with a string and a weight. */
    private void balloonsDraw(Draw d, float t) {
        // Balloon i appears at 184 + 0.8 i, so balloon 15 shows at 196, and vanishes at its pop.
        // Balloons are grouped by model so each model is begun and ended once per frame.
        if (t < 184 || t > JesterLayouts.balloonPop(15)) return;
        double bk = 3.4 * power;
        for (int c = 0; c < balloons.length; c++) {
            boolean begun = false;
            for (int i = c; i < 16; i += balloons.length) {
                if (t >= JesterLayouts.balloonPop(i) || t < 184 + i * 0.8) continue;
                var b = JesterLayouts.balloon(target, power, i, t);
                if (!begun) { balloons[c].begin(d); begun = true; }
                var up = new Vec3(Math.sin(t * 0.2 + i) * 0.15, 1, Math.cos(t * 0.17 + i) * 0.15).normalize();
                balloons[c].draw(d, new BoxModel.Placement(b, front, up, bk), light, REST);
            }
            if (begun) balloons[c].end(d);
        }
        // Strings and weights.
        d.begin(Draw.Mode.SOLID, true);
        // The strings and weights go in their own SOLID batch. Each string runs 2.2 * power down
        // from the balloon to a swaying dark block with a gold cube on it.
        for (int i = 0; i < 16; i++) {
            if (t >= JesterLayouts.balloonPop(i) || t < 184 + i * 0.8) continue;
            var b = JesterLayouts.balloon(target, power, i, t);
            var low = b.add(Math.sin(t * 0.3 + i) * 0.3 * power, -2.2 * power, 0);
            d.box(b.add(low).scale(0.5), low.subtract(b).scale(0.5),
                    new Vec3(0.05 * power, 0, 0), new Vec3(0, 0, 0.05 * power), 0xEEEEEE, light);
            double s = 0.45 * power;
            d.box(low.subtract(0, s, 0), new Vec3(s, 0, 0), new Vec3(0, s, 0), new Vec3(0, 0, s),
                    INK, light);
            MultiverseFx.cube(d, low.x, low.y + 0.1 * power, low.z, 0.15 * power, GOLD, 1);
        }
        d.end();
    }

    /**
     * Each burst is fixed where its balloon was at the pop. The ring shows for 14 ticks and the
     * fireball plays out to 24, while a ground shock starts two ticks late directly below.
     */
    private void balloonBlasts(Draw d, float t) {
        for (int i = 0; i < 16; i++) {
            float tk = t - JesterLayouts.balloonPop(i);
            if (tk < 0 || tk > 24) continue;
            var b = JesterLayouts.balloon(target, power, i, JesterLayouts.balloonPop(i));
            float f = tk / 14;
            if (f < 1)
                MultiverseFx.ringTurned(d, b, front, (1 + 6 * f) * power, (1.6 + 7 * f) * power,
                        CONFETTI[i % CONFETTI.length], 0.8f * (1 - f), 0.785);
            fireball(d, b, tk, 12, 5 * power, 0xFFC050);
            blockShock(d, onGround(b), tk - 2, 20, 8 * power, 0xFFE0A0, 1);
        }
    }

    // -- the soldiers -----------------------------------------------------------------------

    /** Paint 10 wind-up soldiers marching outward from the box. */
    private void soldiers(Draw d, float t) {
        // Soldier i enters at 248 + 2 i and drops over six ticks from 3.84 * power above the
        // ground (6.4 * 0.6) to it. It marches outward until its blast.
        if (t < 248 || t > JesterLayouts.soldierBoom(9)) return;
        double sk = 3.4 * power;
        boolean begun = false;
        for (int i = 0; i < 10; i++) {
            if (t >= JesterLayouts.soldierBoom(i) || t < 248 + i * 2) continue;
            var sd = JesterLayouts.soldierDir(i);
            var g = onGround(target.add(sd.scale(JesterLayouts.soldierOut(power, i, t))));
            double drop = Math.max(0, 1 - (t - 248 - i * 2) / 6.0);
            g = g.add(0, drop * 6.4 * power * 0.6, 0);
            // step drives the legs and arms in opposite phase and adds a hop of |step| * 0.6 *
            // power. The key turns 30 per tick and the jaw chatters.
            double step = Math.sin((t + i * 3) * 0.6);
            double key = t * 30 + i * 40, chatter = 24 * Math.abs(Math.sin((t + i * 2) * 1.3));
            BoxModel.Pose pose = bone -> switch (bone) {
                case "key" -> new Vec3(0, 0, key);
                case "jaw" -> new Vec3(chatter, 0, 0);
                case "leg_r" -> new Vec3(30 * step, 0, 0);
                case "leg_l" -> new Vec3(-30 * step, 0, 0);
                case "arm_r" -> new Vec3(-25 * step, 0, 0);
                case "arm_l" -> new Vec3(25 * step, 0, 0);
                default -> null;
            };
            if (!begun) { soldier.begin(d); begun = true; }
            soldier.draw(d, new BoxModel.Placement(g.add(0, Math.abs(step) * 0.6 * power, 0),
                    sd, Draw.UP, sk), light, pose);
        }
        if (begun) soldier.end(d);
    }

    /** Where a soldier stands when it blows up. */
    private Vec3 soldierEnd(int i) {
        // The spot at the blast tick, used by the blast code so the blasts stay put after the
        // soldier is no longer drawn.
        return onGround(target.add(JesterLayouts.soldierDir(i)
                .scale(JesterLayouts.soldierOut(power, i, JesterLayouts.soldierBoom(i)))));
    }

    /**
     * For 36 ticks after each soldier's blast, draws a white shock and a fireball at its end
     * point.
     */
    private void soldierBlasts(Draw d, float t) {
        for (int i = 0; i < 10; i++) {
            float tk = t - JesterLayouts.soldierBoom(i);
            if (tk < 0 || tk > 36) continue;
            var g = soldierEnd(i);
            blockShock(d, g, tk, 24, 11 * power, 0xFFFFFF, 2);
            fireball(d, g.add(0, 2 * power, 0), tk, 16, 7 * power, 0xFFB03C);
        }
    }

    // -- beams ------------------------------------------------------------------------------

    /** A solid beam between two points (used for the spokes, gondola hangers and scaffold). */
    private void beam(Draw d, Vec3 a, Vec3 b, double half, int rgb) {
        // Draws a box from a to b with a square cross-section of half-size half. A zero-length
        // beam is skipped, so there is no division by a zero len.
        var ax = b.subtract(a);
        double len = ax.length();
        if (len < 0.0001) return;
        var bs = Draw.basis(ax.scale(1 / len));
        d.box(a.add(b).scale(0.5), ax.scale(0.5), bs[0].scale(half), bs[1].scale(half), rgb, light);
    }

    // -- the card deck ----------------------------------------------------------------------

    /** The deck's position at moment t — in his hand, then flying to the burst point. */
    private Vec3 deckAt(float t) {
        // The deck stays in the left hand until 444, then flies from the 444 hand point to the
        // burst point along 1 - (1 - f)^2, fast at first then slow. At f = 0.5 it has covered 0.75
        // of the way.
        if (t < 444) return jester.anchor("hand_l", placement(t), pose(t));
        var from = jester.anchor("hand_l", placement(444), pose(444));
        float f = ramp(t, 444, 458);
        return Sky.lerp(from, JesterLayouts.deckBurst(target, dh, power), 1 - (1 - f) * (1 - f));
    }

    /** Paint the deck: riffled between his hands, squared up, then thrown spinning. */
    private void deck(Draw d, float t) {
        // Before 444, two half-decks sit 60 percent of the way from the hands' midpoint toward
        // each hand. As join rises over 436 to 442, both move onto the left hand and the first
        // grows to full size. Cards arc 1.2 * power high between them until join reaches 1. After
        // 444 one enlarged deck spins at 0.5 radians per tick as it flies.
        double s = power;
        if (t < 444) {
            var l = deckAt(t);
            var r = jester.anchor("hand_r", placement(t), pose(t));
            var fwd = facing(t);
            var sd = Layouts.side(fwd);
            // The two halves come together into the left hand.
            float join = smooth(ramp(t, 436, 442));
            var mid = l.add(r).scale(0.5);
            double flick = Math.abs(Math.sin(t * 1.6)) * 0.5 * s * (1 - join);
            var a = Sky.lerp(Sky.lerp(mid, l, 0.6), l, join).add(0, flick, 0);
            var b = Sky.lerp(Sky.lerp(mid, r, 0.6), l, join);
            deckBox(d, a.add(fwd.scale(0.6 * s)), fwd, sd, 0.5 + 0.5 * join, t);
            if (join < 1) deckBox(d, b.add(fwd.scale(0.6 * s)), fwd, sd, 0.5, t + 3);
            // The arc of cards between them while they riffle.
            int n = Quality.count(6);
            for (int i = 0; i < n && join < 1; i++) {
                double ph = (t * 0.4 + (double) i / n) % 1;
                var c = Sky.lerp(b, a, ph).add(fwd.scale(0.6 * s))
                        .add(0, Math.sin(ph * Math.PI) * 1.2 * s, 0);
                d.box(c, sd.scale(0.55 * s), Draw.UP.scale(0.04 * s), fwd.scale(0.8 * s),
                        i % 2 == 0 ? 0xF4F0E8 : PURPLE, light);
            }
            return;
        }
        var p = deckAt(t);
        double sp = (t - 444) * 0.5;
        var fwd = new Vec3(Math.cos(sp), 0, Math.sin(sp));
        deckBox(d, p, fwd, Layouts.side(fwd), 1.6, t);
    }

    /** One stack of cards: a white block with a purple top card and a green mark. */
    private void deckBox(Draw d, Vec3 c, Vec3 fwd, Vec3 sd, double grow, float t) {
        // Three stacked boxes, all scaled by power times grow: a white block, a purple top card
        // just over it and a small green mark.
        double s = power * grow;
        d.box(c, sd.scale(0.75 * s), Draw.UP.scale(0.45 * s), fwd.scale(1.05 * s), 0xF4F0E8, light);
        d.box(c.add(0, 0.47 * s, 0), sd.scale(0.72 * s), Draw.UP.scale(0.04 * s),
                fwd.scale(1.0 * s), PURPLE, light);
        d.box(c.add(0, 0.5 * s, 0), sd.scale(0.3 * s), Draw.UP.scale(0.04 * s),
                fwd.scale(0.45 * s), GREEN, light);
    }

    // -- the flying card storm --------------------------------------------------------------

    /** Where storm card i lands, on the ground. */
    private Vec3 stormLandAt(int i) {
        var l = JesterLayouts.stormLand(target, power, i);
        return new Vec3(l.x, stormGround[i] + 0.3, l.z);
    }

    /** Paint the storm of tumbling cards until each one lands. */
    private void storm(Draw d, float t) {
        // Card i tumbles along stormAt until its hit tick, raised by its own cached ground offset.
        // Its up axis circles at 0.42 per tick and rocks with tl, and face lies across both up and
        // the vertical.
        if (t < 458 || t >= JesterLayouts.stormHit(47)) return;
        double cs = 3.4 * power;
        boolean begun = false;
        for (int i = 0; i < 48; i++) {
            if (t >= JesterLayouts.stormHit(i)) continue;
            var p = JesterLayouts.stormAt(target, dh, power, i, t).add(0, stormGround[i] - target.y, 0);
            double s = t * 0.42 + i * 1.7;
            double tl = Math.sin(t * 0.31 + i);
            var up = new Vec3(Math.cos(s) * 0.85, 0.55 * tl, Math.sin(s) * 0.85).normalize();
            var face = up.cross(Draw.UP).normalize();
            if (!begun) { card.begin(d); begun = true; }
            card.draw(d, new BoxModel.Placement(p, face, up, cs), light, REST);
        }
        if (begun) card.end(d);
    }

    /** The thrown deck's trail and sparks, then the burst of light where it bursts. */
    private void deckLight(Draw d, float t) {
        // While the deck flies, a trail runs from where it was four ticks ago, clamped to 444, to
        // where it is now; the burst light then lasts 20 ticks from 458.
        if (t >= 444 && t < 458) {
            var p = deckAt(t);
            var q = deckAt(Math.max(444, t - 4));
            d.tube(q, p, 0.1 * power, 0.6 * power, 4, GOLD, 0, 0.7f);
            sparks(d, p, t, 0.8 * power);
        }
        float b = t - 458;
        if (b >= 0 && b < 20) {
            var c = JesterLayouts.deckBurst(target, dh, power);
            float f = b / 20;
            MultiverseFx.glow(d, c, (8 + 30 * f) * power, 0xFFF0C0, 0.7f * (1 - f));
            MultiverseFx.ringTurned(d, c, front, (2 + 26 * f) * power, (3 + 30 * f) * power,
                    0xC890FF, 0.8f * (1 - f), 0.785);
            MultiverseFx.ringTurned(d, c, Draw.UP, (2 + 20 * f) * power, (3 + 23 * f) * power,
                    VENOM, 0.7f * (1 - f), 0);
        }
    }

    /** Fireballs and rings where the storm cards land. */
    private void stormBlasts(Draw d, float t) {
        // Each card lights for 26 ticks from its hit, and only even cards add a shock.
        if (t < 472 || t > JesterLayouts.stormHit(47) + 26) return;
        for (int i = 0; i < 48; i++) {
            float tk = t - JesterLayouts.stormHit(i);
            if (tk < 0 || tk > 26) continue;
            var g = stormLandAt(i);
            int rgb = CONFETTI[i % CONFETTI.length];
            fireball(d, g.add(0, 1.5 * power, 0), tk, 12, 4 * power, 0xFFB03C);
            if (i % 2 == 0) blockShock(d, g, tk, 18, 7 * power, rgb, 1);
        }
    }

    /** The star burst above each storm card's landing. */
    private void stormStars(Draw d, float t) {
        // Spreads n stars per card over a sphere: yy steps evenly from near 1 to near -1, and each
        // star turns by a fixed angle step. The radius eases out to 7 * power by f = 0.4 while the
        // cloud sinks by f^2 * 4 * power. With n = 14, star 0 sits at yy of about 0.93.
        if (t < 472 || t > JesterLayouts.stormHit(47) + 26) return;
        int n = Quality.count(14);
        for (int i = 0; i < 48; i++) {
            float b = t - JesterLayouts.stormHit(i);
            if (b < 0 || b > 26) continue;
            var c = stormLandAt(i).add(0, 4 * power, 0);
            float f = b / 26;
            double R = 7 * power * (1 - Math.pow(1 - Math.min(1, f * 2.5), 3));
            int rgb = CONFETTI[i % CONFETTI.length];
            int rgb2 = CONFETTI[(i + 3) % CONFETTI.length];
            double s = 0.42 * power * (1 - f * 0.5);
            for (int k = 0; k < n; k++) {
                double yy = 1 - 2 * (k + 0.5) / n;
                double rr = Math.sqrt(1 - yy * yy);
                double a = k * 2.39996 + i;
                double x = c.x + Math.cos(a) * rr * R;
                double y = c.y + yy * R - f * f * 4 * power;
                double z = c.z + Math.sin(a) * rr * R;
                MultiverseFx.cube(d, x, y, z, s, k % 3 == 0 ? rgb2 : rgb, 1 - f * f);
            }
        }
    }

    // -- the big wheel ----------------------------------------------------------------------

    private static final int[] RIDE = {PURPLE, GREEN, GOLD, 0xE0283A, 0xF4F0E8};

    /** Paint the big wheel: rim, hub, spokes and gondolas on a scaffold, tipping over when it falls. */
    private void wheelDraw(Draw d, float t) {
        // th = wheelTip * pi / 2 tips the wheel; v turns from up toward front and the axle n from
        // dh toward up. Once th is above zero, the centre is placed R below the 682 axle and then
        // R along v. At th = pi / 2, v is front, so the centre lies R ahead and R lower and the
        // wheel lies flat.
        double p = power;
        double R = 12 * p;
        var c = wheel(t);
        double th = JesterLayouts.wheelTip(t) * Math.PI * 0.5;
        var u = side;
        var v = Draw.UP.scale(Math.cos(th)).add(front.scale(Math.sin(th)));
        var n = dh.scale(Math.cos(th)).add(Draw.UP.scale(Math.sin(th)));
        if (th > 0)
            c = wheel(682).subtract(0, R, 0).add(v.scale(R));
        // The wheel shakes between the buzzer at 604 and the breakaway at 632.
        if (t > 604 && t < 632)
            c = c.add(Math.sin(t * 3.1) * 0.15 * p, 0, Math.cos(t * 2.7) * 0.15 * p);
        double phi = JesterLayouts.wheelTurn(t);
        int seg = 16;
        // The two rims.
        for (int k = 0; k < seg; k++) {
            // Each rim has sixteen segments alternating PURPLE with a second colour, and the two
            // rims sit 1.3 * power either side of the centre along the axle.
            double a0 = phi + k * Math.PI * 2 / seg;
            double a1 = a0 + Math.PI * 2 / seg;
            var r0 = u.scale(Math.cos(a0) * R).add(v.scale(Math.sin(a0) * R));
            var r1 = u.scale(Math.cos(a1) * R).add(v.scale(Math.sin(a1) * R));
            int rgb = k % 2 == 0 ? PURPLE : 0x5A1E78;
            for (int s = -1; s <= 1; s += 2)
                beam(d, c.add(n.scale(s * 1.3 * p)).add(r0), c.add(n.scale(s * 1.3 * p)).add(r1), 0.38 * p, rgb);
        }
        d.box(c, u.scale(1.3 * p), v.scale(1.3 * p), n.scale(2 * p), GOLD, light);
        // Spokes and hanging gondolas.
        for (int j = 0; j < 8; j++) {
            // Eight spokes turning with phi. Each gondola hangs 2.6 * power straight down from its
            // rim point, so gondolas stay upright as the wheel turns.
            double a = phi + j * Math.PI * 2 / 8;
            var dir = u.scale(Math.cos(a)).add(v.scale(Math.sin(a)));
            var perp = n.cross(dir).normalize();
            d.box(c.add(dir.scale(R * 0.5)), dir.scale(R * 0.5), perp.scale(0.22 * p), n.scale(1.3 * p),
                    j % 2 == 0 ? GREEN : 0x2E8A2E, light);
            var rim = c.add(dir.scale(R));
            var car = rim.subtract(0, 2.6 * p, 0);
            int rgb = RIDE[j % 4];
            beam(d, rim, car.add(0, 1.6 * p, 0), 0.12 * p, 0x3A3040);
            d.box(car, u.scale(1.5 * p), Draw.UP.scale(1 * p), dh.scale(1.2 * p), rgb, light);
            d.box(car.add(0, 1.45 * p, 0), u.scale(1.8 * p), Draw.UP.scale(0.22 * p), dh.scale(1.5 * p),
                    j % 2 == 0 ? 0xF4F0E8 : INK, light);
        }
        // The scaffold legs, until the wheel breaks loose.
        if (t < 632) {
            // At fairRise 1 the scaffold's feet sit 2 * power below the wheel's ground, and each
            // unit of fairRise below 1 lowers them another 27 * power. The feet splay 9 * power to
            // each side.
            var g = new Vec3(c.x, wheelGround - 2 * p + (JesterLayouts.fairRise(t) - 1) * 27 * p, c.z);
            for (int s = -1; s <= 1; s += 2) {
                var top = c.add(dh.scale(s * 2 * p));
                var l = g.add(u.scale(9 * p)).add(dh.scale(s * 3.5 * p));
                var r = g.add(u.scale(-9 * p)).add(dh.scale(s * 3.5 * p));
                beam(d, l, top, 0.55 * p, 0x3A2A48);
                beam(d, r, top, 0.55 * p, 0x3A2A48);
                beam(d, Sky.lerp(l, top, 0.4), Sky.lerp(r, top, 0.4), 0.35 * p, 0x5A1E78);
            }
        }
    }

    // -- the carousel and its horses --------------------------------------------------------

    /** The carousel's floor as it rises out of the ground, shaking before the blast. */
    private Vec3 carouselBase(float t) {
        // Rises with fairRise, each unit below 1 putting it 14 * power under the carousel's
        // ground. From 604 it jitters by up to 0.25 * power.
        var c0 = JesterLayouts.carousel(target, dh, power);
        var c = new Vec3(c0.x, caroGround + (JesterLayouts.fairRise(t) - 1) * 14 * power, c0.z);
        if (t > 604)
            c = c.add(Math.sin(t * 3.3) * 0.25 * power, 0, Math.cos(t * 2.9) * 0.25 * power);
        return c;
    }

    /** Paint the carousel: floor, centre pole, tiered roof, spire, pennants and eight horses
     *  bobbing on their poles. */
    private void carouselDraw(Draw d, float t) {
        // a and b turn with the carousel, and a2 and b2 are the same pair turned 45 degrees. The
        // two floor squares therefore form an eight-pointed star, and the roof tiers alternate
        // between the two pairs.
        double p = power;
        double R = 8 * p, H = 11 * p;
        var c = carouselBase(t);
        double turn = JesterLayouts.carouselTurn(t);
        var a = new Vec3(Math.cos(turn), 0, Math.sin(turn));
        var b = new Vec3(-Math.sin(turn), 0, Math.cos(turn));
        // Floor: two overlapping squares, purple and gold.
        d.box(c.add(0, 0.6 * p, 0), a.scale(R), Draw.UP.scale(0.6 * p), b.scale(R), PURPLE, light);
        var a2 = a.add(b).normalize();
        var b2 = b.subtract(a).normalize();
        d.box(c.add(0, 0.62 * p, 0), a2.scale(R), Draw.UP.scale(0.58 * p), b2.scale(R),
                GOLD, light);
        // Central pole and five roof tiers, shrinking toward the spire.
        d.box(c.add(0, H * 0.5, 0), a.scale(1 * p), Draw.UP.scale(H * 0.5), b.scale(1 * p),
                GOLD, light);
        int[] roof = {PURPLE, 0xF4F0E8, GREEN, 0xF4F0E8, PURPLE};
        for (int k = 0; k < 5; k++) {
            // Tier k has half-size R * (1.12 - 0.22 k), from 1.12 R at the bottom down to 0.24 R
            // at the top.
            double s = R * (1.12 - 0.22 * k);
            var ra = k % 2 == 0 ? a : a2;
            var rb = k % 2 == 0 ? b : b2;
            d.box(c.add(0, H + k * 0.9 * p, 0), ra.scale(s), Draw.UP.scale(0.5 * p),
                    rb.scale(s), roof[k], light);
        }
        // Spire and flag, then pennants round the eaves.
        d.box(c.add(0, H + 5.2 * p, 0), a.scale(0.25 * p), Draw.UP.scale(1 * p), b.scale(0.25 * p),
                GOLD, light);
        d.box(c.add(0, H + 5.8 * p, 0).add(a.scale(0.9 * p)), a.scale(0.7 * p), Draw.UP.scale(0.4 * p),
                b.scale(0.05 * p), GREEN, light);
        for (int i = 0; i < 8; i++) {
            // Eight pennants at pi / 4 steps, offset by pi / 8 so each falls midway between two
            // horse poles.
            double ang = turn + i * Math.PI / 4 + Math.PI / 8;
            var dir = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            var tan = new Vec3(-Math.sin(ang), 0, Math.cos(ang));
            d.box(c.add(dir.scale(R * 1.08)).add(0, H - 0.9 * p, 0), tan.scale(R * 0.4),
                    Draw.UP.scale(0.55 * p), dir.scale(0.15 * p), CONFETTI[i % CONFETTI.length], light);
        }
        // A pole and a bobbing horse for each rider.
        for (int i = 0; i < 8; i++) {
            double ang = turn + i * Math.PI * 2 / 8;
            var dir = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            var tan = new Vec3(-Math.sin(ang), 0, Math.cos(ang));
            var pole = c.add(dir.scale(R * 0.72));
            d.box(pole.add(0, H * 0.5 + 0.3 * p, 0), dir.scale(0.12 * p), Draw.UP.scale(H * 0.5),
                    tan.scale(0.12 * p), GOLD, light);
            // Each horse bobs between 1.8 and 4.2 times power, three times per turn of the
            // carousel, with its phase set by i.
            double bob = (3 + 1.2 * Math.sin(turn * 3 + i * 1.7)) * p;
            horse(d, pole.add(0, bob, 0), tan, Draw.UP, dir,
                    CONFETTI[i % CONFETTI.length]);
        }
    }

    /** One carousel horse in the given frame. */
    private void horse(Draw d, Vec3 c, Vec3 fwd, Vec3 up, Vec3 right, int saddle) {
        // Built in the given frame from boxes: body, neck, head, mane, an eye on each side, a
        // bridle, four legs, a tail and a saddle in the given colour.
        double p = power;
        int white = 0xEDE6DA, dark = 0x2A1A2E;
        d.box(c, fwd.scale(1.5 * p), up.scale(0.65 * p), right.scale(0.5 * p), white, light);
        d.box(c.add(fwd.scale(1.4 * p)).add(up.scale(0.95 * p)), fwd.scale(0.42 * p),
                up.scale(0.8 * p), right.scale(0.36 * p), white, light);
        var head = c.add(fwd.scale(2.05 * p)).add(up.scale(1.65 * p));
        d.box(head, fwd.scale(0.8 * p), up.scale(0.42 * p), right.scale(0.4 * p), white, light);
        d.box(c.add(fwd.scale(1.15 * p)).add(up.scale(1.5 * p)), fwd.scale(0.25 * p),
                up.scale(0.7 * p), right.scale(0.18 * p), dark, light);
        for (int s = -1; s <= 1; s += 2)
            d.box(head.add(fwd.scale(0.15 * p)).add(up.scale(0.18 * p))
                    .add(right.scale(s * 0.42 * p)), fwd.scale(0.12 * p),
                    up.scale(0.1 * p), right.scale(0.04 * p), 0xE0283A, light);
        d.box(head.add(fwd.scale(0.65 * p)).add(up.scale(-0.22 * p)), fwd.scale(0.18 * p),
                up.scale(0.06 * p), right.scale(0.42 * p), 0xE0283A, light);
        // Four legs.
        for (int fx = -1; fx <= 1; fx += 2)
            for (int s = -1; s <= 1; s += 2)
                d.box(c.add(fwd.scale(fx * 1.05 * p)).add(right.scale(s * 0.32 * p))
                        .add(up.scale(-1.15 * p)), fwd.scale(0.17 * p), up.scale(0.6 * p),
                        right.scale(0.15 * p), white, light);
        // Tail and saddle.
        d.box(c.add(fwd.scale(-1.75 * p)).add(up.scale(0.1 * p)), fwd.scale(0.3 * p),
                up.scale(0.55 * p), right.scale(0.14 * p), dark, light);
        d.box(c.add(up.scale(0.72 * p)), fwd.scale(0.6 * p), up.scale(0.12 * p),
                right.scale(0.56 * p), saddle, light);
    }

    /** Paint each horse flung from the carousel, tumbling until it lands. */
    private void horsesFlying(Draw d, float t) {
        // f runs from 0 at the blast to 1 at landing, so horseLand(i) must come after 610. Each
        // horse leaves from its slot angle at 610 and tumbles about its slot direction at 0.25 to
        // 0.35 radians per tick, set by i % 3.
        for (int i = 0; i < 8; i++) {
            int land = JesterLayouts.horseLand(i);
            if (t >= land) continue;
            double f = (double) (t - 610) /
                    (land - 610);
            var pos = JesterLayouts.horseAt(target, dh, power, i, f).add(0, caroGround - target.y, 0);
            double ang = i * Math.PI * 2 / 8 + JesterLayouts.carouselTurn(610);
            var dir = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            var tan = new Vec3(-Math.sin(ang), 0, Math.cos(ang));
            double th = (t - 610) * (0.25 + 0.05 * (i % 3));
            var fwd = tan.scale(Math.cos(th)).add(Draw.UP.scale(Math.sin(th)));
            var up = Draw.UP.scale(Math.cos(th)).subtract(tan.scale(Math.sin(th)));
            horse(d, pos, fwd, up, dir, CONFETTI[i % CONFETTI.length]);
        }
    }

    /** The fair's lights, and the blasts as the carousel, the horses and the wheel come down. */
    private void fairLight(Draw d, float t) {
        double p = power;
        // Chase lights around the wheel rim.
        if (t >= 532 && t < 688 && JesterLayouts.wheelTip(t) < 0.5) {
            // Drawn only while the wheel is less than half tipped. Bulbs alternate on and off, and
            // the pattern shifts every four ticks: at t = 533, bulb 1 gives (1 + 133) % 2 = 0,
            // which is on.
            var c = wheel(t);
            double phi = JesterLayouts.wheelTurn(t);
            double R = 12 * p;
            for (int k = 0; k < 16; k++) {
                double a = phi + (k + 0.5) * Math.PI * 2 / 16;
                var q = c.add(side.scale(Math.cos(a) * R * 1.04)).add(0, Math.sin(a) * R * 1.04, 0)
                        .add(front.scale(1.4 * p));
                boolean on = (k + (int) (t * 0.25)) % 2 == 0;
                MultiverseFx.cube(d, q.x, q.y, q.z, 0.38 * p,
                        k % 3 == 0 ? 0xFF6AD0 : GOLD, on ? 0.95f : 0.25f);
            }
        }
        // Carousel crown of bulbs spinning at the canopy rim.
        if (t >= 532 && t < 610) {
            var c = carouselBase(t);
            double turn = JesterLayouts.carouselTurn(t);
            double R = 8 * p;
            for (int i = 0; i < 12; i++) {
                double a = turn + i * Math.PI * 2 / 12;
                // One bulb in three is dark, and the pattern shifts about every 3.3 ticks.
                boolean on = (i + (int) (t * 0.3)) % 3 != 0;
                MultiverseFx.cube(d, c.x + Math.cos(a) * R * 1.15,
                        c.y + 11 * p - 1.6 * p, c.z + Math.sin(a) * R * 1.15, 0.32 * p,
                        i % 2 == 0 ? VENOM : 0xFFE070,
                        on ? 0.95f : 0.2f);
            }
            MultiverseFx.glow(d, c.add(0, 11 * p * 0.5, 0), R * 1.4, VENOM, 0.15f);
        }
        // The carousel blast.
        float cb = t - 610;
        if (cb >= 0 && cb < 50) {
            // The blast is fixed at the carousel's 610 position, including its jitter on that
            // tick.
            var c = carouselBase(610);
            blockShock(d, c, cb, 34, 32 * p, 0xFFFFFF, 2);
            blockShock(d, c, cb - 5, 40, 22 * p, 0xB050FF, 1);
            fireball(d, c.add(0, 4 * p, 0), cb, 24, 15 * p, 0xFFB03C);
        }
        for (int i = 0; i < 8; i++) {
            float tk = t - JesterLayouts.horseLand(i);
            if (tk < 0 || tk > 26) continue;
            var g = JesterLayouts.horseAt(target, dh, power, i, 1).add(0, caroGround - target.y, 0);
            fireball(d, g.add(0, 1.5 * p, 0), tk, 14, 5 * p, 0xFFB03C);
            blockShock(d, g, tk, 20, 9 * p, CONFETTI[i % CONFETTI.length], 1);
        }
        // The scaffold giving way on both sides of the wheel.
        for (int s = 0; s < 2; s++) {
            // The two scaffold blasts at 632 and 635, 8 * power to either side of the wheel.
            float tk = t - 632 - s * 3;
            if (tk < 0 || tk > 24) continue;
            var g = new Vec3(wheel(632).x, wheelGround, wheel(632).z).add(side.scale((s == 0 ? 8 : -8) * p));
            fireball(d, g.add(0, 2 * p, 0), tk, 16, 7 * p, 0xFFB03C);
            blockShock(d, g, tk, 20, 10 * p, 0xFFFFFF, 1);
        }
        // Sparks where the rolling wheel scrapes the ground.
        if (t >= 638 && t < 682) {
            var c = wheel(t);
            var contact = new Vec3(c.x, wheelGround + 0.4 * p, c.z);
            sparks(d, contact.add(side.scale(1.5 * p)), t, 1.4 * p);
        }
        // The wheel's fall.
        float wt = t - 688;
        if (wt >= 0 && wt < 54) {
            // The fall blast sits 6 * power in front of the stopped axle.
            var g = new Vec3(wheel(682).x, wheelGround, wheel(682).z).add(front.scale(6 * p));
            blockShock(d, g, wt, 36, 38 * p, 0xFFFFFF, 2);
            blockShock(d, g, wt - 5, 44, 26 * p, VENOM, 1);
            fireball(d, g.add(0, 5 * p, 0), wt, 26, 18 * p, 0xFFB03C);
        }
    }

    private void fairBlasts(Draw d, float t) {
        // Every third storm card gets a toon burst. i steps through 0, 3, 6 and so on, so fire and
        // dust alternate.
        for (int i = 0; i < 48; i += 3) {
            float tk = t - JesterLayouts.stormHit(i);
            if (tk < 0 || tk > 26) continue;
            Toon.burst(d, stormLandAt(i), tk, 26, 3.2 * power, 6,
                    i % 2 == 0 ? Toon.FIRE : Toon.DUST, light, seed + 400 + i);
        }
        float ct = t - 610;
        if (ct >= 0 && ct < 70) {
            var c = carouselBase(610);
            Toon.burst(d, c, ct, 34, 9 * power, 14, Toon.FIRE, light, seed + 500);
            Mushroom.blocky(d, c, ct, 70, 10 * power, FINALE, FINALE_DUST, 0.6, light,
                    seed + 501, 0.7);
        }
        for (int i = 0; i < 8; i++) {
            float tk = t - JesterLayouts.horseLand(i);
            if (tk < 0 || tk > 28) continue;
            Toon.burst(d, JesterLayouts.horseAt(target, dh, power, i, 1).add(0, caroGround - target.y, 0),
                    tk, 28, 3.6 * power, 7, Toon.FIRE, light, seed + 520 + i);
        }
        float wt = t - 688;
        if (wt >= 0 && wt < 76) {
            var g = new Vec3(wheel(682).x, wheelGround, wheel(682).z).add(front.scale(6 * power));
            Toon.burst(d, g, wt, 36, 11 * power, 16, Toon.FIRE, light, seed + 540);
            Mushroom.blocky(d, g, wt, 76, 13 * power, Toon.FIRE_RAMP, Toon.DUST_RAMP, 0.65,
                    light, seed + 541, 0.8);
        }
    }

    // -- the ladder and the ring blasts -----------------------------------------------------

    private void ladder(Draw d, float t) {
        // Two rails 0.7 * power either side, with rungs about 1.3 * power apart and at most 48 of
        // them; a 20-block ladder at power 1 gets 15 rungs 1.33 apart. Rungs start at i = 1, so
        // there is none at the top and the last one lies at the bottom, where hangOrigin puts his
        // hand.
        double len = ladderLen(t);
        if (len < 0.5) return;
        var top = ladderTop(t);
        double w = 0.7 * power;
        var l = top.add(side.scale(-w));
        var r = top.add(side.scale(w));
        beam(d, l, l.subtract(0, len, 0), 0.08 * power, 0x6A4A2A);
        beam(d, r, r.subtract(0, len, 0), 0.08 * power, 0x6A4A2A);
        int n = Math.min(48, (int) (len / (1.3 * power)));
        for (int i = 1; i <= n; i++) {
            double y = len * i / n;
            beam(d, l.subtract(0, y, 0), r.subtract(0, y, 0), 0.1 * power, 0x9A7A4A);
        }
    }

    private void ringLight(Draw d, float t) {
        // Ring blast k starts at 816 + 2k. Even ones add a ground shock, alternating two colours
        // by k % 4.
        for (int k = 0; k < 8; k++) {
            float tk = t - 816 - k * 2;
            if (tk < 0 || tk > 40) continue;
            var g = onGround(JesterLayouts.ringBlast(target, power, k));
            if (k % 2 == 0)
                blockShock(d, g, tk, 26, 22 * power, k % 4 == 0 ? 0xB050FF : VENOM, 1);
            fireball(d, g.add(0, 2.5 * power, 0), tk, 18, 9 * power, 0xFFB03C);
        }
    }

    // -- HA HA HA ---------------------------------------------------------------------------

    /** The letters' fade at the end. */
    private float hahaFade(float t) {
        // The letters fade from 44 ticks after letter 4's burst until 940; the droop in pixelAt
        // uses the same window.
        return 1 - smooth(ramp(t, JesterLayouts.letterBurst(4) + 44,
                940));
    }

    /** The HA HA letters: a rocket climbs to each letter, then its pixels glow. */
    private void haha(Draw d, float t) {
        // For each letter, a rocket launched at 836 + 6 l climbs for 14 ticks with an ease-out
        // head and a lagging tail. After that the letter's marked pixels in its 5 by 5 grid glow,
        // each with a spark dripping 6 * power every 20 ticks.
        if (t < 836 || t > 944) return;
        float fade = hahaFade(t);
        double s = 5 * power;
        for (int l = 0; l < JesterLayouts.LETTERS.length; l++) {
            if (JesterLayouts.LETTERS[l].length == 0) continue;
            int rgb = l % 3 == 0 ? 0xC890FF : VENOM;
            var mid = JesterLayouts.hahaPixel(target, dh, power, l, 2, 2);
            // A rocket climbs to the letter's centre.
            float launch = 836 + l * 6;
            float tk = t - launch;
            if (tk < 0) continue;
            if (tk < 14) {
                var base = onGround(new Vec3(mid.x, target.y, mid.z));
                double f = tk / 14;
                var head = Sky.lerp(base, mid, 1 - (1 - f) * (1 - f));
                var tail = Sky.lerp(base, mid, Math.max(0, 1 - (1 - f + 0.30) * (1 - f + 0.30)));
                d.tube(tail, head, 0.1 * power, 0.5 * power, 4, rgb, 0, 0.85f);
                MultiverseFx.cube(d, head.x, head.y, head.z, 0.6 * power, 0xFFFFFF, 1);
                continue;
            }
            // A flash as the letter bursts.
            float b = t - JesterLayouts.letterBurst(l);
            // The burst flash grows and fades over eight ticks from letterBurst(l).
            if (b < 8)
                MultiverseFx.glow(d, mid, (10 + b * 3) * power, rgb, 0.45f * (1 - b / 8));
            // Glowing pixels with sparks dripping from them.
            for (int ry = 0; ry < 5; ry++)
                for (int cx = 0; cx < 5; cx++) {
                    if (JesterLayouts.LETTERS[l][ry].charAt(cx) != 'X') continue;
                    var q = pixelAt(l, cx, ry, t);
                    float tw = 0.16f + 0.10f * (float) Math.sin(t * 0.8 + cx * 1.3 + ry * 2.1 + l);
                    MultiverseFx.cube(d, q.x, q.y, q.z, s * 0.62, rgb, tw * fade);
                    double ph = (t * 0.05 + cx * 0.37 + ry * 0.21) % 1;
                    MultiverseFx.cube(d, q.x, q.y - ph * 6 * power, q.z, s * 0.18, 0xFFF4C0, (float) (1 - ph) * 0.8f * fade);
                }
        }
    }

    /** A letter pixel's current position as it spreads from the centre and then droops. */
    private Vec3 pixelAt(int l, int cx, int ry, float t) {
        // Pixels spread from the letter's centre pixel (2, 2) to their own spots over six ticks
        // after the burst. They then sink by droop^2 * 14 * power as the fade runs, up to 14 *
        // power at 940.
        var q = JesterLayouts.hahaPixel(target, dh, power, l, cx, ry);
        var mid = JesterLayouts.hahaPixel(target, dh, power, l, 2, 2);
        float e = smooth(ramp(t, JesterLayouts.letterBurst(l), JesterLayouts.letterBurst(l) + 6));
        float droop = ramp(t, JesterLayouts.letterBurst(4) + 44,
                940);
        return Sky.lerp(mid, q, e).subtract(0, droop * droop * 14 * power, 0);
    }

    /** The solid pixels of each letter. */
    private void hahaPixels(Draw d, float t) {
        // Solid pixels half the size of the glow cubes; every pixel with (cx + ry) % 4 == 0 is
        // white.
        if (t < JesterLayouts.letterBurst(0) || t > 944) return;
        float fade = hahaFade(t);
        double s = 5 * power * 0.5;
        for (int l = 0; l < JesterLayouts.LETTERS.length; l++) {
            if (JesterLayouts.LETTERS[l].length == 0 || t < JesterLayouts.letterBurst(l)) continue;
            int rgb = l % 3 == 0 ? 0x9A3CD8 : 0x5AD048;
            for (int ry = 0; ry < 5; ry++)
                for (int cx = 0; cx < 5; cx++) {
                    if (JesterLayouts.LETTERS[l][ry].charAt(cx) != 'X') continue;
                    var q = pixelAt(l, cx, ry, t);
                    MultiverseFx.cube(d, q.x, q.y, q.z, s, (cx + ry) % 4 == 0 ? 0xFFFFFF : rgb, fade);
                }
        }
    }

    // -- the remaining bursts ---------------------------------------------------------------

    /** Toon bursts for the cards, balloons and soldiers. */
    private void blasts(Draw d, float t) {
        // Quality.keep thins the card bursts by a running index, and each burst gets its own seed
        // offset so their shapes differ.
        for (int k = 0; k < JesterLayouts.CARD_T.length; k++) {
            float tk = t - JesterLayouts.CARD_T[k] - 14;
            if (tk < 0 || tk > 30) continue;
            for (int i = 0; i < 7; i++)
                if (Quality.keep(i + k * 7))
                    Toon.burst(d, cardLandAt(k, i), tk, 30, 3.6 * power, 7,
                            i % 2 == 0 ? Toon.FIRE : Toon.DUST, light, seed + k * 31 + i);
        }
        for (int i = 0; i < 16; i++) {
            float tk = t - JesterLayouts.balloonPop(i);
            if (tk < 0 || tk > 26) continue;
            Toon.burst(d, JesterLayouts.balloon(target, power, i, JesterLayouts.balloonPop(i)),
                    tk, 26, 3 * power, 6, Toon.FIRE, light, seed + 100 + i);
        }
        for (int i = 0; i < 10; i++) {
            float tk = t - JesterLayouts.soldierBoom(i);
            if (tk < 0 || tk > 30) continue;
            var g = soldierEnd(i);
            Toon.burst(d, g, tk, 30, 4 * power, 9, Toon.FIRE, light, seed + 200 + i);
            if (i % 3 == 0)
                Mushroom.blocky(d, g, tk, 30, 3.4 * power, Toon.FIRE_RAMP, Toon.DUST_RAMP,
                        0.25, light, seed + 210 + i, 0.5);
        }
    }

    // -- confetti, gas and fireworks --------------------------------------------------------

    /** A burst of confetti flakes that fly out, rise and fall back. */
    private void confetti(Draw d, Vec3 c, float tk, float window, int count,
                          double reach, double lift, long salt) {
        // The Random is reseeded from salt every frame, so flake i gets the same direction, reach,
        // lift and colour each frame. All of its draws happen before the below-ground skip, so
        // skipping a flake never shifts later ones. The rise eases to 1 at f = 0.4 and the fall
        // grows after f = 0.3; at f = 1 a flake sits 0.16 * up above the centre.
        if (tk < 0 || tk > window) return;
        var rnd = new Random(salt);
        int n = Quality.count(count);
        double s = Math.max(0.12, reach * 0.012);
        for (int i = 0; i < n; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            double out = reach * (0.2 + 0.8 * rnd.nextDouble());
            double up = lift + reach * (0.3 + 0.5 * rnd.nextDouble());
            int rgb = CONFETTI[rnd.nextInt(CONFETTI.length)];
            double f = tk / window;
            double rise = 1 - Math.pow(1 - Math.min(1, f * 2.5), 2);
            double fall = Math.max(0, f - 0.3) * up * 1.2;
            double x = c.x + Math.cos(a) * out * rise + Math.sin(tk * 0.4 + i) * s * 3;
            double y = c.y + up * rise - fall;
            double z = c.z + Math.sin(a) * out * rise;
            if (y < c.y) continue;
            double tw = tk * 0.5 + i;
            var u = new Vec3(Math.cos(tw) * s, Math.sin(tw * 0.7) * s, Math.sin(tw) * s);
            var v = new Vec3(-Math.sin(tw) * s, Math.cos(tw * 0.9) * s * 0.5, Math.cos(tw) * s);
            var p = new Vec3(x, y, z);
            d.box(p, u, v, u.cross(v).normalize().scale(s * 0.15), rgb, light);
        }
    }

    /** The gas cloud spreading around the box, as grid-snapped puffs. */
    private void gas(Draw d, float t) {
        // Uses the same seeded approach as confetti: all six random draws happen before the
        // unborn-puff skip, so each puff keeps its values. The square root of a uniform draw
        // spreads puffs evenly over the disc. Positions snap to a grid of power and sizes to
        // half-steps of it, never below half a step. Each puff is scaled by Billow.near for the
        // camera and skipped below 0.05.
        float grow = smooth(ramp(t, 324, 364));
        float fade = 1 - smooth(ramp(t, 410, 450));
        if (fade <= 0) return;
        var rnd = new Random(seed + 77);
        int n = Quality.count(70);
        double g = 1 * power;
        d.begin(Draw.Mode.ALPHA, true);
        for (int i = 0; i < n; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            double rr = Math.sqrt(rnd.nextDouble());
            double born = rnd.nextDouble() * 30;
            double hgt = rnd.nextDouble();
            int rgb = GAS[rnd.nextInt(GAS.length)];
            double hs = rnd.nextDouble();
            float age = t - 324 - (float) born;
            if (age < 0) continue;
            double r = 28 * power * rr * (0.25 + 0.75 * grow) + age * 0.03 * power;
            double turn = age * 0.004;
            double x = target.x + Math.cos(a + turn) * r;
            double z = target.z + Math.sin(a + turn) * r;
            double y = ground(x, z, target.y) + (0.8 + hgt * 5 * (1 - rr * 0.6)) * power
                    + Math.sin(age * 0.05 + i) * 0.4 * power;
            double h = (1.4 + 1.6 * hs) * power * Math.min(1, age / 10.0) * (0.8 + 0.4 * (1 - rr));
            h = Math.max(g * 0.5, Math.round(h / (g * 0.5)) * g * 0.5);
            x = Math.round(x / g) * g; y = Math.round(y / g) * g; z = Math.round(z / g) * g;
            double near = Billow.near(d.cam, x, y, z, h * 2);
            if (near < 0.05) continue;
            MultiverseFx.cube(d, x, y, z, h * near, rgb, 0.13f * fade);
        }
        d.end();
    }

    /** The fireworks: a rising streak from the ground, then trails from the burst. */
    private void fireworks(Draw d, float t) {
        // Rocket k launches at 334 + 4k, streaks for 16 ticks, then bursts for 34. The burst point
        // is raised by its base's ground offset. The trails use the same radius and directions as
        // stars(), so each one ends at a star drawn there.
        for (int k = 0; k < 14; k++) {
            float launch = 334 + k * 4;
            float tk = t - launch;
            if (tk < 0 || tk > 50) continue;
            var base = onGround(JesterLayouts.fireworkBase(target, power, k));
            var burst = JesterLayouts.fireworkBurst(target, power, k).add(0, base.y - target.y, 0);
            int rgb = CONFETTI[k % CONFETTI.length];
            int rgb2 = CONFETTI[(k + 3) % CONFETTI.length];
            if (tk < 16) {
                // The shooting streak: a bright head climbing with a fading trail.
                double f = tk / 16;
                var head = Sky.lerp(base, burst, 1 - (1 - f) * (1 - f));
                var tail = Sky.lerp(base, burst, Math.max(0, 1 - (1 - f + 0.25) * (1 - f + 0.25)));
                d.tube(tail, head, 0.05 * power, 0.25 * power, 4, rgb, 0, 0.8f);
                MultiverseFx.cube(d, head.x, head.y, head.z, 0.35 * power, 0xFFFFFF, 1);
                MultiverseFx.cube(d, head.x, head.y, head.z, 0.7 * power, rgb, 0.5f);
                continue;
            }
            float b = tk - 16;
            float f = b / 34;
            float al = (1 - f) * (1 - f);
            if (b < 6)
                MultiverseFx.glow(d, burst, (6 + b * 2) * power, rgb, 0.7f * (1 - b / 6));
            // Trails behind every other star of the burst.
            int n = Quality.count(36);
            double R = (10 + 4 * (k % 3)) * power * (1 - Math.pow(1 - Math.min(1, f * 2.2), 3));
            for (int i = 0; i < n; i++) {
                double yy = 1 - 2 * (i + 0.5) / n;
                double rr = Math.sqrt(1 - yy * yy);
                double a = i * 2.39996 + k;
                var dir = new Vec3(Math.cos(a) * rr, yy, Math.sin(a) * rr);
                var p = burst.add(dir.scale(R)).add(0, -f * f * 6 * power, 0);
                // Only every other star gets a trail, running from 0.7 R out to the star.
                if (i % 2 == 0)
                    d.tube(burst.add(dir.scale(R * 0.7)).add(0, -f * f * 5 * power, 0), p,
                            0.03 * power, 0.12 * power, 4, rgb, 0, al * 0.6f);
            }
        }
    }

    /** The stars of each firework burst, snapped to a grid. */
    private void stars(Draw d, float t) {
        // Stars snap to a grid equal to their own size, which shrinks to half by the end of the
        // burst.
        for (int k = 0; k < 14; k++) {
            float b = t - 334 - k * 4 - 16;
            if (b < 0 || b > 34) continue;
            var base = onGround(JesterLayouts.fireworkBase(target, power, k));
            var burst = JesterLayouts.fireworkBurst(target, power, k).add(0, base.y - target.y, 0);
            int rgb = CONFETTI[k % CONFETTI.length];
            int rgb2 = CONFETTI[(k + 3) % CONFETTI.length];
            float f = b / 34, al = 1 - f * f;
            int n = Quality.count(36);
            double R = (10 + 4 * (k % 3)) * power * (1 - Math.pow(1 - Math.min(1, f * 2.2), 3));
            for (int i = 0; i < n; i++) {
                double yy = 1 - 2 * (i + 0.5) / n;
                double rr = Math.sqrt(1 - yy * yy);
                double a = i * 2.39996 + k;
                var dir = new Vec3(Math.cos(a) * rr, yy, Math.sin(a) * rr);
                var p = burst.add(dir.scale(R)).add(0, -f * f * 6 * power, 0);
                double s = 0.5 * power * (1 - 0.5 * f);
                MultiverseFx.cube(d, Math.round(p.x / s) * s, Math.round(p.y / s) * s,
                        Math.round(p.z / s) * s, s, i % 3 == 0 ? rgb2 : rgb, al);
            }
        }
    }

    /** Streamers whipping out from the finale blast, striped with white. */
    private void streamers(Draw d, Vec3 c, float t) {
        // Each streamer has eleven points, with point s lagging 1.6 ticks behind the head so the
        // ribbon trails. Reach eases to 80 * power * out and height to 60 * power * up before the
        // u^2 term pulls it down; for i = 1, up is 1.15 and out is 1.4. Segments alternate between
        // the streamer's colour and white, fading along the streamer and over 90 ticks.
        int n = Quality.count(18);
        float f = t / 90;
        float al = 1 - f;
        for (int i = 0; i < n; i++) {
            double a = i * Math.PI * 2 / n + 0.2 * Math.sin(i * 3.1);
            double up = 0.9 + 0.5 * ((i * 7) % 5) / 4.0;
            double out = 1 + 0.4 * ((i * 3) % 4) / 3.0;
            int rgb = CONFETTI[i % CONFETTI.length];
            int segs = 10;
            Vec3 prev = null;
            for (int s = 0; s <= segs; s++) {
                double u = Math.max(0, t - s * 1.6);
                double reach = 80 * power * out * (1 - Math.exp(-u * 0.05));
                double hgt = 60 * power * up * (1 - Math.exp(-u * 0.06)) - 0.012 * u * u * power;
                var p = c.add(Math.cos(a) * reach, hgt + 4 * power, Math.sin(a) * reach)
                        .add(0, Math.sin(u * 0.4 + i) * 1.2 * power, 0);
                if (prev != null && u > 0) {
                    d.tube(prev, p, 0.6 * power, 0.6 * power, 4, s % 2 == 0 ? rgb : 0xFFFFFF,
                            al * (1 - (float) s / segs), al * (1 - (float) (s + 1) / segs));
                }
                prev = p;
            }
        }
    }

    // -- a shockwave: a ring of grid-snapped cubes racing outward ----------------------------

    private static void blockShock(Draw d, Vec3 c, float t, float dur, double maxR,
                                   int rgb, int layers) {
        // The radius eases out as maxR (1 - (1 - f)^2), so at f = 0.5 it is 0.75 maxR. Cubes of
        // size max(0.35, 0.02 maxR) fill the circle 2.6 sizes apart, at least 10 and at most
        // Quality.count(140). For the finale, maxR 130 at f = 0.5 gives r 97.5, size 2.6 and about
        // 90 cubes.
        if (t < 0 || t > dur) return;
        double f = t / dur;
        double r = maxR * (1 - (1 - f) * (1 - f));
        float a = (float) (1 - f) * 0.75f;
        double size = Math.max(0.35, maxR * 0.02);
        int n = (int) Math.min(Quality.count(140),
                Math.max(10, 2 * Math.PI * r / (size * 2.6)));
        // Three layers stay three until f passes about 0.39, and at f = 1 ceil(0.45) leaves one.
        int high = Math.max(1, (int) Math.ceil(layers * (1 - f * 0.85)));
        double g = size * 2;
        for (int i = 0; i < n; i++) {
            double ang = i * Math.PI * 2 / n;
            // Each cube snaps to a grid twice its size, so neighbouring cubes fall on whole cells.
            double x = Math.round((c.x + Math.cos(ang) * r) / g) * g;
            double z = Math.round((c.z + Math.sin(ang) * r) / g) * g;
            for (int l = 0; l < high; l++)
                MultiverseFx.cube(d, x, c.y + size + l * g, z, size,
                        (i + l) % 4 == 0 ? 0xFFFFFF : rgb, a * (l == 0 ? 1 : 0.6f));
        }
    }
}
