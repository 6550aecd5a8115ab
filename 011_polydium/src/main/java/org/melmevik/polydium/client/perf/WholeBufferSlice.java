package org.melmevik.polydium.client.perf;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

/** Holds a {@link GpuBufferSlice} covering a whole buffer. */
public interface WholeBufferSlice {
    GpuBufferSlice polydium$wholeSlice();
    void polydium$wholeSlice(GpuBufferSlice slice);
}
