/*
 * Post-processes GlConst.bufferUsageToGlFlag so persistent buffer storage is also created
 * coherent.
 */
package org.melmevik.polydium.mixin.client.perf.opengl;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.mojang.blaze3d.opengl.GlConst;

import org.lwjgl.opengl.GL44;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Adds MAP_COHERENT to buffer storage flags that request MAP_PERSISTENT. */
@Mixin(GlConst.class)
public abstract class MixinGlBufferStorageCoherent {

    @ModifyReturnValue(method = "bufferUsageToGlFlag", at = @At("RETURN"))
    private static int polydium$coherentWhenPersistent(int flags) {
        // GL rejects a COHERENT map of storage created without COHERENT, so this must agree with
        // the map flags added in MixinGlBufferMapFlags.
        return (flags & GL44.GL_MAP_PERSISTENT_BIT) != 0 ? flags | GL44.GL_MAP_COHERENT_BIT : flags;
    }
}
