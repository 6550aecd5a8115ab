/* Stand-in for Minecraft's GpuBuffer (26.x names, plain). */
package com.mojang.renderpearl.api.buffers;

public abstract class GpuBuffer implements AutoCloseable {
    private boolean closed;

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
