/* Stand-in for Minecraft's renderpearl GpuDevice (plain). */
package com.mojang.renderpearl.api.device;

import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.GpuQueryPool;

public interface GpuDevice {
    DeviceInfo getDeviceInfo();

    GpuQueryPool createTimestampQueryPool(int size);

    CommandEncoder createCommandEncoder();

    default com.mojang.renderpearl.api.textures.GpuTextureView createTextureView(com.mojang.renderpearl.api.textures.GpuTexture texture) {
        return new com.mojang.renderpearl.api.textures.GpuTextureView();
    }
}
