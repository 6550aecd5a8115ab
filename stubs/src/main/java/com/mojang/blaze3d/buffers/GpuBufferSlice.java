/* Stand-in for Minecraft's GpuBufferSlice (26.x names, plain). */
package com.mojang.blaze3d.buffers;

public record GpuBufferSlice(GpuBuffer buffer, long offset, long length) {
}
