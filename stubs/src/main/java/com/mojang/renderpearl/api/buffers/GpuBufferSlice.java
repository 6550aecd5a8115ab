/* Stand-in for Minecraft's renderpearl GpuBufferSlice (26.x names, plain); the earlier render API generation's slice is its base. */
package com.mojang.renderpearl.api.buffers;

public class GpuBufferSlice extends com.mojang.blaze3d.buffers.GpuBufferSlice {
    public GpuBufferSlice(GpuBuffer buffer, long offset, long length) {
        super(buffer, offset, length);
    }

    @Override
    public GpuBuffer buffer() {
        return (GpuBuffer) super.buffer();
    }

    public GpuBufferSlice slice(long offset, int length) {
        return new GpuBufferSlice(buffer(), offset() + offset, length);
    }

    /** A mapped range: its slice, its memory, and what closing it does. */
    public static class MappedView implements AutoCloseable {
        private final GpuBufferSlice slice;

        private final java.nio.ByteBuffer data;

        private final Runnable onClose;

        public MappedView(GpuBufferSlice slice, java.nio.ByteBuffer data, Runnable onClose) {
            this.slice = slice;
            this.data = data;
            this.onClose = onClose;
        }

        public java.nio.ByteBuffer data() {
            return data;
        }

        public GpuBufferSlice slice() {
            return slice;
        }

        @Override
        public void close() {
            onClose.run();
        }
    }

    public MappedView map(boolean read, boolean write) {
        throw new UnsupportedOperationException("no GPU buffer memory on the stand-in host");
    }
}
