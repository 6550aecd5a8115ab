/* Stand-in for Minecraft's Climate (26.x names, plain). */
package net.minecraft.world.level.biome;

public class Climate {
    public record TargetPoint(long temperature, long humidity, long continentalness, long erosion, long depth, long weirdness) {
    }
}
