/*
 * Copies bytes into the buffer handed out by a class_11285 ring through a write-only mapping and
 * returns it for binding.
 */
package org.melmevik.polydium.client.perf;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;

import net.minecraft.class_11285;

/** Shared backend for per-frame uniform writes done with mapBuffer instead of the uniform upload path. */
public final class UniformRing {
    private UniformRing() {
    }

    public static GpuBuffer write(class_11285 ring, ByteBuffer src) {
        ring.method_71121();

        GpuBuffer buffer = ring.method_71119();

        try (GpuBuffer.MappedView view = RenderSystem.getDevice().createCommandEncoder().mapBuffer(buffer, false, true)) {
            // The absolute bulk put copies src's remaining bytes to offset 0 without moving src's
            // position; closing the view unmaps before return.
            view.data().put(0, src, src.position(), src.remaining());
        }

        return buffer;
    }
}
