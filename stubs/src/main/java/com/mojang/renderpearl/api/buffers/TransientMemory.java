/* Stand-in for Minecraft's TransientMemory (26.x names, plain). */
package com.mojang.renderpearl.api.buffers;

/**
 * Each call slices a fresh empty buffer; uploadGpu copies no data.
 */
public class TransientMemory {
    public GpuBufferSlice allocateGpu(long size, int alignment, int usage) {
        return new GpuBuffer().slice(0, (int) size);
    }

    public GpuBufferSlice.MappedView allocateStaging(long size, int alignment, int usage) {
        java.nio.ByteBuffer data = java.nio.ByteBuffer.allocateDirect((int) size);
        GpuBufferSlice slice = new GpuBuffer().slice(0, (int) size);
        return new GpuBufferSlice.MappedView(slice, data, () -> {
        });
    }

    public GpuBufferSlice uploadGpu(java.nio.ByteBuffer data, int alignment, int usage) {
        return new GpuBuffer().slice(0, data.remaining());
    }
}
