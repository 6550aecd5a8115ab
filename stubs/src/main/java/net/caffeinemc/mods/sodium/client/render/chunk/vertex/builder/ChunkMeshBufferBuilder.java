/* Stand-in for Sodium's ChunkMeshBufferBuilder (plain). */
package net.caffeinemc.mods.sodium.client.render.chunk.vertex.builder;

import java.nio.ByteBuffer;

public class ChunkMeshBufferBuilder {
    /**
     * Always empty here, whatever was written; Sodium reports its written vertices.
     */
    public boolean isEmpty() {
        return true;
    }

    public ByteBuffer slice() {
        return null;
    }

    public int count() {
        return 0;
    }
}
