/*
 * Clears the title screen's fading flag at the head of every extractRenderState call while
 * PolydiumToggles.hideTitleFade is set, so the rest of that call runs with fading off; with the
 * toggle off the flag is left as the screen set it.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.TitleScreen;

import org.melmevik.polydium.client.PolydiumToggles;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(TitleScreen.class)
public abstract class MixinHideTitleFade {
    @Shadow
    private boolean fading;

    @Inject(method = "extractRenderState", at = @At("HEAD"))
    private void polydium$skipFade(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        if (!PolydiumToggles.hideTitleFade) return;
        fading = false;
    }
}
