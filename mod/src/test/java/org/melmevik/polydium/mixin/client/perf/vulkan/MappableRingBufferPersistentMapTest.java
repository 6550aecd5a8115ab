/*
 * Builds a MixinMappableRingBufferPersistentMap instance, fills its buffers and current fields
 * through reflection, and checks polydium$persistentData. It returns a mapping for the buffer in
 * the current slot and hands back the same memory on a second request. It returns null for a
 * buffer in any other slot, and null for the current buffer when that buffer lacks map-write
 * usage.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.mojang.blaze3d.buffers.GpuBuffer;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

/** The persistent mapping that MixinMappableRingBufferPersistentMap gives MappableRingBuffer. */
class MappableRingBufferPersistentMapTest {
    /**
     * The fields are looked up on the mixin class, where buffers and current are declared, and are
     * then set on the given instance.
     */
    private static void set(Object ring, String name, Object value) throws ReflectiveOperationException {
        Field field = MixinMappableRingBufferPersistentMap.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(ring, value);
    }

    @Test
    void servesAMappingForTheCurrentSlotOnlyAndNoneForARefusedBuffer() throws ReflectiveOperationException {
        GpuBuffer first = new GpuBuffer(GpuBuffer.USAGE_MAP_WRITE | GpuBuffer.USAGE_UNIFORM, 16);
        GpuBuffer second = new GpuBuffer(GpuBuffer.USAGE_MAP_WRITE | GpuBuffer.USAGE_UNIFORM, 16);
        // This buffer lacks USAGE_MAP_WRITE, unlike the two above it.
        GpuBuffer unmappable = new GpuBuffer(GpuBuffer.USAGE_UNIFORM, 16);
        MixinMappableRingBufferPersistentMap ring = new MixinMappableRingBufferPersistentMap() {
        };
        set(ring, "buffers", new GpuBuffer[] {first, second, unmappable});
        set(ring, "current", 0);

        ByteBuffer data = ring.polydium$persistentData(first);
        data.put(3, (byte) 7);
        // The slot keeps its mapping: a second request writes into the same memory.
        assertEquals(7, ring.polydium$persistentData(first).get(3));
        // second sits in slot 1 while current is 0, so it gets no mapping.
        assertNull(ring.polydium$persistentData(second));

        set(ring, "current", 2);
        // Being in the current slot is not enough: without map-write usage the result is still
        // null.
        assertNull(ring.polydium$persistentData(unmappable));
    }
}
