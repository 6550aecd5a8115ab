/*
 * Adds a field to each VertexFormat that holds its cached BufferBuilder element array.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.mojang.renderpearl.api.vertex.VertexFormat;
import com.mojang.renderpearl.api.vertex.VertexFormatElement;

import org.melmevik.polydium.client.perf.BufferBuilderElements;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(VertexFormat.class)
public class MixinBufferBuilderElementsFormat implements BufferBuilderElements {
    /**
     * Volatile, so an array written by one thread is seen by others. Concurrent first builds can
     * each write one, and the last write stays.
     */
    @Unique private volatile VertexFormatElement[] polydium$bufferElements;

    @Override
    public VertexFormatElement[] polydium$getBufferElements() {
        return polydium$bufferElements;
    }

    @Override
    public void polydium$setBufferElements(final VertexFormatElement[] elements) {
        polydium$bufferElements = elements;
    }
}
