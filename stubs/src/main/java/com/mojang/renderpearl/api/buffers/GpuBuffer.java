/* Stand-in for Minecraft's renderpearl GpuBuffer (plain). */
package com.mojang.renderpearl.api.buffers;

public class GpuBuffer implements AutoCloseable {
    private boolean closed;

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
