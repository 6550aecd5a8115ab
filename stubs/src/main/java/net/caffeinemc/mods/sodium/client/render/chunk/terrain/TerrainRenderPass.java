/* Stand-in for Sodium's TerrainRenderPass (plain). */
package net.caffeinemc.mods.sodium.client.render.chunk.terrain;

public class TerrainRenderPass {
}
