/* Stand-in for Minecraft's renderpearl GpuBufferSlice (26.x names, plain). */
package com.mojang.renderpearl.api.buffers;

public class GpuBufferSlice {
}
