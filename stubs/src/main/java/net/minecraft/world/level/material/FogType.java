/* Stand-in for Minecraft's FogType (26.x names, plain). */
package net.minecraft.world.level.material;

public enum FogType {
    LAVA,
    WATER,
    POWDER_SNOW,
    NONE
}
