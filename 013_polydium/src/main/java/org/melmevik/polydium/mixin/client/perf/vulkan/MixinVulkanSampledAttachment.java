/*
 * Reports every texture view bound to a render pass to the command encoder at the head of
 * bindTexture. The VulkanDeferral host therefore hears of a sampled texture once per bind rather
 * than once per draw.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vulkan.VulkanCommandEncoder;
import com.mojang.blaze3d.vulkan.VulkanRenderPass;

import org.melmevik.polydium.client.perf.VulkanDeferral;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reports each texture bound through {@code VulkanRenderPass.bindTexture} to the encoder's
 * {@link VulkanDeferral.Host}, once per bind rather than per draw.
 */
@Mixin(VulkanRenderPass.class)
public abstract class MixinVulkanSampledAttachment {

    @Shadow @Final private VulkanCommandEncoder encoder;

    @Inject(method = "bindTexture", at = @At("HEAD"))
    private void polydium$checkSampledAttachment(final String name, final GpuTextureView view, final GpuSampler sampler, final CallbackInfo ci) {
        // Null views are ignored, and encoders that do not implement Host get no report.
        if (view != null && this.encoder instanceof final VulkanDeferral.Host host) {
            host.polydium$sampled(view);
        }
    }
}
