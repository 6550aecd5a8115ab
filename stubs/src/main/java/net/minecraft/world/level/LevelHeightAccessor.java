/* Stand-in for Minecraft's LevelHeightAccessor (26.x names, plain). */
package net.minecraft.world.level;

public interface LevelHeightAccessor {
}
