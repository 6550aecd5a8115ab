/* Stand-in for Minecraft's blaze3d GpuBufferSlice (Mojang names; plain). */
package com.mojang.blaze3d.buffers;

public record GpuBufferSlice(GpuBuffer buffer, long offset, long length) {
}
