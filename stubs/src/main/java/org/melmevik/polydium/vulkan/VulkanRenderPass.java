/* Stand-in for the back-ported Vulkan backend's VulkanRenderPass (a renderer: plain). */
package org.melmevik.polydium.vulkan;

import com.mojang.blaze3d.textures.GpuTexture;

/**
 * Every method here is empty, so no pipeline, buffer or texture is bound and no draw is recorded,
 * unlike a real render pass.
 */
public class VulkanRenderPass {
    public static VulkanRenderPass multiDrawing;

    public void rebindSampler0(GpuTexture texture) {
    }

    public void bindTexture(String name, com.mojang.blaze3d.textures.GpuTextureView view, net.minecraft.class_12137 sampler) {
    }

    public void setUniform(String name, com.mojang.blaze3d.buffers.GpuBufferSlice slice) {
    }

    public void setPipeline(com.mojang.blaze3d.pipeline.RenderPipeline pipeline) {
    }

    public void setIndexBuffer(com.mojang.blaze3d.buffers.GpuBuffer buffer, com.mojang.blaze3d.vertex.VertexFormat.class_5595 indexType) {
    }

    public void setUniform(String name, com.mojang.blaze3d.buffers.GpuBuffer buffer) {
    }

    public void setVertexBuffer(int slot, com.mojang.blaze3d.buffers.GpuBuffer buffer) {
    }

    public void pushConstants(long address, int size) {
    }

    public void drawIndexed(int indexCount, int instanceCount, int firstIndex, int vertexOffset, int firstInstance) {
    }

    public void multiDrawIndexed(java.nio.IntBuffer draws, int instanceCount, int firstInstance, int drawCount) {
    }

    public void drawIndexedIndirect(com.mojang.blaze3d.buffers.GpuBufferSlice commands, int drawCount) {
    }

    public void close() {
    }
}
