package com.obbevio.astral.client;

import com.obbevio.astral.AstralConfig;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Every active effect, its tick clock, and its world and HUD rendering -- plus the cinematic:
 * one effect cast by the local player may be "on film", driving the camera, the letterbox bars
 * and the captions.
 * <p>
 * Effects do not tick while the game is paused.
 */
public final class FxManager {
    private FxManager() {}

    /**
     * The list is ordered by start time. The film effect is also in it, and rendering skips it in
     * the loop.
     */
    private static final List<StrikeFx> ACTIVE = new ArrayList<>();
    @Nullable
    private static StrikeFx film;

    private static float flash;
    private static int flashColor = 0xFFFFFF;
    private static float shake;
    private static float bars;

    public static void start(StrikeFx fx) {
        ACTIVE.add(fx);
        // Only the caster's own effect can take the film, and only if no cinematic runs or the
        // running one yields.
        if (fx.caster && AstralConfig.INSTANCE.cinematics
                && (film == null || film.yieldsFilm())) {
            // The displaced effect keeps running and rendering; it only loses the camera.
            if (film != null) film.cinematic = false;
            film = fx;
            fx.cinematic = true;
        }
    }

    public static void clear() {
        ACTIVE.clear();
        film = null;
        flash = 0;
        shake = 0;
        bars = 0;
    }

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            clear();
            Bloom.tick(false);
            return;
        }
        if (mc.isPaused()) return;
        // The size is read on every pass, so an effect added while ticking is ticked in the same
        // loop. A for-each loop would throw here instead.
        for (int i = 0; i < ACTIVE.size(); i++) {
            StrikeFx fx = ACTIVE.get(i);
            // rate is ticks of the effect per game tick: 0.5 ticks it every other game tick, 2
            // ticks it twice.
            fx.carry += fx.rate;
            while (fx.carry >= 1f && !fx.done()) {
                fx.carry -= 1f;
                fx.tick();
            }
        }
        ACTIVE.removeIf(StrikeFx::done);
        // The film ends when its age passes filmEnd, or when the effect itself finished and was
        // removed above.
        if (film != null && (film.age > film.filmEnd() || !ACTIVE.contains(film))) endFilm();
        // At 0.84 per tick a full flash drops below 0.01 after about 27 ticks; shake at 0.90 takes
        // about 44.
        flash *= 0.84f;
        if (flash < 0.01f) flash = 0;
        shake *= 0.90f;
        if (shake < 0.01f) shake = 0;
        // The bars ease 25% of the way per tick toward 1 while filming and toward 0 otherwise.
        bars += (((film != null) ? 1f : 0f) - bars) * 0.25f;
        // Bloom runs only while effects are active and the settings allow it.
        Bloom.tick(AstralConfig.INSTANCE.bloom && AstralConfig.INSTANCE.screenEffects
                && com.obbevio.astral.client.Quality.level() > 0 && !ACTIVE.isEmpty());
    }

    private static void endFilm() {
        if (film != null) film.cinematic = false;
        film = null;
    }

    /** Ends the current cinematic, if any; returns whether there was one. */
    public static boolean skip() {
        if (film == null) return false;
        endFilm();
        // Skipping also drops the flash, but shake keeps decaying normally.
        flash = 0;
        return true;
    }

    public static boolean cinematicActive() {
        return film != null;
    }

    public static boolean anyActive() {
        return !ACTIVE.isEmpty();
    }

    /**
     * The cinematic camera, or null when nothing is on film. The shot is kept within
     * {@link #reach} of the player and at least 4 blocks above the motion-blocking surface.
     */
    @Nullable
    public static CameraShot camera(float partial) {
        if (film == null) return null;
        CameraShot shot = film.camera(film.time(partial));
        Minecraft mc = Minecraft.getInstance();
        if (shot == null || mc.player == null || mc.level == null) return shot;

        CameraShot fitted = shot.fit(mc.player.position(), reach());
        // fit returns the very same object when nothing moved, so authored shots skip the terrain
        // check.
        if (fitted == shot) return shot;
        // A moved camera may end up inside terrain; lift it above the ground there.
        Vec3 p = fitted.pos();
        // floor rather than an int cast, so negative coordinates pick the right column (-0.5 is
        // column -1, not 0).
        int g = mc.level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                (int) Math.floor(p.x), (int) Math.floor(p.z));
        return p.y < g + 4 ? fitted.from(new Vec3(p.x, g + 4, p.z)) : fitted;
    }

    /** How far the camera may travel: the render distance in blocks, less a margin. */
    public static double reach() {
        // Render distance 12 gives 12*16-24 = 168 blocks.
        return Minecraft.getInstance().options.getEffectiveRenderDistance() * 16 - 24;
    }

    /** The radius for sky effects: grows with render distance, clamped to 420..1800. */
    public static double skyRadius() {
        // Render distance 12 gives 432; distance 2 gives 112, raised to 420; distance 56 gives
        // 1840, cut to 1800.
        return Math.max(420, Math.min(1800,
                Minecraft.getInstance().options.getEffectiveRenderDistance() * 32 + 48));
    }

    /** Current shake intensity, or zero when screen effects are off. */
    public static float shake() {
        return AstralConfig.INSTANCE.screenEffects ? shake : 0;
    }

    /**
     * How strongly an event at {@code at} is felt: fading linearly with the player's distance
     * out to {@code reach}, and full when there is no position, a cinematic runs, or no player.
     */
    private static float felt(@Nullable Vec3 at, double reach) {
        Minecraft mc = Minecraft.getInstance();
        // During a cinematic the camera is not at the player, so events are felt at full strength.
        if (at == null || film != null || mc.player == null) return 1f;
        double d = mc.player.position().distanceTo(at);
        // Example: 200 blocks away with reach 400 gives 0.5; anything beyond reach gives 0.
        return (float) Math.max(0.0, 1.0 - d / reach);
    }

    public static void flash(float alpha, int rgb, @Nullable Vec3 at) {
        float a = alpha * felt(at, 400.0);
        // A dimmer flash is ignored; a brighter one replaces both strength and colour.
        if (a > flash) { flash = a; flashColor = rgb; }
    }

    public static void shake(float strength, @Nullable Vec3 at) {
        shake = Math.max(shake, strength * felt(at, 300.0));
    }

    public static void render(LevelRenderContext ctx) {
        if (ACTIVE.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        // While paused the effects do not advance, so partial 0 draws them at their last tick.
        float partial = mc.isPaused() ? 0f : mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Draw d = new Draw(ctx.submitNodeCollector(), ctx.poseStack(),
                ctx.levelState().cameraRenderState.pos);
        for (StrikeFx fx : ACTIVE) {
            if (fx == film) continue; // drawn last, below
            fx.render(d, fx.time(partial));
        }
        if (film != null) film.render(d, film.time(partial));
    }

    public static void hud(GuiGraphicsExtractor g, DeltaTracker delta) {
        int w = g.guiWidth();
        int h = g.guiHeight();
        float partial = delta.getGameTimeDeltaPartialTick(false);
        if (bars > 0.01f) {
            // At full strength each bar is 12% of the height, e.g. 57 pixels on a 480-pixel
            // screen.
            int bar = (int) (h * 0.12f * bars);
            g.fill(0, 0, w, bar, 0xFF000000);
            g.fill(0, h - bar, w, h, 0xFF000000);
            if (film != null && bars > 0.6f) {
                Minecraft mc = Minecraft.getInstance();
                String key = film.caption(film.time(partial));
                g.centeredText(mc.font, Component
                                .translatable("weapon.astralordnance." + film.type.id), w / 2, h - bar + 6,
                        0xFF000000 | film.type.color);
                if (key != null) g.centeredText(mc.font, Component.translatable(key),
                        w / 2, h - bar + 18, 0xFFBFC7D5);
                g.text(mc.font, Component.translatable(
                                "hud.astralordnance.skip", AstralClient.SKIP_KEY.getTranslatedKeyMessage()),
                        6, 6, 0xFF8A93A6);
            }
        }
        if (flash > 0.01f && AstralConfig.INSTANCE.screenEffects) {
            // flash can exceed 1 when a caller passes alpha above 1, so it is clamped before
            // becoming the alpha byte.
            int a = (int) (Math.min(1f, flash) * 255f);
            g.fill(0, 0, w, h, (a << 24) | flashColor);
        }
    }
}
