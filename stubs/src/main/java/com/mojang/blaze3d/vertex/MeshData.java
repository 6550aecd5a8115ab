/* Stand-in for Minecraft's MeshData (26.x names, plain). */
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

public record MeshData(ByteBuffer vertexBuffer, DrawState drawState) implements AutoCloseable {
    /* How the mesh is drawn. */
    public record DrawState(VertexFormat format, int vertexCount) {
    }
    @Override
    public void close() {
    }

    public static class SortState {
        public SortState(CompactVectorArray centroids, com.mojang.renderpearl.api.pipeline.IndexType indexType) {
        }

        public void writeSortedIndexBuffer(ByteBuffer buffer, VertexSorting sorting) {
        }
    }
}
