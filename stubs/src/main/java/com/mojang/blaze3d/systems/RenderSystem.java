/* Stand-in for Minecraft's RenderSystem (plain): hands out the stand-in host's device. */
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.device.StandInDevice;

public final class RenderSystem {
    private static GpuDevice device = new StandInDevice();

    private RenderSystem() {
    }

    public static GpuDevice getDevice() {
        return device;
    }

    public static void setDevice(GpuDevice device) {
        RenderSystem.device = device;
    }

    public static SamplerCache getSamplerCache() {
        return new SamplerCache();
    }

    public static boolean isOnRenderThread() {
        return true;
    }

    public static final int PROJECTION_MATRIX_UBO_SIZE = 64;

    public static com.mojang.renderpearl.api.buffers.GpuBufferSlice getProjectionMatrixBuffer() {
        return null;
    }

    public static com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline getCompiledPipeline(com.mojang.renderpearl.api.pipeline.RenderPipeline pipeline) {
        return null;
    }

    public static com.mojang.renderpearl.api.buffers.GpuBufferSlice getShaderFog() {
        return null;
    }

    public static void setShaderFog(com.mojang.renderpearl.api.buffers.GpuBufferSlice fog) {
    }
}
