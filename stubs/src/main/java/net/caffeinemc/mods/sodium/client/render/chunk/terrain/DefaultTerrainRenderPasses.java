/* Stand-in for Sodium's DefaultTerrainRenderPasses (plain). */
package net.caffeinemc.mods.sodium.client.render.chunk.terrain;

public class DefaultTerrainRenderPasses {
    /**
     * All three passes use the default constructor, so none is translucent or discards fragments,
     * unlike Sodium's.
     */
    public static final TerrainRenderPass SOLID = new TerrainRenderPass();
    public static final TerrainRenderPass CUTOUT = new TerrainRenderPass();
    public static final TerrainRenderPass TRANSLUCENT = new TerrainRenderPass();
    public static final TerrainRenderPass[] ALL = {SOLID, CUTOUT, TRANSLUCENT};
}
