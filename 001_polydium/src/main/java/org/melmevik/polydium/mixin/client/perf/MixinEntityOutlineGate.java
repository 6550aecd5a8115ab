package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.class_310;
import net.minecraft.class_761;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// The entity outline buffer is only cleared when the outline pass ran since
// the last clear; when the clear is skipped the main framebuffer is bound
// again. The blit in method_3254 only runs when an outline was drawn in the
// current frame.
@Mixin(class_761.class)
public abstract class MixinEntityOutlineGate {

    /**
     * Reset each frame in the first outline check, set only when the outline shader runs.
     */
    @Unique private boolean polydium$anyOutline;
    /**
     * Starts dirty so the very first frame clears the buffer.
     */
    @Unique private boolean polydium$outlineDirty = true;

    @ModifyExpressionValue(
        method = "method_22710",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_761;method_3270()Z", ordinal = 0))
    private boolean polydium$clearOnlyWhenDirty(boolean __original) {
        // Reset before the early return so a frame without outlines never blits a stale buffer.
        this.polydium$anyOutline = false;
        if (!__original) return false;
        if (!this.polydium$outlineDirty) {
            // The skipped clear would have ended by binding the main framebuffer, so that bind is
            // done here.
            class_310.method_1551().method_1522().method_1235(false);
            return false;
        }
        this.polydium$outlineDirty = false;
        return true;
    }

    @Inject(
        method = "method_22710",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_279;method_1258(F)V", ordinal = 0))
    private void polydium$markOutlineDrawn(CallbackInfo ci) {
        // Marks the buffer as holding outlines so the next frame clears it and this frame blits
        // it.
        this.polydium$anyOutline = true;
        this.polydium$outlineDirty = true;
    }

    @ModifyExpressionValue(
        method = "method_3254",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_761;method_3270()Z"))
    private boolean polydium$blitOnlyWithOutlines(boolean __original) {
        return __original && this.polydium$anyOutline;
    }
}
