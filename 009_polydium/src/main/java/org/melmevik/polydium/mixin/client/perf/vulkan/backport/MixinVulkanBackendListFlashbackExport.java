/*
 * Closes any render pass left open on the active Vulkan device at the start of an optional export
 * job's finishFrame; when no Vulkan device is active the hook does nothing.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import org.melmevik.polydium.vulkan.VulkanDevice;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Pseudo with require = 0 lets the game load whether or not the export class or its finishFrame
 * exists; a missing target just leaves the hook unapplied.
 */
@Pseudo
@Mixin(targets = "com.moulberry.flashback.exporting.ExportJob", remap = false)
public abstract class MixinVulkanBackendListFlashbackExport {

    // Close any render pass left open before Flashback finishes an export frame
    @Inject(method = "finishFrame", at = @At("HEAD"), remap = false, require = 0)
    private void polydium$closeLeakedPassBeforeExportPresent(CallbackInfoReturnable<Boolean> cir) {
        if (VulkanDevice.active != null)
            VulkanDevice.active.createCommandEncoder().closeLeakedRenderPass();
    }
}
