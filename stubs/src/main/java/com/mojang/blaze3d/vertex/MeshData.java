/* Stand-in for Minecraft's MeshData (26.x names, plain). */
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

public record MeshData(ByteBuffer vertexBuffer, DrawState drawState) {
    /* How the mesh is drawn. */
    public record DrawState(VertexFormat format, int vertexCount) {
    }

    public static class SortState {
    }
}
