/* Stand-in for Minecraft's GameRenderer (26.x names, plain). */
package net.minecraft.client.renderer;

public class GameRenderer {
}
