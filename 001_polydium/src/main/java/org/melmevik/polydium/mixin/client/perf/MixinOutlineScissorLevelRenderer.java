/*
 * At the head of method_22710, points OutlineScissor at the renderer's outline post chain and then
 * starts its frame, so everything measured afterwards belongs to this chain. In method_3254, the
 * outline target's copy call is wrapped. OutlineScissor is told a blit has begun, a GL scissor is
 * requested only while it reports blitting, the original copy runs, and the scissor and blit state
 * are undone afterwards.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_276;
import net.minecraft.class_279;
import net.minecraft.class_761;

import org.melmevik.polydium.client.perf.OutlineScissor;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Begins an outline frame on the entity outline chain, and around the final blit-back to main
// draws only inside the outline bounds.
@Mixin(class_761.class)
public abstract class MixinOutlineScissorLevelRenderer {

    @Shadow
    private class_279 field_4059;

    @Inject(method = "method_22710", at = @At("HEAD"))
    private void polydium$beginOutlineFrame(CallbackInfo ci) {
        OutlineScissor.useChain(field_4059);
        OutlineScissor.beginFrame();
    }

    @WrapOperation(
        method = "method_3254",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_276;method_22594(IIZ)V")
    )
    private void polydium$blendInsideOutline(class_276 target, int width, int height, boolean disableBlend, Operation<Void> original) {
        OutlineScissor.beginBlit();
        // && short-circuits, so enableGlScissor is only asked when a blit is active. It receives
        // the target's field_1482 and field_1481, and its boolean result records whether a scissor
        // was actually enabled. If it returns false, the copy runs unclipped.
        boolean scissor = OutlineScissor.isBlitting() && OutlineScissor.enableGlScissor(target.field_1482, target.field_1481);
        try {
            // The finally block disables scissor only if this wrapper enabled it, and always calls
            // endBlit. That way, an exception in the copy cannot leave the scissor or the blit
            // state set for later draws.
            original.call(target, width, height, disableBlend);
        } finally {
            if (scissor) RenderSystem.disableScissor();
            OutlineScissor.endBlit();
        }
    }
}
