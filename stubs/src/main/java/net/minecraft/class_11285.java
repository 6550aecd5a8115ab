/* Stand-in for Minecraft's MappableRingBuffer (1.21.x intermediary names, plain). */
package net.minecraft;

import com.mojang.blaze3d.buffers.GpuBuffer;
import java.util.function.Supplier;

public class class_11285 {
    /**
     * A single buffer; Minecraft's ring keeps several and cycles them.
     */
    private final GpuBuffer buffer;

    public class_11285(Supplier<String> label, int usage, int size) {
        this.buffer = new GpuBuffer(usage, size);
    }

    public GpuBuffer method_71119() {
        return buffer;
    }

    public void method_71121() {
    }

    public void close() {
    }
}
