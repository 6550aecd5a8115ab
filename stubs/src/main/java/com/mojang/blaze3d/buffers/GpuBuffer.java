/* Stand-in for Minecraft's GpuBuffer (26.x names, plain). */
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;

public class GpuBuffer implements AutoCloseable {
    /**
     * Contents live in a heap ByteBuffer sized at construction; Minecraft's GpuBuffer is abstract
     * and holds no such array.
     */
    public final ByteBuffer data;

    public GpuBuffer(long size) {
        this.data = ByteBuffer.allocate((int) size);
    }

    private int usage;

    public GpuBuffer(int usage, long size) {
        this(size);
        this.usage = usage;
    }

    public int usage() {
        return usage;
    }

    /* A mapped range of a buffer. */
    public interface MappedView extends AutoCloseable {
        ByteBuffer data();

        @Override
        void close();
    }

    public GpuBufferSlice slice(long offset, long length) {
        return new GpuBufferSlice(this, offset, length);
    }

    private boolean closed;

    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0, data.capacity());
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        closed = true;
    }

    /** For the renderpearl buffer, which extends this one. */
    protected GpuBuffer() {
        this(0);
    }

    public static final int USAGE_VERTEX = 32;

    public static final int USAGE_MAP_READ = 1;
    public static final int USAGE_MAP_WRITE = 2;
    public static final int USAGE_COPY_DST = 8;
    public static final int USAGE_INDEX = 64;
    public static final int USAGE_UNIFORM = 128;

    public long size() {
        return data.capacity();
    }
}
