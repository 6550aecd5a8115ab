/*
 * Wraps VMA creates with an allocation policy kept in static state. pooled sets a flag that create
 * reads, so any create running inside the supplier skips the dedicated attempt. The size
 * thresholds and block size come from system properties given in MiB.
 */
package org.melmevik.polydium.client.perf;

import java.util.function.IntUnaryOperator;
import java.util.function.Supplier;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.vma.Vma;
import org.lwjgl.util.vma.VmaBudget;
import org.lwjgl.vulkan.VkPhysicalDeviceProperties;

/**
 * Allocation policy applied around VMA creates:
 * <ul>
 *   <li>{@link #pooled} runs a create inside a transient scope, which never forces a dedicated
 *       allocation;</li>
 *   <li>{@link #create} first tries a dedicated allocation for large requests, falling back to
 *       the given flags if that fails, unless the request already carries
 *       {@code VMA_ALLOCATION_CREATE_DEDICATED_MEMORY_BIT} or
 *       {@code VMA_ALLOCATION_CREATE_HOST_ACCESS_RANDOM_BIT}, or the heaps' block count is above 3/4 of
 *       {@code maxMemoryAllocationCount}.</li>
 * </ul>
 */
public final class VmaPolicy {

    /**
     * The shift converts MiB to bytes; for example, the default 64 becomes 64 << 20 = 67,108,864.
     */
    public static final long BLOCK_BYTES = Long.getLong("polydium.vmaBlockMiB", 64) << 20;
    private static final long DEDICATED_MIN_BYTES = Long.getLong("polydium.vmaDedicatedMiB", 4) << 20;
    private static final long MAPPED_DEDICATED_MIN_BYTES = Long.getLong("polydium.vmaMappedDedicatedMiB", 8) << 20;

    private static boolean transientScope;

    private VmaPolicy() {}

    public static <T> T pooled(final Supplier<T> create) {
        transientScope = true;
        try {
            return create.get();
        } finally {
            // Cleared in finally, so a create that throws cannot leave later creates treated as
            // transient.
            transientScope = false;
        }
    }

    /**
     * Runs a create, forcing a dedicated allocation first when the request qualifies.
     *
     * @param allocator an opaque {@code VmaAllocator} handle, used only for budgets
     * @param bytes the request size
     * @param flags {@code VmaAllocationCreateFlags}; {@code VMA_ALLOCATION_CREATE_HOST_ACCESS_SEQUENTIAL_WRITE_BIT}
     *     selects the mapped threshold
     * @param create invokes the create with the given (possibly forced-dedicated) flags
     * @return the create's Vulkan status
     */
    public static int create(final long allocator, final long bytes, final int flags, final IntUnaryOperator create) {
        // For example, a 6 MiB request with the sequential-write bit set is compared with the 8 MiB default and
        // goes straight through. Without that bit, it meets the 4 MiB default and is tried
        // dedicated.
        final long threshold = (flags & Vma.VMA_ALLOCATION_CREATE_HOST_ACCESS_SEQUENTIAL_WRITE_BIT) != 0 ? MAPPED_DEDICATED_MIN_BYTES : DEDICATED_MIN_BYTES;
        if (bytes < threshold || transientScope
                || (flags & (Vma.VMA_ALLOCATION_CREATE_DEDICATED_MEMORY_BIT | Vma.VMA_ALLOCATION_CREATE_HOST_ACCESS_RANDOM_BIT)) != 0
                || nearAllocationLimit(allocator)) {
            return create.applyAsInt(flags);
        }
        final int dedicated = create.applyAsInt(flags | Vma.VMA_ALLOCATION_CREATE_DEDICATED_MEMORY_BIT);
        // A negative Vulkan status means the dedicated attempt failed, so the caller's own flags
        // are tried once more; any non-negative status is returned as is.
        return dedicated < 0 ? create.applyAsInt(flags) : dedicated;
    }

    /**
     * @return whether the total block count over all heaps exceeds 3/4 of the device's
     *         {@code maxMemoryAllocationCount}
     */
    private static boolean nearAllocationLimit(final long allocator) {
        try (final MemoryStack stack = MemoryStack.stackPush()) {
            final PointerBuffer props = stack.mallocPointer(1);
            Vma.vmaGetPhysicalDeviceProperties(allocator, props);
            // The limit is an unsigned 32-bit value, widened so a large count does not read as
            // negative.
            final long limit = Integer.toUnsignedLong(VkPhysicalDeviceProperties.create(props.get(0))
                    .limits().maxMemoryAllocationCount());

            // One budget per possible memory heap (VK_MAX_MEMORY_HEAPS).
            final VmaBudget.Buffer budgets = VmaBudget.calloc(16, stack);
            Vma.vmaGetHeapBudgets(allocator, budgets);
            long stable = 0;
            // calloc zeroes all 16 entries, so slots the allocator leaves unwritten add nothing to
            // the sum.
            for (final VmaBudget budget : budgets)
                stable += Integer.toUnsignedLong(budget.statistics().blockCount());
            // For example, a limit of 4096 gives a cutoff of 3072, so 3073 or more blocks counts
            // as near the limit.
            return stable > limit * 3L / 4L;
        }
    }

    /**
     * The estimated byte size of an image, adding a third of the base size when it has mips.
     *
     * @param bytesPerTexel the format's bytes per texel
     * @param width the base mip width
     * @param height the base mip height
     * @param arrayLayers the {@code arrayLayers} of the image
     * @param mipLevels the {@code mipLevels} of the image
     * @return the estimated size in bytes
     */
    public static long imageBytes(final int bytesPerTexel, final int width, final int height, final int arrayLayers, final int mipLevels) {
        final long base = (long) bytesPerTexel * width * height * arrayLayers;
        // For example, 4 bytes per texel at 256x256 with one layer gives 262,144 bytes; with mips
        // this becomes 262,144 + 87,381 = 349,525, since integer division rounds the third down.
        return mipLevels > 1 ? base + base / 3 : base;
    }
}
