/* Stand-in for Minecraft's renderpearl GpuBuffer (plain). */
package com.mojang.renderpearl.api.buffers;

public class GpuBuffer implements AutoCloseable {
    @Override
    public void close() {
    }
}
