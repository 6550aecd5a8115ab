/* Stand-in for com.mojang.blaze3d.buffers.GpuBuffer (plain). */
package com.mojang.blaze3d.buffers;

public class GpuBuffer {
}
