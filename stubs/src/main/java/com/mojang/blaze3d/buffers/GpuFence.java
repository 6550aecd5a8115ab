/* Stand-in for Minecraft's GpuFence (plain). */
package com.mojang.blaze3d.buffers;

public interface GpuFence extends AutoCloseable {
    boolean awaitCompletion(long timeout);

    @Override
    void close();
}
