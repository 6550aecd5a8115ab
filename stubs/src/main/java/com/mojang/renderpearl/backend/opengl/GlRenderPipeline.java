/* Stand-in for Minecraft's renderpearl GlRenderPipeline (plain). */
package com.mojang.renderpearl.backend.opengl;

import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;

/**
 * Holds no GL objects; close only sets the flag that isClosed reports.
 */
public class GlRenderPipeline implements CompiledRenderPipeline {
    private final VertexArray vertexArray = new VertexArray();
    private boolean closed;

    public VertexArray vertexArray() {
        return vertexArray;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    public void close() {
        closed = true;
    }

    private final GlProgram program = new GlProgram();

    public GlProgram program() {
        return program;
    }
}
