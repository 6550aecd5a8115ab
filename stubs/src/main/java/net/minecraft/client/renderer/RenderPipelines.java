/* Stand-in for Minecraft's RenderPipelines (26.x names, plain). */
package net.minecraft.client.renderer;

public class RenderPipelines {
}
