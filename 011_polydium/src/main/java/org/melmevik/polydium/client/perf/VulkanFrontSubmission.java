/*
 * Declares two methods: one takes a Vulkan command buffer and a queue, the other returns an
 * untyped object.
 */
package org.melmevik.polydium.client.perf;

import com.mojang.renderpearl.backend.vulkan.VulkanQueue;

import org.lwjgl.vulkan.VkCommandBuffer;

public interface VulkanFrontSubmission {
    void polydium$executeFirst(VkCommandBuffer cmdBuf, VulkanQueue queue);

    Object polydium$firstStage();
}
