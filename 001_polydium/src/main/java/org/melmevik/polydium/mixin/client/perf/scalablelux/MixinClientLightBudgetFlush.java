/*
 * The flag is a static field on ClientLightBudget. This mixin only sets it, at the head of
 * method_31595 before that method's own work, and never clears it, so reading and resetting it
 * happen elsewhere.
 */
package org.melmevik.polydium.mixin.client.perf.scalablelux;

import net.minecraft.class_638;

import org.melmevik.polydium.client.perf.ClientLightBudget;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Requests a flush of the deferred client light work whenever {@code method_31595} runs. See
 * {@link ClientLightBudget}.
 */
@Mixin(class_638.class)
public abstract class MixinClientLightBudgetFlush {
    @Inject(method = "method_31595", at = @At("HEAD"))
    private void polydium$flushLightForBreak(CallbackInfo ci) {
        ClientLightBudget.flush = true;
    }
}
