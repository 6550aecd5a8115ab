package org.melmevik.polydium.client.perf;

import com.mojang.renderpearl.api.buffers.GpuBuffer;

import java.nio.ByteBuffer;

import org.jspecify.annotations.Nullable;

/// Access to the CPU-visible data of a persistently mapped buffer, or `null` when there is none.
public interface PersistentRingBuffer {
    @Nullable
    ByteBuffer polydium$persistentData(GpuBuffer self);
}
