/*
 * Exposes Draw's private vertex slices, offsets, quad sorting, index type and vertex-data release,
 * so the direct-copy upload can place each draw's data in mapped buffers.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.renderpearl.api.pipeline.IndexType;

import java.util.List;

import net.minecraft.client.renderer.StagedVertexBuffer;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(StagedVertexBuffer.Draw.class)
public interface MixinStagedDrawAccessor {
    @Accessor("vertexBufferSlices")
    List<ByteBufferBuilder.Result> polydium$vertexBufferSlices();

    @Accessor("vertexOffset")
    int polydium$vertexOffset();

    @Accessor("indexOffset")
    int polydium$indexOffset();

    /**
     * Null means the draw has no sorted index data, and the index writers skip it.
     */
    @Accessor("quadSorting")
    @Nullable VertexSorting polydium$quadSorting();

    @Invoker("indexType")
    IndexType polydium$indexType();

    /**
     * Each draw must be freed exactly once, after its vertex slices have been written or its
     * queued copies have finished.
     */
    @Invoker("freeVertexData")
    void polydium$freeVertexData();
}
