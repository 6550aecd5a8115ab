/* Stand-in for Minecraft's LightCoordsUtil (26.x names, plain). */
package net.minecraft.util;

public final class LightCoordsUtil {
    private LightCoordsUtil() {
    }

    public static int pack(int block, int sky) {
        return block << 4 | sky << 20;
    }

    public static int max(int first, int second) {
        return Math.max(first, second);
    }
}
