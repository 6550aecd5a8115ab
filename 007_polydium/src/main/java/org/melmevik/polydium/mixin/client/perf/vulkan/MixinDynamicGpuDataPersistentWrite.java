/*
 * Changes how dynamic GPU data is written into the ring buffer's slices. The map call is
 * intercepted in all four writeData variants. Direct buffers with a persistent mapping get a view
 * straight into that memory, with a close action that does nothing. Direct buffers without one,
 * where GlSubData applies, get a reusable off-heap staging block instead. Closing that view
 * uploads the block. The single-item writeData also reuses the last slice object when buffer,
 * offset and length match. close frees the staging memory.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.backend.opengl.GlBuffer;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.client.renderer.DynamicGpuDataStorageMapped;
import net.minecraft.client.renderer.MappableRingBuffer;

import org.lwjgl.system.MemoryUtil;
import org.melmevik.polydium.client.perf.GlSubData;
import org.melmevik.polydium.client.perf.PersistentRingBuffer;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(DynamicGpuDataStorageMapped.class)
public abstract class MixinDynamicGpuDataPersistentWrite {
    /**
     * Full descriptors are needed here because two writeData overloads exist, one taking a single
     * item and one taking an array.
     */
    @Unique
    private static final String POLYDIUM$WRITE_DATA =
        "writeData(Lnet/minecraft/client/renderer/DynamicGpuDataStorage$DynamicGpuData;)Lcom/mojang/renderpearl/api/buffers/GpuBufferSlice;";
    @Unique
    private static final String POLYDIUM$WRITE_DATA_ARRAY =
        "writeData([Lnet/minecraft/client/renderer/DynamicGpuDataStorage$DynamicGpuData;)[Lcom/mojang/renderpearl/api/buffers/GpuBufferSlice;";
    @Unique
    private static final String POLYDIUM$WRITE_DATA_BATCHED = "writeDataBatched";
    @Unique
    private static final String POLYDIUM$WRITE_DATA_BATCHED_MULTIPLE = "writeDataBatchedMultiple";
    // Persistently mapped memory needs no unmap step.
    @Unique
    private static final Runnable POLYDIUM$KEEP_MAPPED = () -> {};

    /**
     * The ring buffer is passed to PersistentRingBuffer so it can look up the persistent mapping
     * of the slice's buffer.
     */
    @Shadow
    private MappableRingBuffer ringBuffer;
    /**
     * The staging buffer grows on demand and is owned by this storage until close frees it.
     */
    @Unique
    private ByteBuffer polydium$staging;
    /**
     * Together with polydium$stagedBlock, this holds only the most recent staged view. Opening a
     * second staged view before the first is closed redirects the first view's upload to the
     * second slice and block.
     */
    @Unique
    private GpuBufferSlice polydium$stagedSlice;
    @Unique
    private ByteBuffer polydium$stagedBlock;
    /**
     * clear() resets the block's position to 0 and its limit to its capacity, which equals the
     * slice length. That way the whole block is uploaded at the slice offset, whatever position
     * the writer left it at.
     */
    @Unique
    private final Runnable polydium$uploadStaged = () -> GlSubData.write(
        polydium$stagedSlice.buffer(), polydium$stagedSlice.offset(), polydium$stagedBlock.clear());
    /**
     * Only the single-item writeData updates this, and it only ever holds one slice.
     */
    @Unique
    private GpuBufferSlice polydium$lastSlice;

    @WrapOperation(
        method = POLYDIUM$WRITE_DATA,
        at = @At(value = "INVOKE", target = "Lcom/mojang/renderpearl/api/buffers/GpuBuffer;slice(JJ)Lcom/mojang/renderpearl/api/buffers/GpuBufferSlice;"))
    private GpuBufferSlice polydium$reuseSlice(GpuBuffer buffer, long offset, long length, Operation<GpuBufferSlice> original) {
        GpuBufferSlice last = polydium$lastSlice;
        // The buffer is compared by identity and offset and length by value. Any difference
        // creates and remembers a new slice.
        if (last != null && last.buffer() == buffer && last.offset() == offset && last.length() == length) return last;
        return polydium$lastSlice = original.call(buffer, offset, length);
    }

    @WrapOperation(
        method = {POLYDIUM$WRITE_DATA, POLYDIUM$WRITE_DATA_ARRAY, POLYDIUM$WRITE_DATA_BATCHED, POLYDIUM$WRITE_DATA_BATCHED_MULTIPLE},
        at = @At(value = "INVOKE", target = "Lcom/mojang/renderpearl/api/buffers/GpuBufferSlice;map(ZZ)Lcom/mojang/renderpearl/api/buffers/GpuBufferSlice$MappedView;"))
    private GpuBufferSlice.MappedView polydium$writeThroughPersistentView(
        GpuBufferSlice slice,
        boolean read,
        boolean write,
        Operation<GpuBufferSlice.MappedView> original
    ) {
        // Closed buffers and non-Direct buffers always fall through to the original map call.
        if ((slice.buffer() instanceof VulkanGpuBuffer.Direct || slice.buffer() instanceof GlBuffer.Direct) && !slice.buffer().isClosed()) {
            // A null result means the buffer has no persistent mapping in this ring buffer.
            ByteBuffer data = PersistentRingBuffer.persistentData(ringBuffer, slice.buffer());
            if (data != null) {
                // Offset and length are narrowed to int. The native byte order matches what the
                // original mapped view provides to writers.
                ByteBuffer block = data
                    .slice((int) slice.offset(), (int) slice.length())
                    .order(ByteOrder.nativeOrder());
                return new GpuBufferSlice.MappedView(slice, block, POLYDIUM$KEEP_MAPPED);
            }
            // When a Direct buffer has no persistent data and GlSubData does not apply either, the
            // original mapping is used.
            if (GlSubData.applies(slice.buffer())) return polydium$stagedView(slice);
        }

        return original.call(slice, read, write);
    }

    // Hands out a reusable off-heap staging block that is uploaded when the view is closed.
    @Unique
    private GpuBufferSlice.MappedView polydium$stagedView(GpuBufferSlice slice) {
        // Growth example: a first slice of 100 bytes allocates 256, and slices of up to 256 bytes
        // reuse it. A 300-byte slice frees the old block and allocates exactly 300.
        int length = (int) slice.length();
        ByteBuffer staging = polydium$staging;
        if (staging == null || staging.capacity() < length) {
            if (staging != null) MemoryUtil.memFree(staging);
            polydium$staging = staging = MemoryUtil.memAlloc(Math.max(length, 256));
        }
        polydium$stagedSlice = slice;
        // The view gets a zero-based slice of the staging memory, so its contents always start at
        // offset 0 whatever the target offset is.
        ByteBuffer block = staging.slice(0, length).order(ByteOrder.nativeOrder());
        polydium$stagedBlock = block;
        return new GpuBufferSlice.MappedView(slice, block, polydium$uploadStaged);
    }

    /**
     * This runs before the original close body, and setting the field to null prevents a second
     * free if close runs again.
     */
    @Inject(method = "close", at = @At("HEAD"))
    private void polydium$freeStaging(CallbackInfo ci) {
        if (polydium$staging != null) {
            MemoryUtil.memFree(polydium$staging);
            polydium$staging = null;
        }
    }
}
