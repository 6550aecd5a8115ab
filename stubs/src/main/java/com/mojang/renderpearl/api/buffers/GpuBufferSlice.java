/* Stand-in for com.mojang.renderpearl.api.buffers.GpuBufferSlice (plain). */
package com.mojang.renderpearl.api.buffers;

public class GpuBufferSlice {
}
