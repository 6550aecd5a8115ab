/* Stand-in for Minecraft's renderpearl CommandEncoder (plain). It is a blaze3d CommandEncoder too: the back-port's code takes RenderSystem.getDevice()'s encoder as one. */
package com.mojang.renderpearl.api.commands;

/**
 * Default methods do no GPU work: copies and texture writes do nothing, copyTextureToBuffer just
 * runs its callback at once, fences report done at once, and mapBuffer returns a duplicate of the
 * buffer's data field.
 */
public interface CommandEncoder extends com.mojang.blaze3d.systems.CommandEncoder {
    void writeTimestamp(GpuQueryPool pool, int query);

    default RenderPass createRenderPass(java.util.function.Supplier<String> label, com.mojang.blaze3d.textures.GpuTextureView color, java.util.OptionalInt clearColor) {
        return (pool, query) -> pool.write(query);
    }

    default void copyTextureToBuffer(com.mojang.blaze3d.textures.GpuTexture texture, com.mojang.blaze3d.buffers.GpuBuffer buffer, long offset, Runnable done, int mip) {
        done.run();
    }

    default com.mojang.blaze3d.buffers.GpuBuffer.MappedView mapBuffer(com.mojang.blaze3d.buffers.GpuBuffer buffer, boolean read, boolean write) {
        return new com.mojang.blaze3d.buffers.GpuBuffer.MappedView() {
            public java.nio.ByteBuffer data() {
                return buffer.data.duplicate();
            }

            public void close() {
            }
        };
    }

    default com.mojang.renderpearl.api.buffers.TransientMemory transientMemory() {
        return new com.mojang.renderpearl.api.buffers.TransientMemory();
    }

    default void copyToBuffer(com.mojang.renderpearl.api.buffers.GpuBufferSlice source, com.mojang.renderpearl.api.buffers.GpuBufferSlice target) {
    }

    default RenderPass createRenderPass(java.util.function.Supplier<String> label, com.mojang.renderpearl.api.textures.GpuTextureView color, java.util.Optional<Integer> clearColor, com.mojang.renderpearl.api.textures.GpuTextureView depth, java.util.OptionalDouble clearDepth) {
        return (pool, query) -> pool.write(query);
    }

    default com.mojang.blaze3d.buffers.GpuFence createFence() {
        return new com.mojang.blaze3d.buffers.GpuFence() {
            public boolean awaitCompletion(long timeout) {
                return true;
            }

            public void close() {
            }
        };
    }

    default com.mojang.blaze3d.buffers.GpuBuffer.MappedView mapBuffer(com.mojang.blaze3d.buffers.GpuBufferSlice slice, boolean read, boolean write) {
        return mapBuffer(slice.buffer(), read, write);
    }

    default com.mojang.blaze3d.systems.RenderPass createRenderPass(java.util.function.Supplier<String> label, com.mojang.blaze3d.textures.GpuTextureView color, java.util.OptionalInt clearColor, com.mojang.blaze3d.textures.GpuTextureView depth, java.util.OptionalDouble clearDepth) {
        return new com.mojang.blaze3d.systems.RenderPass() {
        };
    }

    default void writeToTexture(com.mojang.blaze3d.textures.GpuTexture destination, net.minecraft.class_1011 source, int mipLevel, int depthOrLayer, int destX, int destY, int width, int height, int sourceX, int sourceY) {
    }
}
