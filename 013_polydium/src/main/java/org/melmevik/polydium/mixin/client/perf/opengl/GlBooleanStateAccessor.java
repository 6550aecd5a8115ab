/*
 * Gives callers direct read and write access to the enabled flag that a GlStateManager
 * BooleanState caches, so they can keep that flag in step with their own GL calls.
 */
package org.melmevik.polydium.mixin.client.perf.opengl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "com.mojang.blaze3d.opengl.GlStateManager$BooleanState")
public interface GlBooleanStateAccessor {
    @Accessor("enabled")
    boolean polydium$enabled();

    @Accessor("enabled")
    void polydium$setEnabled(boolean enabled);
}
