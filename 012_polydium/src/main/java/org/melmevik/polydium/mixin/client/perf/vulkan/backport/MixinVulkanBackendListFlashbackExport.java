/*
 * Before Flashback's export job finishes a frame, any render pass left open on the active Vulkan
 * device is closed.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import org.melmevik.polydium.vulkan.VulkanDevice;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.moulberry.flashback.exporting.ExportJob", remap = false)
public abstract class MixinVulkanBackendListFlashbackExport {

    /**
     * Pseudo with require = 0 keeps this harmless when Flashback or this method is missing. The
     * null check covers non-Vulkan backends.
     */
    @Inject(
        method = "finishFrame", at = @At("HEAD"), remap = false, require = 0
    )
    private void polydium$closeLeakedPassBeforeExportPresent(CallbackInfoReturnable<Boolean> cir) {
        if (VulkanDevice.active != null) {
            VulkanDevice.active.createCommandEncoder().closeLeakedRenderPass();
        }
    }
}
