/* Stand-in for Minecraft's GpuFence (26.x names, plain). */
package com.mojang.blaze3d.buffers;

public interface GpuFence extends AutoCloseable {
    boolean awaitCompletion(long timeout);

    @Override
    void close();
}
