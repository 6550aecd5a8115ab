/*
 * Collects up to 256 section values with add, then hands them out once, in insertion order,
 * through the ByteIterator methods. Calling reset empties the buffer and rewinds reading, so one
 * instance can be reused.
 */
package org.melmevik.polydium.client.perf;

import net.caffeinemc.mods.sodium.client.util.iterator.ByteIterator;

final class OcclusionSectionIterator implements ByteIterator {
    private static final int CAPACITY = 256;

    private final byte[] sections = new byte[CAPACITY];
    private int count;
    private int position;

    void reset() {
        this.count = 0;
        this.position = 0;
    }

    void add(int section) {
        this.sections[this.count++] = (byte) section;
    }

    boolean isEmpty() {
        return this.count == 0;
    }

    @Override
    public boolean hasNext() {
        return this.position < this.count;
    }

    @Override
    public int nextByteAsInt() {
        // Masking reads the stored byte back as unsigned, so section 200, stored as byte -56,
        // returns 200.
        return this.sections[this.position++] & 0xFF;
    }
}
