/*
 * Runs on every call of method_71016 with no condition, so the bit is removed whatever the other
 * flag bits are.
 */
package org.melmevik.polydium.mixin.client.perf.opengl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

// Drops a flag bit from the mapping flags passed to method_71016.
@Mixin(targets = "net/minecraft/class_11266$class_11267")
public abstract class MixinGlBufferNoUnmapFlush {

    // Clears bit value 2 of the third int argument.
    @ModifyVariable(method = "method_71016", at = @At("HEAD"), argsOnly = true, ordinal = 2)
    private int polydium$skipFlush(final int flags) {
        // For example, flags 7 becomes 5 and flags 5 stays 5, while every other bit passes through
        // unchanged.
        return flags & ~2;
    }
}
