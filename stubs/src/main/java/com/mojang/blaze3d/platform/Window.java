// Stand-in for the host's com.mojang.blaze3d.platform.Window.
package com.mojang.blaze3d.platform;

/** The game window: its size in physical pixels and the GUI scale that divides it. */
public class Window {
    private int width = 1920;
    private int height = 1080;
    private int guiScale = 2;

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setGuiScale(int guiScale) {
        this.guiScale = guiScale;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getGuiScale() {
        return guiScale;
    }

    /** Width in GUI pixels, rounded up. */
    public int getGuiScaledWidth() {
        return (width + guiScale - 1) / guiScale;
    }

    public int getGuiScaledHeight() {
        return (height + guiScale - 1) / guiScale;
    }
}
