/*
 * Swaps the Vulkan tooltip, read inside one of the Options constructor's lambdas, for the text
 * built by VulkanAvailability.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.client.Options;
import net.minecraft.network.chat.Component;

import org.melmevik.polydium.client.VulkanAvailability;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Replaces the Vulkan option tooltip with one that explains its availability. */
@Mixin(Options.class)
public abstract class MixinGraphicsApiTooltip {
    @ModifyExpressionValue(
        method = "lambda$new$8",
        at = @At(value = "FIELD", target = "Lnet/minecraft/client/Options;GRAPHICS_API_TOOLTIP_VULKAN:Lnet/minecraft/network/chat/Component;")
    )
    private Component polydium$explainUnavailable(Component tooltip) {
        // The original tooltip is ignored, and the replacement is returned each time the field is
        // read there.
        return VulkanAvailability.vulkanTooltip();
    }
}
