/*
 * Records GPU timestamps into a set of timestamp query pools and reads them back as nanoseconds. A
 * flat query number is split across pools of up to 4096 queries each. Each write goes to the
 * render pass, command encoder or raw Vulkan command buffer passed as context, and falls back to
 * the instance's own encoder. Reads go through GpuStamps.readPools, which gets the counter width
 * and tick period measured when the pools were created.
 */
package org.melmevik.polydium.client.perf.gpuprofile;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.GpuQueryPool;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.backend.vulkan.VulkanDevice;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.vulkan.VK12;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.melmevik.polydium.client.perf.VulkanSync;
import org.melmevik.polydium.mixin.client.perf.gpuprofile.VulkanQueryPoolAccessor;

final class PoolStamps implements GpuStamps {
   private static final long ALL_COMMANDS = 65536L;

   /**
    * Query q lives in pool q / 4096 at slot q % 4096; only the last pool can be smaller than 4096.
    */
   private final GpuQueryPool[] pools;
   /**
    * Native Vulkan pool handles are filled lazily by writeRaw; 0 means the handle has not been
    * fetched yet.
    */
   private final long[] vkPools;
   private final double nanosPerTick;
   /**
    * This is the number of meaningful timestamp bits, used by readPools when it turns raw ticks
    * into nanoseconds.
    */
   private final int validBits;
   private final CommandEncoder encoder;

   PoolStamps(int size) {
      GpuDevice device = RenderSystem.getDevice();
      this.pools = new GpuQueryPool[GpuStamps.pools(size)];
      this.vkPools = new long[this.pools.length];
      try {
         for (int i = 0; i < this.pools.length; i++) {
            // The last pool takes the remainder: for size 10000 the pools hold 4096, 4096 and
            // 10000 - 8192 = 1808 queries.
            this.pools[i] = device.createTimestampQueryPool(Math.min(4096, size - i * 4096));
         }
         // Only the Vulkan backend can report the timestamp width of the graphics queue family;
         // other backends are taken to have full 64-bit counters.
         if (this.pools[0] instanceof VulkanQueryPoolAccessor vulkan) {
            VulkanDevice backend = vulkan.polydium$device();
            this.validBits = GpuStamps.vulkanTimestampBits(backend.vkDevice(), backend.graphicsQueue().queueFamilyIndex());
         } else {
            this.validBits = 64;
         }
      } catch (Throwable error) {
         // Releases the pools built before the failure; close skips the null entries that were
         // never created.
         this.close();
         throw error;
      }
      this.nanosPerTick = device.getDeviceInfo().timestampPeriod();
      this.encoder = device.createCommandEncoder();
   }

   @Override
   public void write(int query, @Nullable Object context) {
      // For example, query 5000 maps to pool 1, slot 904.
      int index = query / 4096;
      int local = query % 4096;
      GpuQueryPool pool = this.pools[index];
      if (context instanceof RenderPass pass) {
         pass.writeTimestamp(pool, local);
      } else if (context instanceof CommandEncoder commands) {
         commands.writeTimestamp(pool, local);
      } else if (context instanceof VkCommandBuffer buffer) {
         this.writeRaw(buffer, index, local);
      } else {
         this.encoder.writeTimestamp(pool, local);
      }
   }

   private void writeRaw(VkCommandBuffer buffer, int index, int query) {
      long vkPool = this.vkPools[index];
      if (vkPool == 0L) {
         vkPool = this.vkPools[index] = ((VulkanQueryPoolAccessor)this.pools[index]).polydium$vkQueryPool();
      }
      // The single query slot is reset from the host before the timestamp write is recorded into
      // the caller's command buffer.
      VK12.vkResetQueryPool(buffer.getDevice(), vkPool, query, 1);
      VulkanSync.writeTimestamp(buffer, 65536L, vkPool, query);
   }

   @Override
   public boolean read(int first, int count, long[] nanos) {
      // The callback lets readPools fetch results one pool at a time, by pool index, slot and
      // count.
      return GpuStamps.readPools(first, count, nanos, this.validBits, this.nanosPerTick, (pool, query, n) -> this.pools[pool].getValues(query, n));
   }

   @Override
   public void close() {
      for (GpuQueryPool pool : this.pools) {
         if (pool != null) {
            pool.close();
         }
      }
   }
}
