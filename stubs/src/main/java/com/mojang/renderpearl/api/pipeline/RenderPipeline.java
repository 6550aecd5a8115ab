/* Stand-in for Minecraft's renderpearl RenderPipeline (26.x names, plain); the pipeline of the earlier render API generation is its base. */
package com.mojang.renderpearl.api.pipeline;

public class RenderPipeline extends com.mojang.blaze3d.pipeline.RenderPipeline {

    public static class Snippet {
    }
}
