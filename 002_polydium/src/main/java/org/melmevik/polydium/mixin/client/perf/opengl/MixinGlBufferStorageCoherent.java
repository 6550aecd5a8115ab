/*
 * Changes the int that GlConst.bufferUsageToGlFlag returns, so every caller receives the adjusted
 * flags.
 */
package org.melmevik.polydium.mixin.client.perf.opengl;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.mojang.blaze3d.opengl.GlConst;

import org.lwjgl.opengl.GL44C;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

// Adds GL_MAP_COHERENT_BIT to the buffer flags whenever GL_MAP_PERSISTENT_BIT is set, so persistent mappings are also coherent.
@Mixin(GlConst.class)
public abstract class MixinGlBufferStorageCoherent {

    @ModifyReturnValue(method = "bufferUsageToGlFlag", at = @At("RETURN"))
    private static int polydium$coherentWhenPersistent(final int flags) {
        // Only the persistent bit is tested. A result without it comes back unchanged, and a
        // result that already has the coherent bit is not changed by the OR.
        return (flags & GL44C.GL_MAP_PERSISTENT_BIT) != 0 ? flags | GL44C.GL_MAP_COHERENT_BIT : flags;
    }
}
