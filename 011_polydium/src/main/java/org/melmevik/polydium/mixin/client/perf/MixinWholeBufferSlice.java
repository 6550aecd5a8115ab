package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import org.melmevik.polydium.client.perf.WholeBufferSlice;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Vanilla allocates a fresh {@code GpuBufferSlice} on every {@code slice()}
 * call. Buffers implementing {@link WholeBufferSlice} build the whole-buffer
 * slice once and reuse it; other buffers keep vanilla's behaviour.
 */
@Mixin(GpuBuffer.class)
public interface MixinWholeBufferSlice {

    @WrapOperation(method = "slice()Lcom/mojang/renderpearl/api/buffers/GpuBufferSlice;", at = @At(value = "NEW", target = "com/mojang/renderpearl/api/buffers/GpuBufferSlice"))
    private GpuBufferSlice polydium$cachedWholeSlice(GpuBuffer buffer, long offset, long length, Operation<GpuBufferSlice> original) {
        if (!(this instanceof WholeBufferSlice cache)) {
            return original.call(buffer, offset, length);
        }
        GpuBufferSlice slice = cache.polydium$wholeSlice();
        if (slice == null) {
            slice = original.call(buffer, offset, length);
            cache.polydium$wholeSlice(slice);
        }
        return slice;
    }
}
