/* Stand-in for Minecraft's MappableRingBuffer (26.x names, plain). */
package net.minecraft.client.renderer;

import java.util.function.Supplier;

import com.mojang.renderpearl.api.buffers.GpuBuffer;

public class MappableRingBuffer implements AutoCloseable {
    private final GpuBuffer buffer = new GpuBuffer();

    public MappableRingBuffer(Supplier<String> label, int usage, int size) {
    }

    public void rotate() {
    }

    public GpuBuffer currentBuffer() {
        return buffer;
    }

    @Override
    public void close() {
    }
}
