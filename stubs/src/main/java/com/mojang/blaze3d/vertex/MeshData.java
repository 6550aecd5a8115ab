/* Stand-in for Minecraft's MeshData (plain). */
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

import com.mojang.renderpearl.api.vertex.VertexFormat;

public class MeshData {
    private final DrawState drawState;
    private final ByteBuffer vertexBuffer;

    public MeshData(DrawState drawState, ByteBuffer vertexBuffer) {
        this.drawState = drawState;
        this.vertexBuffer = vertexBuffer;
    }

    public DrawState drawState() {
        return drawState;
    }

    public ByteBuffer vertexBuffer() {
        return vertexBuffer;
    }

    public static class SortState {
    }

    public record DrawState(VertexFormat format, int vertexCount) {
    }
}
