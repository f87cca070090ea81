package com.obbevio.astral.client.fx;

import com.obbevio.astral.AstralSounds;
import com.obbevio.astral.Layouts;
import com.obbevio.astral.StarLayouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.Quality;
import com.obbevio.astral.client.StrikeFx;

import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

/**
 * Seven stars of the dipper ignite in the sky and are joined by fine beams.
 * Each star then fires a narrow beam down onto its own patch of ground, and
 * finally the craters are linked by burn lines that trace the constellation
 * into the earth.
 */
public class SevenStarsFx extends StrikeFx {

    private static final int STAR = 0xDDEBFF;
    private static final int PALE = 0xBFD8FF;
    private static final int BLUE = 0x7FAEFF;
    private static final int GOLD = 0xFFE6B0;
    private static final int HOT = 0xFFF4DC;
    private static final int EMBER = 0xFF8A3C;
    private static final int MAGMA = 0xFF5A1E;
    private static final int DEEP = 0xC8301E;
    private static final int[] RINGS = {0xFFFFFF, PALE, BLUE, GOLD};

    private static final int N = StarLayouts.DIPPER.length;
    private static final int LINKS = StarLayouts.DIPPER_LINKS.length;
    private static final double STEP = 2.5; // burn path block spacing

    private final Vec3 dh, side;
    private final Vec3 centre, skyMid;
    private final Vec3[] sky = new Vec3[N], gnd = new Vec3[N];
    private final double[] crater = new double[N];
    /** Burn path points per ladle link (ground-following). */
    private final Vec3[][] line = new Vec3[LINKS][];
    private final int burnt;

    public SevenStarsFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.SEVEN_STARS, target, dir, seed, power, caster);
        dh = dirH();
        side = Layouts.side(dh);
        centre = StarLayouts.starCentre(target, dh, power);
        // The 0.7 floor keeps the sky midpoint high on weak casts: at power 0.5 it is still 126
        // above the star centre, not 90.
        skyMid = centre.add(0, 180 * Math.max(0.7, power), 0);
        for (int i = 0; i < N; i++) {
            sky[i] = StarLayouts.starSky(target, dh, i, power);
            Vec3 g = StarLayouts.starGround(target, dh, i, power);
            gnd[i] = new Vec3(g.x, ground(g.x, g.z, target.y), g.z);
            crater[i] = 6.5 * power * StarLayouts.starWeight(i);
        }
        for (int k = 0; k < LINKS; k++) {
            Vec3 a = gnd[StarLayouts.DIPPER_LINKS[k][0]], b = gnd[StarLayouts.DIPPER_LINKS[k][1]];
            // The point count follows horizontal distance only: a 12-block link gives ceil(4.8) =
            // 5 steps (6 points). The minimum of 2 keeps at least three points even for coincident
            // craters, so burnLine can always read pts[j + 1].
            int steps = Math.max(2, (int) Math.ceil(Math.hypot(b.x - a.x, b.z - a.z) / STEP));
            line[k] = new Vec3[steps + 1];
            for (int j = 0; j <= steps; j++) {
                Vec3 p = Sky.lerp(a, b, j / (double) steps);
                // Each point is snapped to the terrain under it and lifted 0.12, so the ribbon
                // follows the ground instead of cutting a straight chord.
                line[k][j] = new Vec3(p.x, ground(p.x, p.z, p.y) + 0.12, p.z);
            }
        }
        // This equals burnAt(LINKS - 1) + 14, the 14 being the stroke travel in burnLine. Change
        // either and this must follow.
        burnt = 328 + (LINKS - 1) * 9 + 14; // last burn + a beat for it to set
    }

    // ---- the stars: ignite in ladle order, then the volley, then the burns ----
    private static int appearAt(int i) { return 34 + i * 9; }

    /** Tick at which ladle link k starts drawing itself in. */
    private static int linkAt(int k) { return 98 + k * 7; }
    private static int shotAt(int i) { return StarLayouts.STARS_SHOTS[i]; }
    /**
     * The 328 here is repeated in burnt, caption() and the rundown camera. Keep them together.
     */
    private static int burnAt(int k) { return 328 + k * 9; }

    /** Night sky fades in at the start and out near the end of the film. */
    private float night(float t) {
        // The fade-out window runs 20 ticks past filmEnd, so the sky is still partly dark on the
        // last tick.
        return smooth(ramp(t, 2, 30)) * (1 - smooth(ramp(t, filmEnd() - 50, filmEnd() + 20)));
    }

    /** Visibility of star i: appears, dims after its shot, and fades (never
     *  below a quarter) once the burn lines have set. */
    private float starLight(int i, float t) {
        float on = smooth(ramp(t, appearAt(i), appearAt(i) + 5));
        float spent = 1 - 0.7f * smooth(ramp(t, shotAt(i), shotAt(i) + 16));
        float fade = 1 - smooth(ramp(t, burnt + 10, burnt + 60));
        // The 0.25 floor applies to the final fade alone. A fired star ends at 0.3 * 0.25 = 0.075
        // of full, and is 0 before it appears.
        return on * spent * Math.max(0.25f, fade);
    }

    /** Brief shine of the whole constellation once its links are drawn. */
    private float shine(float t) {
        return smooth(ramp(t, 152, 156)) * (1 - 0.6f * smooth(ramp(t, 158, 174)));
    }

    /** Star i's personal charge state (builds before the volley). */
    private float gather(int i, float t) {
        // Charge peaks at shot - 5, the tick the beam leaves the star, then drops linearly to zero
        // by shot - 1.
        return smooth(ramp(t, shotAt(i) - 16, shotAt(i) - 5)) * (1 - ramp(t, shotAt(i) - 5, shotAt(i) - 1));
    }

    @Override
    protected void onTick(int age) {
        if (age == 10) filmSound(AstralSounds.COSMIC_DRONE, 0.7f, 1.0f);
        for (int i = 0; i < N; i++) {
            boolean last = i == N - 1;
            if (age == appearAt(i)) FxManager.flash(0.06f, STAR, sky[i]);
            int shot = shotAt(i);
            if (age == shot - 5) FxManager.flash(0.25f, PALE, sky[i]); // star-side spark
            if (age == shot) { // impact on the ground
                FxManager.flash(last ? 0.85f : 0.6f, 0xFFFFFF, gnd[i]);
                FxManager.shake(last ? 9f : 5f, gnd[i]);
                filmShot();
            }
            // after-pulse at the impact point:
            if (age == shot + 3) FxManager.flash(0.25f, PALE, gnd[i]);
        }
        if (age == 152) {
            FxManager.flash(0.35f, STAR, skyMid); // all links drawn
            filmSound(SoundEvents.BEACON_ACTIVATE, 1.2f, 1.0f);
        }
        for (int k = 0; k < LINKS; k++)
            if (age == burnAt(k)) {
                FxManager.shake(1.5f, gnd[StarLayouts.DIPPER_LINKS[k][0]]);
                filmSound(SoundEvents.FIRECHARGE_USE, 0.6f + k * 0.05f, 0.8f);
            }
        if (age == burnt) {
            FxManager.flash(0.3f, GOLD, centre);
            filmSound(SoundEvents.BEACON_ACTIVATE, 0.6f, 1.0f);
        }
    }

    @Override
    public String caption(float t) {
        if (t < 98) return "caption.astralordnance.overhead";
        if (t < 152) return "caption.astralordnance.drawing";
        // Charging starts at 152 and ends as the first beam fires. If shotAt(0) - 5 <= 152, this
        // caption never shows.
        if (t < shotAt(0) - 5) return "caption.astralordnance.charging";
        if (t < 328) return "caption.astralordnance.firing";
        return "caption.astralordnance.impact";
    }

    /** Where the volley's camera aims at time t: moves from one impact patch
     *  to the next between consecutive shots. */
    private Vec3 focus(float t) {
        Vec3 f = gnd[0];
        for (int i = 1; i < N; i++)
            f = Sky.lerp(f, gnd[i], smooth(ramp(t, shotAt(i - 1) + 6, shotAt(i) - 7)));
        return f;
    }

    @Override
    public CameraShot camera(float t) {
        if (t < 4) return null;
        double s = power;
        // A slow walk across the field, rising a little, tilting up to the sky.
        float up = smooth(ramp(t, 6, 44));
        float drift = smooth(ramp(t, 6, 162));
        Vec3 field = centre.add(dh.scale((-125 + 20 * drift) * s)).add(side.scale((30 - 12 * drift) * s))
                .add(0, 8 + 6 * drift, 0);
        Vec3 look = Sky.lerp(centre.add(dh.scale(40 * s)).add(0, 14, 0), skyMid, up);

        // Volley: follow each impact patch in turn.
        float cut = smooth(ramp(t, shotAt(0) - 7, shotAt(0) + 8));
        if (cut > 0) {
            // The camera sits well off the beam's axis so the impact is
            // framed clear of the streak.
            Vec3 f = focus(t);
            Vec3 sp = f.add(dh.scale(-70 * s)).add(side.scale(62 * s)).add(0, 30 * s, 0);
            Vec3 sl = f.add(0, 34 * s, 0);
            field = Sky.lerp(field, sp, cut);
            look = Sky.lerp(look, sl, cut);
        }
        // Rundown: sweep out and overhead for the big picture.
        float r = smooth(ramp(t, StarLayouts.STARS_SHOTS[N - 1] + 14, 346));
        if (r > 0) {
            float q = smooth(ramp(t, 328, filmEnd()));
            Vec3 eye = centre.add(dh.scale((-44 + 12 * q) * s)).add(side.scale(8 * q * s)).add(0, (112 + 14 * q) * s, 0);
            field = Sky.lerp(field, eye, r);
            look = Sky.lerp(look, centre.add(dh.scale(4 * s)), r);
        }
        return CameraShot.look(clearOfGround(field, 6), look, filmBlend(t, 4, 12, 24));
    }

    @Override
    public void render(Draw d, float t) {
        float nt = night(t);
        if (nt > 0.01f) {
            Toon.sky(d, 0x02040E, 0.94f * nt);
            GalaxyDisc.starrySky(d, seed, t, 0.8f * nt, 400);
        }
        // One ADD pass for the stars, links and beams (z-tested).
        d.begin(Draw.Mode.ADD, true);
        links(d, t);
        for (int i = 0; i < N; i++) star(d, i, t);
        for (int i = 0; i < N; i++) shot(d, i, t);
        d.end();
        // Dust bursts at each impact.
        for (int i = 0; i < N; i++) {
            float c = t - shotAt(i);
            // 70 ticks matches the window in which shot() draws each impact.
            if (c >= 0 && c < 70)
                Toon.burst(d, gnd[i], c, 56, crater[i] * 1.5, 8, Toon.DUST, keyLight(), seed + 31L * i);
        }
        // The second additive pass comes after the dust, so crater glows and burn lines are drawn
        // over the bursts.
        d.begin(Draw.Mode.ADD, true);
        for (int i = 0; i < N; i++) craterGlow(d, i, t);
        for (int k = 0; k < LINKS; k++) burnLine(d, k, t);
        // The -2 matches where writtenIn's fade ramp begins.
        if (t >= burnt - 2) writtenIn(d, t);
        d.end();
    }

    /** Fine beams joining the lit stars, each drawn outward from its first
     *  star towards its second. */
    private void links(Draw d, float t) {
        float fade = 1 - smooth(ramp(t, StarLayouts.STARS_SHOTS[N - 1] + 10, 358));
        if (fade <= 0) return;
        // Brighter during the shine beat.
        float sh = 0.55f + 0.45f * shine(t);
        for (int k = 0; k < LINKS; k++) {
            float inkT = smooth(ramp(t, linkAt(k), linkAt(k) + 10));
            if (inkT <= 0) continue;
            int ia = StarLayouts.DIPPER_LINKS[k][0], ib = StarLayouts.DIPPER_LINKS[k][1];
            // The drawn line takes the brightness of the stars its ends reach.
            float ends = 0.5f * (starLight(ia, t) + starLight(ib, t));
            // Once drawn, a link keeps at least 0.4 of its brightness even when its stars are
            // dark. With both stars spent at 0.3 it sits at 0.7.
            float a = fade * sh * Math.min(1f, 0.4f + ends);
            Vec3 from = sky[ia], to = Sky.lerp(sky[ia], sky[ib], inkT);
            double w = 0.32 * power;
            d.tube(from, to, w * 3.2, w * 3.2, 6, BLUE, 0.12f * a, 0.12f * a);
            d.tube(from, to, w * 1.6, w * 1.6, 6, PALE, 0.30f * a, 0.30f * a);
            d.tube(from, to, w * 0.6, w * 0.6, 4, 0xFFFFFF, 0.85f * a, 0.85f * a);
            if (inkT < 1) d.glow(to, 3.2 * power, 0xFFFFFF, 0.9f * fade);
        }
    }

    /** Star i in the sky: ignition, twinkle, the drawn cross, and — while it
     *  charges — converging rings. */
    private void star(Draw d, int i, float t) {
        float l = starLight(i, t);
        if (l < 0.01f) return;
        Vec3 c = sky[i];
        float sh = shine(t), g = gather(i, t);
        // ignition: white expanding disc facing the camera
        float pop = t - appearAt(i);
        if (pop >= 0 && pop < 16) {
            float f = pop / 16f;
            d.disc(c, c.subtract(d.cam).normalize(), 2f + 14 * f * power, (2.6 + 16 * f * power), 0xFFFFFF, 0, 0.7f * (1 - f));
            d.glow(c, (10 + 10 * f) * power, STAR, 0.5f * (1 - f));
        }
        double tw = 1 + 0.08 * Math.sin(t * 0.31 + i * 1.7);
        double size = (1.0 + 0.8 * sh + 1.6 * g) * tw * power * (i == N - 1 ? 1.15 : 1.0);
        d.glow(c, 2.2 * size, 0xFFFFFF, l);
        d.glow(c, 6.0 * size, STAR, 0.55f * l);
        d.glow(c, 15.0 * size, BLUE, 0.22f * l);
        // drawn four-pointed cross, a long and a short arm per axis
        Vec3[] b = Draw.basis(c.subtract(d.cam).normalize());
        for (int k = 0; k < 4; k++) {
            // k gives 0°, 45°, 90° and 135° tilted by 0.12 rad. The mirrored tube below doubles
            // each, with long arms on even k.
            double a = k * Math.PI / 4 + 0.12;
            Vec3 v = b[0].scale(Math.cos(a)).add(b[1].scale(Math.sin(a)));
            double len = (k % 2 == 0 ? 13 : 6) * size, w = (k % 2 == 0 ? 0.36 : 0.22) * size;
            d.tube(c, c.add(v.scale(len)), w, 0.02, 4, 0xFFFFFF, 0.8f * l, 0f);
            d.tube(c, c.subtract(v.scale(len)), w, 0.02, 4, 0xFFFFFF, 0.8f * l, 0f);
        }
        // Charge accent: converging rings tighten around the star.
        if (g > 0.01f) for (int r = 0; r < 3; r++) {
            // The phase wraps about every 11 ticks (1 / 0.09). The three rings are a third apart
            // and shrink from 26 to 4 times power while their alpha rises, so they brighten as
            // they close in.
            double s = ((t * 0.09) + r / 3.0) % 1.0;
            double rr = (4 + 22 * (1 - s)) * power;
            d.disc(c, c.subtract(d.cam).normalize(), rr, rr * 1.07 + 0.3, r % 2 == 0 ? 0xFFFFFF : PALE, 0f, 0.6f * g * (float) s);
        }
    }

    /** Star i's shot: the narrow beam down, the impact flash, fireballs,
     *  shockwaves, a rising halo and corona rays. */
    private void shot(Draw d, int i, float t) {
        int hit = shotAt(i), fire = hit - 5;
        // The beam leaves five ticks before impact, and the whole shot is drawn until 70 ticks
        // after it.
        if (t < fire || t > hit + 70) return;
        Vec3 from = sky[i], to = gnd[i];
        double k = StarLayouts.starWeight(i), r = 2.6 * power * k;
        float t2 = t - hit;
        // The beam: a narrow light-streak from the star to the patch, with a
        // travelling head before the impact, then the held track.
        float off = 1 - smooth(ramp(t, hit + 5, hit + 16));
        if (off > 0) {
            float f = ramp(t, fire, hit);
            // Squaring accelerates the head: at half the travel time it has covered a quarter of
            // the distance.
            Vec3 head = Sky.lerp(from, to, f * f);
            // Before impact the beam is 0.7 r. After impact it pulses ±25% and thins towards 0.4 r
            // as it switches off.
            double rr = r * (t2 < 0 ? 0.7 : 1 + 0.25 * Math.sin(t * 1.7)) * (0.4 + 0.6 * off);
            d.beam(from, head, rr, PALE, off);
            d.glow(head, rr * 4, 0xFFFFFF, off);
            d.glow(from, rr * 6.0, STAR, 0.7f * off);
            if (t2 < 0) d.tube(from, head, rr * 3.0, rr * 2.0, 8, BLUE, 0.10f * off, 0.25f * off);
        }
        // Everything below belongs to the impact and its aftermath.
        if (t2 < 0) return;

        Vec3 c = to.add(0, 0.6, 0);
        float flash = 1 - ramp(t2, 0, 10);
        if (flash > 0) {
            d.disc(c, Draw.UP, 0, crater[i] * (1.4 + 1.2 * ramp(t2, 0, 6)), 0xFFFFFF, flash, 0);
            d.glow(c.add(0, 4, 0), crater[i] * 4.5, 0xFFFFFF, 0.9f * flash);
        }
        // two stacked fireballs
        fireball(d, c.add(0, 2, 0), t2, 20, crater[i] * 1.8, PALE);
        fireball(d, c.add(0, 4, 0), t2 - 2, 26, crater[i] * 2.4, BLUE);
        // scaled shockwave train
        for (int s = 0; s < 3; s++)
            shockwave(d, to, t2 - s * 4, 34 + s * 6, 14 * power * k * (2.2 + 0.8 * s), RINGS[(i + s) % RINGS.length]);
        // the bright halo ring
        float halo = ramp(t2, 0, 30);
        if (halo < 1)
            d.disc(to.add(0, 3 + 30 * halo, 0), Draw.UP, crater[i] * (1 + 3 * halo),
                    crater[i] * (1.15 + 3.3 * halo), 0xFFFFFF, 0.5f * (1 - halo), 0);
        // corona rays as thin drawn streaks radiating from the impact point
        float rays = 1 - ramp(t2, 4, 24);
        if (rays > 0) {
            // A fresh generator with a per-star seed gives the same ray directions every frame, so
            // rays don't flicker.
            Random rnd = new Random(seed + 13L * i);
            int count = Quality.count(14);
            for (int q = 0; q < count; q++) {
                // up is always positive (0.5 to 1.7), so every ray points above the horizon.
                double a = rnd.nextDouble() * Math.PI * 2, up = 0.5 + rnd.nextDouble() * 1.2;
                Vec3 v = new Vec3(Math.cos(a), up, Math.sin(a)).normalize();
                double len = (24 + rnd.nextDouble() * 36) * power * k * smooth(ramp(t2, 0, 6));
                d.tube(c, c.add(v.scale(len)), 0.9 * power, 0.05, 4, q % 2 == 0 ? 0xFFFFFF : PALE, 0.7f * rays, 0);
            }
        }
    }

    /** Each crater keeps a cooling glow — molten rock under the dust. */
    private void craterGlow(Draw d, int i, float t) {
        float c = t - shotAt(i);
        if (c < 4) return;
        // Cooling settles at 0.55, never lower; only the end fade takes the glow out.
        float cool = 0.55f + 0.45f * (1 - smooth(ramp(c, 4, 80)));
        float end = 1 - smooth(ramp(t, filmEnd() - 30, filmEnd() + 30));
        float a = cool * end * smooth(ramp(c, 4, 10));
        if (a < 0.01f) return;
        Vec3 p = gnd[i].add(0, 0.3, 0);
        d.disc(p, Draw.UP, 0, crater[i] * 0.85, HOT, 0.55f * a, 0.3f * a);
        d.disc(p, Draw.UP, crater[i] * 0.6, crater[i] * 1.5, EMBER, 0.5f * a, 0);
        d.glow(p.add(0, 2, 0), crater[i] * 1.8, MAGMA, 0.35f * a);
    }

    /** The ladle line catching: a stroke of fire racing between the two
     *  craters — a bright head, a trailing char (dull red), magma body. */
    private void burnLine(Draw d, int k, float t) {
        float q = t - burnAt(k);
        if (q < 0) return;
        Vec3[] pts = line[k];
        float f = smooth(ramp(q, 0, 14));       // the stroke's travel
        int n = pts.length - 1;
        // reach counts segments travelled, and its fractional part draws the partly reached
        // segment.
        double reach = f * n;
        double w = 3.0 * Math.max(0.7, power) * 0.5;
        float end = 1 - smooth(ramp(t, filmEnd() - 30, filmEnd() + 30));
        float settle = smooth(ramp(q, 14, 64)); // dullest as it's set
        for (int j = 0; j < n && j < reach; j++) {
            double seg = Math.min(1, reach - j);
            Vec3 a = pts[j], b = Sky.lerp(pts[j], pts[j + 1], seg);
            Vec3 along = b.subtract(a);
            // A near-zero segment would give no usable across direction.
            if (along.lengthSqr() < 1e-6) continue;
            // A horizontal perpendicular (the segment turned 90° in x-z), so the ribbon lies flat.
            Vec3 across = new Vec3(-along.z, 0, along.x).normalize();
            // hot near the travelling head, charred further behind it
            float behind = (float) ((reach - j) / n) * 14; // ticks behind the head
            float heat = 1 - smooth(clamp01(behind / 10));
            int core = heat > 0.5f ? HOT : EMBER;
            float base = end * (0.55f + 0.45f * heat) * (1 - 0.35f * settle);
            // a ribbon on the ground (quads), char-edged
            Vec3 wa = across.scale(w), wb = across.scale(w * 2.2);
            d.quad(a.add(wa), b.add(wa), b.subtract(wa), a.subtract(wa), core, base, base, base, base);
            // The char edges fade from 0.6 * base at the inner edge to 0 at the outer edge.
            d.quad(a.add(wb), b.add(wb), b.add(wa), a.add(wa), DEEP, 0, 0, 0.6f * base, 0.6f * base);
            d.quad(a.subtract(wa), b.subtract(wa), b.subtract(wb), a.subtract(wb), DEEP, 0.6f * base, 0.6f * base, 0, 0);
            // faint glow stroke above the line
            d.tube(a.add(0, 0.5, 0), b.add(0, 0.5, 0), w * 0.8, w * 0.8, 4, heat > 0.3f ? GOLD : EMBER, 0.25f * base, 0.25f * base);
        }
        // The head: sparks + a hot point.
        if (f < 1) {
            // Clamped so pts[j + 1] stays in range even if reach equals n.
            int j = Math.min(n - 1, (int) reach);
            Vec3 head = Sky.lerp(pts[j], pts[j + 1], reach - j);
            d.glow(head.add(0, 1.2, 0), 6f * power, 0xFFFFFF, 0.9f);
            d.glow(head.add(0, 1.2, 0), 14f * power, EMBER, 0.5f);
            embers(d, head, q * 7 % 14, 14, 10 * power, EMBER);
        }
    }

    /** The written-in moment: the craters flare as glyph-arms — a drawn
     *  constellation set in the earth. */
    private void writtenIn(Draw d, float t) {
        float raw = t - burnt;
        // The glyphs flash in from 2 ticks before burnt, then settle to a quarter of their
        // brightness.
        float fade = smooth(ramp(raw, -2, 4)) * (1 - 0.75f * smooth(ramp(raw, 6, 40)));
        float end = 1 - smooth(ramp(t, filmEnd() - 30, filmEnd() + 30));
        float a = fade * end;
        if (a < 0.01f) return;
        for (int i = 0; i < N; i++) {
            Vec3 c = gnd[i].add(0, 1.5, 0);
            double s = crater[i] * (1 + 0.1 * Math.sin(t * 0.3 + i));
            d.glow(c, s * 1.8, 0xFFFFFF, 0.6f * a);
            d.glow(c, s * 3.4, GOLD, 0.28f * a);
            for (int q = 0; q < 4; q++) {
                double ang = q * Math.PI / 4 + 0.3;
                // These arms lie flat on the ground plane along dh and side, unlike the
                // camera-facing cross on the sky stars.
                Vec3 v = dh.scale(Math.cos(ang)).add(side.scale(Math.sin(ang)));
                double len = s * (q % 2 == 0 ? 3.4 : 1.8);
                d.tube(c, c.add(v.scale(len)), s * 0.12, 0.02, 4, 0xFFFFFF, 0.7f * a, 0f);
                d.tube(c, c.subtract(v.scale(len)), s * 0.12, 0.02, 4, 0xFFFFFF, 0.7f * a, 0f);
            }
        }
        // An expanding gold ring around the whole map.
        float ring = ramp(raw, 0, 40);
        if (ring < 1) {
            // The ring grows from 0.3 to 0.9 of 110 * power over 40 ticks, then vanishes.
            double rr = 110 * power * (0.3 + 0.6 * ring);
            d.disc(centre.add(0, 1, 0), Draw.UP, rr, rr * 1.04 + 1, GOLD, 0.6f * (1 - ring) * end, 0);
        }
    }
}
