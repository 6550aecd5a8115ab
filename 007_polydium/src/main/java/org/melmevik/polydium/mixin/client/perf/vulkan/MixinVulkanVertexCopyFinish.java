/*
 * Hooks the start of each encoder submit so that VertexCopy.finishInFlight runs before any of
 * submit's own code.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.mojang.renderpearl.backend.vulkan.VulkanCommandEncoder;

import org.melmevik.polydium.client.perf.VertexCopy;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(VulkanCommandEncoder.class)
public abstract class MixinVulkanVertexCopyFinish {
    @Inject(method = "submit", at = @At("HEAD"))
    private void polydium$finishVertexCopies(CallbackInfo _ci) {
        // The callback is ignored, so submit is neither cancelled nor altered.
        VertexCopy.finishInFlight();
    }
}
