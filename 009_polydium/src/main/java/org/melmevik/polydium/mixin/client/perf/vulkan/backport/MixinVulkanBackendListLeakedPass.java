/*
 * Closes any render pass left open on the active Vulkan device at two points in
 * class_310.method_1523: at its start, and just before its call to class_276.method_1237. Both
 * hooks do nothing while VulkanDevice.active is null.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import net.minecraft.class_310;

import org.melmevik.polydium.vulkan.VulkanDevice;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_310.class)
public abstract class MixinVulkanBackendListLeakedPass {

    @Inject(method = "method_1523", at = @At("HEAD"))
    private void polydium$closeLeakedPassAtFrameStart(CallbackInfo ci) {
        if (VulkanDevice.active != null)
            VulkanDevice.active.createCommandEncoder().closeLeakedRenderPass();
    }

    /**
     * This INVOKE injection runs before the targeted call, so a pass opened earlier in the method
     * is closed first; the HEAD hook covers passes still open when the method is entered.
     */
    @Inject(method = "method_1523", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_276;method_1237()V"))
    private void polydium$closeLeakedPassBeforePresent(CallbackInfo ci) {
        if (VulkanDevice.active != null)
            VulkanDevice.active.createCommandEncoder().closeLeakedRenderPass();
    }
}
