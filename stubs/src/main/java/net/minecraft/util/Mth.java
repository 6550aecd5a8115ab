/* Stand-in for Minecraft's Mth (26.x names, plain). */
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static int floor(double value) {
        return (int) Math.floor(value);
    }

    /**
     * Differs from Minecraft's coordinate hash, so seeds won't match.
     */
    public static long getSeed(int x, int y, int z) {
        return ((long) x * 31L + y) * 31L + z;
    }

    public static double lerp(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    public static double lerp(float delta, double start, double end) {
        return start + delta * (end - start);
    }

    public static int ceil(float value) {
        return (int) Math.ceil(value);
    }
}
