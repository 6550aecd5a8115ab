/* Stand-in for the back-ported Vulkan backend's VulkanCommandEncoder (a renderer: plain; records nothing). */
package org.melmevik.polydium.vulkan;

import java.nio.ByteBuffer;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.buffers.GpuFence;
import com.mojang.blaze3d.textures.GpuTexture;

import net.minecraft.class_1011;

import org.joml.Vector4f;

public class VulkanCommandEncoder {
    public void clearColorTexture(GpuTexture texture, Vector4f color) {
    }

    public void clearDepthTexture(GpuTexture texture, float depth) {
    }

    public void copyTextureToTexture(GpuTexture source, GpuTexture destination, int mipLevel, int destX, int destY, int sourceX, int sourceY, int width, int height) {
    }

    public void copyTextureToBuffer(GpuTexture source, GpuBuffer destination, long offset, Runnable callback, int mipLevel, int x, int y, int width, int height) {
        // The callback runs at once on the calling thread and nothing is written to destination,
        // whereas Minecraft's encoders run it only after the GPU copy has finished.
        callback.run();
    }

    public GpuFence createFence() {
        return new GpuFence() {
            @Override
            public void close() {
            }

            @Override
            public boolean awaitCompletion(long timeout) {
                // Reports completion at once without waiting, whereas a real fence blocks until
                // the GPU work before it is done or the timeout passes.
                return true;
            }
        };
    }

    public void submit() {
    }

    public GpuBuffer.MappedView mapBuffer(GpuBufferSlice slice, boolean read, boolean write) {
        // A fresh zeroed heap buffer rather than the slice's memory: reads never see the buffer's
        // data and writes are dropped when the view closes.
        ByteBuffer data = ByteBuffer.allocate((int) slice.length());
        return new GpuBuffer.MappedView() {
            @Override
            public ByteBuffer data() {
                return data;
            }

            @Override
            public void close() {
            }
        };
    }

    public void writeToTexture(GpuTexture destination, ByteBuffer source, class_1011.class_1012 format, int mipLevel, int depthOrLayer, int destX, int destY, int width, int height) {
    }

    public org.lwjgl.vulkan.VkCommandBuffer commandBuffer() {
        throw new UnsupportedOperationException("no Vulkan device on the stand-in host");
    }

    public void closeLeakedRenderPass() {
    }

    public long currentSubmitIndex() {
        return 0L;
    }

    public boolean awaitSubmitCompletion(long submitIndex, long timeout) {
        return true;
    }

    public void queueForDestroy(VulkanGpuBuffer buffer) {
    }

    public void clearDepthTexture(GpuTexture texture, double depth) {
    }

    public void copyBufferToTexture(com.mojang.blaze3d.buffers.GpuBufferSlice source, int sourceX, int sourceY, int sourceWidth, int sourceHeight, GpuTexture destination, int destX, int destY, int width, int height, int mipLevel, int arrayLayer) {
    }

    public void writeTimestamp(org.melmevik.polydium.vulkan.compat.GpuQueryPool pool, int index) {
    }

    public org.melmevik.polydium.vulkan.compat.RenderPassBackend createRenderPass(org.melmevik.polydium.vulkan.compat.RenderPassDescriptor descriptor) {
        throw new UnsupportedOperationException("no Vulkan device on the stand-in host");
    }

    public org.melmevik.polydium.vulkan.compat.RenderPassBackend createRenderPass(java.util.function.Supplier<String> label, com.mojang.blaze3d.textures.GpuTextureView colorTarget, java.util.OptionalInt clearColor, com.mojang.blaze3d.textures.GpuTextureView depthTarget, java.util.OptionalDouble clearDepth) {
        throw new UnsupportedOperationException("no Vulkan device on the stand-in host");
    }
}
