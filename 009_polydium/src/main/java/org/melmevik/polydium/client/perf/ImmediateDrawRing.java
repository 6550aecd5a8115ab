/*
 * Uploads immediate-mode vertex data into one shared ring buffer, handing out aligned ranges from
 * a cursor that resets every frame. upload writes through a persistent mapping when one exists,
 * otherwise through a temporary map. endFrame advances the ring and, if the frame asked for more
 * than the capacity, closes it so the next upload recreates it larger.
 */
package org.melmevik.polydium.client.perf;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;

import lombok.experimental.UtilityClass;

import net.minecraft.class_11285;

@UtilityClass
public class ImmediateDrawRing {
    private final int USAGE = GpuBuffer.USAGE_MAP_WRITE | GpuBuffer.USAGE_VERTEX | GpuBuffer.USAGE_INDEX;
    private final int MAX_SIZE = 1 << 30;

    private class_11285 ring;
    private GpuBuffer active;
    private int size = 4 << 20;
    private int cursor;
    private long demand;
    private int vertexOffset;

    public void setVertexOffset(int offset) {
        vertexOffset = offset;
    }

    public long vertexOffset() {
        return vertexOffset;
    }

    public boolean holds(GpuBuffer buffer) {
        return buffer != null && buffer == active;
    }

    public int upload(ByteBuffer src, int align) {
        int length = src.remaining();
        demand += length + align;
        // Rounds the cursor up to a multiple of align; with cursor 10 and align 4, the offset is
        // 12. align must be positive.
        int offset = (cursor + align - 1) / align * align;
        // -1 means the data does not fit. The demand is still counted, so endFrame grows the ring
        // for the next frame.
        if (offset + (long) length > size) return -1;
        if (ring == null) {
            ring = new class_11285(() -> "Polydium immediate draw ring", USAGE, size);
        }
        active = ring.method_71119();
        var data = PersistentRingBuffer.persistentData(ring, active);
        if (data != null) {
            data.put(offset, src, src.position(), length);
        } else {
            try (var view = RenderSystem.getDevice().createCommandEncoder().mapBuffer(active.slice(offset, length), false, true)) {
                view.data().put(0, src, src.position(), length);
            }
        }
        cursor = offset + length;
        return offset;
    }

    public GpuBuffer buffer() {
        return active;
    }

    public void endFrame() {
        active = null;
        if (cursor > 0) {
            ring.method_71121();
            cursor = 0;
        }
        // Grow to the next power of two above this frame's demand; the ring is recreated lazily
        if (demand > size && size < MAX_SIZE) {
            // With 5 MiB demanded against 4 MiB, highestOneBit(5 MiB - 1) is 4 MiB, and doubling
            // gives 8 MiB. The size is capped at 1 GiB.
            size = (int) Math.min(MAX_SIZE, Long.highestOneBit(demand - 1) << 1);
            close();
        }
        demand = 0;
    }

    public void close() {
        if (ring != null) {
            ring.close();
            ring = null;
        }
        active = null;
        cursor = 0;
    }
}
