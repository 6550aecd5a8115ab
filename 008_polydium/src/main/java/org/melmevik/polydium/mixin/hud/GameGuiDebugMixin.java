/*
 * Hooks the one call in m_94668477 that renders a C_53551716 with a C_43718703 argument, and
 * coordinates it with HudCache through the static HudCache.capturing flag. The injected marker
 * runs just before that call site and hands HudCache the shadowed instance. The wrapper then
 * either lets HudCache take the call or runs it immediately.
 */
package org.melmevik.polydium.mixin.hud;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.unmapped.C_43718703;
import net.minecraft.unmapped.C_53551716;
import net.minecraft.unmapped.C_97866173;

import org.melmevik.polydium.client.HudCache;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(C_97866173.class)
public abstract class GameGuiDebugMixin {
    /**
     * Shadowed so the marker can pass this instance to HudCache.debugOverlayReached.
     */
    @Shadow @Final private C_53551716 f_26183868;

    // Tell the HUD cache that the debug overlay is about to render while capturing.
    @Inject(
        method = "m_94668477",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_53551716;m_58915502(Lnet/minecraft/unmapped/C_43718703;)V")
    )
    private void polydium$markDebugOverlay(float tickDelta, CallbackInfo ci) {
        if (HudCache.capturing) {
            HudCache.debugOverlayReached(this.f_26183868);
        }
    }

    // While capturing, let the HUD cache defer the debug overlay; otherwise render it as usual.
    @WrapOperation(
        method = "m_94668477",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_53551716;m_58915502(Lnet/minecraft/unmapped/C_43718703;)V")
    )
    private void polydium$deferDebugOverlay(C_53551716 overlay, C_43718703 window, Operation<Void> original) {
        // The short-circuit skips deferDebugOverlay when not capturing. When capturing, a false
        // return means HudCache declined the operation, so the call still runs now and the overlay
        // is never dropped.
        if (!HudCache.capturing || !HudCache.deferDebugOverlay(original)) {
            original.call(overlay, window);
        }
    }
}
