/* Stand-in for Minecraft's class_11280 (intermediary name, 1.21.x line; plain): each written uniform block gets its own slice. */
package net.minecraft;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;

import java.nio.ByteBuffer;

public class class_11280<T extends class_11280.class_11281> {
    private final int blockSize;

    public class_11280(String label, int blockSize, int initialCapacity) {
        this.blockSize = blockSize;
    }

    public GpuBufferSlice method_71102(T block) {
        GpuBuffer buffer = new GpuBuffer(blockSize);
        block.method_71104(buffer.data);
        return buffer.slice();
    }

    public void method_71100() {
    }

    public interface class_11281 {
        void method_71104(ByteBuffer buffer);
    }
}
