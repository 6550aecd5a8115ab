/* Stand-in for Minecraft's RandomState (26.x names, plain). */
package net.minecraft.world.level.levelgen;

public class RandomState {
}
