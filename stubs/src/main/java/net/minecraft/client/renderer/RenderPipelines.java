/* Stand-in for Minecraft's RenderPipelines (26.x names, plain). */
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.oit.OitPipelineSet;

public class RenderPipelines {

    public static final com.mojang.renderpearl.api.pipeline.RenderPipeline OUTLINE_CULL = new com.mojang.renderpearl.api.pipeline.RenderPipeline();
    public static final com.mojang.renderpearl.api.pipeline.RenderPipeline OUTLINE_NO_CULL = new com.mojang.renderpearl.api.pipeline.RenderPipeline();
    public static final OitPipelineSet OIT_PARTICLE = new OitPipelineSet();
}
