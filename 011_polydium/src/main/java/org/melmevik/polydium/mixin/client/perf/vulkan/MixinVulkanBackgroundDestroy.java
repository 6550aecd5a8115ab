/*
 * Swaps the destroyer that the Vulkan command encoder's constructor hands to its DestructionQueue
 * for a BackgroundDestroyer that wraps the original one.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.mojang.blaze3d.vulkan.Destroyable;
import com.mojang.blaze3d.vulkan.DestructionQueue;
import com.mojang.blaze3d.vulkan.VulkanCommandEncoder;

import org.melmevik.polydium.client.perf.BackgroundDestroyer;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/// Wraps the command encoder destruction queue
@Mixin(VulkanCommandEncoder.class)
public abstract class MixinVulkanBackgroundDestroy {
    @ModifyArg(
        method = "<init>",
        at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vulkan/DestructionQueue;<init>(ILcom/mojang/blaze3d/vulkan/DestructionQueue$Destroyer;)V"),
        index = 1
    )
    private DestructionQueue.Destroyer<?> polydium$destroyInBackground(DestructionQueue.Destroyer<?> destroyer) {
        // Unchecked cast that narrows the destroyer's type parameter to Destroyable so it fits the
        // wrapper's constructor.
        return new BackgroundDestroyer((DestructionQueue.Destroyer<Destroyable>) destroyer);
    }
}
