// Stand-in for the host's net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/**
 * The HUD layers by id, in drawing order. The game's own layers come first; the crosshair and
 * the hotbar paint plain shapes, the others have nothing to show in this stand-in.
 */
public final class HudElementRegistry {
    private HudElementRegistry() {}

    private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    static {
        for (Identifier id : new Identifier[] {VanillaHudElements.MISC_OVERLAYS, VanillaHudElements.CROSSHAIR,
                VanillaHudElements.HOTBAR, VanillaHudElements.ARMOR_BAR, VanillaHudElements.HEALTH_BAR,
                VanillaHudElements.FOOD_BAR, VanillaHudElements.AIR_BAR, VanillaHudElements.MOUNT_HEALTH,
                VanillaHudElements.INFO_BAR, VanillaHudElements.EXPERIENCE_LEVEL, VanillaHudElements.HELD_ITEM_TOOLTIP,
                VanillaHudElements.SCOREBOARD, VanillaHudElements.OVERLAY_MESSAGE, VanillaHudElements.MOB_EFFECTS,
                VanillaHudElements.BOSS_BAR}) {
            ELEMENTS.put(id, (g, delta) -> { });
        }
        ELEMENTS.put(VanillaHudElements.CROSSHAIR, (g, delta) -> {
            int cx = g.guiWidth() / 2, cy = g.guiHeight() / 2;
            g.fill(cx - 4, cy, cx + 5, cy + 1, 0xFFFFFFFF);
            g.fill(cx, cy - 4, cx + 1, cy + 5, 0xFFFFFFFF);
        });
        ELEMENTS.put(VanillaHudElements.HOTBAR, (g, delta) -> {
            int cx = g.guiWidth() / 2, h = g.guiHeight();
            g.fill(cx - 91, h - 22, cx + 91, h, 0x80000000);
        });
    }

    /** Adds a layer drawn after every other one so far. */
    public static void addLast(Identifier id, HudElement element) {
        ELEMENTS.put(id, element);
    }

    /** Swaps the layer under {@code id} for one made from it; an unknown id is left alone. */
    public static void replaceElement(Identifier id, Function<HudElement, HudElement> replacer) {
        ELEMENTS.computeIfPresent(id, (k, old) -> replacer.apply(old));
    }

    public static HudElement get(Identifier id) {
        return ELEMENTS.get(id);
    }

    /** Draws every layer in order. */
    public static void render(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        for (HudElement element : ELEMENTS.values()) element.extractRenderState(graphics, delta);
    }
}
