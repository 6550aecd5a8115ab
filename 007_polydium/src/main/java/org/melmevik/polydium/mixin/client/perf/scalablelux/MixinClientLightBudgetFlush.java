/*
 * Sets the shared ClientLightBudget.flush flag each time the client level starts a block-break
 * effect. This mixin only ever sets the flag to true and never clears it, so reading and resetting
 * it is up to ClientLightBudget.
 */
package org.melmevik.polydium.mixin.client.perf.scalablelux;

import net.minecraft.client.multiplayer.ClientLevel;

import org.melmevik.polydium.client.perf.ClientLightBudget;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

 @Mixin(ClientLevel.class)
 public abstract class MixinClientLightBudgetFlush {

    /**
     * HEAD placement raises the flag before any of the vanilla effect code runs.
     */
    @Inject(method = "addDestroyBlockEffect", at = @At("HEAD"))
    private void polydium$flushLightForBreak(CallbackInfo ci) {
      ClientLightBudget.flush = true;
    }
 }
