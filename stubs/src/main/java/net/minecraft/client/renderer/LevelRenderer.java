/* Stand-in for Minecraft's LevelRenderer (26.x names, plain). */
package net.minecraft.client.renderer;

public class LevelRenderer {
}
