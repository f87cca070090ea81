package com.obbevio.astral.client.fx;

import com.obbevio.astral.AstralSounds;
import com.obbevio.astral.Ground;
import com.obbevio.astral.IceAgeLayouts;
import com.obbevio.astral.Layouts;
import com.obbevio.astral.MultiverseLayouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.BlockDebris;
import com.obbevio.astral.client.BlockLook;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.Quality;
import com.obbevio.astral.client.StrikeFx;

import java.util.Arrays;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Ice Age strike: a blizzard, sixteen falling crystals with frost blooms,
 * a polar vortex, an ice palace rising in parts and a final nova wave
 * that raises ice spikes around it.
 */
public class IceAgeFx extends StrikeFx {

    private static final int WHITE = 0xFFFFFF, PALE = 0xDDF8FF,
            ICE = 0xBFF4FF, DEEP = 0x5FB8F0, FROST = 0xE8FBFF;

    /** Number of falling crystals. */
    private static final int N = 16;
    private static final int PATCH = 6;
    /**
     * Each crystal's frost patch is a (2·6+1)² = 169-tile square, so tileY holds 169 heights per
     * crystal.
     */
    private static final int TILES = (2 * PATCH + 1) * (2 * PATCH + 1);
    private static final int SPIKES = 72;

    private final Vec3 dh, side, light, wind, cross;
    private final double gy;
    private final Vec3[] land = new Vec3[N];
    // Ground heights of each crystal's frost tiles, read once up front.
    private final float[] tileY = new float[N * TILES];
    // Ice spikes on the four sides of the target, raised by the nova wave.
    private final double[] spikeX = new double[SPIKES], spikeY = new double[SPIKES],
            spikeZ = new double[SPIKES], spikeD = new double[SPIKES];
    private BlockLook packed, blue, snow, lantern;
    private BlockDebris.Palette shards;

    /**
     * Everything that reads the world (landing heights, frost tile heights, spike heights, the
     * palace origin) is sampled once here, so rendering never samples ground for these.
     */
    public IceAgeFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.ICE_AGE, target, dir, seed, power, caster);
        this.dh = dirH();
        this.side = Layouts.side(dh);
        this.light = keyLight();
        this.wind = IceAgeLayouts.wind(dir);
        // The wind direction turned a quarter turn in the horizontal plane: the across-wind axis
        // for snow streaks and crystal offsets.
        this.cross = new Vec3(-wind.z, 0, wind.x);
        this.gy = ground(target.x, target.z, target.y);
        // Frost tile spacing; it must equal the cell used in frost(), or the stored heights would
        // belong to other tiles.
        double cell = 2f * power;
        for (int k = 0; k < N; k++) {
            Vec3 l = IceAgeLayouts.crystal(target, seed, k, power);
            land[k] = new Vec3(l.x, ground(l.x, l.z, gy), l.z);
            // Tiles are stored with a in the outer loop and b in the inner one; frost() walks them
            // in the same order and relies on it.
            int t = 0;
            for (int a = -PATCH; a <= PATCH; a++)
                for (int b = -PATCH; b <= PATCH; b++)
                    tileY[k * TILES + t++] = (float)
                            (ground(land[k].x + a * cell, land[k].z + b * cell, land[k].y) + 0.07);
        }
        for (int i = 0; i < SPIKES; i++) {
            // With hash values in [0, 1), a spike sits 30 to 114 blocks out, scaled by power.
            double cd = (30 + 84 * MultiverseLayouts.hash(seed, 640, i)) * power;
            double along = (MultiverseLayouts.hash(seed, 641, i) * 2 - 1) * cd;
            // i % 4 picks a side of the square: 0 is +x, 1 is −x, 2 is +z, 3 is −z. The other
            // coordinate runs along that side, so cd is the spike's square (Chebyshev) distance,
            // the same measure as the square nova front.
            int sd = i % 4;
            double x = sd == 0 ? cd : sd == 1 ? -cd : along;
            double z = sd == 2 ? cd : sd == 3 ? -cd : along;
            spikeX[i] = target.x + x;
            spikeZ[i] = target.z + z;
            spikeY[i] = ground(spikeX[i], spikeZ[i], gy);
            spikeD[i] = cd;
        }
        // Has to run after gy is set, because it falls back to gy for the palace origin height
        // when no level is loaded.
        planPalace();
    }

    // ----- set pieces -----

    private void looks() {
        // Built lazily on the first render; packed stands for the whole set.
        if (packed != null) return;
        packed = BlockLook.of("minecraft:packed_ice", target.x, gy, target.z);
        blue = BlockLook.of("minecraft:blue_ice", target.x, gy, target.z);
        snow = BlockLook.of("minecraft:snow_block", target.x, gy, target.z);
        lantern = BlockLook.of("minecraft:sea_lantern", target.x, gy, target.z);
        shards = BlockDebris.of(new Vec3(target.x, gy, target.z),
                "minecraft:blue_ice", "minecraft:packed_ice", "minecraft:ice",
                "minecraft:snow_block", "minecraft:blue_ice");
    }

    @Override
    protected void onTick(int age) {
        if (age == 0) {
            filmSound(SoundEvents.ELDER_GUARDIAN_CURSE, 0.5f, 0.8f);
            filmSound(AstralSounds.GLACIER_INCOMING, 0.6f, 1f);
        }
        // Snow crunch and a light tremor until the nova.
        if (age < 348) {
            // One crunch every 18 ticks. Loudness climbs through a 54-tick cycle, from 0.5 up to
            // about 0.82.
            if (age % 18 == 4)
                filmSound(SoundEvents.POWDER_SNOW_BREAK,
                        0.5f + (age % 54) * 0.006f, 0.8f);
            if (age % 3 == 0 && age > 20)
                FxManager.shake(0.8f, target);
        }
        // Crystal drops and impacts.
        for (int k = 0; k < N; k++) {
            // Only every third crystal makes a sound as it drops, so the drops do not pile up.
            if (age == IceAgeLayouts.drop(k) && k % 3 == 0)
                filmSound(SoundEvents.AMETHYST_BLOCK_RESONATE, 0.5f + k * 0.02f, 0.8f);
            if (age == IceAgeLayouts.land(k)) {
                FxManager.flash(0.4f, PALE, land[k]);
                FxManager.shake(8, land[k]);
                filmSound(SoundEvents.GENERIC_EXPLODE.value(),
                        0.7f + (k % 4) * 0.06f, 0.8f);
                filmSound(SoundEvents.GLASS_BREAK, 0.5f + (k % 3) * 0.1f, 1f);
                if (k % 2 == 0)
                    filmSound(AstralSounds.GLACIER_IMPACT, 0.8f, 0.8f);
            }
        }
        // The vortex: rising calls, crackle and a growing tremor.
        if (age >= 150 && age < 250) {
            // A call every 40 ticks across the vortex, each one louder than the last (0.4 rising
            // to about 0.64).
            if ((age - 150) % 40 == 0)
                filmSound(SoundEvents.ELDER_GUARDIAN_CURSE,
                        0.4f + (age - 150) * 0.003f, 0.7f);
            if (age % 20 == 10)
                filmSound(AstralSounds.GLACIER_CRACKLE, 0.6f, 0.8f);
            if (age % 3 == 0)
                FxManager.shake(1f + (age - 150) / 40f, target);
        }
        // The palace rises part by part.
        int t = age - 250;
        if (t == 0) {
            FxManager.flash(0.6f, PALE, target);
            FxManager.shake(14, target);
            filmSound(AstralSounds.HEAVY_BLAST, 0.6f, 1f);
            filmSound(AstralSounds.GLACIER_IMPACT, 0.6f, 1f);
        }
        for (int p = 0; p < 4; p++) {
            int s = IceAgeLayouts.PART_START[p], r = IceAgeLayouts.PART_RISE[p];
            if (t == s) {
                FxManager.shake(10 - p, target);
                filmSound(AstralSounds.GLACIER_CRACKLE, 0.5f + p * 0.1f, 1f);
            }
            // While a part rises: light shake every 3 ticks, glass sound every 8 ticks.
            if (t > s && t < s + r && t % 3 == 0)
                FxManager.shake(3, target);
            if (t > s && t < s + r && t % 8 == 0)
                filmSound(SoundEvents.GLASS_PLACE, 0.4f + p * 0.1f, 1f);
            if (t == s + r)
                filmSound(SoundEvents.AMETHYST_BLOCK_CHIME, 0.6f + p * 0.12f, 1f);
        }
        // The nova.
        int n = age - 348;
        if (n == -16)
            filmSound(SoundEvents.BEACON_ACTIVATE, 0.6f, 1f);
        if (n == 0) {
            FxManager.flash(1f, WHITE, target);
            FxManager.shake(24, target);
            filmSound(AstralSounds.HEAVY_BLAST, 0.5f, 1f);
            filmSound(SoundEvents.GENERIC_EXPLODE.value(), 0.4f, 1f);
            filmSound(SoundEvents.TRIDENT_THUNDER.value(), 0.6f, 1f);
            filmSound(SoundEvents.GLASS_BREAK, 0.3f, 1f);
        }
        // After the full flash, a pale flash fading to nothing over 15 ticks.
        if (n > 0 && n < 16)
            FxManager.flash(0.85f * (1f - n / 16f), PALE, target);
        // A short rumble after the nova.
        if (n > 0 && n < 40 && n % 6 == 0) {
            // Rumble weakens from 7 at n = 6 to 2 at n = 36.
            FxManager.shake(8 - n / 6f, target);
            filmSound(SoundEvents.GLASS_BREAK, 0.5f + n * 0.01f, 0.7f);
        }
        if (n == 60) filmSound(SoundEvents.AMETHYST_BLOCK_RESONATE, 0.5f, 1f);
        if (n == 110) filmSound(SoundEvents.AMETHYST_BLOCK_CHIME, 0.5f, 0.8f);
    }

    @Override
    public String caption(float time) {
        // Caption boundaries follow the phase ticks used in onTick and camera (palace at 250, nova
        // at 348).
        if (time < 58) return "caption.astralordnance.ia_blizzard";
        if (time < 160) return "caption.astralordnance.ia_crystals";
        if (time < 250) return "caption.astralordnance.ia_vortex";
        if (time < 348) return "caption.astralordnance.ia_palace";
        if (time < 408) return "caption.astralordnance.ia_nova";
        return "caption.astralordnance.ia_frozen";
    }

    /** Camera distance scale: follows power, at least 0.35, compressed above 1.5. */
    private double camScale() {
        double p = power;
        // Example: power 0.2 gives 0.35; power 3 gives 1.5 + 1.5·0.45 = 2.175.
        return p <= 1.5 ? Math.max(0.35, p) : 1.5 + (p - 1.5) * 0.45;
    }

    /**
     * TN = 2·TG + 1, so the grid reaches ±180 blocks at 2-block cells. That is beyond MAX_REACH,
     * so pulled-in cameras normally stay on it.
     */
    private static final int TG = 90, TCELL = 2, TN = 181;
    private static final double MAX_REACH = 150.0;

    /**
     * Ground heights on a 2-block grid around the target, each cell the
     * highest of its corners, then max-filtered over 3&times;3 cells, so
     * the camera keeps clear of terrain.
     */
    private float[] terrain;

    private void readTerrain() {
        int g = TG, c = TCELL, n = TN;
        float[] raw = new float[n * n];
        for (int i = 0; i < n; i++)
            for (int j = 0; j < n; j++) {
                // Cell (i, j) lies at (i − 90)·2, (j − 90)·2 blocks from the target.
                double x = target.x + (i - g) * c, z = target.z + (j - g) * c;
                double h = Math.max(
                        Math.max(ground(x, z, gy), ground(x + 1, z, gy)),
                        Math.max(ground(x, z + 1, gy), ground(x + 1, z + 1, gy)));
                // Never lower than 40 blocks below the strike.
                raw[i * n + j] = (float) Math.max(h, gy - 40);
            }
        // Separable 3×3 max: rows first into tmp, then columns into out. Edge cells take the max
        // over the neighbours they have.
        float[] tmp = new float[n * n], out = new float[n * n];
        for (int i = 0; i < n; i++)
            for (int j = 0; j < n; j++) {
                float m = raw[i * n + j];
                if (j > 0) m = Math.max(m, raw[i * n + j - 1]);
                if (j < n - 1) m = Math.max(m, raw[i * n + j + 1]);
                tmp[i * n + j] = m;
            }
        for (int i = 0; i < n; i++)
            for (int j = 0; j < n; j++) {
                float m = tmp[i * n + j];
                if (i > 0) m = Math.max(m, tmp[(i - 1) * n + j]);
                if (i < n - 1) m = Math.max(m, tmp[(i + 1) * n + j]);
                out[i * n + j] = m;
            }
        terrain = out;
    }

    private double terrainAt(double x, double z) {
        // The grid is built on first use and then kept.
        if (terrain == null) readTerrain();
        double u = (x - target.x) / TCELL + TG;
        double v = (z - target.z) / TCELL + TG;
        // u and v must stay below TN − 1 because the interpolation reads cell i + 1. Off the grid,
        // plain ground is used, without the max filter or the 40-block floor.
        if (u < 0 || v < 0 || u >= TN - 1 || v >= TN - 1)
            return ground(x, z, gy);
        int i = (int) u, j = (int) v;
        double fu = u - i, fv = v - j;
        int n = TN;
        double a = terrain[i * n + j], b = terrain[(i + 1) * n + j],
                c = terrain[i * n + j + 1], e = terrain[(i + 1) * n + j + 1];
        // Bilinear blend of the four surrounding filtered cells.
        return (a * (1 - fu) + b * fu) * (1 - fv) + (c * (1 - fu) + e * fu) * fv;
    }

    /**
     * Pulls the camera within {@link #MAX_REACH} of its subject, then
     * raises it so it stands {@code margin} above the ground and the
     * sight line toward {@code at} clears the terrain. Only ever raises.
     */
    private Vec3 placed(Vec3 pos, Vec3 at, double margin) {
        double dist = pos.distanceTo(at);
        if (dist > MAX_REACH)
            pos = at.add(pos.subtract(at).scale(MAX_REACH / dist));
        double y = Math.max(pos.y, terrainAt(pos.x, pos.z) + margin);
        // Samples the sight line at 1/16 … 12/16 of the way to at. Stopping at 12/16 keeps 1 − s ≥
        // 0.25 and ignores terrain right next to the subject.
        for (int i = 1; i <= 12; i++) {
            double s = i / 16.0;
            double x = pos.x + (at.x - pos.x) * s, z = pos.z + (at.z - pos.z) * s;
            double g = terrainAt(x, z) + 1.5;
            // The camera height at which a straight line to at just passes g at fraction s: y(1 −
            // s) + at.y·s = g. Example: s = 0.5, g = 10, at.y = 4 gives need = 16.
            double need = (g - at.y * s) / (1 - s);
            if (need > y) y = need;
        }
        return new Vec3(pos.x, y, pos.z);
    }

    /**
     * Final shot: the look target's height difference is clamped to
     * 2.75&times; the horizontal distance, so the view never tips too
     * steeply up or down.
     */
    private static CameraShot aim(Vec3 pos, Vec3 at, float blend) {
        double dx = at.x - pos.x, dz = at.z - pos.z;
        double flat = Math.sqrt(dx * dx + dz * dz);
        // If the look point is almost straight above or below, it is shifted a block along x so
        // the view has a horizontal direction to work from.
        if (flat < 1) {
            at = at.add(dx >= 0 ? 1 : -1, 0, 0);
            dx = at.x - pos.x;
            flat = Math.sqrt(dx * dx + dz * dz);
        }
        // 2.75 is about tan 70°, so pitch stays within roughly ±70°.
        double lim = flat * 2.75;
        double dy = at.y - pos.y;
        if (Math.abs(dy) > lim)
            at = new Vec3(at.x, pos.y + Math.signum(dy) * lim, at.z);
        return CameraShot.look(pos, at, blend);
    }

    private CameraShot shot(Vec3 pos, Vec3 at, double margin, float blend) {
        return aim(placed(pos, at, margin), at, blend);
    }

    /** An offset around the strike: back along the heading by cos&middot;d, sideways by sin&middot;d. */
    private Vec3 round(double ang, double dist) {
        // ang = 0 puts the offset straight behind along the heading; positive angles swing it
        // toward side.
        return dh.scale(-Math.cos(ang) * dist).add(side.scale(Math.sin(ang) * dist));
    }

    // ----- palace round: the masonry turned to the camera -----

    private double palFoot;
    private double palArc;
    private double palBase;

    private void palaceFrame() {
        IceAgeLayouts.PalacePlan p = plan;
        // Half-width of the palace footprint, measured from the origin block's centre, taking the
        // larger of the x and z extents with some slack.
        palFoot = Math.max(Math.max(-p.minX, p.maxX + 1), Math.max(-p.minZ, p.maxZ + 1)) + 0.5;
        // How far the camera may swing off a facade normal before the
        // corner towers get in the way.
        double towerR = p.maxX - p.half + 0.5;
        // clear is capped at 0.95 so asin stays defined. Past about 0.71 the arc drops to its 0.12
        // floor. Example: half 20 with towerR 4 gives clear ≈ 0.25 and an arc of about 0.54 rad.
        double clear = Math.min(0.95, (towerR + 3) / (p.half * Math.sqrt(2)));
        palArc = Math.max(0.12, Math.PI / 4 - Math.asin(clear));
        // Face the palace side nearest the strike heading.
        double a = Math.atan2(-dh.z, -dh.x);
        // Snaps the angle of the point behind the strike to the nearest multiple of 90°, so base
        // faces one facade straight on.
        palBase = Math.round(a / (Math.PI / 2)) * (Math.PI / 2);
    }

    /**
     * A camera on an arc about the palace foot: {@code phi} in [-1, 1]
     * pans across the allowed arc from {@code base}, {@code R} is the
     * horizontal distance (at least six blocks past the walls), {@code h}
     * the height.
     */
    private Vec3 palaceCam(Vec3 foot, double base, double phi, double R, double h) {
        // Dividing by cos keeps the camera on a line parallel to the facade at distance R, rather
        // than on a circle. The arc is at most π/4, so r stays within about 1.41·R.
        double ph = Math.max(-1, Math.min(1, phi)) * palArc, r = Math.max(R, palFoot + 6) / Math.cos(ph);
        double a = base + ph;
        return foot.add(Math.cos(a) * r, h, Math.sin(a) * r);
    }

    /** Pushes a camera that ended up inside the palace out past its nearer face. */
    private Vec3 outOfPalace(Vec3 pos, Vec3 foot) {
        double dx = pos.x - foot.x, dz = pos.z - foot.z;
        double cheb = Math.max(Math.abs(dx), Math.abs(dz));
        double m = palFoot + 6;
        if (cheb >= m) return pos;
        // At the very centre there is no direction to push along, so +x is used.
        if (cheb < 0.01) return pos.add(m, 0, 0);
        // Scales the offset so its larger axis equals m, putting the camera on the square of
        // half-width m while keeping its bearing and height.
        return new Vec3(foot.x + dx * m / cheb, pos.y, foot.z + dz * m / cheb);
    }

    @Override
    public CameraShot camera(float time) {
        // No camera shot for the first 4 ticks.
        if (time < 4) return null;
        float blend = filmBlend(time, 4, 12, 24);
        double c = camScale();
        Vec3 t0 = new Vec3(target.x, gy, target.z);

        // Blizzard: low and downwind, looking into the storm.
        if (time < 62) {
            float f = smooth(ramp(time, 4, 62));
            Vec3 pos = t0.add(wind.scale((42 - 8 * f) * c))
                    .add(cross.scale(14 * c))
                    .add(0, (2.5 + 2 * f) * Math.max(1, c * .7), 0);
            return shot(pos, t0.subtract(wind.scale(24 * c)).add(0, (6 + 10 * f) * c, 0), 2.5, blend);
        }

        // Crystal 7 coming down, the camera descending with it.
        if (time < 90) {
            int k = 7;
            Vec3 l = land[k];
            float f = smooth(ramp(time, 62, 90));
            Vec3 off = cross.scale(28 * c).add(wind.scale(28 * c));
            Vec3 rest = l.add(0, 6 * c, 0);
            Vec3 at = Sky.lerp(crystalTrack(k, time), rest,
                    0.4 + 0.6 * smooth(ramp(time,
                            IceAgeLayouts.land(k) - 12, IceAgeLayouts.land(k))));
            // Keep the look point within reach of the landing site.
            Vec3 up = at.subtract(rest);
            // Caps the look point at 36·c from the rest point while the crystal is still high.
            if (up.length() > 36 * c) at = rest.add(up.scale(36 * c / up.length()));
            // Clearance is worked out against the landing rest point, while the shot aims at the
            // falling crystal.
            return aim(placed(l.add(off).add(0, (34 - 24 * f) * c, 0), rest, 3), at, blend);
        }

        // The crystal field from the downwind quarter.
        if (time < 116) {
            float f = smooth(ramp(time, 90, 116));
            double a = 0.55 - 0.3 * f;
            Vec3 out = wind.scale(Math.cos(a)).add(cross.scale(Math.sin(a)));
            // Floor of 0.55 so the wide field shot does not collapse at low power.
            double cc = Math.max(c, 0.55);
            Vec3 pos = t0.add(out.scale((96 - 6 * f) * cc)).add(0, 6 * cc, 0);
            return shot(pos, t0.subtract(wind.scale(15 * cc)).add(0, (30 - 8 * f) * cc, 0), 3, blend);
        }

        // High overview of the frosted field.
        if (time < 170) {
            float f = smooth(ramp(time, 116, 170));
            Vec3 pos = t0.add(round(-0.4 + 0.5 * f, (125 - 15 * f) * c))
                    .add(0, (78 - 10 * f) * c, 0);
            return shot(pos, t0.add(0, 4 * c, 0), 6, blend);
        }

        // The vortex, closing in from the side.
        if (time < 250) {
            float f = smooth(ramp(time, 170, 250));
            double v = vortexScale();
            Vec3 pos = t0.add(round(1.25 + 0.3 * f, (135 - 30 * f) * v))
                    .add(0, (16 + 6 * f) * v, 0);
            return shot(pos, t0.add(0, (44 - 18 * f) * v, 0), 3, blend);
        }

        // The palace: arcs around its foot, always kept outside the walls.
        IceAgeLayouts.PalacePlan pl = plan;
        // palArc is at least 0.12 once framed, so 0 means not yet computed; the frame is worked
        // out only once.
        if (palArc == 0) palaceFrame();
        // Block centre of the palace origin.
        Vec3 foot = new Vec3(tx + 0.5, ty, tz + 0.5);
        double top = pl.top + 1;
        double F = palFoot;
        float t = time - 250;
        double margin = 3;
        Vec3 pos, at;
        if (time < 330) {
            // Panning across the front while the parts rise.
            float f = smooth(ramp(t, 0, 80));
            pos = palaceCam(foot, palBase, -0.8 + 1.5 * f,
                    F * (3.3 - 0.7 * f), 5 + top * 0.3 * f);
            // Look height follows 55% of the tallest risen part, never below 8.
            at = foot.add(0, Math.max(8, standing(time) * 0.55), 0);
        } else if (time < 348) {
            // Close and low on the side face as the nova gathers.
            float f = smooth(ramp(time, 330, 348));
            // A quarter turn from the front gives a side face.
            double s = palBase - Math.PI / 2;
            pos = palaceCam(foot, s, 0.2 - 0.25 * f, F * 1.6, 3);
            at = foot.add(0, top * (0.55 + 0.2 * f), 0);
            margin = 2;
        } else if (time < 440) {
            // Pulling out wide as the nova wave spreads.
            float f = smooth(ramp(time, 348, 440));
            pos = palaceCam(foot, palBase, -0.35 + 0.3 * f, Math.max(F * 3.4, (95 + 85 * f) * c),
                    Math.max(top * 0.6, (34 + 46 * f) * c));
            at = foot.add(0, top * (0.4 - 0.2 * f), 0);
            margin = 5;
        } else {
            // Closing pan on the other side face.
            float f = smooth(ramp(time, 440, 500));
            double s = palBase + Math.PI / 2;
            pos = palaceCam(foot, s, 0.6 - 0.9 * f, F * (3 + 0.4 * f), 7 + 6 * f);
            at = foot.add(0, top * 0.42, 0);
        }
        // The camera is pushed out of the walls first; placed then only pulls it in (beyond
        // MAX_REACH) or raises it.
        return aim(placed(outOfPalace(pos, foot), at, margin), at, blend);
    }

    /** Crystal k's fall path, held at its start before the drop and at the ground after it. */
    private Vec3 crystalTrack(int k, float time) {
        // Clamped, so the track holds at the start before the drop and at the landing point
        // afterward. crystalAt instead returns null outside the fall.
        float f = clamp01((time - IceAgeLayouts.drop(k)) / 22f);
        Vec3 start = start(k);
        // Starts at 0.35 speed and accelerates; e(0.5) = 0.3375, e(1) = 1.
        double e = f * (0.35 + 0.65 * f);
        return start.add(land[k].subtract(start).scale(e))
                .add(0, IceAgeLayouts.crystalSize(seed, k, power) * 0.8, 0);
    }

    /**
     * 0 when the camera is within {@code r} of the point, rising to 1
     * over a further 0.4&middot;r, so glows fade out before they fill the
     * lens.
     */
    private static float clearOfLens(Draw d, double x, double y, double z, double r) {
        double dx = x - d.cam.x, dy = y - d.cam.y, dz = z - d.cam.z;
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // The 1e-3 keeps r = 0 from dividing by zero. Example r = 10: 0 up to 10 blocks, 1 from 14
        // blocks.
        return clamp01((float) ((dist - r) / (0.4 * r + 1e-3)));
    }

    // ----- rendering -----

    @Override
    public void render(Draw d, float time) {
        looks();
        // White-out sky wash, fading at the very end.
        float white = smooth(ramp(time, 0, 40))
                * (1 - smooth(ramp(time, 450, 500)));
        Toon.sky(d, 0xE6F2FA, 0.78f * white);
        // A colder wash while the vortex stands.
        float vort = vortex(time);
        Toon.sky(d, 0x9DB6CC, 0.25f * vort);

        // Pass order: solid crystals and debris, then palace block faces, then translucent frost
        // and snow, and finally additive glows over everything.
        d.begin(Draw.Mode.SOLID, true);
        for (int k = 0; k < N; k++) crystal(d, k, time);
        for (int k = 0; k < N; k++) {
            float tl = time - IceAgeLayouts.land(k);
            if (tl >= 0 && tl < 70)
                Sky.rubble(d, land[k], tl, 70, Quality.count(34), 120f * power, 1.3 * power,
                        shards, light, seed + k * 31L);
        }
        // Debris thrown up as the palace parts break ground.
        float tp = time - 250;
        if (tp >= 0 && tp < 110) palaceRubble(d, tp);
        iceWave(d, time);
        d.end();

        if (tp >= 0) palace(d, time);

        d.begin(Draw.Mode.ALPHA, true);
        for (int k = 0; k < N; k++) frost(d, k, time);
        blizzard(d, time);
        squall(d, time);
        if (vort > 0) lid(d, time, vort);
        d.end();

        d.begin(Draw.Mode.ADD, true);
        for (int k = 0; k < N; k++) crystalLight(d, k, time);
        if (vort > 0) vortexLight(d, time, vort);
        if (tp >= 0) palaceLight(d, time);
        novaLight(d, time);
        d.end();
    }

    /** Snowfall strength: ramps in, eases off after the nova, gone at the end. */
    private float snowAmount(float time) {
        return smooth(ramp(time, 0, 40))
                * (1 - 0.7f * smooth(ramp(time, 348, 364)))
                * (1 - smooth(ramp(time, 470, 500)));
    }

    /**
     * Wind-driven snow: streaks wrapped in a 56-block box around the
     * camera, so there is weather whatever the framing, plus larger
     * streaks over the field. Both stay behind the advancing storm
     * front, and flakes close to the lens fade out.
     */
    private void blizzard(Draw d, float time) {
        float amt = snowAmount(time);
        if (amt <= 0.01f) return;
        double speed = 1.6 + 0.8 * vortex(time);
        // The storm front's distance along the wind: from −120·power to +140·power over the first
        // 50 ticks, then held.
        double front = -120 * power + 260 * power * ramp(time, 0, 50);
        Vec3 cam = d.cam;
        double L = 56;
        // Flakes around the camera, in wind coordinates.
        int n = Quality.count(460);
        for (int i = 0; i < n; i++) {
            double hx = MultiverseLayouts.hash(seed, 610, i),
                    hy = MultiverseLayouts.hash(seed, 611, i),
                    hz = MultiverseLayouts.hash(seed, 612, i),
                    sp = speed * (0.7 + 0.6 * MultiverseLayouts.hash(seed, 613, i));
            // Positions in wind coordinates: ax drifts downwind, ay sinks at 0.35 of the speed, az
            // sways.
            double ax = hx * L + time * sp, ay = hy * L - time * 0.35 * sp,
                    az = hz * L + Math.sin(time * 0.05 + i) * 2;
            // Wrapping relative to the camera's own wind coordinates tiles the flakes in a box
            // centred on the camera, whatever the wind direction.
            double u = wrap(ax - (cam.x * wind.x + cam.z * wind.z), L);
            double v = wrap(ay - cam.y, L);
            double w = wrap(az - (cam.x * cross.x + cam.z * cross.z), L);
            double x = cam.x + wind.x * u + cross.x * w;
            double y = cam.y + v;
            double z = cam.z + wind.z * u + cross.z * w;
            double dx = x - cam.x, dy = y - cam.y, dz = z - cam.z;
            double dd = dx * dx + dy * dy + dz * dz;
            // Flakes within 4 blocks are skipped. Those from 4 to 8 blocks fade in.
            if (dd < 16) continue;
            // Nothing ahead of the storm front yet.
            if ((x - target.x) * wind.x + (z - target.z) * wind.z > front) continue;
            float nearA = dd >= 64 ? 1 : (float) ((Math.sqrt(dd) - 4) / 4);
            double s = 0.09 + 0.14 * MultiverseLayouts.hash(seed, 614, i);
            streak(d, x, y, z, s * (2.5 + sp), s, i % 5 == 0 ? PALE : WHITE, 0.85f * amt * nearA);
        }
        // Larger streaks over the whole field.
        double R = 95f * power;
        n = Quality.count(260);
        for (int i = 0; i < n; i++) {
            double hx = MultiverseLayouts.hash(seed, 620, i),
                    hy = MultiverseLayouts.hash(seed, 621, i),
                    hz = MultiverseLayouts.hash(seed, 622, i),
                    sp = speed * 1.6 * (0.7 + 0.6 * MultiverseLayouts.hash(seed, 623, i));
            // u cycles downwind through [−R, R); w is a fixed across-wind slot; h cycles downward
            // through 60·power of height.
            double u = wrap(hx * 2 * R + time * sp, 2 * R),
                    w = hz * 2 * R - R,
                    h = wrap(hy * 60 * power - time * 0.4 * sp, 60f * power);
            // These larger streaks may run up to R past the front.
            if (u > front + R) continue;
            double x = target.x + wind.x * u + cross.x * w;
            double z = target.z + wind.z * u + cross.z * w;
            double y = gy + 1 + h;
            double s = (0.3 + 0.35 * MultiverseLayouts.hash(seed, 624, i)) * power;
            float nearA = clearOfLens(d, x, y, z, 6 + s * 4);
            if (nearA <= 0) continue;
            streak(d, x, y, z, s * 3, s, i % 4 == 0 ? PALE : WHITE, 0.7f * amt * nearA);
        }
    }

    /**
     * Big snow gusts near the ground behind the storm front, densest and
     * largest right at the front.
     */
    private void squall(Draw d, float time) {
        float amt = snowAmount(time);
        if (amt <= 0.01f) return;
        double R = 110f * power;
        double frontU = -120 * power + 260 * power * ramp(time, 0, 50);
        int n = Quality.count(90);
        for (int i = 0; i < n; i++) {
            double hx = MultiverseLayouts.hash(seed, 630, i),
                    hy = MultiverseLayouts.hash(seed, 631, i),
                    hz = MultiverseLayouts.hash(seed, 632, i);
            double u = wrap(hx * 2 * R + time * 1.4, 2 * R),
                    w = hz * 2 * R - R;
            // head is how far behind the front a gust sits. wall is 1 right at the front and drops
            // to 0 at 40·power behind it.
            double head = frontU - u;
            if (head < 0) continue;
            float wall = (float) Math.max(0, 1 - head / (40 * power));
            double x = target.x + wind.x * u + cross.x * w;
            double z = target.z + wind.z * u + cross.z * w;
            double s = (2.5 + 3.5 * MultiverseLayouts.hash(seed, 633, i)) * power
                    * (1 + 0.8 * wall);
            double y = ground(x, z, gy) + s * 0.6 + hy * 16 * power * (1 + wall);
            float nearA = clearOfLens(d, x, y, z, s * 3.5 + 6);
            if (nearA <= 0) continue;
            float a = (0.16f + 0.3f * wall) * amt * nearA;
            streak(d, x, y, z, s * 1.6, s, i % 3 == 0 ? PALE : WHITE, a);
            // A cross-wind face on the upwind end.
            quad(d, x - wind.x * s * 1.6 - cross.x * s, y + s, z - wind.z * s * 1.6 - cross.z * s,
                    x - wind.x * s * 1.6 + cross.x * s, y + s, z - wind.z * s * 1.6 + cross.z * s,
                    x - wind.x * s * 1.6 + cross.x * s, y - s, z - wind.z * s * 1.6 + cross.z * s,
                    x - wind.x * s * 1.6 - cross.x * s, y - s, z - wind.z * s * 1.6 - cross.z * s,
                    WHITE, a);
        }
    }

    /**
     * Maps v into [−L/2, L/2). Java's % keeps the sign of v, hence the correction. Example: v =
     * −10, L = 56 gives 46, then 18.
     */
    private static double wrap(double v, double L) {
        double r = v % L;
        if (r < 0) r += L;
        return r - L * 0.5;
    }

    /** A wind-aligned streak: top and two side faces, half-length {@code len}, half-size {@code s}. */
    private void streak(Draw d, double x, double y, double z, double len, double s, int rgb, float a) {
        double wx = wind.x * len, wz = wind.z * len, cx = cross.x * s, cz = cross.z * s;
        quad(d, x - wx + cx, y + s, z - wz + cz, x + wx + cx, y + s, z + wz + cz,
                x + wx - cx, y + s, z + wz - cz, x - wx - cx, y + s, z - wz - cz, rgb, a);
        quad(d, x - wx + cx, y - s, z - wz + cz, x + wx + cx, y - s, z + wz + cz,
                x + wx + cx, y + s, z + wz + cz, x - wx + cx, y + s, z - wz + cz, rgb, a * 0.8f);
        quad(d, x - wx - cx, y - s, z - wz - cz, x + wx - cx, y - s, z + wz - cz,
                x + wx - cx, y + s, z + wz - cz, x - wx - cx, y + s, z - wz - cz, rgb, a * 0.8f);
    }

    private static void quad(Draw d, double x0, double y0, double z0, double x1, double y1, double z1,
                             double x2, double y2, double z2, double x3, double y3, double z3, int rgb, float a) {
        // Unpacks 0xRRGGBB into 0–1 channels; alpha is passed separately.
        float r = ((rgb >> 16) & 0xFF) / 255f, g = ((rgb >> 8) & 0xFF) / 255f, b = (rgb & 0xFF) / 255f;
        d.vertex(x0, y0, z0, r, g, b, a);
        d.vertex(x1, y1, z1, r, g, b, a);
        d.vertex(x2, y2, z2, r, g, b, a);
        d.vertex(x3, y3, z3, r, g, b, a);
    }

    /**
     * A flat square ring at height y between half-widths rIn and rOut,
     * turned by {@code turn}. Nothing is drawn for rOut &le; 0 or a
     * nearly transparent alpha.
     */
    private static void square(Draw d, double cx, double y, double cz,
                               double rIn, double rOut, double turn, int rgb, float a) {
        if (a < 0.01f || rOut <= 0) return;
        double c = Math.cos(turn), s = Math.sin(turn);
        double[] ix = new double[4], iz = new double[4], ox = new double[4], oz = new double[4];
        for (int k = 0; k < 4; k++) {
            // Corner signs in order around the square, (+,+), (−,+), (−,−), (+,−), so k and k + 1
            // share a side.
            double sx = k == 0 || k == 3 ? 1 : -1, sz = k < 2 ? 1 : -1;
            ix[k] = cx + (sx * c - sz * s) * rIn;
            iz[k] = cz + (sx * s + sz * c) * rIn;
            ox[k] = cx + (sx * c - sz * s) * rOut;
            oz[k] = cz + (sx * s + sz * c) * rOut;
        }
        for (int k = 0; k < 4; k++) {
            int j = (k + 1) % 4;
            // One quad per side between the inner and outer outlines. With rIn = 0 the quads fill
            // the whole square.
            quad(d, ix[k], y, iz[k], ox[k], y, oz[k], ox[j], y, oz[j], ix[j], y, iz[j], rgb, a);
        }
    }

    private Vec3 crystalAt(int k, float time) {
        float f = (time - IceAgeLayouts.drop(k)) / 22f;
        // null before the drop and from landing on, so the crystal and its tail vanish on impact.
        if (f < 0 || f >= 1) return null;
        Vec3 start = start(k);
        double e = f * (0.35 + 0.65 * f);
        return start.add(land[k].subtract(start).scale(e))
                .add(0, IceAgeLayouts.crystalSize(seed, k, power) * 0.8, 0);
    }

    /** Where crystal k starts its fall: upwind, shifted sideways, high above its landing point. */
    private Vec3 start(int k) {
        return land[k].subtract(wind.scale(90 * power))
                .add(cross.scale((MultiverseLayouts.hash(seed, 603, k) - 0.5) * 40 * power))
                .add(0, 170 * power, 0);
    }

    /** Draws falling crystal k, spinning about its fall axis. */
    private void crystal(Draw d, int k, float time) {
        Vec3 c = crystalAt(k, time);
        if (c == null) return;
        Vec3 ax = land[k].subtract(start(k)).normalize();
        Vec3[] uv = Draw.basis(ax);
        double H = IceAgeLayouts.crystalSize(seed, k, power);
        double spin = time * 0.08 + k;
        cluster(c, ax, uv[0], uv[1], H, spin, k);
    }

    /**
     * A crystal of half-length {@code H} along {@code ax}: stacked cubes
     * tapering toward both ends with alternate tiers turned, and three
     * side shards splaying out backward.
     */
    private void cluster(Vec3 c, Vec3 ax, Vec3 u0, Vec3 w0, double H, double spin, int k) {
        // Seven tiers; index 3 is the widest, which is why cluster draws it as packed ice.
        double[] prof = {0.32, 0.62, 0.9, 1.0, 0.9, 0.62, 0.32};
        int segs = prof.length;
        double seg = 2 * H / segs, W = 0.34 * H;
        for (int i = 0; i < segs; i++) {
            // Odd tiers are turned 45° against even ones.
            double a = spin + (i % 2) * Math.PI / 4;
            Vec3 u = u0.scale(Math.cos(a)).add(w0.scale(Math.sin(a)));
            Vec3 w = u0.scale(-Math.sin(a)).add(w0.scale(Math.cos(a)));
            Vec3 at = c.add(ax.scale(-H + seg * (i + 0.5)));
            // The widest, middle tier is packed ice.
            double r = W * prof[i];
            // Each tier's half-height of 0.55·seg overlaps its neighbours slightly, so no gaps
            // show between them.
            BlockDebris.cube(i == 3 ? packed : blue, at, u.scale(r), ax.scale(seg * 0.55), w.scale(r), light);
        }
        // Side shards, each three tapering cubes.
        for (int s = 0; s < 3; s++) {
            double a = spin + s * Math.PI * 2 / 3 + 0.4;
            Vec3 out = u0.scale(Math.cos(a)).add(w0.scale(Math.sin(a)));
            // Shards point partly back up the fall axis, which makes them trail behind.
            Vec3 sa = ax.scale(-0.55).add(out.scale(0.8)).normalize();
            Vec3 base = c.add(ax.scale(H * (0.1 - 0.15 * s))).add(out.scale(W * 0.6));
            Vec3[] b = Draw.basis(sa);
            double h = H * (0.42 - 0.06 * s);
            for (int j = 0; j < 3; j++) {
                double r = W * 0.42 * (1 - j * 0.3);
                BlockDebris.cube(blue, base.add(sa.scale(h * (0.25 + j * 0.55))),
                        b[0].scale(r), sa.scale(h * 0.3), b[1].scale(r), light);
            }
        }
    }

    private void crystalLight(Draw d, int k, float time) {
        Vec3 c = crystalAt(k, time);
        double H = IceAgeLayouts.crystalSize(seed, k, power);
        if (c != null) {
            Vec3 back = start(k).subtract(land[k]).normalize();
            MultiverseFx.cube(d, c.x, c.y, c.z, H * 0.3, PALE, 0.55f);
            MultiverseFx.glow(d, c, H * 1.4, ICE, 0.3f * clearOfLens(d, c.x, c.y, c.z, H * 1.4));
            // Comet tail with bright flecks trailing behind.
            d.tube(c.add(back.scale(H * 0.6)), c.add(back.scale(H * 9.0)),
                    H * 0.5, H * 0.15, 4, PALE, 0.45f, 0);
            d.tube(c.add(back.scale(H * 0.6)), c.add(back.scale(H * 5.0)),
                    H * 0.22, H * 0.05, 4, WHITE, 0.6f, 0);
            // The trailing flecks fade in over the first quarter of the fall.
            float f = (time - IceAgeLayouts.drop(k)) / 22f;
            for (int j = 1; j <= 5; j++) {
                Vec3 p = c.add(back.scale(H * (1.6 + j * 1.5)));
                double o = (MultiverseLayouts.hash(seed, 650 + j, k) - 0.5) * H;
                MultiverseFx.cube(d, p.x + o, p.y, p.z - o, H * (0.22 - j * 0.03),
                        j < 3 ? WHITE : ICE, 0.6f * (1 - j / 6f) * Math.min(1, f * 4));
            }
        }
        // Impact: a white flash, a blue glow, rising sparks, a beam and ground rings.
        float t = time - IceAgeLayouts.land(k);
        if (t < 0 || t > 50) return;
        Vec3 at = land[k];
        float a = 1 - t / 50f;
        double r = 14f * power * Math.sqrt(t / 50.0);
        if (t < 12) {
            double fr = 26f * power * (1 - t / 12f);
            MultiverseFx.glow(d, at.add(0, 4 * power, 0), fr, WHITE,
                    0.8f * (1 - t / 12f) * clearOfLens(d, at.x, at.y + 4 * power, at.z, fr));
        }
        MultiverseFx.glow(d, at.add(0, r * 0.4, 0), r * 1.4, ICE,
                0.45f * a * clearOfLens(d, at.x, at.y + r * 0.4, at.z, r * 1.4));
        // At least 6 sparks, whatever the quality setting.
        int n = Math.max(6, Quality.count(24));
        for (int i = 0; i < n; i++) {
            // 2.39996 rad is the golden angle, which spreads the sparks evenly around the ring.
            double ang = i * 2.39996 + k, up = MultiverseLayouts.hash(seed, 660 + k, i),
                    rr = r * (0.5 + 0.6 * MultiverseLayouts.hash(seed, 661 + k, i));
            double bx = at.x + Math.cos(ang) * rr, by = at.y + 0.5 + up * r * 1.3,
                    bz = at.z + Math.sin(ang) * rr, bs = (0.7 + 1.1 * a) * power;
            MultiverseFx.cube(d, bx, by, bz, bs,
                    i % 3 == 0 ? WHITE : i % 3 == 1 ? PALE : ICE,
                    0.75f * a * clearOfLens(d, bx, by, bz, bs * 3 + 3));
        }
        float pl = 1 - t / 14f;
        // The lens check uses the point on the beam at the camera's height, clamped to the beam's
        // length.
        if (pl > 0)
            d.tube(at, at.add(0, 60 * power, 0), 3.5 * power, 0.8 * power, 4, WHITE,
                    0.7f * pl * clearOfLens(d, at.x, Math.max(at.y, Math.min(at.y + 60 * power, d.cam.y)),
                            at.z, 3.5 * power + 4), 0);
        // Two expanding square rings on the ground.
        for (int j = 0; j < 2; j++) {
            // The second ring starts 5 ticks after the first.
            float tj = t - j * 5;
            if (tj < 0 || tj > 36) continue;
            double f = tj / 36.0;
            // Ease-out growth to 19·power by f = 1.
            double rr = 19 * power * (1 - (1 - f) * (1 - f));
            square(d, at.x, at.y + 0.25 + j * 0.05, at.z, rr * 0.88, rr,
                    0, j == 0 ? WHITE : ICE, 0.7f * (float) (1 - f));
        }
    }

    /**
     * Frost spreading from crystal k's landing point as square tiles on
     * the ground, white at the spreading edge; some outermost tiles are
     * skipped for a ragged border.
     */
    private void frost(Draw d, int k, float time) {
        float t = time - IceAgeLayouts.land(k);
        if (t < 0) return;
        float fade = 1 - smooth(ramp(time, 460, 500));
        if (fade <= 0) return;
        double spread = 6f * smooth(t / 26f) + 0.5;
        // Half-size 0.49 of the cell leaves thin seams between tiles.
        double cell = 2f * power, h = cell * 0.49;
        Vec3 at = land[k];
        // i advances for skipped tiles too (it sits in the loop header), so it always matches the
        // constructor's tile index t.
        int i = 0;
        for (int a = -PATCH; a <= PATCH; a++)
            for (int b = -PATCH; b <= PATCH; b++, i++) {
                int cd = Math.max(Math.abs(a), Math.abs(b));
                if (cd > spread) continue;
                // Only the outermost ring (cd = 6) loses about 40% of its tiles.
                if (cd == PATCH && MultiverseLayouts.hash(seed, 670 + k, i) < 0.4) continue;
                double front = spread - cd, y = tileY[k * TILES + i];
                double x = at.x + a * cell, z = at.z + b * cell;
                // The tiles that reach the newest ring (front < 1) are white; the rest are FROST
                // or ICE at random.
                int rgb = front < 1 ? WHITE
                        : MultiverseLayouts.hash(seed, 671 + k, i) < 0.5 ? FROST : ICE;
                float al = (float) ((front < 1 ? 0.9 : 0.74) * fade);
                quad(d, x - h, y, z - h, x - h, y, z + h, x + h, y, z + h, x + h, y, z - h, rgb, al);
            }
    }

    /** The vortex's size follows power, clamped to [0.35, 2]. */
    private double vortexScale() {
        return Math.max(0.35, Math.min(power, 2));
    }

    private float vortex(float time) {
        // Builds from tick 150 to 225, holds, then fades from 254 to 286.
        return smooth(ramp(time, 150, 225))
                * (1 - smooth(ramp(time, 254, 286)));
    }

    /** Turning square cloud bands over the vortex, each lower band smaller and faster. */
    private void lid(Draw d, float time, float v) {
        double vp = vortexScale();
        double y = gy + 78f * vp;
        for (int j = 0; j < 4; j++) {
            // Band radii from 90 down to 36, scaled by power, and shrunk to 60% while the vortex
            // is weak.
            double r = (90 - j * 18) * vp * (0.6 + 0.4 * v);
            square(d, target.x, y - j * 2.5, target.z, r * 0.45, r,
                    time * (0.012 + j * 0.006) + j * 0.4, j % 2 == 0 ? 0xA9BCCD : 0xCFDDEA, 0.32f * v);
        }
    }

    /**
     * The vortex: a funnel of turning square bands widening with height,
     * ice particles swirling up its wall, a bright core column and a
     * glow at its base.
     */
    private void vortexLight(Draw d, float time, float v) {
        double p = vortexScale();
        double base = gy + 4 * p, topY = gy + 74 * p;
        int lv = 12;
        // The funnel wall.
        for (int j = 0; j < lv; j++) {
            // h runs from 0 to 1 over the 12 levels; radius grows quadratically from 5 to 57,
            // scaled.
            double h = (double) j / (lv - 1);
            double r = (5 + 52 * h * h) * p * (0.7 + 0.3 * v), y = base + (topY - base) * h;
            double w = Math.max(2, r * 0.15);
            square(d, target.x, y, target.z, r - w, r, time * (0.09 - 0.05 * h) + j * 0.35,
                    j % 3 == 0 ? WHITE : j % 3 == 1 ? PALE : ICE, 0.42f * v);
            square(d, target.x, y - 0.2, target.z, r * 0.55, r - w,
                    time * (0.09 - 0.05 * h) + j * 0.35, ICE, 0.1f * v);
        }
        // Particles spiralling up the funnel.
        int n = Quality.count(260);
        for (int i = 0; i < n; i++) {
            double h0 = MultiverseLayouts.hash(seed, 680, i),
                    ph = MultiverseLayouts.hash(seed, 681, i) * Math.PI * 2;
            // Java's % keeps the sign, so negative values are moved back into [0, 1).
            double h = (h0 - time * 0.005) % 1;
            if (h < 0) h += 1;
            double r = (4 + 50 * h * h) * p * (0.9 + 0.2 * MultiverseLayouts.hash(seed, 682, i));
            double ang = ph + time * (0.05 + 0.1 / (0.25 + h)); // inner whips fastest
            double y = base + (topY - base) * h;
            double s = (0.4 + 0.7 * MultiverseLayouts.hash(seed, 683, i)) * p;
            MultiverseFx.cube(d, target.x + Math.cos(ang) * r, y, target.z + Math.sin(ang) * r, s,
                    i % 3 == 0 ? PALE : WHITE, 0.7f * v);
        }
        // The core column and its base glow.
        Vec3 c = new Vec3(target.x, gy, target.z);
        double col = 2f + 4f * v;
        d.tube(c, c.add(0, topY - gy, 0), col * p, col * 1.8 * p, 4,
                ICE, 0.35f * v, 0.15f * v);
        d.tube(c, c.add(0, topY - gy, 0), col * 0.45 * p, col * 0.6 * p, 4,
                WHITE, 0.55f * v, 0.2f * v);
        MultiverseFx.glow(d, c.add(0, 3, 0), 26 * p * v, ICE, 0.45f * v);
        square(d, target.x, gy + 0.3, target.z, 0, 24 * p * v, time * 0.03,
                PALE, 0.25f * v);
    }

    // ----- ICE age: the palace -----

    private static final int[][] NRM = {{0, -1, 0}, {0, 1, 0}, {0, 0, -1},
            {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}};
    /**
     * Brightness per face, in NRM order: bottom darkest, top full, z sides 0.8, x sides 0.6.
     */
    private static final float[] SHADE = {0.5f, 1f, 0.8f, 0.8f, 0.6f, 0.6f};
    /**
     * Per face in NRM order: four corners as x, y, z flags, where 0 is the low side of the block
     * and 1 the high side.
     */
    private static final int[][] CORN = {{0, 0, 1, 1, 0, 1, 1, 0, 0, 0, 0, 0},
            {0, 1, 0, 1, 1, 0, 1, 1, 1, 0, 1, 1}, {1, 1, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0},
            {0, 1, 1, 1, 1, 1, 1, 0, 1, 0, 0, 1}, {0, 1, 0, 0, 1, 1, 0, 0, 1, 0, 0, 0},
            {1, 1, 1, 1, 1, 0, 1, 0, 0, 1, 0, 1}};

    /**
     * The palace origin block, and its visible faces (block index and
     * face per entry) and lantern blocks, gathered once from the plan.
     */
    private int tx, ty, tz;
    private int nf;
    private int[] fBlock, lanterns;
    private byte[] fFace;

    /** The palace layout shared for this seed and power. */
    private IceAgeLayouts.PalacePlan plan;

    private void planPalace() {
        plan = IceAgeLayouts.palaceCached(seed, power);
        IceAgeLayouts.PalacePlan p = plan;
        tx = (int) Math.floor(target.x);
        tz = (int) Math.floor(target.z);
        ty = mc.level == null ? (int) Math.floor(gy)
                : Ground.near(mc.level, target.x, target.z, target.y,
                        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES);
        // Bounding box of the plan, used as a dense lookup of block index by position.
        int sx = p.maxX - p.minX + 1, sy = p.maxY - p.minY + 1, sz = p.maxZ - p.minZ + 1;
        int[] grid = new int[sx * sy * sz];
        // −1 marks empty cells. If two blocks share a cell, the later one wins.
        Arrays.fill(grid, -1);
        for (int i = 0; i < p.n; i++)
            grid[((p.x[i] - p.minX) * sy + (p.y[i] - p.minY)) * sz + (p.z[i] - p.minZ)] = i;
        // Starts at two faces per block and doubles as needed.
        int[] fb = new int[p.n * 2];
        byte[] ff = new byte[fb.length];
        int f = 0, nl = 0;
        int[] ls = new int[64];
        for (int i = 0; i < p.n; i++) {
            if (p.kind[i] == 3) {
                if (nl == ls.length) ls = Arrays.copyOf(ls, nl * 2);
                ls[nl++] = i;
            }
            for (int k = 0; k < 6; k++) {
                if (k == 0 && p.y[i] == p.minY) continue; // bottom faces of the lowest layer sit on the ground
                int x = p.x[i] + NRM[k][0], y = p.y[i] + NRM[k][1], z = p.z[i] + NRM[k][2];
                // Neighbours outside the box count as empty.
                int j = x >= p.minX && x <= p.maxX && y >= p.minY && y <= p.maxY
                        && z >= p.minZ && z <= p.maxZ
                        ? grid[((x - p.minX) * sy + (y - p.minY)) * sz + (z - p.minZ)] : -1;
                // A face shows where there is no neighbour or the neighbour belongs to another part.
                if (j < 0 || p.part[j] != p.part[i]) {
                    if (f == fb.length) {
                        fb = Arrays.copyOf(fb, f * 2);
                        ff = Arrays.copyOf(ff, f * 2);
                    }
                    fb[f] = i;
                    ff[f++] = (byte) k;
                }
            }
        }
        fBlock = fb;
        fFace = ff;
        nf = f;
        lanterns = Arrays.copyOf(ls, nl);
    }

    /** Rise progress of part p: a cubic ease-out with a slight overshoot, 1 once done. */
    private float rise(int p, float time) {
        float t = time - 250 - IceAgeLayouts.PART_START[p];
        float f = clamp01(t / IceAgeLayouts.PART_RISE[p]);
        // Example: f = 0.5 gives 0.875 + 0.06 = 0.935. Around f = 0.8 it passes 1 (about 1.027),
        // and it snaps to exactly 1 once done.
        return f >= 1 ? 1
                : (float) (1 - Math.pow(1 - f, 3) + 0.06 * Math.sin(f * Math.PI));
    }

    private double sinkOf(int p, float time) {
        // A part starts plan.sink[p] below its place and reaches 0 when fully risen.
        return -plan.sink[p] * (1 - rise(p, time));
    }

    /** Current height of the tallest risen part, for the camera's look point. */
    private double standing(float time) {
        double best = 0;
        for (int p = 0; p < 4; p++) {
            // Parts that have not started are left out.
            if (time < 250 + IceAgeLayouts.PART_START[p]) continue;
            // Nominal heights of each part: the top for part 3, the keep top for part 2, 60% of
            // the top for part 1, and a fixed 10 for part 0.
            double top = p == 3 ? plan.top
                    : p == 2 ? plan.keepTop : p == 1 ? plan.top * 0.6 : 10;
            best = Math.max(best, top + sinkOf(p, time));
        }
        return best;
    }

    /** Draws the palace's visible, camera-facing block faces, each part sunk by its rise. */
    private void palace(Draw d, float time) {
        IceAgeLayouts.PalacePlan p = plan;
        double[] sink = new double[4];
        boolean[] up = new boolean[4];
        for (int k = 0; k < 4; k++) {
            up[k] = time >= 250 + IceAgeLayouts.PART_START[k];
            sink[k] = sinkOf(k, time);
        }
        // Lanterns brighten as the nova gathers.
        float glowL = 0.75f + 0.25f * smooth(ramp(time, 330, 348));
        Vec3 cam = d.cam;
        d.beginBlocks();
        for (int k = 0; k < nf; k++) {
            int i = fBlock[k], f = fFace[k], part = p.part[i];
            if (!up[part]) continue;
            double oy = sink[part];
            // Blocks more than 1.2 below the origin height are left undrawn.
            if (p.y[i] + oy < -1.2) continue; // still underground
            int[] nr = NRM[f];
            // Faces sit 0.012 outside the block's half-size.
            double cx = tx + p.x[i] + 0.5, cy = ty + p.y[i] + 0.5 + oy, cz = tz + p.z[i] + 0.5, s = 0.512;
            double fx = cx + nr[0] * s, fy = cy + nr[1] * s, fz = cz + nr[2] * s;
            // Faces turned away from the camera are skipped.
            if ((cam.x - fx) * nr[0] + (cam.y - fy) * nr[1] + (cam.z - fz) * nr[2] <= 0) continue;
            byte kind = p.kind[i];
            BlockLook look = kind == 1 ? blue : kind == 2 ? snow
                    : kind == 3 ? lantern : packed;
            if (look == null) continue;
            float l = kind == 3 ? glowL : SHADE[f];
            face(d, look, f, cx, cy, cz, s, l * look.bright);
        }
        d.endBlocks();
    }

    private void face(Draw d, BlockLook look, int f, double cx, double cy, double cz, double h, float l) {
        int[] q = CORN[f];
        double w = 2 * h;
        // tint and uv are indexed f·2 + layer, allowing up to two layers per face.
        for (int layer = 0; layer < look.layers[f]; layer++) {
            int k = f * 2 + layer;
            int rgb = look.tint[k];
            float r = ((rgb >> 16) & 0xFF) / 255f * l, g = ((rgb >> 8) & 0xFF) / 255f * l,
                    b = (rgb & 0xFF) / 255f * l;
            float u0 = look.uv[k * 4], v0 = look.uv[k * 4 + 1],
                    u1 = look.uv[k * 4 + 2], v1 = look.uv[k * 4 + 3];
            for (int v = 0; v < 4; v++) {
                double x = cx + (q[v * 3] - 0.5) * w, y = cy + (q[v * 3 + 1] - 0.5) * w,
                        z = cz + (q[v * 3 + 2] - 0.5) * w;
                // Corners 0 and 3 take u0, 1 and 2 take u1; corners 0 and 1 take v0, 2 and 3 take
                // v1.
                float u = v == 0 || v == 3 ? u0 : u1, vv = v < 2 ? v0 : v1;
                d.blockVertex(x, y, z, u, vv, r, g, b);
            }
        }
    }

    /**
     * Ground debris where the first three parts break through: eight
     * points round the outer wall, the four corners, then two near the
     * centre.
     */
    private void palaceRubble(Draw d, float tp) {
        IceAgeLayouts.PalacePlan p = plan;
        double W = p.half;
        double cx = tx + 0.5, cz = tz + 0.5;
        for (int part = 0; part < 3; part++) {
            float t = tp - IceAgeLayouts.PART_START[part];
            if (t < 0 || t > 60) continue;
            int pts = part == 0 ? 8 : part == 1 ? 4 : 2;
            for (int j = 0; j < pts; j++) {
                double x, z;
                if (part == 0) {
                    double a = j * Math.PI / 4;
                    // Even j lands on the middle of a side (rounded cos and sin give 0 or ±1). Odd
                    // j uses the signs instead, giving the corners.
                    x = cx + Math.round(Math.cos(a)) * W;
                    z = cz + Math.round(Math.sin(a)) * W;
                    if (j % 2 == 1) {
                        x = cx + Math.signum(Math.cos(a)) * W;
                        z = cz + Math.signum(Math.sin(a)) * W;
                    }
                } else if (part == 1) {
                    x = cx + (j % 2 == 0 ? W : -W);
                    z = cz + (j < 2 ? W : -W);
                } else {
                    // Two points 3 blocks off the centre on opposite diagonals.
                    x = cx + (j == 0 ? 3 : -3);
                    z = cz + (j == 0 ? -3 : 3);
                }
                Vec3 at = new Vec3(x, ty, z);
                Sky.rubble(d, at, t, 60, Quality.count(16), 90f * power, 1.1 * power,
                        shards, light, seed + part * 100L + j);
            }
        }
    }

    private void palaceLight(Draw d, float time) {
        IceAgeLayouts.PalacePlan p = plan;
        double cx = tx + 0.5, cz = tz + 0.5;
        float tp = time - 250;
        // A ground ring racing out as each part starts rising.
        for (int part = 0; part < 4; part++) {
            float t = tp - IceAgeLayouts.PART_START[part];
            if (t < 0 || t > 40) continue;
            float a = 1 - t / 40f;
            // Parts 0 and 1 start their ring at the wall half-width, part 2 at 6 blocks; part 3
            // gets no ring.
            double r = part == 0 ? p.half : part == 1 ? p.half : 6;
            if (part != 3) {
                square(d, cx, ty + 0.4, cz, r - 1.5, r + 2 + t * 0.9, 0, WHITE, 0.6f * a);
                square(d, cx, ty + 0.45, cz, r + 2 + t * 0.9, r + 3.5 + t * 1.4, 0, ICE, 0.45f * a);
            }
        }
        // A flare at the start of the build.
        if (tp < 14) {
            // Flare size stops growing past power 1.25.
            double gr = 40 * Math.min(power, 1.25) * (1 - tp / 14f);
            MultiverseFx.glow(d, new Vec3(cx, ty + 8, cz), gr, WHITE,
                    0.6f * (1 - tp / 14f) * clearOfLens(d, cx, ty + 8, cz, gr));
        }
        // Lantern glows, half faded by the end.
        float lit = smooth(ramp(time, 280, 340));
        float fade = 1 - 0.5f * ramp(time, 440, 500);
        if (lit > 0) {
            for (int k = 0; k < lanterns.length; k++) {
                int i = lanterns[k];
                if (!Quality.keep(k)) continue;
                double oy = sinkOf(p.part[i], time);
                if (p.y[i] + oy < 0) continue;
                double x = tx + p.x[i] + 0.5, y = ty + p.y[i] + 0.5 + oy, z = tz + p.z[i] + 0.5;
                float pulse = (float) (0.75 + 0.25 * Math.sin(time * 0.15 + i));
                MultiverseFx.glow(d, new Vec3(x, y, z), 2.6, ICE, 0.35f * lit * pulse * fade);
            }
        }
        // The nova gathering at the palace tip: a growing glow, orbiting sparks and a sky beam.
        float gather = ramp(time, 322, 348) * (1 - ramp(time, 348, 351));
        if (gather > 0) {
            Vec3 tip = new Vec3(cx, ty + p.top + 1, cz);
            MultiverseFx.glow(d, tip, 20f * gather, WHITE, 0.8f * gather);
            for (int j = 0; j < 3; j++) {
                double r = (30f - 26f * gather) * (1 + j * 0.4);
                MultiverseFx.cube(d, tip.x, tip.y, tip.z, 1.5 + 3f * gather, WHITE, 0.6f * gather);
                for (int c = 0; c < 8; c++) {
                    double a = c * Math.PI / 4 + time * 0.2 + j;
                    MultiverseFx.cube(d, tip.x + Math.cos(a) * r, tip.y + (j - 1) * r * 0.4, tip.z + Math.sin(a) * r,
                            0.9, j == 1 ? ICE : PALE, 0.8f * gather);
                }
            }
            d.tube(tip, tip.add(0, 200, 0), 1.5 * gather, 3f * gather, 4, PALE, 0.5f * gather, 0);
        }
    }

    // ----- ICE age: the nova -----

    /** Nova wave radius t ticks after the nova, easing out from the palace edge over 44 ticks. */
    private double waveR(float t) {
        double f = clamp01(t / 44f);
        // Eases from 4 blocks past the palace half-width out to 120·power over 44 ticks. Example:
        // half 20, power 1, t = 22 gives 24 + 96·0.75 = 96.
        return plan.half + 4 + (120.0 * power - plan.half - 4) * (1 - (1 - f) * (1 - f));
    }

    /**
     * The nova wave: a square front of hopping ice shards, then the ice
     * spikes, each growing out once the front has passed it, leaning
     * away from the palace.
     */
    private void iceWave(Draw d, float time) {
        float t = time - 348;
        if (t < 0) return;
        double cx = tx + 0.5, cz = tz + 0.5;
        if (t < 50) {
            double R = waveR(t);
            float a = 1 - t / 50f;
            int per = Quality.count(44);
            for (int s = 0; s < 4; s++)
                for (int j = 0; j < per; j++) {
                    int i = s * per + j;
                    double along = (j + 0.5) / per * 2 - 1,
                            jit = (MultiverseLayouts.hash(seed, 690, i) - 0.5) * 3 * power,
                            x = s == 0 ? R + jit : s == 1 ? -R - jit : along * R,
                            z = s == 2 ? R + jit : s == 3 ? -R - jit : along * R;
                    x += cx;
                    z += cz;
                    double hop = Math.abs(Math.sin(t * 0.35 + i)) * 4 * power * a;
                    double size = (0.9 + 0.9 * MultiverseLayouts.hash(seed, 691, i))
                            * Math.min(power, 2.5) * (0.5 + 0.5 * a);
                    double gyx = ground(x, z, gy);
                    // Shrink shards close to the lens.
                    size *= clearOfLens(d, x, gyx + size + hop, z, size * 2.5 + 4);
                    if (size < 0.05) continue;
                    BlockDebris.tumble(shards, i, x, gyx + size + hop, z, size, t * 0.25, light);
                }
        }
        float fade = 1 - smooth(ramp(time, 480, 500));
        if (fade <= 0) return;
        for (int i = 0; i < SPIKES; i++) {
            if (!Quality.keep(i)) continue;
            double cd = spikeD[i], R = waveR(t);
            // A spike shows only once the front has reached its square distance.
            if (R < cd) continue;
            // Grow over six ticks from when the front reached the spike.
            double tf = 1;
            // Scans for the first whole tick the front reached the spike. tf stays 1 if none is
            // found.
            for (float tt = 0; tt <= 44; tt++)
                if (waveR(tt) >= cd) { tf = clamp01((t - tt) / 6f); break; }
            double g = (1 - Math.pow(1 - tf, 3)) * fade;
            double h = (3 + 6 * MultiverseLayouts.hash(seed, 642, i)) * power * g;
            if (h < 0.2) continue;
            double x = spikeX[i], z = spikeZ[i], y = spikeY[i];
            // Shrink spikes near the lens, measured at the camera's height along the spike.
            h *= clearOfLens(d, x, Math.max(y, Math.min(y + h, d.cam.y)), z, 4 * power + 8);
            if (h < 0.2) continue;
            // The length is floored at 1 so a spike at the centre does not divide by zero.
            double ox = x - cx, oz = z - cz, ol = Math.max(1, Math.sqrt(ox * ox + oz * oz));
            // An outward lean of 0.35 per unit of height, about 19° from vertical.
            Vec3 lean = new Vec3(ox / ol * 0.35, 1, oz / ol * 0.35).normalize();
            Vec3[] b = Draw.basis(lean);
            double w = (0.9 + 0.6 * MultiverseLayouts.hash(seed, 643, i)) * power;
            // The base starts half a block under the ground so no gap shows.
            Vec3 base = new Vec3(x, y - 0.5, z);
            // One packed cube and two blue, tapering.
            BlockDebris.cube(packed, base.add(lean.scale(h * 0.3)),
                    b[0].scale(w), lean.scale(h * 0.3), b[1].scale(w), light);
            BlockDebris.cube(blue, base.add(lean.scale(h * 0.75)),
                    b[0].scale(w * 0.6), lean.scale(h * 0.2), b[1].scale(w * 0.6), light);
            BlockDebris.cube(blue, base.add(lean.scale(h * 1.0)),
                    b[0].scale(w * 0.3), lean.scale(h * 0.1), b[1].scale(w * 0.3), light);
        }
    }

    /**
     * The nova's light: a core flash and sky beam, an expanding shell of
     * sparks above the ground, and three square ground rings following
     * the wave, faded where they would pass close to the camera.
     */
    private void novaLight(Draw d, float time) {
        float t = time - 348;
        if (t < 0 || t > 70) return;
        double cx = tx + 0.5, cz = tz + 0.5;
        // The flash sits at 70% of the keep's height.
        Vec3 c = new Vec3(cx, ty + plan.keepTop * 0.7, cz);
        double p = power;
        if (t < 20) {
            float a = 1 - t / 20f;
            double fp = Math.min(p, 1.5);
            MultiverseFx.glow(d, c, (60 + 120 * t / 20f) * fp, WHITE, 0.9f * a);
            MultiverseFx.glow(d, c, 40 * fp, PALE, a);
            d.tube(new Vec3(cx, ty, cz), new Vec3(cx, ty + 300, cz),
                    10 * p * a + 2, 20 * p * a + 2, 4, WHITE, 0.6f * a, 0);
        }
        if (t < 46) {
            double f = t / 46.0;
            double r = 85 * p * Math.sqrt(f);
            float a = (float) (1 - f);
            int n = Quality.count(150);
            for (int i = 0; i < n; i++) {
                double u = MultiverseLayouts.hash(seed, 700, i) * 2 - 1,
                        ang = MultiverseLayouts.hash(seed, 701, i) * Math.PI * 2,
                        q = Math.sqrt(1 - u * u) * r * (0.85 + 0.25 * MultiverseLayouts.hash(seed, 702, i)),
                        y = c.y + u * r * 0.6;
                // Shell sparks that would fall below the palace ground level are skipped.
                if (y < ty) continue;
                double sx = cx + Math.cos(ang) * q, sz = cz + Math.sin(ang) * q,
                        sh = (1.2 + 2.0f * a) * Math.min(p, 2);
                float lens = clearOfLens(d, sx, y, sz, sh * 3 + 4);
                if (lens <= 0) continue;
                MultiverseFx.cube(d, sx, y, sz, sh,
                        i % 3 == 0 ? WHITE : i % 3 == 1 ? PALE : ICE, 0.8f * a * lens);
            }
        }
        for (int j = 0; j < 3; j++) {
            float tj = t - j * 4;
            if (tj < 0 || tj > 56) continue;
            // The rings stretch the 44-tick wave over 56 ticks. dc is the camera's square distance
            // from the centre, matching the square rings.
            double R = waveR(tj * 44f / 56f), dc = Math.max(Math.abs(d.cam.x - cx), Math.abs(d.cam.z - cz));
            // Fade the ring when the camera is near its band.
            double band = R * 0.25;
            // Distance from the camera to the ring band, taken in the plane of square distance and
            // height.
            double near = Math.sqrt((dc - R * 0.85) * (dc - R * 0.85) + (d.cam.y - ty) * (d.cam.y - ty));
            // Zero alpha inside the band, full alpha band + 6 blocks beyond it, all fading over
            // the ring's 56 ticks.
            float a = (1 - tj / 56f) * clamp01((float) ((near - band) / (band + 6)));
            square(d, cx, ty + 0.5 + j * 0.05, cz, R * 0.94, R, 0, j == 1 ? ICE : WHITE, 0.75f * a);
            square(d, cx, ty + 0.4, cz, R * 0.75, R * 0.94, 0, DEEP, 0.25f * a);
        }
    }
}
