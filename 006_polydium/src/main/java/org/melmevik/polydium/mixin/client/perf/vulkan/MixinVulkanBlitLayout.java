/*
 * At the start of each blit from a texture, a Vulkan surface passes that texture to the encoder's
 * polydium$general.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.api.CommandEncoderBackend;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuSurface;

import org.melmevik.polydium.client.perf.VulkanDeferral;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// puts the blitted texture in the general layout before the blit
@Mixin(VulkanGpuSurface.class)
public abstract class MixinVulkanBlitLayout {

    @Inject(method = "blitFromTexture", at = @At("HEAD"))
    private void polydium$generalForBlit(CommandEncoderBackend commandEncoder, GpuTextureView textureView, CallbackInfo ci) {
        // The check applies only when the command encoder is a VulkanDeferral.Host; other encoders
        // are left alone and the blit runs unchanged. Running at HEAD puts the layout change ahead
        // of the blit.
        if (commandEncoder instanceof VulkanDeferral.Host host) {
            host.polydium$general(textureView.texture());
        }
    }
}
