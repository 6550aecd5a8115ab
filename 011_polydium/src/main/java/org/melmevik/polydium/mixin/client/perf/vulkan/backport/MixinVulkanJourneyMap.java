/*
 * Redirects JourneyMap's GPU helpers when VulkanActive.active is set. Texture creation goes to the
 * render system's GPU device, and direct GL state, upload and clear calls are cancelled. Error
 * queries report no error, and texture deletion reports success. The handlers are injected across
 * all listed classes with require = 0, so each one applies only where a method with that name and
 * signature exists. When Vulkan is inactive, every handler leaves the original call untouched.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.TextureFormat;

import org.melmevik.polydium.vulkan.VulkanActive;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * JourneyMap manages GPU resources with direct GL, which doesn't exist under Vulkan. We turn the direct
 * GL state hooks into cheap no-ops and create JourneyMap textures through the render system's GPU device.
 */
@Pseudo
@Mixin(targets = {"journeymap/client/texture/gl/GlRegionTexture", "journeymap/client/texture/gl/GlMaskedTexture", "journeymap/client/render/RenderWrapper", "journeymap/client/render/JMRenderTypes", "journeymap/client/texture/RegionTexture", "journeymap/client/texture/LodTexture", "journeymap/client/task/main/ExpireTextureTask"}, remap = false)
public class MixinVulkanJourneyMap {

    @Inject(method = "createTexture", at = @At("HEAD"), cancellable = true, require = 0)
    private static void polydium$createTexture(String label, int usage, TextureFormat format, int width, int height, int depthOrLayers, int mipLevels, CallbackInfoReturnable<GpuTexture> cir) {
        // The arguments are passed through unchanged, and setting the return value cancels
        // JourneyMap's own creation path.
        if (VulkanActive.active) {
            cir.setReturnValue(RenderSystem.getDevice().createTexture(label, usage, format, width, height, depthOrLayers, mipLevels));
        }
    }

    // One handler serves all these void methods. It takes only CallbackInfo, so it matches them
    // whatever their parameters.
    @Inject(method = {"enableBlend", "disableBlend", "blendFuncSeparate", "blendFunc", "enableDepthTest", "disableDepthTest", "texParameter", "activeTexture", "bindTexture", "clear", "depthFunc", "texSubImage2D", "clearDepth"}, at = @At("HEAD"), cancellable = true, require = 0)
    private static void polydium$skipGl(CallbackInfo ci) {
        if (VulkanActive.active) ci.cancel();
    }

    @Inject(method = "getError", at = @At("HEAD"), cancellable = true, require = 0)
    private static void polydium$getError(CallbackInfoReturnable<Integer> cir) {
        // 0 is GL_NO_ERROR, so callers that check for GL errors see none.
        if (VulkanActive.active) cir.setReturnValue(0);
    }

    // Under Vulkan there is no GL texture to delete; report success without touching GL.
    @Inject(method = "deleteTexture(I)Z", at = @At("HEAD"), cancellable = true, require = 0)
    private void polydium$deleteTexture(int textureId, CallbackInfoReturnable<Boolean> cir) {
        if (VulkanActive.active) cir.setReturnValue(true);
    }

}
