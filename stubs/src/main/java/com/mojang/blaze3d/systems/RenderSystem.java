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

    private static com.mojang.blaze3d.buffers.GpuBufferSlice shaderFog;

    public static com.mojang.blaze3d.buffers.GpuBufferSlice getShaderFog() {
        return shaderFog;
    }

    public static void setShaderFog(com.mojang.blaze3d.buffers.GpuBufferSlice fog) {
        shaderFog = fog;
    }

    private static com.mojang.renderpearl.api.buffers.GpuBufferSlice projectionMatrixBuffer;

    public static com.mojang.renderpearl.api.buffers.GpuBufferSlice getProjectionMatrixBuffer() {
        return projectionMatrixBuffer;
    }
}
