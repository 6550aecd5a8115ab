/* Stand-in for Minecraft's BaseSpawner (26.x names, plain). */
package net.minecraft.world.level;

public class BaseSpawner {
}
