/* Stand-in for Minecraft's blaze3d GpuFence (Mojang names; plain). */
package com.mojang.blaze3d.buffers;

public interface GpuFence extends AutoCloseable {
    @Override
    void close();

    boolean awaitCompletion(long timeout);
}
