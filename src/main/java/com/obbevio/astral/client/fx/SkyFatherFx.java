package com.obbevio.astral.client.fx;

import com.obbevio.astral.AstralSounds;
import com.obbevio.astral.Layouts;
import com.obbevio.astral.MultiverseLayouts;
import com.obbevio.astral.SkyFatherLayouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.Quality;
import com.obbevio.astral.client.StrikeFx;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

/**
 * Sky Father strike.
 * <p>
 * A storm cloud gathers above the target, lightning crawls through it and a
 * lightning spear forms in the sky. The spear is drawn back and thrown at the
 * target, then bolts rain down around the impact until a final blast.
 */
public class SkyFatherFx extends StrikeFx {

    private static final int SKY = 0x060912;       // night sky
    private static final int BOLT = 0x9CD4FF;      // bolt blue
    private static final int CORE = 0xFFFFFF;      // white core
    private static final int HOT = 0xD8F0FF;       // pale halo
    private static final int DEEP = 0x3A7CFF;      // deep blue glow
    private static final int EMBER = 0xFF8A2A;     // ember orange
    /** Cloud deck shades. */
    private static final int[] CLOUD = {0x262C3C, 0x2E3548, 0x1E2332, 0x384158, 0x2A3246};
    /** Cloud cell close to a light source. */
    private static final int CLOUD_LIT = 0x8C9CC8;
    /** Cloud cell at the edge of a light source. */
    private static final int CLOUD_GLOW = 0x5A6C9C;

    private final Vec3 dh, side, light, cloudLight;
    /** Where the spear is held in the sky. */
    private final Vec3 hold;
    /** Point on the cloud base above the target. */
    private final Vec3 top;

    // cloud deck cells, offsets from the target
    private final int cells;
    private final double[] cx, cy, cz, cs, cp;
    private final int[] cc;

    // bolt rain: ground point, top point and strike tick of each bolt
    private static final int B = 74;
    private final Vec3[] boltAt = new Vec3[B];
    private final Vec3[] boltTop = new Vec3[B];
    private final int[] boltTick = new int[B];

    private final double cloudBase;

    public SkyFatherFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.SKY_FATHER, target, dir, seed, power, caster);
        dh = dirH();
        side = Layouts.side(dh);
        light = keyLight();
        // light direction for the cloud boxes
        cloudLight = new Vec3(0.35, -0.75, 0.3).normalize();
        // where the spear is held
        hold = SkyFatherLayouts.spear(target, dir, power);
        cloudBase = target.y + 110 * power;
        top = new Vec3(target.x, cloudBase, target.z);
        // cloud deck
        double step = 13f * power;
        double r = 150 * power;
        int n = (int) Math.ceil(r / step);
        int k = 0;
        // Worst case is every grid cell kept with three layers; at power 1, n = ceil(150 / 13) =
        // 12, giving 25 * 25 * 3 = 1875 slots.
        int max = (2 * n + 1) * (2 * n + 1) * 3;
        double[] ox = new double[max], oy = new double[max], oz = new double[max];
        double[] os = new double[max], op = new double[max];
        int[] oc = new int[max];
        for (int i = -n; i <= n; i++) for (int j = -n; j <= n; j++) {
            // Gives each grid cell a distinct key, so its jitter, culling and shade stay the same
            // every frame for one seed.
            int id = (i + n) * (2 * n + 1) + (j + n);
            double x = (i + (MultiverseLayouts.hash(seed, 600, id) - 0.5) * 0.7) * step;
            double z = (j + (MultiverseLayouts.hash(seed, 601, id) - 0.5) * 0.7) * step;
            double d = Math.sqrt(x * x + z * z) / r;
            // Cells past the radius are dropped, and the keep threshold falls from 1.15 at the
            // centre to 0.15 at the rim, so the deck thins toward its edge.
            if (d > 1 || MultiverseLayouts.hash(seed, 602, id) > 1.15 - d * d) continue;
            // Three stacked layers within 0.45 of the radius, two within 0.8, one at the rim.
            int layers = d < 0.45 ? 3 : d < 0.8 ? 2 : 1;
            for (int l = 0; l < layers; l++) {
                double s = (6.5 + 3.5 * MultiverseLayouts.hash(seed, 603 + l, id)) * power * (1 - 0.30 * d);
                // Layers 0, 1 and 2 sit 2.5 * power apart along x, centred on the middle layer.
                ox[k] = x + (l - 1) * 2.5 * power;
                oz[k] = z + (MultiverseLayouts.hash(seed, 606 + l, id) - 0.5) * 4f * power;
                // Layers stack about 9 * power apart and sink toward the rim; adding half the size
                // lifts each box with its size.
                oy[k] = (2 + l * 9 + MultiverseLayouts.hash(seed, 609 + l, id) * 6) * power * (1 - 0.5 * d) + s * 0.5;
                os[k] = s;
                op[k] = MultiverseLayouts.hash(seed, 612 + l, id) * Math.PI * 2;
                oc[k] = (int) (MultiverseLayouts.hash(seed, 615 + l, id) * CLOUD.length);
                k++;
            }
        }
        // The arrays keep their worst-case length, so loops must stop at cells, not at the array
        // length.
        cells = k;
        cx = ox;
        cy = oy;
        cz = oz;
        cs = os;
        cp = op;
        cc = oc;
        for (int i = 0; i < B; i++)
            boltTick[i] = SkyFatherLayouts.boltTick(seed, i);
    }

    /**
     * boltAt and boltTop are filled together on first use, so boltTop[i] may only be read after
     * boltAt(i) has been called.
     */
    private Vec3 boltAt(int i) {
        if (boltAt[i] == null) {
            Vec3 xz = SkyFatherLayouts.bolt(target, seed, i, power);
            boltAt[i] = new Vec3(xz.x, ground(xz.x, xz.z, target.y), xz.z);
            // top point under the cloud with jitter
            double a = MultiverseLayouts.hash(seed, 520, i) * Math.PI * 2;
            double off = 18 * power * MultiverseLayouts.hash(seed, 521, i);
            boltTop[i] = new Vec3(xz.x + Math.cos(a) * off, cloudBase + 2 * power, xz.z + Math.sin(a) * off);
        }
        return boltAt[i];
    }

    // -- timeline (ticks) ----------------------------------------------------

    private static final int STORM_A = 0, STORM_B = 70, LIFT = 80, RISE = 148, AIM = 176;
    private static final int THROW = 192, LAND = 428, STORM_END = 455, END = 500;
    /** Start of the lightning crawl in the cloud. */
    private static final int CRAWL = 20;

    /** Storm strength: builds in, holds, then fades out. */
    private float storm(float t) {
        return smooth(ramp(t, STORM_A, STORM_B)) * (1 - smooth(ramp(t, STORM_END, END)));
    }

    /** Spear direction — lying across the side, then turning to point at the target. */
    private Vec3 aim(float t) {
        Vec3 back = target.subtract(hold).normalize();
        Vec3 lying = side.add(dh.scale(0.3)).add(0, 0.12, 0).normalize();
        // The spear turns from lying to aimed over ticks 142..176.
        float pull = smooth(ramp(t, AIM - 34f, AIM));
        return Sky.lerp(lying, back, pull).normalize();
    }

    /** Spear centre: drawn back and bobbing, then thrown at the target. */
    private Vec3 spearAt(float t) {
        Vec3 ax = aim(t);
        // drawn back before the throw
        float rise = smooth(ramp(t, RISE, AIM));
        // Drawn back along the aim by up to 12 * power between RISE and AIM.
        Vec3 red = hold.subtract(ax.scale(12f * power * rise));
        // The bob applies only up to AIM; after that the centre moves straight toward the impact
        // point.
        if (t <= AIM) return red.add(0, Math.sin(t * 0.08) * 1.5 * power, 0);
        float f = ramp(t, AIM, THROW);
        Vec3 impact = target.subtract(ax.scale(74 * power * 0.69));
        // An exponent above 1 makes the throw accelerate toward the impact.
        return Sky.lerp(red, impact, Math.pow(f, 1.7));
    }

    @Override
    protected void onTick(int t) {
        // build-up: distant flashes with thunder
        if (t < AIM && t % 34 == 6) {
            FxManager.flash(0.12f, HOT, top);
            FxManager.shake(1.2f, null);
            filmSound(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.5f + t * 0.002f, 0.6f);
        }
        if (t == LIFT) filmSound(SoundEvents.BEACON_ACTIVATE, 0.5f, 1f);
        // charge build-up while the spear forms
        filmCharge(t, LIFT, AIM);
        // spear fully drawn
        if (t == AIM) {
            FxManager.flash(0.5f, HOT, hold);
            FxManager.shake(6f, null);
            filmSound(SoundEvents.TRIDENT_THUNDER.value(), 0.5f, 1f);
        }
        if (t == THROW) {
            // impact: white flash, heavy shake and blast
            FxManager.flash(1f, 0xF2FAFF, target);
            FxManager.shake(22f, target);
            filmSound(SoundEvents.LIGHTNING_BOLT_IMPACT, 0.5f, 1f);
            filmSound(AstralSounds.HEAVY_BLAST, 0.5f, 1f);
            filmSound(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.6f, 1f);
        }
        if (t > THROW && t < THROW + 16) {
            FxManager.flash(0.8f * (1f - (t - THROW) / 16f), BOLT, target);
        }
        // bolt strikes; the last ones hit harder
        for (int i = 0; i < B; i++) if (t == boltTick[i]) {
            // The last 18 bolts (56..73) hit harder; bolt() uses the same threshold for width and
            // burst size.
            boolean last = i >= 56;
            FxManager.flash(last ? 0.40f : 0.28f, HOT, boltAt(i));
            FxManager.shake(last ? 5f : 3f, boltAt(i));
            // Even bolts play the impact sound and every third bolt thunder, so bolts divisible by
            // 6 play both.
            if (i % 2 == 0)
                filmSound(SoundEvents.LIGHTNING_BOLT_IMPACT, 0.8f + i % 5 * 0.08f, 0.8f);
            if (i % 3 == 0)
                filmSound(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.7f + i % 4 * 0.1f, 0.7f);
        }
        // final blast
        if (t == LAND) {
            FxManager.flash(0.9f, 0xF2FAFF, target);
            FxManager.shake(16f, target);
            filmSound(AstralSounds.HEAVY_BLAST, 0.6f, 1f);
            filmSound(SoundEvents.TRIDENT_THUNDER.value(), 0.4f, 1f);
        }
    }

    /** Caption key for the current phase. */
    @Override
    public String caption(float t) {
        if (t < LIFT) return "caption.astralordnance.sky_father_storm";
        if (t < AIM) return "caption.astralordnance.sky_father_spear";
        if (t < THROW) return "caption.astralordnance.sky_father_throw";
        if (t < THROW + 44) return "caption.astralordnance.impact";
        if (t < 414) return "caption.astralordnance.sky_father_rain";
        return "caption.astralordnance.sky_father_final";
    }

    /** Scripted camera for each phase. */
    @Override
    public CameraShot camera(float t) {
        // No scripted camera for the first 6 ticks.
        if (t < 6f) return null;
        float ramp = filmBlend(t, 6f, 14f, 22f);
        if (t < LIFT + 6) {
            // slow push in from afar, looking up at the storm
            float f = ramp(t, 6f, LIFT + 6);
            Vec3 eye = clearOfGround(target.add(dh.scale((-150f + 40f * f) * power)).add(side.scale(35 * power)).add(0, 8, 0), 3);
            return CameraShot.look(eye, target.add(0, (70f + 15f * f) * power, 0), ramp);
        } else if (t < 160f) {
            // close under the spear
            float f = ramp(t, LIFT, 168f);
            Vec3 eye = clearOfGround(target.add(dh.scale((10f - 8f * f) * power)).add(side.scale((-8f + 6f * f) * power)).add(0, 4, 0), 3);
            return CameraShot.look(eye, hold.add(0, -2 * power, 0), ramp);
        } else if (t < THROW + 5) {
            // wide flank following the throw
            Vec3 eye = clearOfGround(target.add(side.scale(105 * power)).add(dh.scale(-45 * power)).add(0, 32 * power, 0), 4);
            // Time is clamped to THROW so the look target stays between the landed spear and the
            // target for the last 5 ticks.
            return CameraShot.look(eye, Sky.lerp(spearAt(Math.min(t, THROW)), target, 0.45).add(0, 6 * power, 0), ramp);
        } else if (t < THROW + 44) {
            // pull back from the impact
            float f = ramp(t, THROW, THROW + 44);
            Vec3 eye = clearOfGround(target.add(dh.scale((-120f - 30f * f) * power)).add(side.scale(45 * power)).add(0, (24f + 14f * f) * power, 0), 5);
            return CameraShot.look(eye, target.add(0, 34 * power, 0), ramp);
        } else if (t < 412f) {
            // sweep across during the bolt rain
            float f = ramp(t, THROW + 44, 412f);
            Vec3 eye = clearOfGround(target.add(dh.scale((-165f + 25f * f) * power)).add(side.scale((70f - 120f * f) * power)).add(0, 26 * power, 0), 6);
            return CameraShot.look(eye, target.add(0, 42 * power, 0), ramp);
        }
        // slow exit
        float f = ramp(t, 412f, END);
        Vec3 eye = clearOfGround(target.add(dh.scale((-150f - 25f * f) * power)).add(side.scale(-55 * power)).add(0, (10f + 10f * f), 0), 4);
        return CameraShot.look(eye, target.add(0, 44 * power, 0), ramp);
    }

    @Override
    public void render(Draw d, float t) {
        float st = storm(t);
        // dark sky fades in with the storm and out at the end
        Toon.sky(d, SKY, 0.82f * smooth(ramp(t, 0, 24)) * (1 - smooth(ramp(t, STORM_END, END))));

        // Nothing else is drawn once the storm has faded near the end.
        if (st <= 0.001f && t > END - 10) return;

        // light sources that tint nearby cloud cells
        double[] lx = new double[12], ly = new double[12], lz = new double[12], lr = new double[12];
        int lights = 0;
        // Slow turn of the whole deck: 0.0016 rad per tick, about 0.8 rad by END.
        double cr = t * 0.0016, cos = Math.cos(cr), sin = Math.sin(cr);
        // crawling lightning lights the cloud in short bursts
        int slot = (int) (t / 7f);
        for (int j = 0; j < 2 && t >= 20 && t - slot * 7 <= 3; j++) {
            Vec3 p = crawlCentre(slot, j);
            lx[lights] = p.x;
            ly[lights] = p.y;
            lz[lights] = p.z;
            lr[lights++] = 30 * power;
        }
        // the forming spear lights the cloud
        float drop = ramp(t, LIFT, 168f);
        // The spear lights the cloud until 12 ticks before the throw, with radius growing from 20
        // to 60 * power.
        if (drop > 0 && t < THROW - 12) {
            lx[lights] = hold.x;
            ly[lights] = hold.y;
            lz[lights] = hold.z;
            lr[lights++] = (20f + 40f * drop) * power;
        }
        // bolt tops light the cloud around each strike
        for (int i = 0; i < B && lights < 12; i++) {
            float dt = t - boltTick[i];
            // Lit from 2 ticks before a strike to 4 ticks after.
            if (dt < -2 || dt > 4) continue;
            // Called only to fill boltTop[i] before it is read below.
            boltAt(i);
            lx[lights] = boltTop[i].x;
            ly[lights] = boltTop[i].y;
            lz[lights] = boltTop[i].z;
            lr[lights++] = 28 * power;
        }

        // -- opaque: cloud deck, rubble, dust ---------------------------------
        d.begin(Draw.Mode.SOLID, true);
        if (st > 0.001f) {
            double ps = Quality.pieceScale();
            for (int k = 0; k < cells; k++) {
                if (!Quality.keep(k)) continue;
                // The cell phase doubles as a start delay of cp * 2.6 ticks, about 16 ticks for a
                // full turn, then a 28-tick build.
                float bloom = smooth(ramp(t, 0 + (float) (cp[k] * 2.6), 0 + (float) (cp[k] * 2.6) + 28)) * st;
                if (bloom <= 0.01f) continue;
                // cells spread outward as they dissipate
                double spread = 1 + 0.6 * (1 - bloom);
                double dx = (cx[k] * cos - cz[k] * sin) * spread;
                double dz = (cx[k] * sin + cz[k] * cos) * spread;
                double x = target.x + dx;
                double z = target.z + dz;
                double y = cloudBase + cy[k] + Math.sin(t * 0.03 + cp[k]) * 1.8 * power;
                double s = cs[k] * Math.sqrt(bloom) * ps * (1 + 0.06 * Math.sin(t * 0.05 + cp[k] * 2));
                // cells near a light source are lit
                int rgb = CLOUD[cc[k]];
                // The first light in range wins; inside 30% of the squared radius, about 0.55 of
                // the radius, the cell is fully lit.
                for (int l = 0; l < lights; l++) {
                    double ex = x - lx[l], ey = y - ly[l], ez = z - lz[l];
                    double dd = ex * ex + ey * ey + ez * ez;
                    if (dd < lr[l] * lr[l]) {
                        rgb = dd < lr[l] * lr[l] * 0.3 ? CLOUD_LIT : CLOUD_GLOW;
                        break;
                    }
                }
                d.box(new Vec3(x, y, z), new Vec3(s, 0, 0), new Vec3(0, s * 0.72, 0), new Vec3(0, 0, s), rgb, cloudLight);
            }
        }
        // ground rubble and dust after the impact

        float tb = t - THROW;
        if (tb >= 0) {
            Sky.rubble(d, target, tb, 90, Quality.count(90), 230 * power, 2.2f * power, earth(), light, seed + 11);
            dust(d, target, tb, 1.0);
        }

        // time since the final blast
        float tf = t - 420f - 8f;

        d.end();
        // -- translucent: scorch rings ----------------------------------------
        d.begin(Draw.Mode.ALPHA, true);
        for (int i = 0; i < B; i++) {
            float dt = t - boltTick[i];
            if (dt < 0) continue;
            // scorch rings where the bolt hit
            Vec3 p = boltAt(i);
            float z = 0.75f * ramp(dt, 0, 3) * (1 - ramp(t, 480f, 520f));
            MultiverseFx.ringTurned(d, p.add(0, 0.12, 0), Draw.UP, 0, 4.5 * power, 0x141210, z, i);
            MultiverseFx.ringTurned(d, p.add(0, 0.14, 0), Draw.UP, 0, 2.4 * power, 0x050505, z, i + 0.7);
        }
        if (tb >= 0) {
            // scorch rings at the impact
            float z = 0.8f * ramp(tb, 0, 6) * (1 - ramp(t, 480f, 520f));
            MultiverseFx.ringTurned(d, target.add(0, 0.1, 0), Draw.UP, 0, 34 * power, 0x161412, z * 0.7f, 0.3);
            MultiverseFx.ringTurned(d, target.add(0, 0.12, 0), Draw.UP, 0, 20 * power, 0x050505, z, 0.9);
        }
        d.end();
        // -- additive: lightning, spear, impact, bolts --------------------------
        d.begin(Draw.Mode.ADD, true);

        // lightning crawling through the cloud
        if (t >= CRAWL && st > 0.3f) for (int s = slot - 1; s <= slot; s++) {
            float go = t - s * 7;
            if (go < 0 || go > 5) continue;
            float z = (go < 1.5f ? 1f : go < 3 ? 0.4f : 0.7f) * (1 - go / 6f) * st;
            for (int j = 0; j < 2; j++) {
                Vec3 p = crawlCentre(s, j);
                for (int b = 0; b < 3; b++) {
                    double bDx = MultiverseLayouts.hash(seed, 700 + b, s * 2 + j) * Math.PI * 2;
                    double len = (25 + 30 * MultiverseLayouts.hash(seed, 703 + b, s * 2 + j)) * power;
                    Vec3 e = p.add(Math.cos(bDx) * len, (MultiverseLayouts.hash(seed, 706 + b, s) - 0.6) * 10 * power, Math.sin(bDx) * len);
                    jag(d, p, e, 7, 5f * power, 0.45 * power, z, seed * 31 + s * 7 + j * 3 + b);
                }
                MultiverseFx.glow(d, p, 26 * power, BOLT, 0.45f * z);
            }
        }

        // lightning spear
        spear(d, t);

        // impact at the target
        if (tb >= 0) impact(d, tb);

        // bolt rain
        for (int i = 0; i < B; i++) {
            float dt = t - boltTick[i];
            // Drawn from the 3-tick leader before the strike until the embers end 70 ticks after.
            if (dt < -3 || dt > 70) continue;
            bolt(d, i, dt);
        }

        // glow under the cloud after the final blast
        if (tf >= 0 && tf < 30) {
            MultiverseFx.glow(d, top.add(0, -6, 0), 150 * power * 0.8, BOLT, 0.45f * (1 - tf / 30f));
        }

        d.end();
    }

    /** Centre of a lightning crawl in the cloud for one 7-tick slot. */
    private Vec3 crawlCentre(int s, int j) {
        double a = MultiverseLayouts.hash(seed, 710, s * 2 + j) * Math.PI * 2;
        // The square root spreads centres evenly by area over a disc of 112.5 * power.
        double rad = Math.sqrt(MultiverseLayouts.hash(seed, 711, s * 2 + j)) * 150 * power * 0.75;
        return new Vec3(target.x + Math.cos(a) * rad, cloudBase + 4 * power, target.z + Math.sin(a) * rad);
    }

    // -- primitives ----------------------------------------------------------

    /** Jagged additive line: white core inside a blue bolt and a deep-blue halo. Returns points. */
    private Vec3[] jag(Draw d, Vec3 a, Vec3 b, int segs, double jitter, double w, float z, long s) {
        Vec3[] pts = Toon.jagged(a, b, segs, jitter, s);
        // Points are returned even when too faint to draw, because callers branch from them.
        if (z < 0.02f) return pts;
        for (int i = 1; i < pts.length; i++) {
            // Halo at 2.2 times the width and 0.35 alpha, then bolt, then a core at 0.4 times the
            // width.
            d.tube(pts[i - 1], pts[i], w * 2.2, w * 2.2, 4, DEEP, z * 0.35f, z * 0.35f);
            d.tube(pts[i - 1], pts[i], w, w, 4, BOLT, z, z);
            d.tube(pts[i - 1], pts[i], w * 0.4, w * 0.4, 4, CORE, z, z);
        }
        return pts;
    }

    /** Box drawn as six translucent faces around centre c with half axes u, f, v. */
    private static void lightBox(Draw d, Vec3 c, Vec3 u, Vec3 f, Vec3 v, int rgb, float z) {
        Vec3[] ax = {u, f, v};
        for (int i = 0; i < 3; i++) {
            // Each axis in turn gives a pair of opposite faces spanned by the other two.
            Vec3 a0 = ax[i], a1 = ax[(i + 1) % 3], a2 = ax[(i + 2) % 3];
            for (int s = -1; s <= 1; s += 2) {
                Vec3 o = c.add(a0.scale(s));
                d.quad(o.add(a1).add(a2), o.subtract(a1).add(a2), o.subtract(a1).subtract(a2), o.add(a1).subtract(a2), rgb, z, z, z, z);
            }
        }
    }

    /** The lightning spear: forms in the sky, is drawn back, then thrown at the target with a trail. */
    private void spear(Draw d, float t) {
        // THROW - 24 is 168, the same end as the cloud-light ramp; the spear is not drawn after
        // THROW.
        float drop = ramp(t, LIFT, THROW - 24);
        if (drop <= 0 || t > THROW) return;
        Vec3 cen = spearAt(t);
        Vec3 a = aim(t);
        Vec3[] basis = Draw.basis(a);
        Vec3 u = basis[0], v = basis[1];
        double len = 74 * power;
        float grow = 0.35f + 0.65f * drop;
        float pulse = 0.85f + 0.15f * (float) Math.sin(t * 1.7);

        // shell
        int n = SPEAR_PARTS.length;
        for (int i = 0; i < n; i++) {
            double[] p = SPEAR_PARTS[i];
            // parts appear from the middle outward
            float seg = smooth((drop * 1.4f - (float) Math.abs(p[0]) * 1.2f) * 2.5f);
            if (seg <= 0) continue;
            Vec3 c = cen.add(a.scale(p[0] * len));
            double sl = 0.6 + 0.4 * seg;
            Vec3 hl = a.scale(p[1] * len * sl), hu = u.scale(p[2] * len * sl * 1.3), hv = v.scale(p[3] * len * sl * 1.3);
            // outer plasma + colored body + white core
            lightBox(d, c, hu.scale(2.2), hl.add(a.scale(0.6 * power)), hv.scale(2.2), DEEP, 0.18f * seg * grow);
            lightBox(d, c, hu.scale(1.45), hl, hv.scale(1.45), BOLT, 0.45f * seg * grow * pulse);
            lightBox(d, c, hu, hl, hv, CORE, 0.85f * seg * grow);
        }

        Vec3 tip = cen.add(a.scale(0.69 * len));
        MultiverseFx.glow(d, cen, len * (0.2 + 0.2 * drop), BOLT, 0.22f * grow);
        MultiverseFx.glow(d, tip, len * 0.12, CORE, 0.5f * grow);

        // small arcs crackling along the spear
        int tick = (int) (t / 2f);
        int arcs = t < AIM ? 6 : 3;
        for (int i = 0; i < arcs; i++) {
            double ph = (MultiverseLayouts.hash(seed, 720, tick * 8 + i) - 0.4) * len * 1.1;
            Vec3 p0 = cen.add(a.scale(ph));
            Vec3 dir = u.scale(MultiverseLayouts.hash(seed, 721, tick * 8 + i) - 0.5).add(v.scale(MultiverseLayouts.hash(seed, 722, tick * 8 + i) - 0.5)).normalize();
            jag(d, p0, p0.add(dir.scale((5 + 9 * drop) * power)), 4, 2f * power, 0.25 * power, 0.8f * grow, seed + tick * 13 + i);
        }
        // bolts from the cloud feeding the spear while it forms
        if (t < THROW - 24) {
            for (int i = 0; i < 3; i++) {
                int id = tick * 3 + i;
                if (MultiverseLayouts.hash(seed, 730, id) > 0.6) continue;
                double ga = MultiverseLayouts.hash(seed, 731, id) * Math.PI * 2;
                double gr = (40 + 50 * MultiverseLayouts.hash(seed, 732, id)) * power;
                Vec3 src = new Vec3(hold.x + Math.cos(ga) * gr, cloudBase + 6 * power, hold.z + Math.sin(ga) * gr);
                jag(d, src, cen.add(a.scale((MultiverseLayouts.hash(seed, 733, id) - 0.5) * len * 0.8)), 8, 5f * power, 0.5 * power, 0.9f, seed + id * 17);
            }
        }

        // thrown: streak from the hold point to the tip and a trail of cubes
        if (t > AIM) {
            float thr = ramp(t, AIM, THROW);
            d.tube(hold, tip, 3f * power, 1.5 * power, 4, BOLT, 0.25f, 0.6f);
            d.tube(hold, tip, 1.2 * power, 0.7 * power, 4, CORE, 0.3f, 0.8f);
            // cube-trail, thinning toward tail in time
            for (int i = 1; i <= 14; i++) {
                // The trail samples the spear path at 0.9-tick steps, back to 12.6 ticks earlier.
                float tt = t - i * 0.9f;
                Vec3 p0 = spearAt(tt).add(a.scale(-0.2 * len));
                // Alpha falls from 0.55 * 14/15 at the head to 0.55 * 1/15 at the tail and grows
                // as the throw progresses.
                float z = 0.55f * (1 - i / 15f) * (0.5f + thr);
                MultiverseFx.cube(d, p0.x, p0.y, p0.z, (1.2 + i * 0.45) * power, i < 4 ? CORE : BOLT, z);
            }
        }
    }

    /**
     * Positions and sizes are fractions of the spear length, from the butt at -0.43 to the tip
     * part at 0.675.
     */
    private static final double[][] SPEAR_PARTS = {
            // {pos, half length, half width u, half width v}
            {-0.43, 0.025, 0.040, 0.040}, {-0.20, 0.010, 0.030, 0.030}, {0.00, 0.400, 0.017, 0.017},
            {0.20, 0.010, 0.030, 0.030}, {0.405, 0.012, 0.100, 0.025}, {0.440, 0.020, 0.040, 0.020},
            {0.480, 0.020, 0.065, 0.024}, {0.520, 0.020, 0.075, 0.024}, {0.560, 0.020, 0.065, 0.022},
            {0.600, 0.020, 0.048, 0.020}, {0.640, 0.020, 0.030, 0.018}, {0.675, 0.016, 0.015, 0.014}
    };
    private static final double TIP = 0.69;

    /** Spear impact: light pillar, bursts, shockwaves and ground cracks (additive). */
    private void impact(Draw d, float t) {
        // Bright column to sky (fades after 25 ticks)
        float col = ramp(t, 0, 3) * (1 - ramp(t, 25, 75));
        Vec3 skyTop = top.add(0, 10 * power, 0);
        d.tube(target, skyTop, 16 * power, 22 * power, 4, DEEP, 0.35f * col, 0.15f * col);
        d.tube(target, skyTop, 9 * power, 12 * power, 4, BOLT, 0.6f * col, 0.3f * col);
        d.tube(target, skyTop, 4 * power, 5 * power, 4, CORE, 0.9f * col, 0.5f * col);
        MultiverseFx.glow(d, top, 60 * power, BOLT, 0.6f * col);

        // Three staggered bursts
        burst(d, target, t / 2f, 8.0, BOLT);
        // Bursts are delayed by 5 and 9 ticks and slowed; the first lasts 80 ticks since burst()
        // stops at 40.
        burst(d, target, (t - 5) / 2.2f, 6.0, CORE);
        burst(d, target, (t - 9) / 2.6f, 10.0, DEEP);
        MultiverseFx.glow(d, target.add(0, 6 * power, 0), 70 * power * (1 - ramp(t, 0, 30)), HOT, 0.8f * (1 - ramp(t, 0, 30)));

        // Four staggered shockwave rings
        for (int i = 0; i < 4; i++)
            shock(d, target, t - i * 5, 60, (170 + i * 35) * power, i == 1 ? HOT : BOLT, i == 0 ? 0.8f : 0.45f);

        // Flickering cracks of lightning along the ground
        if (t < 34) {
            // Every third tick is dimmed to 0.35 to flicker.
            float z = (1 - t / 34f) * ((int) t % 3 == 2 ? 0.35f : 1f);
            for (int i = 0; i < 8; i++) {
                double ga = i * Math.PI / 4 + MultiverseLayouts.hash(seed, 740, i) * 0.5;
                // Cracks start at 30% length and reach full length by tick 5.6.
                double len = (30 + 40 * MultiverseLayouts.hash(seed, 741, i)) * power * Math.min(1, t / 8f + 0.3);
                Vec3 ep = target.add(Math.cos(ga) * len, 0, Math.sin(ga) * len);
                Vec3 epg = new Vec3(ep.x, ground(ep.x, ep.z, target.y) + 1, ep.z);
                // Seed changes every 3 ticks, so the cracks re-jag.
                jag(d, target.add(0, 1.5, 0), epg, 9, 4f * power, 0.5 * power, z, seed + 900 + i * 7 + (int) (t / 3f));
            }
        }
        embers(d, target.add(0, 2, 0), t, 60, 40 * power, EMBER);
    }

    /** One bolt of the rain: leader, strike with two branches, ground burst and embers. */
    private void bolt(Draw d, int i, float t) {
        Vec3 seg = boltAt(i), skyTop = boltTop[i];
        boolean big = i >= 56;
        double w = (big ? 1.3 : 0.95) * power;
        long s = seed * 7 + i * 101;
        // leader grows down from the cloud before the strike
        if (t < 0) {
            // Rises from 0 to 1 over the 3 ticks before the strike; at least one segment is always
            // drawn.
            float z = (t + 3) / 3f;
            Vec3[] pts = Toon.jagged(skyTop, seg, 10, 5f * power, s);
            int upto = Math.max(1, (int) (z * 10));
            for (int k = 1; k <= upto && k < pts.length; k++)
                d.tube(pts[k - 1], pts[k], w * 0.5, w * 0.5, 4, BOLT, 0.5f, 0.5f);
            return;
        }
        if (t < 9) {
            // flickering strike, quick decay
            float z = (t < 2 ? 1f : (int) t % 2 == 0 ? 0.85f : 0.3f) * (1 - t / 10f);
            Vec3[] pts = jag(d, skyTop, seg, 10, 5f * power, w, z, s);
            // two side branches
            for (int b = 0; b < 2; b++) {
                // Uses points 3 and 6 of the 10-segment path.
                Vec3 bs = pts[3 + b * 3];
                double ga = MultiverseLayouts.hash(seed, 750 + b, i) * Math.PI * 2;
                double len = (12 + 14 * MultiverseLayouts.hash(seed, 752 + b, i)) * power;
                jag(d, bs, bs.add(Math.cos(ga) * len, -len * 0.9, Math.sin(ga) * len), 5, 3f * power, w * 0.55, z * 0.8f, s + 31 + b);
            }
            MultiverseFx.glow(d, skyTop, 22 * power, BOLT, 0.5f * z);
            MultiverseFx.glow(d, seg.add(0, 2, 0), 14 * power, HOT, 0.8f * z);
        }
        if (t < 30) {
            // burst and shockwave at the ground
            burst(d, seg, t * 1.3f, big ? 1.6 : 1.1, i % 3 == 0 ? CORE : BOLT);
            shock(d, seg, t, 24, (big ? 30 : 20) * power, BOLT, 0.8f);
        }
        if (t < 70) {
            // embers left on the ground
            float z = 0.8f * (1 - t / 70f);
            for (int k = 0; k < 4; k++) {
                double ga = MultiverseLayouts.hash(seed, 760, i * 4 + k) * Math.PI * 2;
                double rr = 2.6 * power * MultiverseLayouts.hash(seed, 761, i * 4 + k);
                double flick = 0.6 + 0.4 * Math.sin(t * 0.6 + k * 2 + i);
                MultiverseFx.cube(d, seg.x + Math.cos(ga) * rr, seg.y + 0.4 * power, seg.z + Math.sin(ga) * rr,
                        0.45 * power, k == 0 ? 0xFFD060 : EMBER, (float) (z * flick));
            }
        }
    }

    /** Expanding burst: a glow plus a spray of cubes. */
    private void burst(Draw d, Vec3 cen, float t, double scale, int core) {
        if (t < 0 || t > 40) return;
        double prog = Math.sqrt(t / 40.0);
        double r = 11 * power * scale * prog;
        float z = 1 - t / 40f;
        MultiverseFx.glow(d, cen.add(0, r * 0.4, 0), r * 1.2, core, 0.5f * z);
        // Only the impact bursts (scale 6..10) get the 90-mote count; bolt bursts use 12, never
        // fewer than 4.
        int motes = Math.max(4, Quality.count(scale > 2 ? 90 : 12));
        for (int i = 0; i < motes; i++) {
            // The golden angle in radians spreads motes evenly around the centre.
            double ga = i * 2.39996;
            double uh = MultiverseLayouts.hash(seed, 300, i);
            double rr = r * (0.5 + 0.5 * MultiverseLayouts.hash(seed, 301, i));
            MultiverseFx.cube(d, cen.x + Math.cos(ga) * rr, cen.y + uh * r * 1.2 + 0.5, cen.z + Math.sin(ga) * rr,
                    (0.9 + 1.1 * (1 - t / 40.0)) * power * Math.sqrt(scale), i % 4 == 0 ? CORE : core, 0.7f * z);
        }
    }

    /** Expanding ring of grid-snapped cubes following the ground. */
    private void shock(Draw d, Vec3 cen, float t, float dur, double maxR, int mark, float strength) {
        if (t < 0 || t > dur) return;
        // Ease-out radius: at half the duration it is already 75% of maxR.
        double r = maxR * (1 - (1 - t / dur) * (1 - t / dur)); // ease-out radius
        double sz = Math.max(1.4, maxR * 0.012);
        // Roughly one cube per 2.4 sizes of circumference, at least 10 and capped by quality; r =
        // 100 with size 2.04 gives about 128.
        int count = (int) Math.min(Quality.count(160), Math.max(10, 2 * Math.PI * r / (sz * 2.4)));
        for (int i = 0; i < count; i++) {
            double ga = i * Math.PI * 2 / count;
            // Snapping to a 2 * size grid keeps cubes on a block lattice; neighbours may land on
            // the same cell.
            double bx = Math.round((cen.x + Math.cos(ga) * r) / (sz * 2)) * sz * 2;
            double bz = Math.round((cen.z + Math.sin(ga) * r) / (sz * 2)) * sz * 2;
            MultiverseFx.cube(d, bx, ground(bx, bz, cen.y) + sz, bz, sz, mark, (1 - t / dur) * strength);
        }
    }

    /** Dust cloud rising from the impact. */
    private void dust(Draw d, Vec3 cen, float t, double scale) {
        if (t < 0 || t > 140) return;
        int motes = Quality.count(46);
        float fade = 1 - ramp(t, 90, 140);
        for (int i = 0; i < motes; i++) {
            double uh = MultiverseLayouts.hash(seed, 770, i), h2 = MultiverseLayouts.hash(seed, 771, i), h3 = MultiverseLayouts.hash(seed, 772, i);
            // Each mote finishes rising between 50 and 90 ticks.
            double prog = Math.min(1, t / (50 + 40 * h3));
            double ga = uh * Math.PI * 2;
            double rr = (4 + 34 * h2) * power * scale * Math.sqrt(prog);
            double y = (2 + (8 + 50 * h3) * prog) * power * scale;
            double s = (2.5 + 4 * h2) * power * scale * (0.4 + 0.6 * Math.sqrt(prog)) * fade;
            // Motes shrunk by the fade are skipped.
            if (s < 0.2) continue;
            int rgb = h3 < 0.3 ? 0x3A3632 : h3 < 0.7 ? 0x4A4640 : 0x5C574F;
            // A slowly turning horizontal axis; the third axis is its perpendicular.
            Vec3 ax = new Vec3(Math.cos(t * 0.01 + i), 0, Math.sin(t * 0.01 + i));
            d.box(new Vec3(cen.x + Math.cos(ga) * rr, cen.y + y, cen.z + Math.sin(ga) * rr),
                    ax.scale(s), new Vec3(0, s, 0), new Vec3(-ax.z, 0, ax.x).scale(s), rgb, light);
        }
    }
}
