/* Stand-in for com.mojang.blaze3d.buffers.GpuBufferSlice (plain). */
package com.mojang.blaze3d.buffers;

public class GpuBufferSlice {
}
