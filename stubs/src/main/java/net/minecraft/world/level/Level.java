/* Stand-in for Minecraft's Level (26.x names, plain). */
package net.minecraft.world.level;

public class Level {
}
