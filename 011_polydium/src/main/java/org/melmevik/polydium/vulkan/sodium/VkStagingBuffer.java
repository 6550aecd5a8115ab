/*
 * Meets Sodium's staging contract without any staging memory. Each enqueueCopy writes straight
 * into the destination's GpuBuffer through a new encoder. Flush, delete and flip do nothing, and
 * the command list argument is ignored.
 */
package org.melmevik.polydium.vulkan.sodium;

import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;

import net.caffeinemc.mods.sodium.client.gl.arena.staging.StagingBuffer;
import net.caffeinemc.mods.sodium.client.gl.buffer.GlBuffer;
import net.caffeinemc.mods.sodium.client.gl.device.CommandList;

/**
 * Vulkan staging: a thin facade that hands each copy straight to the device's command encoder.
 */
public final class VkStagingBuffer implements StagingBuffer {
    @Override
    public void enqueueCopy(CommandList commandList, ByteBuffer data, GlBuffer dst, long writeOffset) {
        // Writes data.remaining() bytes at writeOffset; the destination needs a GpuBuffer already
        // attached.
        RenderSystem.getDevice().createCommandEncoder()
                .writeToBuffer(VkCommandList.gpu(dst).slice(writeOffset, data.remaining()), data);
    }

    @Override
    public void flush(CommandList commandList) {}

    @Override
    public void delete(CommandList commandList) {}

    @Override
    public void flip() {}

    /**
     * A fixed limit that does not depend on frameDuration.
     */
    @Override
    public long getUploadSizeLimit(long frameDuration) { return 25600000L; }

    @Override
    public String toString() { return "Vulkan"; }
}
