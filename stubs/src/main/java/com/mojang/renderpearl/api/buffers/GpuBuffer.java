/* Stand-in for Minecraft's renderpearl GpuBuffer (26.x names, plain). */
package com.mojang.renderpearl.api.buffers;

public class GpuBuffer {
    private boolean closed;

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        closed = true;
    }
    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0L, 0L);
    }

    public GpuBufferSlice.MappedView map(boolean read, boolean write) {
        return null;
    }
}
