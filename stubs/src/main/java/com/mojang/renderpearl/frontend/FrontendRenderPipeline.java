/* Stand-in for Minecraft's renderpearl FrontendRenderPipeline (plain). */
package com.mojang.renderpearl.frontend;

import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;

public class FrontendRenderPipeline {
    private final CompiledRenderPipeline backend;

    public FrontendRenderPipeline(CompiledRenderPipeline backend) {
        this.backend = backend;
    }

    public CompiledRenderPipeline backendRenderPipeline() {
        return backend;
    }
}
