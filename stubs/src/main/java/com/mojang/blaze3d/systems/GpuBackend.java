/* Stand-in for Minecraft's blaze3d GpuBackend (Mojang names; plain). */
package com.mojang.blaze3d.systems;

public interface GpuBackend {
}
