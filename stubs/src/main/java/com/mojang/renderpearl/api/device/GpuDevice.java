/* Stand-in for Minecraft's renderpearl GpuDevice (plain). */
package com.mojang.renderpearl.api.device;

import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.GpuQueryPool;

public interface GpuDevice extends com.mojang.blaze3d.systems.GpuDevice {
    DeviceInfo getDeviceInfo();

    GpuQueryPool createTimestampQueryPool(int size);

    CommandEncoder createCommandEncoder();

    /**
     * Ignores the label, format, size and mip count and returns an empty texture; the game's
     * device creates one that matches them.
     */
    default com.mojang.blaze3d.textures.GpuTexture createTexture(java.util.function.Supplier<String> label, int usage, com.mojang.blaze3d.textures.TextureFormat format, int width, int height, int depth, int mips) {
        return new com.mojang.blaze3d.textures.GpuTexture();
    }

    default com.mojang.blaze3d.textures.GpuTextureView createTextureView(com.mojang.blaze3d.textures.GpuTexture texture) {
        return new com.mojang.blaze3d.textures.GpuTextureView();
    }

    /** Generic in its return type: code of both render API generations calls it. */
    @SuppressWarnings("unchecked")
    @Override
    default <B extends com.mojang.blaze3d.buffers.GpuBuffer> B createBuffer(java.util.function.Supplier<String> label, int usage, long size) {
        return (B) new com.mojang.blaze3d.buffers.GpuBuffer(usage, size);
    }

    default com.mojang.renderpearl.api.textures.GpuTextureView createTextureView(com.mojang.renderpearl.api.textures.GpuTexture texture) {
        return new com.mojang.renderpearl.api.textures.GpuTextureView();
    }
}
