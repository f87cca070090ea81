// Stand-in for the host's net.minecraft.ChatFormatting.
package net.minecraft;

/** Text colours, each with its 0xRRGGBB value. */
public enum ChatFormatting {
    DARK_AQUA(0x00AAAA),
    DARK_RED(0xAA0000),
    GRAY(0xAAAAAA),
    GREEN(0x55FF55),
    AQUA(0x55FFFF),
    RED(0xFF5555);

    private final int color;

    ChatFormatting(int color) {
        this.color = color;
    }

    public Integer getColor() {
        return color;
    }
}
