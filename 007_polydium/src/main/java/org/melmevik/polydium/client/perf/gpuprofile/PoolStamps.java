/*
 * Implements GpuStamps on top of the engine's timestamp query pools. The constructor creates
 * enough pools for size queries, with the last pool sized to the remainder. It then takes the
 * counter width from Vulkan when the first pool is a Vulkan pool and uses 64 bits otherwise, and
 * reads the tick period. write sends a flat index to its pool and slot and records the timestamp
 * through whatever context kind it receives. read delegates to GpuStamps.readPools with each
 * pool's getValues, and close releases every pool that was created.
 */
package org.melmevik.polydium.client.perf.gpuprofile;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.GpuQueryPool;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.backend.vulkan.VulkanDevice;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.vulkan.KHRSynchronization2;
import org.lwjgl.vulkan.VK12;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.melmevik.polydium.mixin.client.perf.gpuprofile.VulkanQueryPoolAccessor;

/**
 * Timestamps spread across engine timestamp query pools of {@link GpuStamps#POOL_SIZE} slots each. Writes go through the given
 * render pass or command encoder, a raw Vulkan command buffer, or the stamper's own encoder.
 */
final class PoolStamps implements GpuStamps {
    /** {@code VK_PIPELINE_STAGE_2_ALL_COMMANDS_BIT}. */
    private static final long ALL_COMMANDS = 1L << 16;

    /**
     * The array is indexed by query / POOL_SIZE, and close tolerates null entries left by a
     * constructor that failed partway.
     */
    private final GpuQueryPool[] pools;
    /** Raw Vulkan handles of the pools, resolved on first raw write. */
    private final long[] vkPools;
    /**
     * Taken from the device's timestampPeriod and multiplied by tick spans in readPools.
     */
    private final double nanosPerTick;
    /**
     * This is the counter width that ticksSince uses to sign-extend tick differences.
     */
    private final int validBits;
    /**
     * Records timestamps when write receives null or a context of a kind it does not recognize.
     */
    private final CommandEncoder encoder;

    PoolStamps(int size) {
        GpuDevice device = RenderSystem.getDevice();
        this.pools = new GpuQueryPool[GpuStamps.pools(size)];
        this.vkPools = new long[pools.length];
        try {
            for (int i = 0; i < pools.length; i++) {
                // Example with size 5000: pool 0 gets 4096 slots and pool 1 gets 5000 - 4096 =
                // 904.
                pools[i] = device.createTimestampQueryPool(Math.min(POOL_SIZE, size - i * POOL_SIZE));
            }
            // Only the first pool is inspected, because every pool comes from the same device.
            if (pools[0] instanceof VulkanQueryPoolAccessor v) {
                VulkanDevice d = v.polydium$device();
                this.validBits = GpuStamps.vulkanTimestampBits(d.vkDevice(), d.graphicsQueue().queueFamilyIndex());
            } else {
                // Non-Vulkan pools treat the counter as a full 64 bits, which makes ticksSince a
                // plain subtraction.
                this.validBits = 64;
            }
        } catch (Throwable t) {
            // Close the pools created before the failure.
            close();
            throw t;
        }
        // The tick period and the encoder are set only after pool creation and the width lookup
        // have succeeded.
        this.nanosPerTick = device.getDeviceInfo().timestampPeriod();
        this.encoder = device.createCommandEncoder();
    }

    @Override
    public void write(int query, @Nullable Object context) {
        // Example: query 4100 goes to pool 1, slot 4.
        int index = query / POOL_SIZE, local = query % POOL_SIZE;
        GpuQueryPool pool = pools[index];
        // The first matching type wins, and anything unmatched, including null, goes to the
        // stamper's own encoder.
        if (context instanceof RenderPass pass) {
            pass.writeTimestamp(pool, local);
        } else if (context instanceof CommandEncoder e) {
            e.writeTimestamp(pool, local);
        } else if (context instanceof VkCommandBuffer cb) {
            writeRaw(cb, index, local);
        } else {
            encoder.writeTimestamp(pool, local);
        }
    }

    /** Vulkan path: resets the slot and records a timestamp into a raw command buffer. */
    private void writeRaw(VkCommandBuffer cb, int index, int local) {
        long vkPool = vkPools[index];
        if (vkPool == 0) {
            // The cast throws ClassCastException when the pool is not a VulkanQueryPoolAccessor,
            // and the resolved handle is cached so later writes skip the lookup.
            vkPool = vkPools[index] = ((VulkanQueryPoolAccessor) pools[index]).polydium$vkQueryPool();
        }
        // Host-side reset of the slot before it is written again.
        VK12.vkResetQueryPool(cb.getDevice(), vkPool, local, 1);
        KHRSynchronization2.vkCmdWriteTimestamp2KHR(cb, ALL_COMMANDS, vkPool, local);
    }

    @Override
    public boolean read(int first, int count, long[] nanos) {
        // The lambda passes the pool number, the local slot and the chunk length straight to that
        // pool's getValues.
        return GpuStamps.readPools(first, count, nanos, validBits, nanosPerTick, (pool, query, n) -> pools[pool].getValues(query, n));
    }

    @Override
    public void close() {
        // Skipping nulls lets the constructor's failure path close only the pools that were
        // actually created.
        for (GpuQueryPool pool : pools) {
            if (pool != null) {
                pool.close();
            }
        }
    }
}
