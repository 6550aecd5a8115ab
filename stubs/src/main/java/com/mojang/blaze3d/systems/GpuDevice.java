/* Stand-in for Minecraft's GpuDevice (Mojang names; plain). */
package com.mojang.blaze3d.systems;

public interface GpuDevice {
    CommandEncoder createCommandEncoder();
}
