package com.obbevio.astral.client.fx;

import com.obbevio.astral.AstralSounds;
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

import net.minecraft.world.phys.Vec3;

/**
 * THE ABYSS<br>
 * A rift opens high above the target. Inside it lies a separate realm under the sea:
 * a floor of slabs and leaning ruins, a sea surface far overhead, and a giant kraken
 * head whose eye opens and whose arms reach toward the viewer and out through the
 * exit portal. Back outside, a pool opens on the ground, arms rise out of it and
 * slam down on the target.
 */
public class AbyssFx extends StrikeFx {

    private static final int WATER = 0x1E6CFF;
    private static final int GLOW = 0x5CFFE0;
    private static final int EYE = 0xFFE24A;
    private static final double HEAD = 23.0;
    private static final int[] SKY = {0x0C3A5A, 0x082A44, 0x041A2E, 0x020C18, 0x01040A};
    private static final int[] EARTH = {0x8A5A3C, 0x7D7D7D, 0x5E9D34, 0x4A4A4A};
    private static final int ARMS = 7;
    private static final int SEGS = 26;

    private final int enter;
    private final int exit;
    private final int slam;
    private final Vec3 dh;
    private final Vec3 side;
    private final Vec3 light;

    /** the rift, high above the target */
    private final Vec3 gate;
    /** the centre of the realm */
    private final Vec3 origin;
    /** the exit portal, behind the realm's centre */
    private final Vec3 back;
    /** the kraken's head, ahead of and below the realm's centre */
    private final Vec3 eye;

    private final BoxModel kraken = BoxModels.get("kraken");
    private final BoxModel link = BoxModels.get("kraken_arm");
    private final BoxModel ruin = BoxModels.get("abyss_ruin");
    private final BoxModel arch = BoxModels.get("abyss_arch");

    public AbyssFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.ABYSS, target, dir, seed, power, caster);
        this.enter = 70;
        this.exit = 250;
        this.slam = type.impactTick;
        this.dh = dirH();
        this.side = Layouts.side(dh);
        this.light = keyLight();
        // the rift, high above the target
        this.gate = target.add(0, 90 * power, 0);
        this.origin = Realm.origin(target);
        // Exit portal 60 behind the centre.
        this.back = this.origin.subtract(dh.scale(60));
        // Head 170 ahead of the centre and 40 below it.
        this.eye = this.origin.add(dh.scale(170)).add(0, -40, 0);
    }

    /**
     * Points along one arm: it leans from {@code up} toward {@code out} by {@code lean},
     * sways sideways more toward the tip, and hooks back by {@code coil} near the end.
     */
    private Vec3[] arm(Vec3 root, Vec3 up, Vec3 out, double lean, double len, double coil,
                       float tick, double seed) {
        Vec3[] p = new Vec3[SEGS + 1];
        Vec3 across = up.cross(out).normalize();
        // At lean 1 the tilt is 0.47π, about 85°, so an arm never lies fully flat.
        double tilt = lean * Math.PI * 0.47;
        // rise and bend are perpendicular unit vectors only when up and out are perpendicular unit
        // vectors.
        Vec3 rise = up.scale(Math.cos(tilt)).add(out.scale(Math.sin(tilt)));
        Vec3 bend = out.scale(Math.cos(tilt)).subtract(up.scale(Math.sin(tilt)));
        for (int i = 0; i <= SEGS; i++) {
            double t = i / (double) SEGS;
            // The t² factor keeps the root still; the tip sways up to 8% of len.
            double wave = Math.sin(tick * 0.09 + t * 4.0 + seed) * len * 0.08 * (t * t);
            // The t³ factor keeps the hook near the end; at the tip it reaches 22% of len times
            // coil.
            double curl = coil * len * 0.22 * Math.pow(t, 3);
            p[i] = root.add(rise.scale(len * t)).add(across.scale(wave)).add(bend.scale(curl));
        }
        return p;
    }

    /**
     * Draws the arm as a chain of links that taper toward the tip. Links are spaced by
     * arc length, in steps proportional to their size. Links fully behind the
     * {@code portal} plane are skipped; those close to it are clipped against it.
     */
    private void drawArm(Draw d, Vec3[] p, double width, Vec3 face, Vec3 portal, Vec3 dh) {
        double[] s = new double[p.length];
        for (int i = 1; i < p.length; i++) {
            s[i] = s[i - 1] + p[i].distanceTo(p[i - 1]);
        }
        double total = s[p.length - 1];
        // Arms shorter than 0.5 draw nothing; this also keeps tat / total from dividing by zero.
        if (total < 0.5) {
            return;
        }
        double step = switch (Quality.level()) {
            case 1 -> 2.45;
            case 2 -> 1.9;
            default -> 3.0;
        };
        int seg = 0;
        double tat = 0;
        // Stops just short of the tip so the last link does not stick out past the arm's end.
        while (tat < total * 0.985) {
            double t = tat / total;
            // Taper runs from the full width at the root to 14% of it at the tip.
            double r = width * (1 - 0.86 * t);
            // Advances to the segment holding arc length tat; the bound keeps seg + 1 a valid
            // index even when tat runs past the last stored length.
            while (seg < p.length - 2 && s[seg + 1] < tat) {
                seg++;
            }
            Vec3 a = p[seg];
            Vec3 b = p[seg + 1];
            // Math.max stops a zero-length segment from dividing by zero, so u stays finite.
            double u = (tat - s[seg]) / Math.max(1e-6, s[seg + 1] - s[seg]);
            Vec3 c = a.add(b.subtract(a).scale(u));
            Vec3 fwd = b.subtract(a);
            // A zero-length segment would give no direction, so the link falls back to pointing
            // up.
            if (fwd.lengthSqr() < 1e-8) {
                fwd = Draw.UP;
            }
            Vec3 across = fwd.cross(face);
            // When fwd is parallel to face the cross product vanishes, and UP is used as the
            // link's up.
            Vec3 rup = across.lengthSqr() < 1e-6 ? Draw.UP : across.normalize().scale(-1);
            // kept or cut is a function of WHERE we are, not of bookkeeping
            double plane = c.subtract(portal).dot(dh);
            double keep = r * 2.6;
            if (plane > -keep) {
                boolean fade = plane < keep;
                if (fade) {
                    d.clip(portal, dh);
                }
                // Radius drops below 55% of width once t passes about 0.52, since 1 - 0.86t < 0.55
                // there. From that point the "thin" part is used.
                link.drawPart(d, r < width * 0.55 ? "thin" : "link",
                        new BoxModel.Placement(c, fwd, rup, r * 2.0 * 16.0 / 14.0), light, BoxModel.Pose.REST);
                if (fade) {
                    d.unclip();
                }
            }
            // The 0.15 floor keeps the loop moving when r is tiny or zero, for example when power
            // is 0.
            tat += Math.max(0.15, r * step);
        }
    }

    private BoxModel.Placement headAt() {
        // facing back toward the realm's centre
        return new BoxModel.Placement(eye, dh.scale(-1), Draw.UP, HEAD);
    }

    private BoxModel.Pose headPose(float tick) {
        // Lids go from shut to fully open over realm ticks 30 to 50.
        float iris = smooth(ramp(tick, 30, 50));
        double tide = Math.sin(tick * 0.05) * 2.0;
        // The iris wander fades to nothing over ticks 60 to 80.
        double look = Math.sin(tick * 0.07) * 10 * (1 - smooth(ramp(tick, 60, 80)));
        return b -> switch (b) {
            case "body" -> new Vec3(tide, 0, 0);
            case "lid_top" -> new Vec3(95 * (1 - iris), 0, 0);
            case "lid_bottom" -> new Vec3(-95 * (1 - iris), 0, 0);
            case "iris" -> new Vec3(look * 0.4, look, 0);
            default -> null;
        };
    }

    // ---- playback

    @Override
    protected void onTick(int age) {
        if (age == enter) {
            FxManager.flash(0.8F, WATER, origin);
        }
        if (age == exit) {
            FxManager.flash(0.8F, WATER, target);
        }
        // Fires at enter + 36, +42, +48 and +54.
        if (age > enter + 30 && age < enter + 60 && age % 6 == 0) {
            FxManager.shake(1.5F, origin);
        }
        if (age > exit && age < exit + 30 && age % 4 == 0) {
            FxManager.shake(4.0F, target);
        }
        if (age == slam) {
            FxManager.flash(0.6F, 0xDFF4FF, target);
            FxManager.shake(16.0F, target);
        }
        if (age > slam && age < slam + 40 && age % 3 == 0) {
            FxManager.shake(6.0F, target);
        }
        realmSound(age);
    }

    /** Sound cues while the realm is shown. */
    private void realmSound(int age) {
        int r = age - enter;
        if (r == 0) {
            filmSound(AstralSounds.RIFT_ENTER, 0.9F, 1.0F);
        }
        // RIFT_ENTER at r == 0 is checked before this return; every cue below it plays only inside
        // the realm.
        if (r < 0 || age >= exit) {
            return;
        }
        // With the realm lasting 180 ticks, this fires at r = 4 and r = 134.
        if (r % 130 == 4) {
            filmSound(AstralSounds.ABYSS_DEEP, 1.0F, 0.9F);
        }
        // a slow heartbeat during the first part of the realm
        if (r < 90 && r % 28 == 6) {
            filmSound(AstralSounds.ABYSS_HEART, 1.0F, 1.0F);
        }
        if (r == 28) {
            filmSound(AstralSounds.ABYSS_WAKE, 1.0F, 1.0F);
        }
        if (r == 68) {
            filmSound(AstralSounds.ABYSS_ROAR, 1.0F, 1.0F);
        }
        if (r == 138) {
            filmSound(AstralSounds.VOID_DIVE, 0.7F, 0.8F);
        }
        if (age == exit - 4) {
            filmSound(AstralSounds.RIFT_ENTER, 1.2F, 0.7F);
        }
    }

    @Override
    public String caption(float r) {
        // Each check tests only an upper bound, so they must stay in rising order.
        if (r < enter) {
            return "caption.astralordnance.rift_opening";
        }
        if (r < enter + 50) {
            return "caption.astralordnance.something_sleeps";
        }
        if (r < exit) {
            return "caption.astralordnance.it_wakes";
        }
        if (r < slam) {
            return "caption.astralordnance.inbound";
        }
        return "caption.astralordnance.impact";
    }

    @Override
    public CameraShot camera(float r) {
        if (r < 10) {
            return null;
        }
        Vec3 fromG = target.add(dh.scale(-170 * power)).add(side.scale(40)).add(0, 70, 0);
        Vec3 follow = clearOfGround(fromG, 8);
        if (r < enter) {
            // settle on the rift, watching the gate open
            float k = smooth(ramp(r, enter - 26, enter));
            return CameraShot.look(Sky.lerp(follow, gate.subtract(dh.scale(4)), k), gate, filmBlend(r, 10, 14, 15));
        }
        if (r < exit) {
            // inside the realm: drift forward, then turn from the head to the exit portal
            float t = r - enter;
            // Camera moves from 10 behind the centre to 20 ahead of it over the first 90 ticks.
            float near = smooth(ramp(t, 0, 90));
            Vec3 at = origin.add(dh.scale(-10 + 30 * near)).add(0, 4, 0);
            // The turn ends at t = 175, before the realm closes at t = 180.
            float turn = smooth(ramp(t, 140, 175));
            Vec3 look = Sky.lerp(eye, back, turn);
            return CameraShot.look(at, look, filmBlend(r, 10, 14, 15));
        }
        // back outside: pull away and up from the target around the slam
        float k = smooth(ramp(r, slam - 20, slam + 10));
        // With k from 0 to 1, the camera's distance behind the target goes from 110 to 170 times
        // power. Its side offset goes from 50 to 80 and its height from 20 to 50.
        Vec3 toG = target.add(dh.scale((-110 - 60 * k) * power)).add(side.scale(50 + 30 * k)).add(0, 20 + 30 * k, 0);
        Vec3 away = clearOfGround(toG, 8);
        Vec3 ahead = target.add(0, (70 - 50 * k) * power, 0);
        return CameraShot.look(away, ahead, filmBlend(r, 10, 14, 15));
    }

    @Override
    public void render(Draw d, float r) {
        if (Realm.inside(d, origin)) {
            // Realm timings count from the moment of entering.
            other(d, r - enter);
            return;
        }
        float down = r - slam;
        float up = r - exit;
        Vec3 ground = new Vec3(target.x, ground(target.x, target.z, target.y), target.z);

        // the rift, and the pool it opens on the ground
        float open = smooth(ramp(r, 4, 40)) * (1 - smooth(ramp(r, exit, exit + 20)));
        d.portal(gate, dh.scale(-1), 34 * power * open, r, WATER);

        // The pool starts 10 ticks before exit, is fully open 10 ticks after, and closes 80 to 110
        // ticks after the slam.
        float pool = smooth(ramp(up, -10, 10)) * (1 - smooth(ramp(down, 80, 110)));
        if (pool > 0.01F) {
            d.portal(ground.add(0, 0.3, 0), Draw.UP, 26 * power * pool, r, WATER);
        }

        // the arms, out of the pool
        if (up >= 0 && down < 90) {
            float up2 = smooth(ramp(up, 0, 35));
            float fall = smooth(ramp(down, -8, 2));
            float sink = smooth(ramp(down, 40, 85));
            link.begin(d);
            // Seeded the same way every frame so arm angles and lengths stay steady. The order of
            // nextDouble calls must not change.
            Random rng = new Random(seed);
            for (int i = 0; i < ARMS; i++) {
                // Evenly spaced around the pool, each angle pushed by up to 0.5 rad.
                double a = i * Math.PI * 2 / ARMS + rng.nextDouble() * 0.5;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                // Length is 85 to 120 times power, shrinking to 5% as the arms sink.
                double len = (85 + 35 * rng.nextDouble()) * power * up2 * (1 - 0.95 * sink);
                Vec3 rise = ground.add(out.scale(13 * power)).add(0, -10 * power * sink, 0);
                // Lean is 0.92 at the slam and eases to 0.57 as down goes from 8 to 40.
                double lean = fall * (0.92 - 0.35 * smooth(ramp(down, 8, 40)));
                Vec3[] shape = arm(rise, Draw.UP, out, lean, len, 1 - 0.7 * fall, r, i * 1.3);
                // The clip plane sits just above the ground with UP as its normal, so links that
                // sink below it are cut or skipped.
                drawArm(d, shape, 7 * power, Draw.UP.cross(out), ground.add(0, 0.2, 0), Draw.UP);
            }
            link.end(d);
        }

        // the crater, the foam, the rubble
        d.begin(Draw.Mode.SOLID, true);
        Sky.rubble(d, ground, down, 90, 90, 200 * power, 2.2 * power, earth(), light, seed);
        d.end();
        Toon.burst(d, ground, up, 50, 9 * power, 12, Toon.BLUE, light, seed + 3);
        Toon.burst(d, ground, down, 70, 16 * power, 18, Toon.BLUE, light, seed + 4);

        d.begin(Draw.Mode.ADD, true);
        if (r < exit) {
            float g = 0.5F + 0.5F * (float) Math.sin(r * 0.5);
            d.disc(target.add(0, 0.5, 0), Draw.UP, 25 * power, 26 * power, WATER, 0, 0.25F + 0.35F * g);
        }
        if (down >= 0) {
            shockwave(d, target, down, 50, 220 * power, 0xFFFFFF);
            shockwave(d, target, down - 8, 60, 190 * power, WATER);
        }
        d.end();
    }

    /**
     * The realm under the sea, built around its own origin. Everything is placed
     * relative to that centre, not to the camera.
     */
    private void other(Draw d, float r) {
        Realm.dome(d, origin, SKY);
        // This generator is used by the slabs and again by the light shafts. Shaft positions
        // therefore depend on how many slabs Quality.count allows.
        Random rng = new Random(seed);
        // the sea floor
        double sea = origin.y - 70;
        d.begin(Draw.Mode.SOLID, true);
        d.disc(origin.add(0, -70, 0), Draw.UP, 0, 380, 0x0E1E22, 1.0F, 1.0F);
        // flat slabs scattered over the floor
        for (int i = 0; i < Quality.count(26); i++) {
            double a = rng.nextDouble() * Math.PI * 2;
            double dist = 40 + rng.nextDouble() * 300;
            double len = 10 + rng.nextDouble() * 30;
            Vec3 at = new Vec3(origin.x + Math.cos(a) * dist, sea + 0.5, origin.z + Math.sin(a) * dist);
            Vec3 wf = new Vec3(Math.cos(a * 3), 0, Math.sin(a * 3));
            d.box(at, wf.scale(len), new Vec3(0, 1 + rng.nextDouble() * 3, 0), wf.cross(Draw.UP).scale(len * 0.6),
                (i % 3 == 0 ? 0x1A2A2E : 0x16262A), light);
        }
        d.end();
        // leaning ruins standing on the floor
        ruin.begin(d);
        Random ri = new Random(seed + 5);
        for (int i = 0; i < Quality.count(22); i++) {
            double a = ri.nextDouble() * Math.PI * 2;
            double dist = 60 + ri.nextDouble() * 220;
            double h = 26 + ri.nextDouble() * 90;
            double lean = (ri.nextDouble() - 0.5) * 0.35;
            Vec3 foot = new Vec3(origin.x + Math.cos(a) * dist, sea, origin.z + Math.sin(a) * dist);
            Vec3 rel = foot.subtract(origin);
            // Skips ruins inside a corridor from -20 to 160 along dh around the line toward the
            // head. Its half-width is 42 at the centre and widens by 0.15 per unit forward; the
            // head sits at 170.
            if (rel.dot(dh) > -20 && rel.dot(dh) < 160 && Math.abs(rel.dot(side)) < 42 + rel.dot(dh) * 0.15) {
                continue; // keep the view toward the head clear
            }
            Vec3 fwd = new Vec3(Math.cos(a * 5), 0, Math.sin(a * 5));
            Vec3 rf = new Vec3(Math.sin(lean), Math.cos(lean), 0).normalize();
            ruin.draw(d, new BoxModel.Placement(foot, fwd, rf, h / 72.0 * 16), light, BoxModel.Pose.REST);
        }
        ruin.end(d);
        // four arches further out
        arch.begin(d);
        for (int i = 0; i < 4; i++) {
            double a = 0.6 + i * 1.7;
            double dist = 120 + i * 45;
            Vec3 foot = new Vec3(origin.x + Math.cos(a) * dist, sea, origin.z + Math.sin(a) * dist);
            Vec3 rel = foot.subtract(origin);
            // Same corridor as for the ruins, with a half-width of 50.
            if (rel.dot(dh) > -20 && rel.dot(dh) < 160 && Math.abs(rel.dot(side)) < 50 + rel.dot(dh) * 0.15) {
                continue;
            }
            arch.draw(d, new BoxModel.Placement(foot, new Vec3(-Math.sin(a), 0, Math.cos(a)), Draw.UP, 30 + i * 6), light, BoxModel.Pose.REST);
        }
        arch.end(d);
        // the kraken's head ahead, breathing
        BoxModel.Placement head = headAt();
        BoxModel.Pose pose = headPose(r);
        kraken.render(d, head, light, pose);
        // the arms rise from the head, bend toward the viewer, then reach through the exit portal
        float before = smooth(ramp(r, 70, 140));
        float through = smooth(ramp(r, 140, 178));
        link.begin(d);
        for (int i = 0; i < 6; i++) {
            Vec3 root = kraken.anchor("arm" + i, head, pose);
            Vec3 toward = origin.subtract(root).normalize();
            Vec3 rise = Draw.UP.scale(1 - before).add(toward.scale(before)).normalize();
            // Length grows from 60, to 180 once the arms have bent, to 320 once through the
            // portal.
            double len = 60 + 120 * before + 140 * through;
            Vec3 out = root.subtract(eye).normalize();
            Vec3[] shape = arm(root, rise, out, 0.25 * (1 - before), len, 1 - before, r, i * 1.7);
            Vec3 across = rise.cross(out);
            // When rise and out are parallel the cross product vanishes, and side is used instead.
            drawArm(d, shape, 7, across.lengthSqr() < 1e-6 ? side : across.normalize(),
                back, dh);
        }
        link.end(d);
        // the sea surface far overhead
        d.begin(Draw.Mode.ALPHA, true);
        surface(d, r);
        d.end();

        d.begin(Draw.Mode.ADD, true);
        Realm.motes(d, origin, r, Quality.count(140), 360, 0.6, GLOW, seed + 1);
        // faint shafts of light coming down from the surface
        for (int i = 0; i < 9; i++) {
            Vec3 top = origin.add((rng.nextDouble() - 0.5) * 300, 200, (rng.nextDouble() - 0.5) * 300);
            Vec3 bot = top.add(20, -270, 10);
            d.tube(top, bot, 6, 18, 10, 0x6AC8FF, 0.12F, 0);
        }
        // small glowing eyes on the body, lighting up early
        float lit = smooth(ramp(r, 10, 30));
        for (int sd = -1; sd <= 1; sd += 2) {
            for (int k = 0; k < 2; k++) {
                Vec3 lamp = kraken.point("body", new Vec3(sd * 38, k == 0 ? 10 : -2, k == 0 ? -8 : 2), head, pose);
                d.glow(lamp, 7 * lit, 0xFFE24A, 0.6F * lit);
            }
        }
        // the great eye's glow as its lids open
        float open = smooth(ramp(r, 30, 50));
        if (open > 0.01F) {
            Vec3 eye0 = kraken.anchor("pupil", head, pose);
            d.glow(eye0, 34 * open, EYE, 0.25F * open);
            d.glow(eye0, 70 * open, EYE, 0.12F * open);
        }
        d.end();
        // the exit portal behind the view
        d.portal(back, dh, 30, r, WATER);
    }

    /** The sea surface seen from below: a round grid of wavy translucent quads. */
    private void surface(Draw d, float r) {
        int n = Quality.high() ? 22 : Quality.level() == 1 ? 16 : 10;
        double y = origin.y + 150;
        double rad = 330;
        double cell = rad * 2 / n;
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                double x = origin.x - rad + i * cell;
                double z = origin.z - rad + j * cell;
                // Cells whose centre lies outside the radius are skipped, leaving a round patch.
                if (Math.hypot(x + cell / 2 - origin.x, z + cell / 2 - origin.z) > rad) {
                    continue;
                }
                Vec3 a = wave(x, z, y, r);
                Vec3 b = wave(x + cell, z, y, r);
                Vec3 c = wave(x + cell, z + cell, y, r);
                Vec3 e = wave(x, z + cell, y, r);
                d.quad(a, e, c, b, 0x9AE6FF, shine(a, r), shine(e, r), shine(c, r), shine(b, r));
            }
        }
    }

    private static Vec3 wave(double x, double z, double y, float r) {
        // Height swings by up to ±7 around y.
        return new Vec3(x, y + 4 * Math.sin(x * 0.03 + r * 0.04) + 3 * Math.cos(z * 0.025 - r * 0.03), z);
    }

    /** Brightness of the surface at a point, shifting with the waves. */
    private static float shine(Vec3 p, float r) {
        double w = Math.sin(p.x * 0.05 + r * 0.05) * Math.cos(p.z * 0.045 - r * 0.04);
        // Brightness stays between 0.12 and 0.32.
        return (float) (0.12 + 0.20 * Math.max(0, w));
    }
}
