/* Stand-in for Minecraft's GpuBuffer (26.x renderpearl names, plain). */
package com.mojang.renderpearl.api.buffers;

public class GpuBuffer {
}
