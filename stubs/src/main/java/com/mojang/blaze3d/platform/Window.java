/* Stand-in for Minecraft's Window (plain): a fixed-size window. */
package com.mojang.blaze3d.platform;

public class Window {
    private Object currentFullscreenType;
    private int width = 854;
    private int height = 480;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isIconified() {
        return false;
    }

    /**
     * Equal to the pixel width here, since the scale is fixed at 1; Minecraft divides by its gui
     * scale.
     */
    public int getGuiScaledWidth() {
        return width;
    }

    public int getGuiScaledHeight() {
        return height;
    }

    public boolean isFocused() {
        return true;
    }

    public boolean isFullscreen() {
        return false;
    }

    public int getScreenWidth() {
        return width;
    }

    public int getGuiScale() {
        return 1;
    }
}
