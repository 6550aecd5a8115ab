/* Stand-in for Minecraft's GpuBufferSlice (26.x names, plain); renderpearl's slice extends it. */
package com.mojang.blaze3d.buffers;

public class GpuBufferSlice {
    private final GpuBuffer buffer;

    private final long offset;

    private final long length;

    public GpuBufferSlice(GpuBuffer buffer, long offset, long length) {
        this.buffer = buffer;
        this.offset = offset;
        this.length = length;
    }

    public GpuBuffer buffer() {
        return buffer;
    }

    public long offset() {
        return offset;
    }

    public long length() {
        return length;
    }
}
