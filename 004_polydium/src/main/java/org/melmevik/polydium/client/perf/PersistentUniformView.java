/*
 * A single view is retargeted by over before each use; over records the buffer and slice range and
 * exposes a native-order ByteBuffer slice of the memory that is already mapped. close then either
 * does nothing or flushes that range through the buffer's direct-state-access handle. over
 * replaces every field, so one instance can be reused across slices, and close relies on over
 * having run first.
 */
package org.melmevik.polydium.client.perf;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.class_10859;

import org.melmevik.polydium.mixin.PolydiumMixinPlugin;
import org.melmevik.polydium.mixin.client.perf.DirectStateAccessInvoker;
import org.melmevik.polydium.mixin.client.perf.GlBufferAccessor;

/**
 * A mapped view over a slice of a persistently mapped buffer. Closing it does
 * not unmap anything; when explicit flushing is in effect it flushes exactly the
 * slice's range.
 */
public final class PersistentUniformView implements GpuBuffer.MappedView {
    /** Whether close flushes the range explicitly; set when the map-flags mixin is disabled. */
    private static final boolean FLUSH_EXPLICIT = PolydiumMixinPlugin.isDisabled(
            "org.melmevik.polydium.mixin.client.perf.opengl.MixinGlBufferMapFlags");

    private class_10859 buffer;
    private long offset;
    private long length;
    private ByteBuffer data;

    /** Points this view at {@code slice} of the persistent mapping. */
    public PersistentUniformView over(class_10859 buffer, ByteBuffer persistent, GpuBufferSlice slice) {
        this.buffer = buffer;
        this.offset = slice.offset();
        this.length = slice.length();
        // The slice shares memory with the persistent mapping, so writes land directly in the
        // mapped buffer; it starts at position 0 with limit equal to the slice length.
        this.data = persistent.slice((int) offset, (int) length).order(ByteOrder.nativeOrder());
        return this;
    }

    @Override
    public ByteBuffer data() {
        return data;
    }

    @Override
    public void close() {
        // Without explicit flushing, close leaves the mapping as it is and does nothing.
        if (!FLUSH_EXPLICIT) return;
        GlBufferAccessor accessor = (GlBufferAccessor) buffer;
        ((DirectStateAccessInvoker) accessor.polydium$dsa()).polydium$flushMappedBufferRange(
                accessor.polydium$handle(), (int) offset, (int) length, buffer.usage());
    }
}
