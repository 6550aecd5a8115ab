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
}
