/* Stand-in for Minecraft's RandomSource (26.x names, plain). */
package net.minecraft.util;

public class RandomSource {
    public static RandomSource create(long seed) {
        return new RandomSource();
    }

    public float nextFloat() {
        return 0.0F;
    }
}
