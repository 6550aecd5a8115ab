package org.melmevik.polydium.client.perf;

import org.lwjgl.vulkan.VkCommandBuffer;

/**
 * A Vulkan command encoder that records object creation work (texture initialisation included) in
 * one shared command buffer, begun on first request and submitted ahead of the encoder's current
 * command buffer when that one ends.
 */
public interface VulkanInitCommandBuffer {
    /** The shared init command buffer, begun on the first call after the last submission. */
    VkCommandBuffer polydium$objectInitCommandBuffer();
}
