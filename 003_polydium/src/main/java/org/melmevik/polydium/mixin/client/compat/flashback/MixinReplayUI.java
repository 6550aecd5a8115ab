/*
 * Mixin into Flashback's ReplayUI that shares one HEAD injection across init, drawOverlay and
 * initFonts, so all three return early together when FlashbackImGui.AVAILABLE is false. @Pseudo
 * with require = 0 lets any of them be absent without failing the mixin.
 */
package org.melmevik.polydium.mixin.client.compat.flashback;

import org.melmevik.polydium.compat.FlashbackImGui;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels Flashback's ReplayUI init, overlay drawing and font setup while
 * {@link FlashbackImGui#AVAILABLE} is false.
 */
@Pseudo
@Mixin(targets = "com.moulberry.flashback.editor.ui.ReplayUI", remap = false)
public abstract class MixinReplayUI {
    @Inject(method = {"init", "drawOverlay", "initFonts"}, at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void polydium$skipWithoutImGui(CallbackInfo ci) {
        if (!FlashbackImGui.AVAILABLE) ci.cancel();
    }
}
