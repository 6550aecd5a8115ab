/* Stand-in for Sodium's TerrainRenderPass (plain). */
package net.caffeinemc.mods.sodium.client.render.chunk.terrain;

public class TerrainRenderPass {
    private boolean translucent;
    private boolean fragmentDiscard;

    public boolean isTranslucent() {
        return translucent;
    }

    public boolean supportsFragmentDiscard() {
        return fragmentDiscard;
    }
}
