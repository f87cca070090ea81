// Stand-in for the host's net.minecraft.client.gui.GuiGraphics.
package net.minecraft.client.gui;

public class GuiGraphics {
}
