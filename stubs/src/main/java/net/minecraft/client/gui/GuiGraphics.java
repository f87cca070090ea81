// Stand-in for the host's net.minecraft.client.gui.GuiGraphics.
package net.minecraft.client.gui;

/** The older GUI drawing surface; loader hooks name it, nothing draws through it here. */
public class GuiGraphics {
}
