/*
 * Adds the WholeBufferSlice interface to BaseGpuBuffer, giving each buffer one field for its
 * cached whole-buffer slice. MixinWholeBufferSlice reads and writes that field.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.backend.common.BaseGpuBuffer;

import org.melmevik.polydium.client.perf.WholeBufferSlice;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Backing storage for {@link WholeBufferSlice} on every BaseGpuBuffer.
 */
@Mixin(BaseGpuBuffer.class)
public abstract class MixinWholeBufferSliceHolder implements WholeBufferSlice {
    /**
     * Starts null, which the slice wrapper treats as not yet built; nothing in this class clears
     * it again.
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
