/* Stand-in for Minecraft's BlockAndLightGetter (26.x names, plain). */
package net.minecraft.world.level;

public interface BlockAndLightGetter {
}
