/* Stand-in for Minecraft's DynamicUniformStorage (26.x names, plain): each written uniform gets its own slice. */
package net.minecraft.client.renderer;

import java.nio.ByteBuffer;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;

public class DynamicUniformStorage<T extends DynamicUniformStorage.DynamicUniform> {
    private final int blockSize;

    public DynamicUniformStorage(String label, int blockSize, int initialCapacity) {
        this.blockSize = blockSize;
    }

    /**
     * New buffer per call; Minecraft packs uniforms into a shared, growing buffer.
     */
    public GpuBufferSlice writeUniform(T uniform) {
        GpuBuffer buffer = new GpuBuffer(blockSize);
        uniform.write(buffer.data);
        return buffer.slice();
    }

    public void endFrame() {
    }

    public interface DynamicUniform {
        void write(ByteBuffer buffer);
    }
}
