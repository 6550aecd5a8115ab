/*
 * Lets mixin code read and write the private enabled field of GlStateManager's BooleanState, once
 * such an object is cast to this interface.
 */
package org.melmevik.polydium.mixin.client.perf.opengl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes GlStateManager.BooleanState's enabled flag, for idempotent indexed-blend calls. */
@Mixin(targets = "com.mojang.blaze3d.opengl.GlStateManager$BooleanState")
public interface GlBooleanStateAccessor {

    @Accessor("enabled")
    boolean polydium$enabled();

    /**
     * Writing the field directly changes the cached flag without issuing any GL call.
     */
    @Accessor("enabled")
    void polydium$setEnabled(boolean enabled);
}
