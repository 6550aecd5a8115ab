/*
 * Hooks the start of a surface blit so that a deferring command encoder learns which texture will
 * be read before any of vanilla's blit work runs.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.mojang.blaze3d.systems.CommandEncoderBackend;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vulkan.VulkanGpuSurface;

import org.melmevik.polydium.client.perf.VulkanDeferral;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Before a surface blits from a texture, declares that texture to the deferring command encoder as
 * used in the general layout.
 */
@Mixin(VulkanGpuSurface.class)
public abstract class MixinVulkanBlitLayout {

    @Inject(method = "blitFromTexture", at = @At("HEAD"))
    private void polydium$generalForBlit(CommandEncoderBackend commandEncoder, GpuTextureView textureView, CallbackInfo ci) {
        // Encoders that do not implement VulkanDeferral.Host get no call, and the blit runs
        // exactly as before.
        if (commandEncoder instanceof VulkanDeferral.Host host) {
            host.polydium$general(textureView.texture());
        }
    }
}
