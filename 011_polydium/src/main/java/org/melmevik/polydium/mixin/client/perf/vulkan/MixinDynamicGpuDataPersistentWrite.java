/*
 * Changes how dynamic GPU data is written. The slice for a write is reused when it matches the
 * previous one. Mapping that slice returns a view into the ring buffer's long-lived mapping when
 * one is available. If the ring cannot supply that mapping, the normal per-write map runs instead.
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

import org.melmevik.polydium.client.perf.PersistentRingBuffer;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Writes dynamic GPU data through the ring buffer's persistent mapping instead of mapping the
 * slice for every write.
 */
@Mixin(DynamicGpuDataStorageMapped.class)
public abstract class MixinDynamicGpuDataPersistentWrite {
    @Shadow private MappableRingBuffer ringBuffer;

    @Unique private static final String POLYDIUM$WRITE_DATA = "writeData(Lnet/minecraft/client/renderer/DynamicGpuDataStorage$DynamicGpuData;)Lcom/mojang/renderpearl/api/buffers/GpuBufferSlice;";

    @Unique private static final Runnable POLYDIUM$KEEP_MAPPED = () -> {};

    /**
     * Last slice handed out by this storage; it is compared by buffer identity and by offset and
     * length.
     */
    @Unique private GpuBufferSlice polydium$lastSlice;

    /** Reuses the previous slice when buffer, offset and length are unchanged. */
    @WrapOperation(
        method = POLYDIUM$WRITE_DATA,
        at = @At(value = "INVOKE", target = "Lcom/mojang/renderpearl/api/buffers/GpuBuffer;slice(JJ)Lcom/mojang/renderpearl/api/buffers/GpuBufferSlice;")
    )
    private GpuBufferSlice polydium$reuseSlice(GpuBuffer buffer, long offset, long length, Operation<GpuBufferSlice> original) {
        GpuBufferSlice last = polydium$lastSlice;
        // Example: two writes at offset 256 with length 64 in the same buffer get the same slice
        // object, while a change in any of the three values creates and stores a new one.
        if (last != null && last.buffer() == buffer && last.offset() == offset && last.length() == length) return last;
        return polydium$lastSlice = original.call(buffer, offset, length);
    }

    @WrapOperation(
        method = POLYDIUM$WRITE_DATA,
        at = @At(value = "INVOKE", target = "Lcom/mojang/renderpearl/api/buffers/GpuBufferSlice;map(ZZ)Lcom/mojang/renderpearl/api/buffers/GpuBufferSlice$MappedView;")
    )
    private GpuBufferSlice.MappedView polydium$writeThroughPersistentView(
        GpuBufferSlice slice, boolean read, boolean write, Operation<GpuBufferSlice.MappedView> original
    ) {
        // Only direct Vulkan or GL buffers that are still open qualify, and the read and write
        // flags are not passed on along this path.
        if (
            (slice.buffer() instanceof VulkanGpuBuffer.Direct || slice.buffer() instanceof GlBuffer.Direct) &&
            !slice.buffer().isClosed()
        ) {
            // Null unless the slice's buffer is the ring's current buffer and can be mapped
            // persistently, which also keeps the buffer size within int range so the int casts
            // below cannot overflow.
            final var data = ((PersistentRingBuffer) ringBuffer).polydium$persistentData(slice.buffer());
            if (data != null) {
                // The buffer stays mapped, so closing this view does nothing.
                final var block = data.slice((int) slice.offset(), (int) slice.length()).order(ByteOrder.nativeOrder());
                // ByteBuffer.slice resets the byte order to big-endian, hence nativeOrder; the
                // view covers bytes offset to offset+length-1 of the mapping, for example 256 to
                // 319.
                return new GpuBufferSlice.MappedView(slice, block, POLYDIUM$KEEP_MAPPED);
            }
        }
        return original.call(slice, read, write);
    }
}
