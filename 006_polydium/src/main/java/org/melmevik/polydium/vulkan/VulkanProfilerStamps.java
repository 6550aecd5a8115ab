/*
 * Records GPU timestamps into a row of Vulkan query pools of up to 4096 queries each, and maps one
 * flat stamp index onto a pool and a slot within it. Construction creates every pool before write,
 * read or recycle are used. Recycle resets slots from the host so they can be written again, and
 * close releases all pools.
 */
package org.melmevik.polydium.vulkan;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.vulkan.VK12;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.melmevik.polydium.client.perf.VulkanSync;
import org.melmevik.polydium.client.perf.gpuprofile.GpuStamps;

public final class VulkanProfilerStamps implements GpuStamps {
    private static final long ALL_COMMANDS = 0x10000L;
    private static final int QUERIES_PER_POOL = 4096;

    private final VulkanDevice device = VulkanDevice.active;
    private final VulkanQueryPool[] pools;
    private final double nanosPerTick;
    private final int validBits;

    public VulkanProfilerStamps(int capacity) {
        this.validBits = GpuStamps.vulkanTimestampBits(this.device.vkDevice(), this.device.graphicsQueue().queueFamilyIndex());
        this.pools = new VulkanQueryPool[GpuStamps.pools(capacity)];
        try {
            for (int i = 0; i < this.pools.length; i++) {
                // The last pool takes only the remainder: with capacity 5000 and two pools, pool 0
                // gets 4096 queries and pool 1 gets 904.
                this.pools[i] = (VulkanQueryPool) this.device.createTimestampQueryPool(Math.min(QUERIES_PER_POOL, capacity - i * QUERIES_PER_POOL));
            }
        } catch (Throwable t) {
            // Frees any pools already created before rethrowing, since the caller never receives
            // the object.
            this.close();
            throw t;
        }
        this.nanosPerTick = this.device.getDeviceInfo().timestampPeriod();
    }

    @Override
    public void write(int index, @Nullable Object passContext) {
        // The pass context must be a command buffer, as accepts checks; index 5000 writes pool 1,
        // slot 904.
        VulkanSync.writeTimestamp((VkCommandBuffer) passContext, ALL_COMMANDS, this.pools[index / QUERIES_PER_POOL].vkQueryPool(), index % QUERIES_PER_POOL);
    }

    @Override
    public boolean accepts(@Nullable Object passContext) {
        return passContext instanceof VkCommandBuffer;
    }

    @Override
    public boolean read(int index, int queries, long[] dst) {
        return GpuStamps.readPools(index, queries, dst, this.validBits, this.nanosPerTick,
                (pool, firstQuery, count) -> this.pools[pool].getValues(firstQuery, count));
    }

    @Override
    public void recycle(int index, int count) {
        for (int done = 0; done < count; ) {
            int start = index + done;
            // Each reset is limited to the chunk that GpuStamps.chunk returns, so a range that
            // crosses a pool boundary is reset in several calls.
            int chunk = GpuStamps.chunk(start, count - done, QUERIES_PER_POOL);
            VK12.vkResetQueryPool(this.device.vkDevice(), this.pools[start / QUERIES_PER_POOL].vkQueryPool(), start % QUERIES_PER_POOL, chunk);
            done += chunk;
        }
    }

    @Override
    public void close() {
        for (VulkanQueryPool pool : this.pools) {
            // Entries stay null when construction failed partway.
            if (pool != null) pool.close();
        }
    }
}
