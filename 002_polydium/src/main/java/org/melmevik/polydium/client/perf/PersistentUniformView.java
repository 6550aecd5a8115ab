/*
 * Wraps a byte range of a persistently mapped buffer so it can be handed out as a
 * GpuBuffer.MappedView. over() repoints one reusable instance at a new buffer and slice and
 * returns it, so the same object serves successive slices. over() must be called before data() or
 * close().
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
 * One slice of a persistently mapped GL buffer, exposed as a mapped view.
 *
 * <p>When the map-flags mixin is disabled, close() explicitly flushes the
 * slice's range; otherwise close() does nothing.
 */
public final class PersistentUniformView implements GpuBuffer.MappedView {
    private static final boolean FLUSH_EXPLICIT = PolydiumMixinPlugin.isDisabled("org.melmevik.polydium.mixin.client.perf.opengl.MixinGlBufferMapFlags");

    private class_10859 buffer;

    private long offset;

    private long length;

    private ByteBuffer data;

    public PersistentUniformView over(class_10859 buffer, ByteBuffer persistent, GpuBufferSlice slice) {
        this.buffer = buffer;
        this.offset = slice.offset();
        this.length = slice.length();
        // The slice shares the mapped memory but starts out big-endian, so native order is set
        // explicitly; offset and length are narrowed to int.
        this.data = persistent.slice((int) offset, (int) length).order(ByteOrder.nativeOrder());
        return this;
    }

    @Override
    public ByteBuffer data() {
        return data;
    }

    @Override
    public void close() {
        if (!FLUSH_EXPLICIT) {
            return;
        }
        GlBufferAccessor accessor = (GlBufferAccessor) buffer;
        ((DirectStateAccessInvoker) accessor.polydium$dsa()).polydium$flushMappedBufferRange(accessor.polydium$handle(), (int) offset, (int) length);
    }
}
