package com.obbevio.astral.client;

import com.obbevio.astral.Ground;
import com.obbevio.astral.Tuning;
import com.obbevio.astral.WeaponType;

import java.util.EnumMap;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * The client-side cinematic for one strike, drawn through {@link Draw}. The base class deals
 * in smooth envelopes and one-call primitives.
 *
 * <p>{@link #time(float)} advances at a rate taken from {@link Tuning} for the strike's seed.
 */
public abstract class StrikeFx {
    public final WeaponType type;
    public final Vec3 target;
    public final Vec3 dir;
    public final long seed;
    public final float power;
    /** This client caused the strike. */
    public final boolean caster;

    protected final Minecraft mc = Minecraft.getInstance();
    /** The time rate, fixed for the whole strike. See {@link Tuning}. */
    public final float rate;
    /** Elapsed ticks. */
    public int age;
    /** Extra effect time added to the clock. */
    float carry;

    /** Film sounds only play when this is set. */
    public boolean cinematic;

    protected StrikeFx(WeaponType type, Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        this.type = type;
        this.target = target;
        this.dir = dir;
        this.seed = seed;
        this.power = power;
        this.caster = caster;
        this.rate = (float) Tuning.speed(seed);
    }

    /** The effect clock, frame-smooth. */
    public final float time(float partial) {
        // Only the partial tick is scaled by rate, while each whole tick adds exactly 1 to age.
        // With age 10, carry 0, partial 0.5 and rate 1.2, the clock reads 10.6.
        return age + carry + partial * rate;
    }

    /** Block palettes, resolved once and cached. */
    private BlockDebris.Palette ground;
    private final EnumMap<BlockDebris.Kind, BlockDebris.Palette> rocks =
            new EnumMap<>(BlockDebris.Kind.class);

    /** The terrain under the strike. */
    protected BlockDebris.Palette earth() {
        // The radius grows with power: 0.5 gives 10 and 1.0 gives 14. It is resolved on first use
        // and kept for the life of this fx.
        if (ground == null) ground = BlockDebris.ground(target, 6.0f + 8.0f * power);
        return ground;
    }

    /** The palette for a kind of debris; deep rock is sampled around the target. */
    protected BlockDebris.Palette blocks(BlockDebris.Kind kind) {
        if (kind == BlockDebris.Kind.GROUND) return earth();
        BlockDebris.Palette p = rocks.get(kind);
        if (p == null) {
            // Each kind is resolved once and reused. Only DEEP samples around the target with the
            // same radius as the ground palette.
            p = kind == BlockDebris.Kind.DEEP
                    ? BlockDebris.sample(target, 6.0f + 8.0f * power, 40, kind)
                    : BlockDebris.of(kind, target);
            rocks.put(kind, p);
        }
        return p;
    }

    /** Advanced once per tick. */
    public final void tick() {
        // Subclasses see the age before the increment, so the first call receives 0.
        onTick(age);
        age++;
    }

    /** Called with the age about to play, before it advances. */
    protected void onTick(int age) {
    }

    /** Draw the cinematic. */
    public abstract void render(Draw draw, float partial);

    /** Cut the camera to the strike, or `null` to leave the player in control. */
    public CameraShot camera(float time) {
        return null;
    }

    /** A subtitle line under the strike, or `null`. */
    public String caption(float time) {
        return null;
    }

    /** True when the cinematic has played out and the fx should be discarded. */
    public boolean done() {
        // The fx is done once age is more than 30 ticks past the type's end tick: with endTick
        // 200, from age 231.
        return age > type.endTick + 30;
    }

    public boolean yieldsFilm() {
        return false;
    }

    /** Effect-clock tick where the film ends. */
    public int filmEnd() {
        return type.endTick;
    }

    // ----- the striker's camera -------------------------------------------------------

    /** A UI sound, played only while {@link #cinematic} is set. */
    protected void filmSound(SoundEvent sound, float pitch, float volume) {
        // UI sounds play without a position in the world, so distance to the strike does not
        // affect them.
        if (cinematic) mc.getSoundManager().play(
                SimpleSoundInstance.forUI(sound, pitch, volume));
    }

    /** The shot that leaves the muzzle: the concussive crack and the rolling report, in
     *  film only. */
    protected void filmShot() {
        filmSound(SoundEvents.WARDEN_SONIC_BOOM, 0.6f, 1.0f);
        filmSound(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.5f, 1.0f);
    }

    /** Layer the spooling sound over a charge window: a low tone, and a pulse whose pitch
     *  rises toward the end of the window. */
    protected void filmCharge(int age, int from, int to) {
        // The window runs from `from` inclusive to `to` exclusive, which also keeps to - from
        // nonzero below. The low tone plays at offsets 0, 40, 80, and the pulse at 6, 18, 30. Its
        // pitch rises from 0.5 toward 1.5: a window from 0 to 120 at age 66 gives 1.05.
        if (!cinematic || age < from || age >= to) return;
        if ((age - from) % 40 == 0) filmSound(SoundEvents.BEACON_AMBIENT, 0.5f, 1.0f);
        if ((age - from) % 12 == 6) filmSound(SoundEvents.RESPAWN_ANCHOR_CHARGE,
                0.5f + (float) (age - from) / (to - from), 0.7f);
    }

    // ----- time helpers ---------------------------------------------------------------

    protected static float clamp01(float v) {
        return v < 0 ? 0 : Math.min(1, v);
    }

    /** Smoothstep: the building block for eased envelopes. */
    protected static float smooth(float v) {
        v = clamp01(v);
        // The curve has zero slope at both ends; 0.25 maps to 0.15625 and 0.5 maps to 0.5.
        return v * v * (3 - 2 * v);
    }

    /** 0 before `from`, 1 after `to`, linear between. */
    protected static float ramp(float time, float from, float to) {
        // Callers must keep `to` above `from`, since equal bounds divide by zero.
        return clamp01((time - from) / (to - from));
    }

    // ----- geometry helpers -----------------------------------------------------------

    /** The strike direction flattened to the horizontal, or +Z when it has none. */
    protected Vec3 dirH() {
        Vec3 d = new Vec3(dir.x, 0, dir.z);
        // A squared length under 1.0e-4 means a horizontal length under 0.01, as for a
        // near-vertical strike. Normalizing that would give an unstable direction.
        if (d.lengthSqr() < 1.0e-4) d = new Vec3(0, 0, 1);
        return d.normalize();
    }

    /** A fixed raking light direction derived from the strike direction. */
    protected Vec3 keyLight() {
        Vec3 dh = dirH();
        // This is dh turned a quarter turn about the vertical axis.
        Vec3 right = new Vec3(-dh.z, 0, dh.x);
        // The light comes from behind, to the right and above the horizontal direction. For +Z the
        // vector before normalizing is (-0.35, 0.7, -0.6).
        return dh.scale(-0.6).add(right.scale(0.35)).add(0, 0.7, 0).normalize();
    }

    /**
     * The terrain height under a column. In dimensions with a ceiling the search is left to
     * {@link Ground#near}; elsewhere the heightmap is used, and `below` is returned when it
     * reports nothing above the world's floor.
     */
    protected double ground(double x, double z, double below) {
        // With no level loaded, the fallback height is returned.
        if (mc.level == null) return below;
        if (mc.level.dimensionType().hasCeiling()) {
            return Ground.near(mc.level, x, z, below,
                    Heightmap.Types.MOTION_BLOCKING);
        }
        int y = mc.level.getHeight(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(x), (int) Math.floor(z));
        // A height at the world floor or one above it is treated as no terrain.
        return y <= mc.level.getMinY() + 1 ? below : y;
    }

    protected Vec3 eye() {
        // Falls back to the target when there is no player.
        return mc.player != null ? mc.player.getEyePosition() : target;
    }

    /** Eases in from `start` over `fadeIn`, and out over the last `fadeOut` before the film end. */
    protected float filmBlend(float time, float start, float fadeIn, float fadeOut) {
        float end = filmEnd();
        // The fade-in and fade-out multiply, so overlapping fades only dim further. With start 0,
        // fadeIn 20, an end of 200 and fadeOut 40, both time 10 and time 180 give 0.5.
        return smooth(ramp(time, start, start + fadeIn)) * (1.0f - smooth(ramp(time, end - fadeOut, end)));
    }

    /** Lift a pose out of the terrain so it is never shot from inside. */
    protected Vec3 clearOfGround(Vec3 pos, double gap) {
        // Falling back to pos.y - gap makes g + gap equal pos.y, so an unknown column leaves the
        // pose unchanged.
        double g = ground(pos.x, pos.z, pos.y - gap);
        return pos.y < g + gap ? new Vec3(pos.x, g + gap, pos.z) : pos;
    }

    // ----- shared primitives ----------------------------------------------------------

    /** An expanding, fading ground ring: the weapon's colour edged by a white rim. */
    protected static void shockwave(Draw d, Vec3 c, float t, float dur, double maxR, int color) {
        if (t < 0 || t > dur) return;
        float p = t / dur;
        // The ring grows with an ease-out: halfway through, it reaches three quarters of maxR.
        double r = maxR * (1 - (1 - p) * (1 - p));
        float fade = 1 - p;
        Vec3 up = c.add(0, 0.6, 0);
        d.disc(up, Draw.UP, r * 0.80, r, color, 0, fade * 0.85f);
        d.disc(up, Draw.UP, r, r * 1.06, 0xFFFFFF, fade, 0);
    }

    /** A ball that swells and fades, with a white core, a glow and embers flung off it. */
    protected static void fireball(Draw d, Vec3 c, float t, float dur, double maxR, int color) {
        // The embers run past the ball's own window.
        embers(d, c, t, dur * 1.6f, maxR, color);
        if (t < 0 || t > dur) return;
        float p = t / dur;
        // At p 0.25 the radius is already half of maxR. The fade (1 - p)^1.5 is about 0.35 at p
        // 0.5.
        double r = maxR * Math.sqrt(p);            // grows fast, then holds
        float fade = (float) Math.pow(1 - p, 1.5);
        d.sphere(c, r, color, fade * 0.45f);
        d.sphere(c, r * 0.6, 0xFFFFFF, fade * 0.6f);
        d.glow(c, r * 1.9, color, fade * 0.5f);
    }

    /** Streaked sparks flung outward, each on its own ballistic arc: hot-white while young,
     *  then the weapon's colour. Seeded by position and size, so every frame draws the
     *  same embers. */
    protected static void embers(Draw d, Vec3 c, float t, float dur, double maxR, int color) {
        if (t <= 0 || t > dur) return;
        // The seed uses only the centre's x, z and the size, so two bursts at the same x, z and
        // radius share a pattern.
        Random rnd = new Random(Double.doubleToLongBits(c.x) * 31L + Double.doubleToLongBits(c.z) + (long) maxR);
        // There are ten embers plus 0.8 per unit of radius, capped at 36. A maxR of 20 gives 26,
        // and the cap is reached from maxR 32.5.
        int n = (int) Math.min(36, 10 + maxR * 0.8);
        double gravity = 0.011 * maxR;             // pull scales with the size
        float life = dur, fade = 1 - t / life;
        for (int i = 0; i < n; i++) {
            double yaw = rnd.nextDouble() * Math.PI * 2;
            double up = 0.35 + rnd.nextDouble() * 0.9;   // mostly up: a burst, not a ring
            // Speed and gravity both scale with maxR, so the arcs keep their shape at any size.
            double speed = maxR * (0.05 + rnd.nextDouble() * 0.09);
            Vec3 v = new Vec3(Math.cos(yaw) * (1.1 - up * 0.6), up, Math.sin(yaw) * (1.1 - up * 0.6))
                    .normalize().scale(speed);
            float launch = (float) (rnd.nextDouble() * 4); // staggered launches
            float alpha = fade * (0.6f + 0.4f * rnd.nextFloat());
            float a = t - launch;
            // Embers not yet launched are skipped for this frame.
            if (a <= 0) continue;
            Vec3 head = c.add(v.scale(a)).add(0, -0.5 * gravity * a * a, 0);
            if (head.y < c.y - 2) continue;              // fallen too far below the centre
            // The tail sits 1.3 ticks back along the same arc, which sets the streak length.
            Vec3 tail = c.add(v.scale(a - 1.3)).add(0, -0.5 * gravity * (a - 1.3) * (a - 1.3), 0);
            // An ember is white for the first 6 ticks after its own launch.
            d.tube(tail, head, 0.10 + maxR * 0.008, 0.10 + maxR * 0.008, 4,
                    a < 6 ? 0xFFF4D0 : color, alpha, alpha);
        }
    }
}
