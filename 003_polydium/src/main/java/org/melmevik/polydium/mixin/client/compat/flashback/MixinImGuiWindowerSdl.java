/*
 * Mixin into Flashback's SDL windower that, at the head of processEvent, returns false before the
 * original body runs whenever FlashbackImGui.AVAILABLE is false. With @Pseudo and require = 0, a
 * missing target class or method leaves the game loading rather than failing.
 */
package org.melmevik.polydium.mixin.client.compat.flashback;

import org.melmevik.polydium.compat.FlashbackImGui;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Skips Flashback's ImGui event processing, reporting the event as unhandled, while
 * {@link FlashbackImGui#AVAILABLE} is false.
 */
@Pseudo
@Mixin(targets = "com.moulberry.flashback.editor.ui.CustomImGuiWindowerSdl", remap = false)
public abstract class MixinImGuiWindowerSdl {
    @Inject(method = "processEvent", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void polydium$skipWithoutImGui(CallbackInfoReturnable<Boolean> cir) {
        if (!FlashbackImGui.AVAILABLE) cir.setReturnValue(false);
    }
}
