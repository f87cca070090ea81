/*
 * Maps window coordinates onto a 1840x1080 design sheet and hands layout, hit testing and drawing
 * to MenuView. It acts on what the view reports: it sends a SelectPayload for a chosen tile, saves
 * AstralConfig when a setting changed, and plays click sounds. measure() recomputes unit, top and
 * the layout before each mouse handler that needs them and each frame, so a resized window takes
 * effect at once. Drawing goes through Pen, which MenuView calls with sheet coordinates while the
 * sheet transform is pushed.
 */
package com.obbevio.astral.client;

import com.obbevio.astral.AstralConfig;
import com.obbevio.astral.AstralOrdnance;
import com.obbevio.astral.SelectPayload;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;

/**
 * The weapon menu, drawn on a 1840x1080 design sheet scaled to fit and centred vertically.
 * Text picks the font cut that matches its drawn size.
 * It closes with the menu key and never pauses.
 */
public class WeaponScreen extends Screen {
    /**
     * MenuView.Type.cut returns an index into STYLES, so the order here is the order of those
     * indices; a negative result falls back to PIXEL.
     */
    private static final String[] CUTS = {"ui_13", "ui_18", "ui_27", "ui_36", "ui_54", "ui"};
    private static final Style[] STYLES = new Style[CUTS.length];

    private static Style font(String cut) {
        return Style.EMPTY.withFont(new FontDescription.Resource(
                AstralOrdnance.id(cut)));
    }
    static {
        for (int i = 0; i < CUTS.length; i++) STYLES[i] = font(CUTS[i]);
    }
    private static final Style PIXEL = Style.EMPTY; // the default font, for sizes without a cut

    private final MenuView view;
    private float unit = 1.0f;
    private float top;

    public WeaponScreen(int selected) {
        super(Component.translatable("screen.astralordnance.weapons"));
        this.view = new MenuView(selected);
    }

    private void measure() {
        // The smaller fit keeps the whole sheet on screen; for a 920x720 GUI, min(720/1080,
        // 920/1840) gives unit 0.5.
        unit = Math.min((float) height / 1080.0f, (float) width / 1840.0f);
        // With that example, 720/0.5 is 1440 sheet rows, so top is (1440-1080)/2 = 180; when
        // height is the tighter fit, top is 0.
        this.top = (height / unit - 1080.0f) / 2.0f;
        view.layout(width / unit);
    }

    /** The window's GUI scale, or 2 when there is no client. */
    private float guiScale() {
        return minecraft == null ? 2.0f : minecraft.getWindow().getGuiScale();
    }

    /** On-screen pixels behind `sizePx` sheet pixels. */
    private float px(float sizePx) {
        // unit turns sheet pixels into GUI pixels and the GUI scale turns those into window
        // pixels; 36 sheet px at unit 0.5 and scale 2 gives 36.
        return sizePx * unit * guiScale();
    }

    /** The font cut for `sizePx` sheet pixels (see {@link MenuView.Type}), or the default
     *  font when none fits. */
    private Style cut(float sizePx) {
        int cut = MenuView.Type.cut(px(sizePx));
        return cut < 0 ? PIXEL : STYLES[cut];
    }

    /** The text scale of a `sizePx` run: the drawn stroke over the 9px line it fills. */
    private float textScale(float sizePx) {
        // The drawn stroke is taken back from window pixels to GUI pixels before it is divided by
        // 9; a 36px stroke at scale 2 gives a scale of 2.
        return MenuView.Type.drawn(px(sizePx)) / guiScale() / 9f;
    }

    private void click(float pitch) {
        if (minecraft != null)
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, pitch));
    }

    private void choose(int targetId) {
        ClientPlayNetworking.send(new SelectPayload(targetId));
        click(1.0f);
        onClose();
    }

    // ---- input ----------------------------------------------------------------------

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        double mx = event.x(), my = event.y();
        int button = event.button();
        measure();
        // Undoes sheet(): divide by unit first, then subtract top, since top is in sheet units.
        double ux = mx / unit, uy = my / unit - top;
        // Settings are tested before tiles and tiles before categories, so an overlap goes to the
        // earlier one; only buttons 0 and 1 count.
        if (button <= 1 && view.clickSettings(ux, uy)) {
            click(1.3f);
            if (view.takeChanged()) AstralConfig.save();
            return true;
        }
        int hit = view.tileAt(ux, uy);
        if (button <= 1 && hit >= 0) {
            choose(hit);
            return true;
        }
        if (button <= 1 && view.clickCategory(ux, uy)) {
            click(1.5f);
            return true;
        }
        return super.mouseClicked(event, doubled);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        double mx = event.x(), my = event.y();
        int button = event.button();
        measure();
        if (button <= 1 && view.dragTo(mx / unit, my / unit - top)) return true;
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Saving happens here on a release the view claims, not on each mouseDragged step.
        if (view.release()) {
            if (view.takeChanged()) AstralConfig.save();
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Each vertical wheel event moves exactly one row, whatever its size; a positive sy moves back.
        if (sy != 0) view.scrollBy(sy > 0 ? -1 : 1);
        // Always consumed, so scrolling never reaches the base screen.
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        // Keys 30..38 pick slots 0..8, key 39 the tenth slot.
        int slot = view.slot(key == 39 ? 9 : key - 30);
        if (key >= 30 && key <= 39 && slot >= 0) {
            choose(slot);
            return true;
        }
        if (key == 82 || key == 75) { // back a row, or a page
            view.scrollBy(key == 82 ? -1 : -view.pageRows());
            return true;
        }
        if (key == 81 || key == 78) { // forward a row, or a page
            view.scrollBy(key == 81 ? 1 : view.pageRows());
            return true;
        }
        // 80 steps back a category, 79 forward.
        if (key == 80 || key == 79) {
            view.cycleCategory(key == 80 ? -1 : 1);
            click(1.5f);
            return true;
        }
        // Key 41 only leaves the settings view; otherwise it falls through to the menu key and the
        // base screen.
        if (key == 41 && view.inSettings()) {
            view.openSettings(false);
            click(1.5f);
            return true;
        }
        // The key that opened the menu also closes it.
        if (AstralClient.MENU_KEY.matches(event)) {
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    // ---- rendering ------------------------------------------------------------------

    private static void push(GuiGraphicsExtractor g) {
        g.pose().pushMatrix();
    }

    private static void pop(GuiGraphicsExtractor g) {
        g.pose().popMatrix();
    }

    private static void move(GuiGraphicsExtractor g, float x, float y) {
        g.pose().translate(x, y);
    }

    private static void zoom(GuiGraphicsExtractor g, float s) {
        g.pose().scale(s, s);
    }

    /** Draws a 32x32 texture as a square icon of `size`. */
    private static void icon(GuiGraphicsExtractor g, Identifier texture,
                             int x, int y, int size) {
        // The full 32x32 source region is stretched to size by size.
        g.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, 0.0f, 0.0f, size, size, 32, 32, 32, 32);
    }

    private final class Pen implements MenuView.Canvas {
        private final GuiGraphicsExtractor g;

        Pen(GuiGraphicsExtractor g) {
            this.g = g;
        }

        @Override
        public void fill(float x0, float y0, float x1, float y1, int argb) {
            g.fill(Math.round(x0), Math.round(y0), Math.round(x1), Math.round(y1), argb);
        }

        @Override
        public float line(float heightPx) {
            // Converts the drawn height from window pixels back to GUI pixels, then to sheet
            // units.
            return MenuView.Type.drawn(px(heightPx)) / guiScale() / unit;
        }

        @Override
        public float width(String text, float sizePx) {
            float s = textScale(sizePx);
            // Measured in the same cut and scale that text() draws with, then converted to sheet
            // units.
            return font.width(Component.literal(text).withStyle(cut(sizePx))) * s / unit;
        }

        @Override
        public void text(String text, float x, float y, float sizePx, int color) {
            float gs = guiScale();
            // Snaps the origin to a whole window pixel before going back to GUI units: x 101.3 at
            // unit 0.5 and scale 2 rounds 101.3 to 101, giving 50.5.
            float sx = Math.round(x * unit * gs) / gs;
            float sy = Math.round((y + top) * unit * gs) / gs;
            // Text is placed in GUI space: the sheet matrix is popped, a fresh matrix takes the
            // snapped origin and text scale, and sheet(g) restores the sheet for later calls. This
            // needs exactly one sheet push to be outstanding.
            pop(g);
            push(g);
            move(g, sx, sy);
            zoom(g, textScale(sizePx));
            g.text(font, Component.literal(text).withStyle(cut(sizePx)), 0, 0, color, false);
            pop(g);
            sheet(g);
        }

        @Override
        public void icon(String id, float x, float y, float size) {
            Identifier texture = AstralOrdnance.id("textures/gui/" + id + ".png");
            WeaponScreen.icon(g, texture, Math.round(x), Math.round(y), Math.round(size));
        }

        @Override
        public void clip(float x0, float y0, float x1, float y1) {
            pop(g);
            // The scissor works in GUI coordinates, so the bounds are scaled by hand; low edges
            // truncate and high edges round up, so partly covered pixels stay inside the clip.
            g.enableScissor((int) (x0 * unit), (int) ((y0 + top) * unit),
                    (int) Math.ceil(x1 * unit), (int) Math.ceil((y1 + top) * unit));
            sheet(g);
        }

        @Override
        public void unclip() {
            pop(g);
            g.disableScissor();
            sheet(g);
        }

        @Override public int have(String id) { return FuelPen.have(id); }
        @Override public boolean paysFuel() { return FuelPen.pays(); }
        @Override public boolean items() { return true; }
        /**
         * Drawn inside the sheet transform; items render at 16 units, hence size/16.
         */
        @Override public void item(String id, float x, float y, float size) {
            push(g);
            move(g, x, y);
            zoom(g, size / 16);
            g.item(FuelPen.stack(id), 0, 0);
            pop(g);
        }
        @Override public String lang() { return FuelPen.lang(); }
        @Override public String tr(String key, Object... args) {
            return Component.translatable(key, args).getString();
        }
    }

    /** Pushes the design sheet's transform: scaled to the screen and centred vertically. */
    private void sheet(GuiGraphicsExtractor g) {
        // Scaling before translating means top is applied in sheet units, matching the conversions
        // in the input handlers.
        push(g);
        zoom(g, unit);
        move(g, 0, top);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
        // The base screen draws first, then the sheet is measured, pushed, drawn and popped in
        // matching order.
        super.extractRenderState(g, mouseX, mouseY, partial);
        measure();
        sheet(g);
        // The mouse position goes through the same conversion as clicks, so hover and hit tests
        // agree.
        view.draw(new Pen(g), mouseX / unit, mouseY / unit - top, partial);
        pop(g);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the menu is open.
        return false;
    }
}
