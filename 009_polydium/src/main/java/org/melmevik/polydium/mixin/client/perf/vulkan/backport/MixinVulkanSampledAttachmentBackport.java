/*
 * Hooks the head of VulkanRenderPass.bindTexture and passes each non-null view to the pass's
 * encoder through VulkanDeferral.Host.polydium$sampled, so the encoder learns which textures the
 * pass samples. Encoders that do not implement Host are left alone. The bind itself always goes
 * on, since nothing is cancelled.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import com.mojang.blaze3d.textures.GpuTextureView;

import net.minecraft.class_12137;

import org.melmevik.polydium.client.perf.VulkanDeferral;
import org.melmevik.polydium.vulkan.VulkanCommandEncoder;
import org.melmevik.polydium.vulkan.VulkanRenderPass;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reports each texture view bound to a render pass to the pass's encoder when it is a
 * {@link VulkanDeferral.Host}.
 */
@Mixin(VulkanRenderPass.class)
public abstract class MixinVulkanSampledAttachmentBackport {
    @Shadow @Final private VulkanCommandEncoder encoder;

    @Inject(method = "bindTexture", at = @At("HEAD"))
    private void polydium$checkSampledAttachment(String name, GpuTextureView view, class_12137 sampler, CallbackInfo ci) {
        // Null views are skipped, so polydium$sampled only ever receives a real view.
        if (view != null && this.encoder instanceof VulkanDeferral.Host host) host.polydium$sampled(view);
    }
}
