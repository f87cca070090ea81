// Stand-in for the host's net.minecraft.client.gui.GuiGraphicsExtractor.
package net.minecraft.client.gui;

public class GuiGraphicsExtractor {
}
