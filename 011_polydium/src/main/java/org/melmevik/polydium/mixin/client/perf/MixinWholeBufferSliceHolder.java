/*
 * Gives BaseGpuBuffer the WholeBufferSlice storage: a single slice field, null until it is first
 * set, with a getter and a setter.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.backend.common.BaseGpuBuffer;

import org.melmevik.polydium.client.perf.WholeBufferSlice;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(BaseGpuBuffer.class)
public abstract class MixinWholeBufferSliceHolder implements WholeBufferSlice {

    /**
     * Holds the slice that was last stored; nothing here resets it.
     */
    @Unique
    private GpuBufferSlice polydium$wholeSlice;

    @Override
    public GpuBufferSlice polydium$wholeSlice() {
        return this.polydium$wholeSlice;
    }

    @Override
    public void polydium$wholeSlice(GpuBufferSlice slice) {
        this.polydium$wholeSlice = slice;
    }
}
