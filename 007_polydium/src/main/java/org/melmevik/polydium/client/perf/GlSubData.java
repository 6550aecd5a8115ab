/*
 * Uploads bytes into GL buffers through the direct-state-access sub-data call instead of mapping
 * the buffer. Callers check applies() first, then call write().
 */
package org.melmevik.polydium.client.perf;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.backend.opengl.GlBuffer;

import java.nio.ByteBuffer;

import org.melmevik.polydium.mixin.client.perf.GlBufferAccessor;
import org.melmevik.polydium.mixin.client.perf.GlBufferDirectAccessor;

/**
 * Writes into open, direct GL buffers that cannot be persistently mapped,
 * through a buffer sub-data upload.
 */
public final class GlSubData {
    private GlSubData() {
    }

    public static boolean applies(GpuBuffer buffer) {
        // All three must hold: a direct GL buffer, still open, and unable to be persistently
        // mapped.
        return buffer instanceof GlBuffer.Direct
            && !buffer.isClosed()
            && !((GlBufferAccessor) buffer).polydium$canPersistentMap();
    }

    /**
     * Assumes applies() returned true. Any other buffer type fails the cast. The buffer's own
     * usage value is passed along with the handle.
     */
    public static void write(GpuBuffer buffer, long offset, ByteBuffer src) {
        GlBuffer gl = (GlBuffer) buffer;
        ((GlBufferDirectAccessor) gl).polydium$dsa().bufferSubData(gl.handle(), offset, src, gl.usage());
    }
}
