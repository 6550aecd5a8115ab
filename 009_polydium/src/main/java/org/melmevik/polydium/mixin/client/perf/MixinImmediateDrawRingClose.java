/*
 * ImmediateDrawRing.close() runs at the head of class_757.close, before any of the original close
 * logic, which ties the ring's lifetime to that object's.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.class_757;

import org.melmevik.polydium.client.perf.ImmediateDrawRing;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_757.class)
public abstract class MixinImmediateDrawRingClose {
    @Inject(method = "close", at = @At("HEAD"))
    private void polydium$closeImmediateRing(CallbackInfo ci) {
        ImmediateDrawRing.close();
    }
}
