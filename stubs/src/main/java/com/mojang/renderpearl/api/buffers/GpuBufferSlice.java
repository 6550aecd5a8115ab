/* Stand-in for Minecraft's renderpearl GpuBufferSlice (plain). */
package com.mojang.renderpearl.api.buffers;

public class GpuBufferSlice {
}
