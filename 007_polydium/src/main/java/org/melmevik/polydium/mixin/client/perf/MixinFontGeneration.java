/*
 * Calls FontGeneration.bump at the end of FontManager.apply and at the end of
 * FontManager.updateOptions, so anything comparing FontGeneration values sees a change after
 * either one.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.client.gui.font.FontManager;

import org.melmevik.polydium.client.perf.FontGeneration;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Bumps {@link FontGeneration} after the font manager applies a reload or updates its options. */
@Mixin(FontManager.class)
public abstract class MixinFontGeneration {

    /**
     * TAIL runs once the method body has finished, so the bump follows the new font state rather
     * than coming before it.
     */
    @Inject(method = {"apply", "updateOptions"}, at = @At("TAIL"))
    private void polydium$bumpFontGeneration(CallbackInfo ci) {
        FontGeneration.bump();
    }
}
