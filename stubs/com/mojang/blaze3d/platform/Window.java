// Stand-in for Minecraft (Blaze3D): the game window, its GLFW handle and GUI-scaled size.
package com.mojang.blaze3d.platform;

public class Window {
    private final long window;
    private final int guiScaledWidth;
    private final int guiScaledHeight;

    public Window(long window, int guiScaledWidth, int guiScaledHeight) {
        this.window = window;
        this.guiScaledWidth = guiScaledWidth;
        this.guiScaledHeight = guiScaledHeight;
    }

    public long getWindow() {
        return window;
    }

    public int getGuiScaledWidth() {
        return guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return guiScaledHeight;
    }
}
