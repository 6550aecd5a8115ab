/*
 * Calls CwbFullscreenSync.onOverlayClosed after class_310.method_18502 returns, but only when that
 * method was called with a null class_4071.
 */
package org.melmevik.polydium.mixin.client.compat.cwb;

import net.minecraft.class_310;
import net.minecraft.class_4071;

import org.melmevik.polydium.compat.CwbFullscreenSync;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_310.class)
public abstract class MixinCwbOverlayClosed {
    @Inject(method = "method_18502", at = @At("RETURN"))
    private void polydium$cwbOverlayClosed(class_4071 overlay, CallbackInfo ci) {
        // Non-null arguments are ignored. Because the injection is at RETURN, the callback runs
        // after the original method body.
        if (overlay == null) CwbFullscreenSync.onOverlayClosed();
    }
}
