/*
 * Replaces the integer constant 260 in Minecraft.renderFrame with 1500, so the frame loop's
 * framerate comparison uses the raised ceiling.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Moves {@code renderFrame}'s 260 framerate cutoff to 1500. */
@Mixin(Minecraft.class)
public abstract class MixinFpsLimitMinecraft {

    @ModifyExpressionValue(method = "renderFrame", at = @At(value = "CONSTANT", args = "intValue=260"))
    private int polydium$unlimitedCutoff(final int original) {
        // The original value is ignored, and every matching constant in the method changes.
        return 1500;
    }
}
