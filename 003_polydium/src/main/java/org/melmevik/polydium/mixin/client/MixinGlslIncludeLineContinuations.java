/*
 * Passes each include's source through GlslLines.joinContinuations as CachedIncludeSource.create
 * begins, so the rest of create sees the joined text.
 */
package org.melmevik.polydium.mixin.client;

import com.mojang.renderpearl.api.pipeline.ShaderSource;

import org.melmevik.polydium.client.GlslLines;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(ShaderSource.CachedIncludeSource.class)
public abstract class MixinGlslIncludeLineContinuations {

    @ModifyVariable(method = "create", at = @At("HEAD"), argsOnly = true)
    private static String polydium$joinContinuations(String source) {
        return GlslLines.joinContinuations(source);
    }
}
