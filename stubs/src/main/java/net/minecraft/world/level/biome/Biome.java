/* Stand-in for Minecraft's Biome (26.x names, plain). */
package net.minecraft.world.level.biome;

public class Biome {
    /* What falls from the sky. */
    public enum Precipitation {
        NONE,
        RAIN,
        SNOW
    }
}
