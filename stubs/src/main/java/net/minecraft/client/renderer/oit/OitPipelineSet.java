/* Stand-in for Minecraft's OitPipelineSet (26.x names, plain). */
package net.minecraft.client.renderer.oit;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

public class OitPipelineSet {
    public RenderPipeline getPipeline(OitStage stage) {
        return null;
    }
}
