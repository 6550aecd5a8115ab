/* Stand-in for Minecraft's PositionalRandomFactory (26.x names, plain). */
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

public interface PositionalRandomFactory {
    RandomSource at(int x, int y, int z);
}
