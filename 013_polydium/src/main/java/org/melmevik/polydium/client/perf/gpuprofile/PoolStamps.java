/*
 * Stores GPU timestamp queries across a row of fixed-size query pools and turns read-back ticks
 * into nanoseconds. The constructor creates every pool up front, learns how many timestamp bits
 * are valid and the tick period, and makes a spare command encoder. write routes a slot to its
 * pool and to whichever recording object the caller passed, and read hands the pools to
 * GpuStamps.readPools for conversion. close releases the pools.
 */
package org.melmevik.polydium.client.perf.gpuprofile;

import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.GpuQueryPool;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vulkan.VulkanDevice;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.vulkan.VK12;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.melmevik.polydium.client.perf.VulkanSync;
import org.melmevik.polydium.mixin.client.perf.gpuprofile.VulkanQueryPoolAccessor;

/**
 * Timestamp queries spread over pools of 4096; query K maps to pool K/4096,
 * slot K%4096.
 *
 * A stamp goes into the render pass, command encoder or raw Vulkan command
 * buffer it is given, and falls back to a command encoder of our own.
 */
final class PoolStamps implements GpuStamps {

    /** VK_PIPELINE_STAGE_2_ALL_COMMANDS_BIT. */
    private static final long ALL_COMMANDS = 1L << 16;

    private final GpuQueryPool[] pools;
    /** Raw VkQueryPool handle per pool, cached after first use. */
    private final long[] vkPools;
    private final double nanosPerTick;
    private final int validBits;
    private final CommandEncoder encoder;

    PoolStamps(int capacity) {
        GpuDevice device = RenderSystem.getDevice();
        this.pools = new GpuQueryPool[GpuStamps.pools(capacity)];
        this.vkPools = new long[pools.length];
        try {
            for (int i = 0; i < pools.length; i++) {
                // Every pool holds 4096 queries except the last, which takes the remainder:
                // capacity 10000 gives pools of 4096, 4096 and 1808.
                pools[i] = device.createTimestampQueryPool(Math.min(4096, capacity - i * 4096));
            }
            // Only the first pool is inspected; a Vulkan-backed pool yields the device and
            // graphics queue family used to ask how many timestamp bits are meaningful, and any
            // other backend is treated as having all 64 bits valid.
            if (pools[0] instanceof VulkanQueryPoolAccessor gpu) {
                VulkanDevice backend = gpu.polydium$device();
                this.validBits = GpuStamps.vulkanTimestampBits(backend.vkDevice(),
                        backend.graphicsQueue().queueFamilyIndex());
            } else {
                this.validBits = 64;
            }
        } catch (Throwable t) {
            // Releases the pools already created before rethrowing; close skips the entries still
            // null.
            close();
            throw t;
        }
        this.nanosPerTick = device.getDeviceInfo().timestampPeriod();
        this.encoder = device.createCommandEncoder();
    }

    @Override
    public void write(int slot, @Nullable Object stage) {
        // Slot 5000, for example, lands in pool 1 at query 904.
        int pool = slot / 4096;
        int query = slot % 4096;
        GpuQueryPool gpuPool = pools[pool];
        // The target is chosen by the runtime type of stage; null or any unrecognised object falls
        // through to this instance's own encoder.
        if (stage instanceof RenderPass pass) {
            pass.writeTimestamp(gpuPool, query);
        } else if (stage instanceof CommandEncoder commands) {
            commands.writeTimestamp(gpuPool, query);
        } else if (stage instanceof VkCommandBuffer cb) {
            writeRaw(cb, pool, query);
        } else {
            encoder.writeTimestamp(gpuPool, query);
        }
    }

    private void writeRaw(VkCommandBuffer cb, int pool, int query) {
        long vkPool = vkPools[pool];
        // Zero marks a handle not fetched yet; the accessor cast is only reached on the raw Vulkan
        // path.
        if (vkPool == 0L) {
            vkPool = vkPools[pool] = ((VulkanQueryPoolAccessor) pools[pool]).polydium$vkQueryPool();
        }
        // Resets just this one query from the host before the timestamp is recorded, since a
        // Vulkan query must be reset before it is written again.
        VK12.vkResetQueryPool(cb.getDevice(), vkPool, query, 1);
        VulkanSync.writeTimestamp(cb, ALL_COMMANDS, vkPool, query);
    }

    @Override
    public boolean read(int first, int count, long[] nanos) {
        // The lambda supplies raw values for a pool and query range; readPools applies the
        // valid-bit count and tick period.
        return GpuStamps.readPools(first, count, nanos, validBits, nanosPerTick,
                (pool, query, n) -> pools[pool].getValues(query, n));
    }

    @Override
    public void close() {
        // Null entries occur when the constructor fails partway through creating pools.
        for (GpuQueryPool pool : pools) {
            if (pool != null) pool.close();
        }
    }
}
