package org.melmevik.polydium.mixin.client.compat.cwb;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Overlay;

import org.melmevik.polydium.compat.CwbFullscreenSync;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Clears CwbFullscreenSync's pending fullscreen value when Gui.setOverlay is given null, so later
 * saves write the live fullscreen option again.
 */
@Mixin(Gui.class)
public abstract class MixinCwbOverlayClosed {

    @Inject(method = "setOverlay", at = @At("RETURN"))
    private void polydium$cwbOverlayClosed(Overlay overlay, CallbackInfo ci) {
        if (overlay == null) CwbFullscreenSync.onOverlayClosed();
    }
}
