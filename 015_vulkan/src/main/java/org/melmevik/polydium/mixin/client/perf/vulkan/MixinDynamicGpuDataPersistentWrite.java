/*
 * Intercepts writeData on the mapped dynamic storage at two calls: the slice call on the ring
 * buffer and the map call on that slice. The slice hook returns the previous slice object when
 * buffer identity, offset and length all match, and otherwise makes and remembers a new one. The
 * map hook handles direct buffers that are open and have persistent data from the ring buffer by
 * building the mapped view over that data instead of mapping. Any other case falls through to the
 * original map.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.backend.opengl.GlBuffer;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuBuffer;

import net.minecraft.client.renderer.DynamicGpuDataStorageMapped;
import net.minecraft.client.renderer.MappableRingBuffer;

import org.melmevik.polydium.client.perf.PersistentRingBuffer;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * The per-draw upload path creates a GpuBufferSlice on the ring buffer and then maps it. The last slice is reused while
 * buffer, offset and length stay the same, and on direct (persistently mapped) buffers the map is answered from the
 * persistent mapping instead of mapping the slice again.
 */
@Mixin(DynamicGpuDataStorageMapped.class)
public abstract class MixinDynamicGpuDataPersistentWrite {
    @Unique
    private static final String POLYDIUM$WRITE_DATA = "writeData(Lnet/minecraft/client/renderer/DynamicGpuDataStorage$DynamicGpuData;)Lcom/mojang/renderpearl/api/buffers/GpuBufferSlice;";
    /**
     * Close action for views built over the persistent mapping; because it does nothing, closing
     * the view leaves the buffer mapped.
     */
    @Unique
    private static final Runnable POLYDIUM$KEEP_MAPPED = () -> {
    };

    @Shadow
    private MappableRingBuffer ringBuffer;

    /**
     * Slice returned by the most recent writeData; null until the first call.
     */
    @Unique
    private GpuBufferSlice polydium$lastSlice;

    @Redirect(method = POLYDIUM$WRITE_DATA, at = @At(value = "INVOKE", target = "Lcom/mojang/renderpearl/api/buffers/GpuBuffer;slice(JJ)Lcom/mojang/renderpearl/api/buffers/GpuBufferSlice;"))
    private GpuBufferSlice polydium$reuseSlice(GpuBuffer buffer, long offset, long length) {
        GpuBufferSlice last = this.polydium$lastSlice;
        // The buffer is compared by identity, so a different buffer at the same offset and length
        // still gets a fresh slice.
        if (last == null || last.buffer() != buffer || last.offset() != offset || last.length() != length) {
            last = buffer.slice(offset, length);
            this.polydium$lastSlice = last;
        }
        return last;
    }

    @WrapOperation(method = POLYDIUM$WRITE_DATA, at = @At(value = "INVOKE", target = "Lcom/mojang/renderpearl/api/buffers/GpuBufferSlice;map(ZZ)Lcom/mojang/renderpearl/api/buffers/GpuBufferSlice$MappedView;"))
    private GpuBufferSlice.MappedView polydium$writeThroughPersistentView(GpuBufferSlice slice, boolean read, boolean write, Operation<GpuBufferSlice.MappedView> original) {
        if (slice.buffer() instanceof VulkanGpuBuffer.Direct || slice.buffer() instanceof GlBuffer.Direct) {
            if (!slice.buffer().isClosed()) {
                java.nio.ByteBuffer data = ((PersistentRingBuffer) this.ringBuffer).polydium$persistentData(slice.buffer());
                if (data != null) {
                    // ByteBuffer.slice starts big-endian, so native order is set here; offset and
                    // length are narrowed to int, e.g. offset 4096 and length 256 cover bytes 4096
                    // to 4351 of the mapping.
                    java.nio.ByteBuffer block = data.slice((int) slice.offset(), (int) slice.length()).order(java.nio.ByteOrder.nativeOrder());
                    return new GpuBufferSlice.MappedView(slice, block, POLYDIUM$KEEP_MAPPED);
                }
            }
        }
        return original.call(slice, read, write);
    }
}
