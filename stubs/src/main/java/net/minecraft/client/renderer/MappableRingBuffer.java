/* Stand-in for Minecraft's MappableRingBuffer (26.x names, plain); the 1.21.x line's class_11285 is its base. */
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.buffers.GpuBuffer;

import java.util.function.Supplier;

import net.minecraft.class_11285;

public class MappableRingBuffer extends class_11285 {
    private final GpuBuffer buffer = new GpuBuffer();

    public MappableRingBuffer(Supplier<String> label, int usage, int size) {
        super(label, usage, size);
    }

    public void rotate() {
    }

    public GpuBuffer currentBuffer() {
        return buffer;
    }
}
