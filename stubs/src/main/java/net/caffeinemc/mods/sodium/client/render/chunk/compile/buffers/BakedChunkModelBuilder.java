/* Stand-in for Sodium's BakedChunkModelBuilder (plain). */
package net.caffeinemc.mods.sodium.client.render.chunk.compile.buffers;

import net.caffeinemc.mods.sodium.client.render.chunk.vertex.builder.ChunkMeshBufferBuilder;
import net.caffeinemc.mods.sodium.client.model.quad.properties.ModelQuadFacing;

public class BakedChunkModelBuilder implements ChunkModelBuilder {
    /**
     * Always null here, where Sodium returns the vertex buffer for that facing.
     */
    public ChunkMeshBufferBuilder getVertexBuffer(ModelQuadFacing facing) {
        return null;
    }
}
