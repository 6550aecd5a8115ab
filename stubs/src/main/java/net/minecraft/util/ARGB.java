/* Stand-in for Minecraft's ARGB (26.x names, plain). */
package net.minecraft.util;

public final class ARGB {
    private ARGB() {
    }

    public static int alpha(int color) {
        return color >>> 24;
    }

    public static float alphaFloat(int color) {
        return alpha(color) / 255.0F;
    }

    public static int color(int alpha, int rgb) {
        return alpha << 24 | rgb & 0xFFFFFF;
    }

    /**
     * Returns the colour unchanged; Minecraft scales its alpha.
     */
    public static int multiplyAlpha(int color, float alpha) {
        return color;
    }
}
