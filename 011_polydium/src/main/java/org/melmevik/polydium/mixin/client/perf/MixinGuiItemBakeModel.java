/*
 * Replaces the first and second class_10444.method_70947 calls in method_65584 with bake flags set
 * through GuiItemBake.Access. The state mixin ORs these flags into a bitmask.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.class_10444;

import org.melmevik.polydium.client.perf.GuiItemBake;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(targets = "net/minecraft/class_10430")
public class MixinGuiItemBakeModel {
    @WrapOperation(
        method = "method_65584",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_10444;method_70947()V", ordinal = 0)
    )
    private void polydium$foil(class_10444 output, Operation<Void> original) {
        // With GLINT_INTERVAL at 0 or below, the first call runs normally and no flag is set.
        if (GuiItemBake.GLINT_INTERVAL > 0) {
            // bake reason 2: foil
            ((GuiItemBake.Access) output).polydium$bake(2);
        } else {
            original.call(output);
        }
    }

    /**
     * The second call site is always replaced: method_70947 never runs there, and only flag 1 is
     * recorded.
     */
    @WrapOperation(
        method = "method_65584",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_10444;method_70947()V", ordinal = 1)
    )
    private void polydium$animatedSprite(class_10444 output, Operation<Void> original) {
        // bake reason 1: animated sprite
        ((GuiItemBake.Access) output).polydium$bake(1);
    }
}
