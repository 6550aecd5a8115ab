/* Stand-in for the back-ported Vulkan backend's VulkanRenderPipeline (a renderer: plain): colour and depth state of a pipeline. */
package org.melmevik.polydium.vulkan;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;

import org.melmevik.polydium.vulkan.compat.ColorTargetState;

public final class VulkanRenderPipeline {
    private VulkanRenderPipeline() {
    }

    public static RenderPipeline.Builder withColor(RenderPipeline.Builder builder, ColorTargetState state) {
        return builder;
    }

    public static RenderPipeline.Builder withDepth(RenderPipeline.Builder builder, DepthStencilState state) {
        return builder;
    }

    public static ColorTargetState colorState(RenderPipeline pipeline) {
        return new ColorTargetState();
    }

    public static DepthStencilState depthState(RenderPipeline pipeline) {
        return null;
    }
}
