/*
 * Lets code reach the persistent mapping behind a class_11285 ring without knowing its concrete
 * type. The static helper returns null for rings that do not implement the interface, so callers
 * must treat null as no mapping.
 */
package org.melmevik.polydium.client.perf;

import com.mojang.blaze3d.buffers.GpuBuffer;

import java.nio.ByteBuffer;

import net.minecraft.class_11285;

/**
 * A ring buffer that can expose the persistent mapping of the buffers it owns.
 */
public interface PersistentRingBuffer {
    /// The persistent mapping of a buffer this ring owns, or null when it has
    /// none.
    ByteBuffer polydium$persistentData(GpuBuffer buffer);

    /**
     * The persistent mapping for a ring buffer, or null when the ring does not
     * provide one.
     */
    static ByteBuffer persistentData(class_11285 ring, GpuBuffer buffer) {
        return ring instanceof PersistentRingBuffer persistent ? persistent.polydium$persistentData(buffer) : null;
    }
}
