/*
 * Advances a mappable ring buffer to its next buffer and copies all of src's remaining bytes into
 * it at offset zero. It tries a persistently mapped store first, then a GL sub-data upload, then a
 * temporary map.
 */
package org.melmevik.polydium.client.perf;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.backend.opengl.GlBuffer;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuBuffer;

import java.nio.ByteBuffer;

import net.minecraft.client.renderer.MappableRingBuffer;

/**
 * The uniform ring write: one rotate, then a direct store into persistently mapped data, a
 * sub-data upload where that applies, or a mapped-view fallback.
 */
public final class UniformRing {
    private UniformRing() {}

    public static GpuBuffer write(final MappableRingBuffer buffer, final ByteBuffer src) {
        buffer.rotate();
        final GpuBuffer current = buffer.currentBuffer();
        // Only direct buffers are checked for persistent data; when none is found, dst is null and
        // the write falls through to the next path.
        if (current instanceof VulkanGpuBuffer.Direct || current instanceof GlBuffer.Direct) {
            final ByteBuffer dst = PersistentRingBuffer.persistentData(buffer, current);
            if (dst != null) {
                // This absolute bulk put advances neither buffer's position, so src is left as the
                // caller passed it.
                dst.put(0, src, src.position(), src.remaining());
                return current;
            }
        }
        if (GlSubData.applies(current)) {
            GlSubData.write(current, 0L, src);
            return current;
        }
        try (final GpuBufferSlice.MappedView view = current.map(false, true)) {
            view.data().put(0, src, src.position(), src.remaining());
        }
        return current;
    }
}
