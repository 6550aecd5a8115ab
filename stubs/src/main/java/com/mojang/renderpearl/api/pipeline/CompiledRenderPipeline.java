/* Stand-in for Minecraft's renderpearl CompiledRenderPipeline (plain). */
package com.mojang.renderpearl.api.pipeline;

public interface CompiledRenderPipeline {
    boolean isClosed();
}
