/* Stand-in for Minecraft's renderpearl GpuBufferSlice (plain). */
package com.mojang.renderpearl.api.buffers;

import java.nio.ByteBuffer;

public record GpuBufferSlice(GpuBuffer buffer, long offset, long length) {
    public static class MappedView implements AutoCloseable {
        private final ByteBuffer data;

        public MappedView(ByteBuffer data) {
            this.data = data;
        }

        public ByteBuffer data() {
            return data;
        }

        @Override
        public void close() {
        }
    }
}
