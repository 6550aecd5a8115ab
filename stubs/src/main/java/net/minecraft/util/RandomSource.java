/* Stand-in for Minecraft's RandomSource (26.x names, plain). */
package net.minecraft.util;

public interface RandomSource {
    float nextFloat();
}
