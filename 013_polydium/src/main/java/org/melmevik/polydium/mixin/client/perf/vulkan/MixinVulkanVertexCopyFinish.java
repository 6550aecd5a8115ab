/*
 * Calls VertexCopy.finishInFlight at the head of every submit, so vertex copies still in flight
 * are finished before the encoder's submit logic runs.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.mojang.blaze3d.vulkan.VulkanCommandEncoder;

import org.melmevik.polydium.client.perf.VertexCopy;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Finishes in-flight vertex copies before each submission. */
@Mixin(VulkanCommandEncoder.class)
public abstract class MixinVulkanVertexCopyFinish {

    @Inject(method = "submit", at = @At("HEAD"))
    private void polydium$finishVertexCopies(final CallbackInfo ci) {
        VertexCopy.finishInFlight();
    }
}
