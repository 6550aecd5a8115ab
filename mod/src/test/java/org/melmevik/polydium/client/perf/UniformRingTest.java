/*
 * Checks that UniformRing.write rotates the ring once and then copies the source's remaining bytes
 * into the persistent mapping of the ring's current buffer, starting at offset 0. It must return
 * that buffer and leave the caller's source position where it was.
 */
package org.melmevik.polydium.client.perf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.renderpearl.backend.opengl.GlBuffer;

import java.nio.ByteBuffer;

import net.minecraft.client.renderer.MappableRingBuffer;

import org.junit.jupiter.api.Test;

class UniformRingTest {
    /** A ring whose current buffer is a direct GL buffer with a persistent mapping. */
    static final class Ring extends MappableRingBuffer implements PersistentRingBuffer {
        /**
         * current stays the same object across rotate, so the returned buffer can be compared by
         * identity.
         */
        final GlBuffer.Direct current = new GlBuffer.Direct();
        /**
         * Sixteen bytes, the same size as the 16 passed to the super constructor.
         */
        final ByteBuffer mapped = ByteBuffer.allocate(16);
        int rotations;

        Ring() {
            super(() -> "test", 130, 16);
        }

        @Override
        public void rotate() {
            // rotate only counts its calls and never switches buffers, so a count of 1 shows write
            // rotated exactly once.
            rotations++;
        }

        @Override
        public GlBuffer.Direct currentBuffer() {
            return current;
        }

        @Override
        public ByteBuffer polydium$persistentData(GpuBuffer buffer) {
            // Only current has a mapping. Any other buffer gives null.
            return buffer == current ? mapped : null;
        }
    }

    @Test
    void writesIntoTheNextBuffersPersistentMappingAtOffsetZero() {
        Ring ring = new Ring();
        ByteBuffer src = ByteBuffer.wrap(new byte[] {9, 9, 1, 2, 3, 4});
        // Position 2 skips the two 9s, leaving 1, 2, 3 and 4 as the bytes to copy.
        src.position(2);

        assertSame(ring.current, UniformRing.write(ring, src));
        assertEquals(1, ring.rotations);
        // Slicing from 0 checks that the bytes landed at the start of the mapping.
        assertEquals(ByteBuffer.wrap(new byte[] {1, 2, 3, 4}), ring.mapped.slice(0, 4));
        // The caller's buffer is left where it was.
        assertEquals(2, src.position());
    }
}
