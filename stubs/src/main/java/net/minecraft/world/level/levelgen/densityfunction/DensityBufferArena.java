/* Stand-in for Minecraft's DensityBufferArena (26.x names, plain). */
package net.minecraft.world.level.levelgen.densityfunction;

public interface DensityBufferArena {
}
