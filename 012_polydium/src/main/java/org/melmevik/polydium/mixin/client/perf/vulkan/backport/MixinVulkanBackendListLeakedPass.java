/*
 * Both hooks run only while a Vulkan device is active. They call closeLeakedRenderPass through an
 * encoder from createCommandEncoder, so other backends are unaffected.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import net.minecraft.client.Minecraft;

import org.melmevik.polydium.vulkan.VulkanDevice;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 Closes a render pass left open across a frame boundary, at the start of each tick and before the
 main render target is blitted to the screen.
 */
@Mixin(Minecraft.class)
public abstract class MixinVulkanBackendListLeakedPass {

    /**
     * At the start of each tick, no pass from the previous frame is still open when new work
     * begins.
     */
    @Inject(method = "runTick", at = @At("HEAD"))
    private void polydium$closeLeakedPassAtFrameStart(CallbackInfo ci) {
        if (VulkanDevice.active != null) {
            VulkanDevice.active.createCommandEncoder().closeLeakedRenderPass();
        }
    }

    /**
     * Runs just before blitToScreen, so the blit does not start while a pass is still recording.
     */
    @Inject(
        method = "renderFrame",
        at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/pipeline/RenderTarget;blitToScreen()V")
    )
    private void polydium$closeLeakedPassBeforePresent(CallbackInfo ci) {
        if (VulkanDevice.active != null) {
            VulkanDevice.active.createCommandEncoder().closeLeakedRenderPass();
        }
    }
}
