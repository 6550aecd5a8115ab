/*
 * Recomputes the depthBiasEnable value that compile passes into the rasterization state, ignoring
 * the original argument. The new value comes from the pipeline's depth-stencil state.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vulkan.VulkanRenderPipeline;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(VulkanRenderPipeline.class)
public abstract class MixinVulkanDepthBiasEnable {

    // Enables depth bias when either the constant or the scale factor is non-zero.
    @ModifyArg(method = "compile",
            at = @At(value = "INVOKE", target = "Lorg/lwjgl/vulkan/VkPipelineRasterizationStateCreateInfo;"
                    + "depthBiasEnable(Z)Lorg/lwjgl/vulkan/VkPipelineRasterizationStateCreateInfo;"))
    private static boolean polydium$enableForEitherFactor(final boolean enable, @Local(argsOnly = true) final RenderPipeline pipeline) {
        // For example, a constant of 0 with a scale factor of 2.0 enables bias, while both at 0.0
        // leave it disabled.
        return pipeline.getDepthStencilState().depthBiasConstant() != 0.0F
                || pipeline.getDepthStencilState().depthBiasScaleFactor() != 0.0F;
    }
}
