/* Stand-in for Sodium's TerrainRenderPass (plain). */
package net.caffeinemc.mods.sodium.client.render.chunk.terrain;

public class TerrainRenderPass {
    private boolean translucent;
    private boolean fragmentDiscard;

    /**
     * These fields are never set, so both flags are always false, unlike Sodium's configured
     * passes.
     */
    public boolean isTranslucent() {
        return translucent;
    }

    public boolean supportsFragmentDiscard() {
        return fragmentDiscard;
    }

    public com.mojang.blaze3d.pipeline.RenderPipeline getPipeline() {
        return null;
    }

    public net.minecraft.class_276 getTarget() {
        return null;
    }

    public com.mojang.blaze3d.textures.GpuTextureView getAtlas() {
        return null;
    }
}
