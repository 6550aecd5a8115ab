/* Stand-in for Minecraft's RenderType (26.x names, plain). */
package net.minecraft.client.renderer.rendertype;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.vertex.VertexFormat;

public class RenderType {
    public boolean canConsolidateConsecutiveGeometry() {
        return false;
    }

    public RenderPipeline pipeline() {
        return null;
    }

    public boolean hasBlending() {
        return false;
    }

    public boolean isOutline() {
        return false;
    }

    public VertexFormat format() {
        return null;
    }
}
