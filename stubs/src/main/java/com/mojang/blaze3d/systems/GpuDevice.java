/* Stand-in for Minecraft's GpuDevice (Mojang names; plain). */
package com.mojang.blaze3d.systems;

public interface GpuDevice {
    CommandEncoder createCommandEncoder();

    default com.mojang.blaze3d.pipeline.CompiledRenderPipeline precompilePipeline(com.mojang.blaze3d.pipeline.RenderPipeline pipeline, net.minecraft.class_12289 source) {
        return null;
    }

    /** Generic in its return type: code of both render API generations calls it. */
    @SuppressWarnings("unchecked")
    default <B extends com.mojang.blaze3d.buffers.GpuBuffer> B createBuffer(java.util.function.Supplier<String> label, int usage, long size) {
        return (B) new com.mojang.blaze3d.buffers.GpuBuffer(usage, size);
    }

    /**
     * Fixed at 0, and the strings below at empty, unless an implementation overrides them;
     * Minecraft's devices report the driver's values.
     */
    default int getMaxTextureSize() {
        return 0;
    }

    default String getVendor() {
        return "";
    }

    default String getRenderer() {
        return "";
    }

    default String getVersion() {
        return "";
    }

    default com.mojang.blaze3d.textures.GpuTexture createTexture(String label, int usage, com.mojang.blaze3d.textures.TextureFormat format, int width, int height, int depthOrLayers, int mipLevels) {
        return new com.mojang.blaze3d.textures.GpuTexture();
    }

    default com.mojang.blaze3d.textures.GpuTextureView createTextureView(com.mojang.blaze3d.textures.GpuTexture texture, int baseMipLevel, int mipLevels) {
        return new com.mojang.blaze3d.textures.GpuTextureView();
    }

    default com.mojang.blaze3d.textures.GpuTexture createTexture(java.util.function.Supplier<String> label, int usage, com.mojang.blaze3d.textures.TextureFormat format, int width, int height, int depth, int mips) {
        return new com.mojang.blaze3d.textures.GpuTexture();
    }

    default com.mojang.blaze3d.textures.GpuTextureView createTextureView(com.mojang.blaze3d.textures.GpuTexture texture) {
        return new com.mojang.blaze3d.textures.GpuTextureView();
    }

    default String getImplementationInformation() {
        return "";
    }

    default com.mojang.blaze3d.buffers.GpuBuffer createBuffer(java.util.function.Supplier<String> label, int usage, java.nio.ByteBuffer data) {
        // Only the remaining byte count is kept; usage and contents are dropped, where Minecraft's
        // device uploads the data.
        return new com.mojang.blaze3d.buffers.GpuBuffer(data.remaining());
    }
}
