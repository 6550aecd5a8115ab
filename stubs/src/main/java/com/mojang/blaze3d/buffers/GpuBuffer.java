/* Stand-in for Minecraft's blaze3d GpuBuffer (Mojang names; plain). */
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;

public class GpuBuffer implements AutoCloseable {
    private boolean closed;

    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0, 0);
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }

    public interface MappedView extends AutoCloseable {
        ByteBuffer data();

        @Override
        void close();
    }
}
