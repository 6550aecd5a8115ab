/*
 * Adapts Sodium's buffer command interface to the Blaze3D GPU device by hanging a GpuBuffer on
 * each Sodium buffer object, read and replaced through the VkBacked cast. allocateStorage drops
 * any old GpuBuffer and creates a new one. Uploads, copies and unmaps each go through a freshly
 * created command encoder. A mapping is host memory from memAlloc that is written to the GPU and
 * freed only in unmap, so every mapBuffer needs a matching unmap. Calls built on vertex arrays,
 * tessellations, fences or immutable buffers throw instead.
 */
package org.melmevik.polydium.vulkan.sodium;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;

import net.caffeinemc.mods.sodium.client.gl.array.GlVertexArray;
import net.caffeinemc.mods.sodium.client.gl.buffer.GlBuffer;
import net.caffeinemc.mods.sodium.client.gl.buffer.GlBufferMapFlags;
import net.caffeinemc.mods.sodium.client.gl.buffer.GlBufferMapping;
import net.caffeinemc.mods.sodium.client.gl.buffer.GlBufferStorageFlags;
import net.caffeinemc.mods.sodium.client.gl.buffer.GlBufferTarget;
import net.caffeinemc.mods.sodium.client.gl.buffer.GlBufferUsage;
import net.caffeinemc.mods.sodium.client.gl.buffer.GlImmutableBuffer;
import net.caffeinemc.mods.sodium.client.gl.buffer.GlMutableBuffer;
import net.caffeinemc.mods.sodium.client.gl.device.CommandList;
import net.caffeinemc.mods.sodium.client.gl.device.DrawCommandList;
import net.caffeinemc.mods.sodium.client.gl.sync.GlFence;
import net.caffeinemc.mods.sodium.client.gl.tessellation.GlPrimitiveType;
import net.caffeinemc.mods.sodium.client.gl.tessellation.GlTessellation;
import net.caffeinemc.mods.sodium.client.gl.tessellation.TessellationBinding;
import net.caffeinemc.mods.sodium.client.gl.util.EnumBitField;

import org.lwjgl.system.MemoryUtil;

/**
 * Vulkan {@link CommandList} for the parts that involve nothing GL-specific: buffer lifecycle, uploads, copies, mapping.
 * Everything that takes a {@code GlVertexArray}/{@code GlTessellation} (arrays, bindings, fences, immutable buffers)
 * throws, so a miswired GL-only path fails loudly instead of silently corrupting.
 */
public final class VkCommandList implements CommandList {
    /**
     * One shared instance is enough because the class keeps no per-instance state; all state sits
     * on the buffers themselves.
     */
    public static final VkCommandList INSTANCE = new VkCommandList();

    /**
     * Returns the GpuBuffer attached to a Sodium buffer, or null after release or after a
     * zero-size allocation. The cast throws ClassCastException for a buffer that is not VkBacked.
     */
    public static GpuBuffer gpu(GlBuffer b) { return ((VkBacked) b).polydium$gpu(); }

    /** One throwaway encoder per operation. */
    private static CommandEncoder encoder() { return RenderSystem.getDevice().createCommandEncoder(); }

    /**
     * Closes and detaches the attached GpuBuffer, so a second call on the same buffer finds null
     * and does nothing.
     */
    private static void release(GlBuffer b) {
        GpuBuffer old = gpu(b);
        if (old != null) { old.close(); ((VkBacked) b).polydium$gpu(null); }
    }

    @Override
    public GlMutableBuffer createMutableBuffer() { return new GlMutableBuffer(); }

    @Override
    public void allocateStorage(GlMutableBuffer buffer, long bufferSize, GlBufferUsage usage) {
        // Releasing first keeps a reallocation from leaving the earlier GpuBuffer open; the usage
        // argument plays no part.
        release(buffer);
        // A size of zero creates no GpuBuffer, so gpu() then returns null for this buffer.
        if (bufferSize > 0L) {
            ((VkBacked) buffer).polydium$gpu(RenderSystem.getDevice().createBuffer(
                    () -> "Sodium buffer", VkCommandList.USAGE, bufferSize));
        }
        // The size is recorded even when no storage was created.
        buffer.setSize(bufferSize);
    }

    /**
     * Every buffer gets this same usage value, whatever GlBufferUsage the caller passes.
     */
    private static final int USAGE = 248;

    @Override
    public void uploadData(GlMutableBuffer glBuffer, ByteBuffer byteBuffer, GlBufferUsage usage) {
        // The size comes from the bytes left to read: position 16 and limit 80 allocate 64 bytes.
        allocateStorage(glBuffer, byteBuffer.remaining(), usage);
        // The write is skipped when empty because a zero-size allocation leaves no GpuBuffer to
        // slice.
        if (byteBuffer.hasRemaining()) encoder().writeToBuffer(gpu(glBuffer).slice(), byteBuffer);
    }

    @Override
    public void uploadDataToOffset(GlMutableBuffer buffer, int offset, long pointer, int size) {
        // Writes size bytes read from the raw address into the range that starts at offset.
        // Storage must already be allocated.
        encoder().writeToBuffer(gpu(buffer).slice(offset, size), MemoryUtil.memByteBuffer(pointer, size));
    }

    @Override
    public void copyBufferSubData(GlBuffer src, GlBuffer dst, long readOffset, long writeOffset, long bytes) {
        // Both slices use the same byte count, so source and destination ranges always have equal
        // length.
        encoder().copyToBuffer(gpu(src).slice(readOffset, bytes), gpu(dst).slice(writeOffset, bytes));
    }

    /**
     * GPU storage is closed before the handle is invalidated.
     */
    @Override
    public void deleteBuffer(GlBuffer buffer) { release(buffer); buffer.invalidateHandle(); }

    @Override
    public GlBufferMapping mapBuffer(GlBuffer buffer, long offset, long length, EnumBitField<GlBufferMapFlags> flags) {
        // Only mappings at offset 0 without READ pass; the length may still be shorter than the
        // buffer.
        if (offset != 0L || flags.contains(GlBufferMapFlags.READ))
            throw new UnsupportedOperationException("Only whole-buffer write mappings are supported on Vulkan");
        // toIntExact throws ArithmeticException for lengths past the int range.
        GlBufferMapping m = new GlBufferMapping(buffer, MemoryUtil.memAlloc(Math.toIntExact(length)));
        buffer.setActiveMapping(m);
        return m;
    }

    @Override
    public void unmap(GlBufferMapping map) {
        // The mapping is plain host memory; uploading it on unmap and freeing it afterwards.
        ByteBuffer data = map.getMemoryBuffer();
        GlBuffer buffer = map.getBufferObject();
        try {
            // Uploads only the bytes still remaining in the mapping, starting at offset 0 of the
            // GPU buffer.
            encoder().writeToBuffer(gpu(buffer).slice(0L, data.remaining()), data);
        } finally {
            // Runs in finally, so the host memory is freed and the mapping cleared even when the
            // write throws.
            MemoryUtil.memFree(data);
            buffer.setActiveMapping(null);
            map.dispose();
        }
    }

    /**
     * Nothing is held back here to flush, because each operation already went to its own encoder.
     */
    @Override
    public void flush() {}

    /**
     * createTessellation always throws, so no tessellation exists for this call to clean up.
     */
    @Override
    public void deleteTessellation(GlTessellation tessellation) {}

    @Override
    public GlImmutableBuffer createImmutableBuffer(long bufferSize, EnumBitField<GlBufferStorageFlags> flags) {
        throw glOnly();
    }

    @Override
    public GlTessellation createTessellation(GlPrimitiveType primitiveType, TessellationBinding[] bindings) {
        throw glOnly();
    }

    @Override
    public void bindVertexArray(GlVertexArray array) { throw glOnly(); }

    @Override
    public void bindBuffer(GlBufferTarget target, GlBuffer buffer) { throw glOnly(); }

    @Override
    public void unbindVertexArray() { throw glOnly(); }

    @Override
    public void deleteVertexArray(GlVertexArray vertexArray) { throw glOnly(); }

    @Override
    public DrawCommandList beginTessellating(GlTessellation tessellation) { throw glOnly(); }

    /**
     * Changes to a mapping reach the GPU only in unmap.
     */
    @Override
    public void flushMappedRange(GlBufferMapping map, int offset, int length) { throw glOnly(); }

    @Override
    public GlFence createFence() { throw glOnly(); }

    /**
     * Returned rather than thrown, so callers write "throw glOnly()" and the compiler sees that
     * the method ends there.
     */
    private static UnsupportedOperationException glOnly() {
        return new UnsupportedOperationException(
                "OpenGL-only Sodium device call reached on the Vulkan backend");
    }
}
