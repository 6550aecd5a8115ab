/* Stand-in for Minecraft's RenderSetup (26.x names, plain). */
package net.minecraft.client.renderer.rendertype;

public class RenderSetup {
}
