package org.melmevik.polydium.vulkan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.textures.GpuTexture;

import org.junit.jupiter.api.Test;

/** Essential's pixel reads run on the Vulkan device. */
class EssentialVulkanTest {
    @Test
    void pixelReadsAreReadyToRead() {
        VulkanDevice.active = new VulkanDevice();
        GpuTexture texture = new GpuTexture();
        // Four bytes per pixel and one float per depth, from the start of the buffer.
        assertEquals(24, EssentialVulkan.readPixelColors(texture, 0, 0, 2, 3).remaining());
        assertEquals(6, EssentialVulkan.readPixelDepths(texture, 0, 0, 2, 3).remaining());
    }
}
