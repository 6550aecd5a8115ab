/*
 * Copies staged vertex data, and sorted quad indices where a draw has a sorting, straight into
 * mapped GPU buffers in place of the original uploadDrawsToBuffers body. This only happens when
 * the vertex buffer, and the index buffer if one is given, is a direct Vulkan or OpenGL buffer
 * with the map-write usage bit. A first pass writes vertices for every non-empty draw. A second
 * pass writes indices and frees each draw's vertex data, and then the original method is
 * cancelled.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.opengl.GlBuffer;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.CompactVectorArray;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.blaze3d.vulkan.VulkanGpuBuffer;

import java.nio.ByteBuffer;
import java.util.List;

import net.minecraft.client.renderer.StagedVertexBuffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/// Writes each staged draw straight into the mapped destination buffers when they are
/// map-writable
@Mixin(StagedVertexBuffer.class)
public abstract class MixinStagedVertexDirectCopy {
    /**
     * Mixin binds this to the target class's private decoder, so the thrown error is not reached
     * once the mixin is applied.
     */
    @Shadow
    private static CompactVectorArray decodeSortingPoints(StagedVertexBuffer.Draw draw) {
        throw new AssertionError();
    }

    @Inject(method = "uploadDrawsToBuffers", at = @At("HEAD"), cancellable = true)
    private void polydium$writeDirectly(
        GpuDevice device, List<StagedVertexBuffer.Draw> draws, GpuBuffer vertexGpuBuffer, GpuBuffer indexGpuBuffer, int vertexBufferSize, int indexBufferSize, CallbackInfo ci
    ) {
        // Falls back to the original upload when either buffer can't be mapped for writing; a null
        // index buffer does not block the direct path.
        if (!polydium$isWritable(vertexGpuBuffer) || indexGpuBuffer != null && !polydium$isWritable(indexGpuBuffer)) {
            return;
        }

        try (GpuBufferSlice.MappedView vertexData = vertexGpuBuffer.slice(0L, vertexBufferSize).map(false, true)) {
            ByteBuffer vertexBuffer = vertexData.data();
            for (StagedVertexBuffer.Draw draw : draws) {
                if (draw.isEmpty()) {
                    continue;
                }

                MixinStagedDrawAccessor accessor = (MixinStagedDrawAccessor) draw;
                // Each draw starts at its own offset, and its slices are appended back to back
                // from there; put also advances each slice's position to its limit.
                vertexBuffer.position(accessor.polydium$vertexOffset());
                for (ByteBufferBuilder.Result slice : accessor.polydium$vertexBufferSlices()) {
                    vertexBuffer.put(slice.byteBuffer());
                }
            }
        }

        // A null resource in try-with-resources is allowed and is simply not closed, so draws
        // still get their vertex data freed when there is no index buffer.
        try (GpuBufferSlice.MappedView indexData = indexGpuBuffer == null ? null : indexGpuBuffer.slice(0L, indexBufferSize).map(false, true)) {
            for (StagedVertexBuffer.Draw draw : draws) {
                if (draw.isEmpty()) {
                    continue;
                }

                MixinStagedDrawAccessor accessor = (MixinStagedDrawAccessor) draw;
                VertexSorting quadSorting = accessor.polydium$quadSorting();
                if (indexData != null && quadSorting != null) {
                    MeshData.SortState sortState = new MeshData.SortState(decodeSortingPoints(draw), accessor.polydium$indexType());
                    ByteBuffer indices = indexData.data();
                    indices.position(accessor.polydium$indexOffset());
                    sortState.writeSortedIndexBuffer(indices, quadSorting);
                }

                // Freed only here, after the vertex pass has finished with every draw and after
                // this draw's indices are written.
                accessor.polydium$freeVertexData();
            }
        }

        ci.cancel();
    }

    @Unique
    private static boolean polydium$isWritable(GpuBuffer buffer) {
        return ((Object) buffer instanceof VulkanGpuBuffer.Direct || (Object) buffer instanceof GlBuffer.Direct) && (buffer.usage() & GpuBuffer.USAGE_MAP_WRITE) != 0;
    }
}
