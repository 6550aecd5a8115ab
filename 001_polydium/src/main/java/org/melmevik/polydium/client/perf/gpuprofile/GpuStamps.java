/*
 * Defines the timestamp query store a backend supplies, addressed by a single flat query index,
 * with static helpers for reading such a store back. The profiler writes a start and an end query
 * per sample, reads a slot's range once it is ready, recycles it and finally closes the store.
 * readPools splits a range into chunks that stay inside one pool and turns raw ticks into
 * nanoseconds relative to the range's first stamp.
 */
package org.melmevik.polydium.client.perf.gpuprofile;

import java.util.OptionalLong;

import org.jetbrains.annotations.Nullable;

// timestamp query storage of one backend, split into pools of POOL_SIZE queries
public interface GpuStamps {
    int POOL_SIZE = 4096;

    // most queries read back per call
    int READ_CHUNK = 1024;

    static int pools(int size) {
        // Ceiling division: 65536 queries need 16 pools, 4097 need 2.
        return (size + POOL_SIZE - 1) / POOL_SIZE;
    }

    // Chunks never cross a pool boundary.
    static int chunk(int query, int remaining, int limit) {
        // Query 4000 with 500 left and limit 1024 gives 96, stopping at the pool end at 4096.
        return Math.min(Math.min(limit, remaining), POOL_SIZE - query % POOL_SIZE);
    }

    // tick difference sign-extended from validBits, so counters narrower than 64 bits stay ordered across a wrap
    static long ticksSince(long first, long ticks, int validBits) {
        int unused = 64 - validBits;
        // Subtraction binds tighter than the shifts. With 32 valid bits, first 0xFFFFFFF0 and
        // ticks 0x10 differ by 0xFFFFFFFF00000020, and shifting left then arithmetically right by
        // 32 leaves 32.
        return ticks - first << unused >> unused;
    }

    interface PoolReader {
        OptionalLong[] values(int pool, int offset, int count);
    }

    // Reads count stamps starting at first, in nanoseconds relative to the first one; false when any value is not ready.
    static boolean readPools(int first, int count, long[] nanos, int validBits, double nanosPerTick, PoolReader reader) {
        // origin comes from the first value, so the first stamp maps to 0; a false return can
        // leave nanos partly filled.
        long origin = 0;
        for (int start = 0; start < count; ) {
            int query = first + start;
            int chunk = chunk(query, count - start, READ_CHUNK);
            OptionalLong[] values = reader.values(query / POOL_SIZE, query % POOL_SIZE, chunk);
            for (int i = 0; i < chunk; i++) {
                if (values[i].isEmpty()) {
                    return false;
                }
                if (start + i == 0) {
                    origin = values[i].getAsLong();
                }
                nanos[start + i] = Math.round(ticksSince(origin, values[i].getAsLong(), validBits) * nanosPerTick);
            }
            start += chunk;
        }
        return true;
    }

    void write(int index, @Nullable Object context);

    // false when no timestamps should be written for this context
    default boolean accepts(@Nullable Object context) {
        return true;
    }

    // false when the results aren't ready; the slot stays untouched and the next frame retries
    boolean read(int first, int count, long[] dest);

    // lets a backend reuse queries that have been read back
    default void recycle(int first, int count) {
    }

    void close();
}
