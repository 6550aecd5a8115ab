/* Stand-in for Minecraft's WorldBorderRenderer (26.x names, plain). */
package net.minecraft.client.renderer;

public class WorldBorderRenderer {
}
