/* Stand-in for Minecraft's SkyRenderer (26.x names, plain). */
package net.minecraft.client.renderer;

public class SkyRenderer {
}
