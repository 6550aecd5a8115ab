/*
 * Wraps the construction of GpuBufferSlice inside the no-argument GpuBuffer.slice(). Buffers that
 * implement WholeBufferSlice, which MixinWholeBufferSliceHolder adds to BaseGpuBuffer, keep the
 * first slice built and return that same object on later calls.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import org.melmevik.polydium.client.perf.WholeBufferSlice;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Reuses one slice covering the whole buffer instead of allocating a new one on every
 * {@code slice()} call.
 */
@Mixin(GpuBuffer.class)
public interface MixinWholeBufferSlice {
    @WrapOperation(method = "slice()Lcom/mojang/renderpearl/api/buffers/GpuBufferSlice;", at = @At(value = "NEW", target = "com/mojang/renderpearl/api/buffers/GpuBufferSlice"))
    private GpuBufferSlice polydium$cachedWholeSlice(GpuBuffer buffer, long offset, long length, Operation<GpuBufferSlice> original) {
        // GpuBuffer implementations without the holder fall through to the else branch and get a
        // new slice on every call.
        if (this instanceof WholeBufferSlice cache) {
            GpuBufferSlice slice = cache.polydium$wholeSlice();
            // A null stored slice means none has been built yet. The first call builds one with
            // the original arguments and stores it before returning.
            if (slice == null) cache.polydium$wholeSlice(slice = original.call(buffer, offset, length));
            return slice;
        } else {
            return original.call(buffer, offset, length);
        }
    }
}
