/* Stand-in for Minecraft's RenderType (26.x names, plain). */
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderPipeline;

public class RenderType {
    public boolean canConsolidateConsecutiveGeometry() {
        return false;
    }

    private final RenderPipeline pipeline;

    private final boolean blending;

    public RenderType(RenderPipeline pipeline, boolean blending) {
        this.pipeline = pipeline;
        this.blending = blending;
    }

    public RenderPipeline pipeline() {
        return pipeline;
    }

    public boolean hasBlending() {
        return blending;
    }

    public boolean isOutline() {
        return false;
    }

    /**
     * Null here; Minecraft returns its pipeline's vertex format.
     */
    public com.mojang.blaze3d.vertex.VertexFormat format() {
        return null;
    }
}
