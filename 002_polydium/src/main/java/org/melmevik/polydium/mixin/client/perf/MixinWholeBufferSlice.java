/*
 * Memoises the object built inside GpuBuffer.slice(). The first call constructs it through the
 * original constructor and keeps it in a per-buffer field, and every later call returns that same
 * instance. Callers therefore share one slice object per buffer.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Caches the descriptor returned by {@link GpuBuffer#slice()} - the buffer's whole range - so each
 * buffer creates it only once instead of on every call.
 */
@Mixin(GpuBuffer.class)
public abstract class MixinWholeBufferSlice {
    /**
     * Null until the first slice() call; nothing here ever clears it.
     */
    @Unique private GpuBufferSlice polydium$wholeSlice;

    @WrapOperation(method = "slice()Lcom/mojang/blaze3d/buffers/GpuBufferSlice;",
            at = @At(value = "NEW", target = "Lcom/mojang/blaze3d/buffers/GpuBufferSlice;"))
    private GpuBufferSlice polydium$cachedWholeSlice(GpuBuffer buffer, int offset, int length,
                                                     Operation<GpuBufferSlice> original) {
        GpuBufferSlice slice = this.polydium$wholeSlice;
        // The offset and length of the first construction are the ones kept; later calls ignore
        // the arguments they would have passed.
        if (slice == null) {
            this.polydium$wholeSlice = slice = original.call(buffer, offset, length);
        }
        return slice;
    }
}
