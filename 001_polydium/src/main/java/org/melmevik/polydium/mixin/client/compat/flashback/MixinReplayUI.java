/*
 * Makes init, drawOverlay and initFonts of Flashback's ReplayUI return immediately unless
 * FlashbackImGui.AVAILABLE is true. @Pseudo and require = 0 keep loading from failing when the
 * class or any of those methods is missing.
 */
package org.melmevik.polydium.mixin.client.compat.flashback;

import org.melmevik.polydium.compat.FlashbackImGui;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com/moulberry/flashback/editor/ui/ReplayUI", remap = false)
public abstract class MixinReplayUI {
    // Skips ReplayUI's setup and drawing entirely when ImGui isn't available.
    @Inject(
            method = {"init", "drawOverlay", "initFonts"},
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 0
    )
    private static void polydium$skipWithoutImGui(CallbackInfo ci) {
        // The flag is checked on every call, since the injection sits at HEAD of each method.
        // Cancelling a void method returns before any of its body runs.
        if (!FlashbackImGui.AVAILABLE) {
            ci.cancel();
        }
    }
}
