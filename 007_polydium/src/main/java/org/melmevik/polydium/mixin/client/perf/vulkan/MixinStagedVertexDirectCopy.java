/*
 * Replaces the staged vertex upload with direct writes into GPU-visible memory. The wrapper picks
 * one of four paths: the original code for buffers that are not directly writable, queued
 * background copies for Vulkan direct buffers during level prepare, GlSubData writes through a
 * staging buffer for small GL uploads, or a synchronous map-and-write. The queued path keeps the
 * vertex view mapped and the draws' vertex data alive until polydium$finishVertexCopy runs. That
 * happens before a builder is reused, on close, or through VertexCopy tracking.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.CompactVectorArray;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.backend.opengl.GlBuffer;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuBuffer;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.StagedVertexBuffer;

import org.jspecify.annotations.Nullable;
import org.lwjgl.system.MemoryUtil;
import org.melmevik.polydium.client.PolydiumToggles;
import org.melmevik.polydium.client.perf.GlSubData;
import org.melmevik.polydium.client.perf.VertexCopy;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(StagedVertexBuffer.class)
public abstract class MixinStagedVertexDirectCopy implements VertexCopy.Owner {
    /**
     * Each StagedVertexBuffer has one VertexCopy, so only one queued batch can be outstanding at a
     * time.
     */
    @Unique private final VertexCopy polydium$vertexCopy = new VertexCopy();
    /**
     * These draws have vertex data that queued copies still read, and they are freed only in
     * polydium$finishVertexCopy.
     */
    @Unique private final List<StagedVertexBuffer.Draw> polydium$copiedDraws = new ArrayList<>();

    @Shadow
    private static CompactVectorArray decodeSortingPoints(StagedVertexBuffer.Draw draw) {
        throw new AssertionError();
    }

    @WrapMethod(method = "uploadDrawsToBuffers")
    private void polydium$writeDirectly(
        GpuDevice device,
        List<StagedVertexBuffer.Draw> draws,
        GpuBuffer vertexGpuBuffer,
        GpuBuffer indexGpuBuffer,
        int vertexBufferSize,
        int indexBufferSize,
        Operation<Void> original
    ) {
        // The vertex buffer must be writable. The index buffer may be null, but if present it must
        // be writable too.
        if (!polydium$isWritable(vertexGpuBuffer) || (indexGpuBuffer != null && !polydium$isWritable(indexGpuBuffer))) {
            original.call(device, draws, vertexGpuBuffer, indexGpuBuffer, vertexBufferSize, indexBufferSize);
            return;
        }
        // Only vertices are deferred here, and sorted indices are still written synchronously
        // inside polydium$queueCopies.
        if (PolydiumToggles.backgroundVertexCopy && VertexCopy.isLevelPrepare() && vertexGpuBuffer instanceof VulkanGpuBuffer.Direct) {
            polydium$queueCopies(draws, vertexGpuBuffer, indexGpuBuffer, vertexBufferSize, indexBufferSize);
            return;
        }
        // Both sizes must fit the staging buffer. For example, vertex 12000 and index 3000 bytes
        // gives a max of 12000, which is at most 16384, so the sub-data path is taken. A
        // 20000-byte vertex upload falls through to mapping.
        if (Math.max(vertexBufferSize, indexBufferSize) <= POLYDIUM$SUBDATA_MAX_BYTES && GlSubData.applies(vertexGpuBuffer) && (indexGpuBuffer == null || GlSubData.applies(indexGpuBuffer))) {
            polydium$uploadWithSubData(draws, vertexGpuBuffer, indexGpuBuffer, vertexBufferSize, indexBufferSize);
            return;
        }
        // This view is closed before the index buffer is mapped.
        try (GpuBufferSlice.MappedView view = vertexGpuBuffer.slice(0L, vertexBufferSize).map(false, true)) {
            polydium$writeVertices(draws, view.data());
        }
        // Try-with-resources accepts a null resource. With a null buffer, polydium$writeIndices
        // still frees every draw's vertex data.
        try (GpuBufferSlice.MappedView view = indexGpuBuffer == null ? null : indexGpuBuffer.slice(0L, indexBufferSize).map(false, true)) {
            polydium$writeIndices(draws, view == null ? null : view.data());
        }
    }

    @Unique private static final int POLYDIUM$SUBDATA_MAX_BYTES = 16384;
    /**
     * The staging buffer is allocated once with memAlloc, reused for every upload, and freed in
     * close.
     */
    @Unique private ByteBuffer polydium$subDataStaging;
    @Unique
    private void polydium$uploadWithSubData(List<StagedVertexBuffer.Draw> draws, GpuBuffer vertexGpuBuffer, GpuBuffer indexGpuBuffer, int vertexBufferSize, int indexBufferSize) {
        ByteBuffer staging = this.polydium$subDataStaging;
        if (staging == null) staging = this.polydium$subDataStaging = MemoryUtil.memAlloc(POLYDIUM$SUBDATA_MAX_BYTES);

        // The limit caps writes at the upload size, so an oversized draw throws
        // BufferOverflowException instead of spilling further. Resetting the position to 0 hands
        // GlSubData the range starting at offset 0.
        staging.clear().limit(vertexBufferSize);
        polydium$writeVertices(draws, staging);
        GlSubData.write(vertexGpuBuffer, 0L, staging.position(0));

        if (indexGpuBuffer == null) {
            // Even with no index buffer, this call is still needed to free each draw's vertex
            // data.
            polydium$writeIndices(draws, null);
            return;
        }

        // The same staging memory is reused for indices, limited to indexBufferSize.
        staging.clear().limit(indexBufferSize);
        polydium$writeIndices(draws, staging);
        GlSubData.write(indexGpuBuffer, 0L, staging.position(0));
    }

    @Unique
    private static void polydium$writeVertices(List<StagedVertexBuffer.Draw> draws, ByteBuffer buffer) {
        for (StagedVertexBuffer.Draw draw : draws) {
            if (draw.isEmpty()) continue;
            MixinStagedDrawAccessor accessor = (MixinStagedDrawAccessor) draw;
            buffer.position(accessor.polydium$vertexOffset());
            for (ByteBufferBuilder.Result slice : accessor.polydium$vertexBufferSlices()) buffer.put(slice.byteBuffer());
        }
    }

    @Unique
    private static void polydium$writeIndices(List<StagedVertexBuffer.Draw> draws, @Nullable ByteBuffer buffer) {
        for (StagedVertexBuffer.Draw draw : draws) {
            if (draw.isEmpty()) continue;
            MixinStagedDrawAccessor accessor = (MixinStagedDrawAccessor) draw;
            @Nullable VertexSorting sorting = accessor.polydium$quadSorting();
            // Sorted indices are written only when there is a buffer and the draw has a quad
            // sorting.
            if (buffer != null && sorting != null) {
                MeshData.SortState sortState = new MeshData.SortState(decodeSortingPoints(draw), accessor.polydium$indexType());
                buffer.position(accessor.polydium$indexOffset());
                sortState.writeSortedIndexBuffer(buffer, sorting);
            }
            // This runs for every non-empty draw whether or not indices were written, and it is
            // where the synchronous paths free vertex data.
            accessor.polydium$freeVertexData();
        }
    }

    /**
     * The field is non-null exactly while a queued batch is outstanding.
     */
    @Unique private GpuBufferSlice.@Nullable MappedView polydium$vertexView;
    @Unique
    private void polydium$queueCopies(List<StagedVertexBuffer.Draw> draws, GpuBuffer vertexGpuBuffer, @Nullable GpuBuffer indexGpuBuffer, int vertexBufferSize, int indexBufferSize) {
        // A second batch before the first finishes would overwrite the shared VertexCopy and view.
        if (this.polydium$vertexView != null) throw new IllegalStateException("The previous vertex upload has not finished");
        // The owner is registered before mapping, and polydium$finishVertexCopy unregisters it.
        VertexCopy.track(this);
        this.polydium$vertexView = vertexGpuBuffer.slice(0L, vertexBufferSize).map(false, true);
        try {
        ByteBuffer vertices = this.polydium$vertexView.data();
        // begin and seal bracket all the add calls for this batch.
        this.polydium$vertexCopy.begin();
        for (StagedVertexBuffer.Draw draw : draws) {
            if (draw.isEmpty()) continue;
            MixinStagedDrawAccessor accessor = (MixinStagedDrawAccessor) draw;
            // The draw is recorded before its copies are queued, so it is still freed if queuing
            // fails partway.
            this.polydium$copiedDraws.add(draw);
            vertices.position(accessor.polydium$vertexOffset());
            for (ByteBufferBuilder.Result slice : accessor.polydium$vertexBufferSlices()) this.polydium$queueCopy(slice, vertices);
        }
        this.polydium$vertexCopy.seal();
        // With no index buffer the batch stays pending, and the draws are freed later by
        // polydium$finishVertexCopy.
        if (indexGpuBuffer == null) return;
        try (GpuBufferSlice.MappedView view = indexGpuBuffer.slice(0L, indexBufferSize).map(false, true)) {
            ByteBuffer buffer = view.data();
            for (StagedVertexBuffer.Draw draw : draws) {
                MixinStagedDrawAccessor accessor = (MixinStagedDrawAccessor) draw;
                // Unlike polydium$writeIndices, nothing is freed here, because the vertex copies
                // may still be running.
                if (draw.isEmpty() || accessor.polydium$quadSorting() == null) continue;
                MeshData.SortState sortState = new MeshData.SortState(decodeSortingPoints(draw), accessor.polydium$indexType());
                buffer.position(accessor.polydium$indexOffset());
                sortState.writeSortedIndexBuffer(buffer, accessor.polydium$quadSorting());
            }
        }
        } catch (Throwable t) {
            try {
                // Finishing the partial batch clears the view, so the next upload does not hit the
                // not-finished check. A cleanup failure is attached as suppressed.
                this.polydium$finishVertexCopy();
            } catch (Throwable e) {
                t.addSuppressed(e);
            }
            throw t;
        }
    }

    @Unique
    private void polydium$queueCopy(ByteBufferBuilder.Result slice, ByteBuffer buffer) {
        int size = slice.size();
        int start = buffer.position();
        // The check runs before anything is queued. For example, 100 bytes remaining with a
        // 120-byte slice throws, and no copy is recorded.
        if (size > buffer.remaining()) throw new BufferOverflowException();
        // memAddress includes each buffer's position, so the destination is the draw's offset plus
        // the bytes already queued for it.
        this.polydium$vertexCopy.add(MemoryUtil.memAddress(slice.byteBuffer()), MemoryUtil.memAddress(buffer), size);
        // The position is advanced by hand because no bytes are put into the buffer yet.
        buffer.position(start + size);
    }

    @ModifyVariable(method = "getVertexBuilder", at = @At("HEAD"), argsOnly = true)
    private StagedVertexBuffer.Draw polydium$finishBeforeReuse(StagedVertexBuffer.Draw draw) {
        // Any queued batch completes and its draws are freed before a builder is handed out again.
        this.polydium$finishVertexCopy();
        return draw;
    }

    @Inject(method = "close", at = @At("HEAD"))
    private void polydium$finishBeforeClose(CallbackInfo ci) {
        // Pending copies finish before the staging memory is released.
        this.polydium$finishVertexCopy();
        if (this.polydium$subDataStaging != null) {
            MemoryUtil.memFree(this.polydium$subDataStaging);
            this.polydium$subDataStaging = null;
        }
    }

    @Override
    public void polydium$finishVertexCopy() {
        // When nothing is queued this does nothing, so every caller may invoke it unconditionally.
        if (this.polydium$vertexView == null) return;
        try {
            this.polydium$vertexCopy.finish();
        } finally {
            // The nested finally blocks make sure that even if finish or close throws, the view is
            // cleared and untracked and every recorded draw is freed.
            GpuBufferSlice.MappedView view = this.polydium$vertexView;
            this.polydium$vertexView = null;
            VertexCopy.untrack(this);
            try {
                view.close();
            } finally {
                for (StagedVertexBuffer.Draw draw : this.polydium$copiedDraws) ((MixinStagedDrawAccessor) draw).polydium$freeVertexData();
                this.polydium$copiedDraws.clear();
            }
        }
    }

    @Unique
    private static boolean polydium$isWritable(GpuBuffer buffer) {
        // For example, a direct buffer with usage 42 passes, while one with usage 40 lacks bit 2
        // and fails.
        return (buffer instanceof VulkanGpuBuffer.Direct || buffer instanceof GlBuffer.Direct) && (buffer.usage() & GpuBuffer.USAGE_MAP_WRITE) != 0;
    }
}
