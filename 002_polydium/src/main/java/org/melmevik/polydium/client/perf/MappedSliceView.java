/*
 * Exposes a ByteBuffer assigned by the caller as a mapped GPU buffer view; close releases nothing.
 */
package org.melmevik.polydium.client.perf;

import com.mojang.blaze3d.buffers.GpuBuffer;

import java.nio.ByteBuffer;

public final class MappedSliceView implements GpuBuffer.MappedView {

    public ByteBuffer data;

    @Override
    public ByteBuffer data() {
        return data;
    }

    @Override
    public void close() {}
}
