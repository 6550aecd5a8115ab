/*
 * While VulkanActive.active is set, replaces two static helpers on optional target classes and
 * cancels both originals. Mipmap generation goes to XaeroVulkan.generateMipmaps, and the default
 * texture bind goes to the current multi-draw pass. When the flag is clear, both hooks return at
 * once and the originals run. With require = 0, a target that lacks one of the methods is skipped.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import com.mojang.blaze3d.textures.GpuTexture;

import org.melmevik.polydium.vulkan.VulkanActive;
import org.melmevik.polydium.vulkan.VulkanRenderPass;
import org.melmevik.polydium.vulkan.XaeroVulkan;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While the Vulkan backend is active, Xaero's mipmap generation is handed to {@link XaeroVulkan}
 * and its default texture binds rebind sampler 0 on the current multi-draw pass instead.
 */
@Pseudo
@Mixin(targets = {
    "xaero/common/graphics/OpenGlHelper",
    "xaero/map/graphics/OpenGlHelper",
    "xaero/common/graphics/renderer/multitexture/MultiTextureRenderTypeRendererProvider",
    "xaero/map/graphics/renderer/multitexture/MultiTextureRenderTypeRendererProvider"
}, remap = false)
public class MixinVulkanXaero {
    @Inject(method = "generateMipmaps", at = @At("HEAD"), cancellable = true, require = 0)
    private static void polydium$generateMipmaps(GpuTexture texture, CallbackInfo ci) {
        if (!VulkanActive.active) return;
        XaeroVulkan.generateMipmaps(texture);
        ci.cancel();
    }

    @Inject(method = "defaultTextureBind", at = @At("HEAD"), cancellable = true, require = 0)
    private static void polydium$bindOnPass(GpuTexture texture, CallbackInfo ci) {
        if (!VulkanActive.active) return;
        // VulkanRenderPass.multiDrawing is read as a static field. When it is null or the texture
        // is null, nothing is bound, yet the original is still cancelled.
        VulkanRenderPass pass = VulkanRenderPass.multiDrawing;
        if (pass != null && texture != null) pass.rebindSampler0(texture);
        ci.cancel();
    }
}
