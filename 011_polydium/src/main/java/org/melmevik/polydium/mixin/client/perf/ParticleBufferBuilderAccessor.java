/*
 * Mixin accessor interface over private BufferBuilder state. It reads the vertex format, the
 * backing ByteBufferBuilder, the per-vertex byte size and the vertex count. It writes the count,
 * the current vertex pointer and the elements-to-fill value.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Field access on {@link BufferBuilder} needed by the particle pipeline to
 * reserve and account for vertices directly.
 */
@Mixin(BufferBuilder.class)
public interface ParticleBufferBuilderAccessor {
    @Accessor("format")
    VertexFormat polydium$format();

    @Accessor("buffer")
    ByteBufferBuilder polydium$buffer();

    @Accessor("vertexSize")
    int polydium$vertexSize();

    @Accessor("vertices")
    int polydium$vertices();

    /**
     * Targets the same field as the getter above, so a caller can read the count, add vertices it
     * wrote itself, and store the sum back.
     */
    @Accessor("vertices")
    void polydium$setVertices(int vertices);

    @Accessor("vertexPointer")
    void polydium$setVertexPointer(long vertexPointer);

    @Accessor("elementsToFill")
    void polydium$setElementsToFill(int elementsToFill);
}
