// Stand-in for the host's net.minecraft.network.chat.Style.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** How text looks: a colour (0xRRGGBB, or null for the default) and a font (null for the default). */
public record Style(Integer color, FontDescription font) {
    public static final Style EMPTY = new Style(null, null);

    public Style withFont(FontDescription font) {
        return new Style(color, font);
    }

    public Style applyFormat(ChatFormatting format) {
        return new Style(format.getColor(), font);
    }
}
