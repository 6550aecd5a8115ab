/*
 * Takes over uploadDrawsToBuffers when both destination buffers pass the writability check. It
 * first copies each non-empty draw's vertex slices to that draw's vertex offset in one mapped
 * write. It then writes sorted indices into the mapped index buffer for draws that have a quad
 * sorting. Vertex data of each non-empty draw is freed only in the second loop, after the first
 * loop has copied it. Failing the check returns before anything is mapped; otherwise the original
 * upload is cancelled at the end.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.CompactVectorArray;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.backend.opengl.GlBuffer;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuBuffer;

import java.nio.ByteBuffer;
import java.util.List;

import net.minecraft.client.renderer.StagedVertexBuffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Writes the staged vertex bytes and the sorted indices directly into mappings of the destination buffers, one pass
 * apiece, instead of going through the original upload.
 *
 * <p>Only taken when the vertex buffer and, if present, the index buffer are direct buffers with usage bit 2 set;
 * anything else is left to the original.
 */
@Mixin(StagedVertexBuffer.class)
public abstract class MixinStagedVertexDirectCopy {
    @Shadow
    private static CompactVectorArray decodeSortingPoints(StagedVertexBuffer.Draw vertexPoolDraw) {
        throw new AssertionError();
    }

    @Inject(method = "uploadDrawsToBuffers", at = @At("HEAD"), cancellable = true)
    private void polydium$writeDirectly(GpuDevice device, List<StagedVertexBuffer.Draw> draws, GpuBuffer vertexBuffer, GpuBuffer indexBuffer, int vertexBufferSize, int indexBufferSize, CallbackInfo ci) {
        if (!polydium$isWritable(vertexBuffer) || (indexBuffer != null && !polydium$isWritable(indexBuffer))) {
            return;
        }

        // Write-only mapping of the first vertexBufferSize bytes; try-with-resources closes it
        // before the index pass begins.
        try (GpuBufferSlice.MappedView mappedVertexView = vertexBuffer.slice(0, vertexBufferSize).map(false, true)) {
            ByteBuffer destination = mappedVertexView.data();
            for (StagedVertexBuffer.Draw draw : draws) {
                if (draw.isEmpty()) continue;
                MixinStagedDrawAccessor staged = (MixinStagedDrawAccessor) draw;
                // Each draw sets its own position, so draws are placed by their offsets rather
                // than by list order, and their slices are appended back to back from there.
                destination.position(staged.polydium$vertexOffset());
                for (ByteBufferBuilder.Result slice : staged.polydium$vertexBufferSlices()) {
                    destination.put(slice.byteBuffer());
                }
            }
        }

        // try-with-resources accepts a null resource and skips closing it, so draws without an
        // index buffer are still freed below.
        try (GpuBufferSlice.MappedView mappedIndexView = indexBuffer == null ? null : indexBuffer.slice(0, indexBufferSize).map(false, true)) {
            for (StagedVertexBuffer.Draw draw : draws) {
                if (draw.isEmpty()) continue;
                MixinStagedDrawAccessor staged = (MixinStagedDrawAccessor) draw;
                VertexSorting sorting = staged.polydium$quadSorting();
                // Draws without a sorting get no index write here.
                if (mappedIndexView != null && sorting != null) {
                    MeshData.SortState sortState = new MeshData.SortState(MixinStagedVertexDirectCopy.decodeSortingPoints(draw), staged.polydium$indexType());
                    ByteBuffer indexMap = mappedIndexView.data();
                    indexMap.position(staged.polydium$indexOffset());
                    sortState.writeSortedIndexBuffer(indexMap, sorting);
                }
                staged.polydium$freeVertexData();
            }
        }
        ci.cancel();
    }

    @Unique
    private static boolean polydium$isWritable(GpuBuffer buffer) {
        // A direct buffer of either backend whose usage has the bit with value 2 set.
        return (buffer instanceof VulkanGpuBuffer.Direct || buffer instanceof GlBuffer.Direct)
                && (buffer.usage() & 2) != 0;
    }
}
