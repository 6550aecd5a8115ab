/* Stand-in for Minecraft's LightLayer (26.x names, plain). */
package net.minecraft.world.level;

public class LightLayer {
}
