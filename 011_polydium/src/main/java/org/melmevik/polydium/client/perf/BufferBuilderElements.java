package org.melmevik.polydium.client.perf;

import com.mojang.renderpearl.api.vertex.VertexFormatElement;

/**
 * Accessor for the {@link VertexFormatElement}s tracked by {@code BufferBuilder}.
 */
public interface BufferBuilderElements {
    VertexFormatElement[] polydium$getBufferElements();

    void polydium$setBufferElements(VertexFormatElement[] elements);
}
