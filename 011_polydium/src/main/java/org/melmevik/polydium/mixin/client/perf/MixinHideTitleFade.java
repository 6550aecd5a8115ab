/*
 * Clears field_18222 at the head of every class_442.method_25394 call while
 * PolydiumToggles.hideTitleFade is on, so the original body always runs with it false.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.class_332;
import net.minecraft.class_442;

import org.melmevik.polydium.client.PolydiumToggles;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_442.class)
public abstract class MixinHideTitleFade {
    @Shadow private boolean field_18222;

    @Inject(
        method = "method_25394",
        at = @At("HEAD")
    )
    private void polydium$skipFade(class_332 graphics, int mouseX, int mouseY, float partialTick, CallbackInfo cir) {
        // With the toggle off, the field is left as it is, and whatever value the screen set stays
        // in effect.
        if (!PolydiumToggles.hideTitleFade) return;
        // keep field_18222 false so the title screen skips its fade-in
        this.field_18222 = false;
    }
}
