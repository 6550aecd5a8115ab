/*
 * Defines how GPU timestamps are written and read across several fixed-size query pools, plus the
 * shared helpers that backends use. A flat query index splits into a pool number (index /
 * POOL_SIZE) and a slot (index % POOL_SIZE). readPools walks a range in chunks that neither cross
 * a pool nor exceed READ_CHUNK, and turns raw ticks into nanoseconds since the range's first
 * value. Implementations write timestamps, read them back, recycle the indices they have read, and
 * close at the end. vulkanTimestampBits supplies the counter width that ticksSince needs to handle
 * wraparound.
 */
package org.melmevik.polydium.client.perf.gpuprofile;

import java.nio.IntBuffer;
import java.util.OptionalLong;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkQueueFamilyProperties;

/**
 * A GPU timestamp backend: query indices map across query pools of {@link #POOL_SIZE} slots each, and reads are split into
 * chunks of at most {@link #READ_CHUNK} queries.
 */
public interface GpuStamps {
    /** Slots per query pool. */
    int POOL_SIZE = 4096;
    /** Largest number of timestamps read per pool call. */
    int READ_CHUNK = 1024;

    /**
     * Writes timestamp {@code query}. {@code context} is a render pass, a command encoder, a raw Vulkan command buffer, or null
     * for the backend's own encoder.
     */
    void write(int query, @Nullable Object context);

    /** Whether {@code context} can be written by this backend. */
    default boolean accepts(@Nullable Object context) {
        // The default accepts every context, so a backend rejects contexts only by overriding this
        // method.
        return true;
    }

    /**
     * Reads timestamps {@code [first, first+count)}, writing nanosecond offsets relative to the first value to
     * {@code nanos[0..count)}.
     *
     * @return true when all values were available, false otherwise
     */
    boolean read(int first, int count, long[] nanos);

    /** Reclaims the indices just read. */
    default void recycle(int first, int count) {
    }

    void close();

    /** Raw reader: returns the tick values of {@code count} slots starting at {@code query} in pool {@code pool}. */
    interface PoolReader {
        OptionalLong[] values(int pool, int query, int count);
    }

    /** Pool count needed for {@code size} queries. */
    static int pools(int size) {
        // Ceiling division: a size of 4097 gives (4097 + 4095) / 4096 = 2 pools, and a size of 0
        // gives 0.
        return (size + POOL_SIZE - 1) / POOL_SIZE;
    }

    /**
     * Chunk length for {@code remaining} queries starting at {@code query}: bounded by {@code limit} and never crossing a pool
     * boundary.
     */
    static int chunk(int query, int remaining, int limit) {
        // Example: query 4000 with 500 remaining and a limit of 1024 leaves 4096 - 4000 = 96 slots
        // in the pool, so the chunk is 96 and the next chunk starts at 4096 in pool 1.
        return Math.min(Math.min(limit, remaining), POOL_SIZE - query % POOL_SIZE);
    }

    /**
     * Tick span from {@code first} to {@code ticks}, sign-extended from the {@code validBits} low bits so a counter wrap is
     * handled.
     */
    static long ticksSince(long first, long ticks, int validBits) {
        int shift = 64 - validBits;
        // Additive operators bind tighter than shifts, so the difference is shifted left to drop
        // bits above the counter width, and the arithmetic right shift sign-extends it back.
        // Example with validBits 8: first 250 and ticks 4 give -246, whose low 8 bits are 10, so
        // the span is 10. With validBits 64 the shift is 0 and this is plain subtraction.
        return (ticks - first << shift) >> shift;
    }

    /**
     * Reads {@code count} values from {@code reader} and converts them to nanoseconds since the first value. Fails as soon as
     * any value is missing.
     */
    static boolean readPools(int first, int count, long[] nanos, int validBits, double nanosPerTick, PoolReader reader) {
        // The origin is taken from the very first value before that value is converted, so
        // nanos[0] is always 0.
        long origin = 0L;
        // With a count of 0 the loop never runs, and the method returns true without touching
        // nanos.
        for (int start = 0; start < count; ) {
            int query = first + start;
            int chunk = chunk(query, count - start, READ_CHUNK);
            OptionalLong[] values = reader.values(query / POOL_SIZE, query % POOL_SIZE, chunk);
            for (int i = 0; i < chunk; i++) {
                if (values[i].isEmpty()) {
                    // Returning here leaves the earlier nanos entries already overwritten and the
                    // later ones unchanged.
                    return false;
                }
                if (start + i == 0) {
                    origin = values[i].getAsLong();
                }
                // Example: a span of 1000 ticks at 1.5 ns per tick stores 1500.
                nanos[start + i] = Math.round(ticksSince(origin, values[i].getAsLong(), validBits) * nanosPerTick);
            }
            start += chunk;
        }
        return true;
    }

    /**
     * The {@code timestampValidBits} of the given queue family.
     *
     * @throws UnsupportedOperationException when the queue family cannot write timestamps
     */
    static int vulkanTimestampBits(VkDevice device, int queueFamily) {
        int bits;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // This is the usual two-call Vulkan enumeration: the first call with null only fills
            // in the family count, and the second call fills the buffer that was allocated for
            // that count.
            IntBuffer count = stack.mallocInt(1);
            VK10.vkGetPhysicalDeviceQueueFamilyProperties(device.getPhysicalDevice(), count, null);
            VkQueueFamilyProperties.Buffer families = VkQueueFamilyProperties.malloc(count.get(0), stack);
            VK10.vkGetPhysicalDeviceQueueFamilyProperties(device.getPhysicalDevice(), count, families);
            // The bit count is copied out inside the try block because the stack-allocated
            // properties are freed when the block ends.
            bits = families.get(queueFamily).timestampValidBits();
        }
        // Zero valid bits means the family reports no timestamp support, so the method fails here
        // instead of letting ticksSince produce meaningless spans.
        if (bits == 0) {
            throw new UnsupportedOperationException("the graphics queue cannot write timestamps (timestampValidBits is 0)");
        }
        return bits;
    }
}
