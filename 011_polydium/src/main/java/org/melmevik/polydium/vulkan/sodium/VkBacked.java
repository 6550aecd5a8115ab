/*
 * Lets an object report and replace the GpuBuffer attached to it.
 */
package org.melmevik.polydium.vulkan.sodium;

import com.mojang.blaze3d.buffers.GpuBuffer;

public interface VkBacked {

    GpuBuffer polydium$gpu();

    void polydium$gpu(GpuBuffer gpu);
}
