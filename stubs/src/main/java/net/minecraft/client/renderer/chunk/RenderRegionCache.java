/* Stand-in for Minecraft's RenderRegionCache (26.x names, plain). */
package net.minecraft.client.renderer.chunk;

public class RenderRegionCache {
}
