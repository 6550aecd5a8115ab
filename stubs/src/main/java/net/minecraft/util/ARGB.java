/* Stand-in for Minecraft's ARGB (26.x names, plain). */
package net.minecraft.util;

public class ARGB {
    public static int multiplyAlpha(int color, float alpha) {
        return color;
    }
}
