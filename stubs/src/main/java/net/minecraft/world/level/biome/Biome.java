/* Stand-in for Minecraft's Biome (26.x names, plain). */
package net.minecraft.world.level.biome;

public class Biome {
    public enum Precipitation {
        NONE,
        RAIN,
        SNOW
    }
}
