/* Stand-in for com.mojang.renderpearl.api.buffers.GpuBuffer (plain). */
package com.mojang.renderpearl.api.buffers;

public class GpuBuffer {
}
