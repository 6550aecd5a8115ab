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

    private String name;

    public FrontendRenderPipeline(CompiledRenderPipeline backend, String name) {
        this(backend);
        this.name = name;
    }

    public String name() {
        return name;
    }
}
