/* Stand-in for Minecraft's BlockGetter (26.x names, plain). */
package net.minecraft.world.level;

public interface BlockGetter {
}
