/*
 * Swaps the Vulkan graphics-API tooltip read inside an Options constructor lambda for the
 * component returned by VulkanAvailability.vulkanTooltip().
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.client.Options;
import net.minecraft.network.chat.Component;

import org.melmevik.polydium.client.VulkanAvailability;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(Options.class)
public abstract class MixinGraphicsApiTooltip {
    @ModifyExpressionValue(
        method = "lambda$new$8",
        at = @At(value = "FIELD", target = "Lnet/minecraft/client/Options;GRAPHICS_API_TOOLTIP_VULKAN:Lnet/minecraft/network/chat/Component;")
    )
    private Component polydium$explainUnavailable(Component tooltip) {
        // The incoming constant is ignored, so this site always shows the computed tooltip.
        return VulkanAvailability.vulkanTooltip();
    }
}
