/* Stand-in for Minecraft's RenderSystem (plain): hands out the stand-in host's device. */
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.device.GpuDevice;
import net.minecraft.class_2960;
import com.mojang.renderpearl.api.device.StandInDevice;
import net.minecraft.class_5944;

public final class RenderSystem {
    private static GpuDevice device = new StandInDevice();

    private RenderSystem() {
    }

    public static GpuDevice getDevice() {
        return device;
    }

    public static class_5944 getShader() {
        return null;
    }

    /**
     * A new cache on each call; Minecraft's RenderSystem returns one shared cache.
     */
    public static SamplerCache getSamplerCache() {
        return new SamplerCache();
    }

    /**
     * Always true here; Minecraft's RenderSystem compares the current thread with the render
     * thread.
     */
    public static boolean isOnRenderThread() {
        return true;
    }

    private static com.mojang.blaze3d.buffers.GpuBufferSlice shaderFog;

    public static com.mojang.blaze3d.buffers.GpuBufferSlice getShaderFog() {
        return shaderFog;
    }

    public static void setShaderFog(com.mojang.blaze3d.buffers.GpuBufferSlice fog) {
        shaderFog = fog;
    }

    public static void disableBlend() {
    }

    public static void depthMask(boolean flag) {
    }

    public static void setShaderTexture(int slot, class_2960 texture) {
    }

    public static com.mojang.renderpearl.api.buffers.GpuBufferSlice getProjectionMatrixBuffer() {
        return null;
    }

    public static com.mojang.blaze3d.buffers.GpuBufferSlice getShaderLights() {
        return null;
    }

    public static com.mojang.blaze3d.buffers.GpuBuffer getGlobalSettingsUniform() {
        return null;
    }

    public static com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline getCompiledPipeline(com.mojang.renderpearl.api.pipeline.RenderPipeline pipeline) {
        return new com.mojang.renderpearl.backend.opengl.GlRenderPipeline();
    }

    private static com.mojang.renderpearl.api.buffers.GpuBufferSlice projectionMatrixBuffer;

    public static void bindDefaultUniforms(RenderPass pass) {
    }

    public static com.mojang.blaze3d.textures.GpuTextureView outputColorTextureOverride;

    public static net.minecraft.class_11282 getDynamicUniforms() {
        return new net.minecraft.class_11282();
    }

    /** One std140 mat4. */
    public static final int PROJECTION_MATRIX_UBO_SIZE = 64;
}
