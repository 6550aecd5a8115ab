/* Stand-in for Minecraft's RandomSource (26.x names, plain): a java.util.Random underneath. */
package net.minecraft.util;

public interface RandomSource {
    float nextFloat();

    static RandomSource create(long seed) {
        java.util.Random random = new java.util.Random(seed);
        return random::nextFloat;
    }
}
