/*
 * Exposes BufferBuilder's vertex format, byte buffer, vertex size and vertex count. It also adds
 * setters for the vertex count, vertex pointer and elementsToFill, so outside code can read and
 * rewrite the builder's write state.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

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
     * Shares the field name with the getter above; Mixin tells the two apart by the void return
     * and the single parameter.
     */
    @Accessor("vertices")
    void polydium$setVertices(int value);

    @Accessor("vertexPointer")
    void polydium$setVertexPointer(long value);

    @Accessor("elementsToFill")
    void polydium$setElementsToFill(int value);
}
