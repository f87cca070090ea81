// Stand-in for the host's net.minecraft.client.gui.GuiGraphicsExtractor.
package net.minecraft.client.gui;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;

/**
 * The GUI drawing surface of one frame. Coordinates are GUI pixels, moved by {@link #pose()}.
 * This stand-in paints fills, text, textures and item slots into a {@link BufferedImage} of the
 * window's physical size, counts each kind of call and keeps the drawn strings, so a frame can
 * be checked or saved as PNG.
 */
public class GuiGraphicsExtractor {
    private final int guiWidth;
    private final int guiHeight;
    private final int scale;
    private final BufferedImage image;
    private final Graphics2D g2;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(32);
    private final Deque<Rectangle> scissors = new ArrayDeque<>();
    private final List<String> texts = new ArrayList<>();
    private final Map<Identifier, BufferedImage> textures = new HashMap<>();
    private int fills;
    private int blits;
    private int items;

    /** A surface of {@code guiWidth} x {@code guiHeight} GUI pixels, each {@code scale} physical pixels wide. */
    public GuiGraphicsExtractor(int guiWidth, int guiHeight, int scale) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
        this.scale = scale;
        this.image = new BufferedImage(guiWidth * scale, guiHeight * scale, BufferedImage.TYPE_INT_ARGB);
        this.g2 = image.createGraphics();
        g2.setComposite(AlphaComposite.SrcOver);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 10));
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    /** Points the painter at the current pose, scaled to physical pixels. */
    private void place() {
        Matrix3x2f m = pose;
        AffineTransform t = AffineTransform.getScaleInstance(scale, scale);
        t.concatenate(new AffineTransform(m.m00, m.m01, m.m10, m.m11, m.m20, m.m21));
        g2.setTransform(t);
    }

    /** A solid ARGB rectangle between two corners. */
    public void fill(int x0, int y0, int x1, int y1, int argb) {
        fills++;
        place();
        g2.setColor(new Color(argb, true));
        g2.fill(new Rectangle2D.Float(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.abs(y1 - y0)));
    }

    /** Text with its top-left corner at (x, y). */
    public void text(Font font, Component text, int x, int y, int argb, boolean shadow) {
        String s = text.getString();
        texts.add(s);
        place();
        if (shadow) {
            // The shadow is the same colour at a quarter of the brightness, one pixel down-right.
            int dark = (argb & 0xFF000000) | ((argb & 0xFCFCFC) >> 2);
            g2.setColor(new Color(dark, true));
            g2.drawString(s, x + 1, y + 9);
        }
        g2.setColor(new Color(argb, true));
        g2.drawString(s, x, y + 8);
    }

    /** Text with a shadow. */
    public void text(Font font, Component text, int x, int y, int argb) {
        text(font, text, x, y, argb, true);
    }

    /** Shadowed text centred on x. */
    public void centeredText(Font font, Component text, int x, int y, int argb) {
        text(font, text, x - font.width(text) / 2, y, argb, true);
    }

    /**
     * Draws the (u, v, uWidth, vHeight) part of a texture into a width x height rectangle. The
     * texture is read from assets/&lt;namespace&gt;/&lt;path&gt; on the classpath; a missing one draws nothing.
     */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v,
                     int width, int height, int uWidth, int vHeight, int textureWidth, int textureHeight) {
        blits++;
        BufferedImage tex = textures.computeIfAbsent(texture, GuiGraphicsExtractor::load);
        if (tex == null) return;
        place();
        // Texture coordinates are in textureWidth x textureHeight units; the image may be larger.
        float sx = (float) tex.getWidth() / textureWidth, sy = (float) tex.getHeight() / textureHeight;
        g2.drawImage(tex, x, y, x + width, y + height,
                Math.round(u * sx), Math.round(v * sy), Math.round((u + uWidth) * sx), Math.round((v + vHeight) * sy), null);
    }

    private static BufferedImage load(Identifier id) {
        String path = "assets/" + id.getNamespace() + "/" + id.getPath();
        try (InputStream in = GuiGraphicsExtractor.class.getClassLoader().getResourceAsStream(path)) {
            return in == null ? null : ImageIO.read(in);
        } catch (IOException e) {
            return null;
        }
    }

    /** A 16x16 item slot: a light square, or nothing for an empty stack. */
    public void item(ItemStack stack, int x, int y) {
        if (stack.isEmpty()) return;
        items++;
        place();
        g2.setColor(new Color(0xFFB0B0B0, true));
        g2.fill(new Rectangle2D.Float(x + 1, y + 1, 14, 14));
    }

    /** Limits drawing to a rectangle (moved by the current pose) until {@link #disableScissor}. */
    public void enableScissor(int x0, int y0, int x1, int y1) {
        float ax = pose.m00 * x0 + pose.m10 * y0 + pose.m20, ay = pose.m01 * x0 + pose.m11 * y0 + pose.m21;
        float bx = pose.m00 * x1 + pose.m10 * y1 + pose.m20, by = pose.m01 * x1 + pose.m11 * y1 + pose.m21;
        Rectangle r = new Rectangle(Math.round(Math.min(ax, bx) * scale), Math.round(Math.min(ay, by) * scale),
                Math.round(Math.abs(bx - ax) * scale), Math.round(Math.abs(by - ay) * scale));
        // A nested scissor can only shrink the area.
        if (!scissors.isEmpty()) r = r.intersection(scissors.peek());
        scissors.push(r);
        clip();
    }

    public void disableScissor() {
        scissors.pop();
        clip();
    }

    private void clip() {
        g2.setTransform(new AffineTransform());
        g2.setClip(scissors.isEmpty() ? null : scissors.peek());
    }

    /** The painted frame, at physical pixel size. */
    public BufferedImage image() {
        return image;
    }

    /** Writes the painted frame as a PNG file. */
    public void save(Path file) throws IOException {
        ImageIO.write(image, "png", file.toFile());
    }

    public int fills() {
        return fills;
    }

    public int blits() {
        return blits;
    }

    public int items() {
        return items;
    }

    /** Every string drawn, in order. */
    public List<String> texts() {
        return texts;
    }
}
