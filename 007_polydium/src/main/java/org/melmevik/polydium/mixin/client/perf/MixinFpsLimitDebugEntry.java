/*
 * Replaces the integer constant 260 in DebugEntryFps.display with 1500, so the FPS debug entry
 * compares against the raised framerate ceiling.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.client.gui.components.debug.DebugEntryFps;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Moves the FPS debug entry's 260 threshold to 1500, in sync with the widened framerate range. */
@Mixin(DebugEntryFps.class)
public abstract class MixinFpsLimitDebugEntry {

    @ModifyExpressionValue(method = "display", at = @At(value = "CONSTANT", args = "intValue=260"))
    private int polydium$unlimitedLabel(final int original) {
        // The original value is ignored, and every matching 260 constant in display changes.
        return 1500;
    }
}
