/* Stand-in for Minecraft's GpuDevice (Mojang names; plain). */
package com.mojang.blaze3d.systems;

public interface GpuDevice {
    CommandEncoder createCommandEncoder();

    default com.mojang.blaze3d.pipeline.CompiledRenderPipeline precompilePipeline(com.mojang.blaze3d.pipeline.RenderPipeline pipeline, net.minecraft.class_12289 source) {
        return null;
    }
}
