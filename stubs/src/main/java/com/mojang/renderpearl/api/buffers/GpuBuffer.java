/* Stand-in for Minecraft's renderpearl GpuBuffer (plain). */
package com.mojang.renderpearl.api.buffers;

public class GpuBuffer implements AutoCloseable {
    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0L, 0L);
    }

    public GpuBufferSlice.MappedView map(boolean read, boolean write) {
        return null;
    }

    @Override
    public void close() {
    }
}
