/* Stand-in for Minecraft's renderpearl GpuBuffer (plain). */
package com.mojang.renderpearl.api.buffers;

/**
 * Size is never set, so it stays 0; close only sets a flag.
 */
public class GpuBuffer extends com.mojang.blaze3d.buffers.GpuBuffer implements AutoCloseable {
    private boolean closed;

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }

    private long size;

    public long size() {
        return size;
    }

    public GpuBufferSlice slice(long offset, int length) {
        return new GpuBufferSlice(this, offset, length);
    }

    @Override
    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0, size);
    }

    public GpuBufferSlice.MappedView map(boolean read, boolean write) {
        return slice().map(read, write);
    }
}
