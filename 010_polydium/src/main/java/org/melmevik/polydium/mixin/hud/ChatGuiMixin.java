/*
 * Invalidates HudCache at the end of two C_51094326 methods, so the next frame captures the HUD
 * again.
 */
package org.melmevik.polydium.mixin.hud;

import net.minecraft.unmapped.C_51094326;

import org.melmevik.polydium.client.HudCache;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(C_51094326.class)
public abstract class ChatGuiMixin {
    // Scrolling the chat changes the HUD, so recapture.
    @Inject(method = {"m_43105399", "m_72776213"}, at = @At("TAIL"))
    private void polydium$recaptureOnScroll(CallbackInfo ci) {
        // At TAIL this runs only when the method reaches its end without throwing.
        HudCache.invalidate();
    }
}
