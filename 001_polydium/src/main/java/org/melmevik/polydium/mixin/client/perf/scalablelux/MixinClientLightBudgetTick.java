/*
 * Sets the static ClientLightBudget.ticked flag at the head of class_310's method_1574, before any
 * of that method runs; nothing here resets it, so every call simply reasserts true.
 */
package org.melmevik.polydium.mixin.client.perf.scalablelux;

import net.minecraft.class_310;

import org.melmevik.polydium.client.perf.ClientLightBudget;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Marks that a client tick has started. See {@link ClientLightBudget}.
 */
@Mixin(class_310.class)
public abstract class MixinClientLightBudgetTick {
    @Inject(method = "method_1574", at = @At("HEAD"))
    private void polydium$markTickFrame(CallbackInfo ci) {
        ClientLightBudget.ticked = true;
    }
}
