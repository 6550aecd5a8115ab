/*
 * Uploads multi-draw indirect commands and caches two device feature checks on first use. With
 * persistent mapping, the commands go to transient memory. Otherwise they are copied with
 * glBufferSubData into a reused ring buffer that wraps to its start.
 */
package org.melmevik.polydium.client.perf;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.backend.opengl.GlBuffer;
import com.mojang.renderpearl.backend.opengl.GlStateManager;

import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL43C;
import org.lwjgl.system.MemoryUtil;

public final class SodiumGlIndirect {
    /**
     * Bytes per command: five 4-byte integers, the size of OpenGL's DrawElementsIndirectCommand.
     */
    public static final int COMMAND_SIZE = 20;
    /**
     * 4 << 20 = 4,194,304 bytes, the minimum ring capacity.
     */
    private static final long RING_SIZE = 4L << 20;

    // Cached device features: -1 not queried yet, 1 available, 0 not
    private static int supported = -1;
    private static int persistent = -1;
    private static GpuBuffer ring;
    private static long offset;
    public static boolean batchDrawing;
    public static boolean irisTessellation;

    private SodiumGlIndirect() {
    }

    public static boolean supported() {
        if (supported < 0)
            supported = RenderSystem.getDevice().getDeviceInfo().features().multiDrawIndirect() ? 1 : 0;
        return supported == 1;
    }

    // Uploads indirect draw commands through transient memory when persistent mapping is available, else into a reused ring buffer
    public static GpuBufferSlice upload(long commands, int size) {
        if (persistent < 0)
            persistent = RenderSystem.getDevice().getDeviceInfo().features().persistentMapping() ? 1 : 0;
        if (persistent == 1)
            return RenderSystem.getDevice().createCommandEncoder().transientMemory()
                    .uploadGpu(MemoryUtil.memByteBuffer(commands, size), 4L, 512);
        // An upload larger than the ring closes it and allocates max(4 MiB, size). Example: with
        // offset 4,194,000 and size 400, the write wraps to 0.
        if (ring == null || ring.size() < size) {
            if (ring != null)
                ring.close();
            ring = RenderSystem.getDevice().createBuffer(() -> "Polydium Sodium indirect commands",
                    520, Math.max(RING_SIZE, size));
            offset = 0;
        }
        // Wrap to the start once the commands no longer fit
        if (offset + size > ring.size())
            offset = 0;
        // Binding the ring to GL_DRAW_INDIRECT_BUFFER lets nglBufferSubData copy size bytes from
        // the native address; the cast requires the OpenGL backend.
        GlStateManager._glBindBuffer(GL43C.GL_DRAW_INDIRECT_BUFFER, ((GlBuffer) ring).handle());
        GL15C.nglBufferSubData(GL43C.GL_DRAW_INDIRECT_BUFFER, offset, size, commands);
        var slice = ring.slice(offset, size);
        offset += size;
        return slice;
    }
}
