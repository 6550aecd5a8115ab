/*
 * Passes shader source through GlslLines.joinContinuations before GlslCompiler.compileToSpv
 * compiles it to SPIR-V.
 */
package org.melmevik.polydium.mixin.client;

import com.mojang.renderpearl.frontend.shaders.GlslCompiler;

import org.melmevik.polydium.client.GlslLines;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(GlslCompiler.class)
public abstract class MixinGlslLineContinuations {

    /**
     * ordinal = 1 selects the second String parameter of compileToSpv, leaving the first String
     * unchanged.
     */
    @ModifyVariable(method = "compileToSpv", at = @At("HEAD"), argsOnly = true, ordinal = 1)
    private String polydium$joinContinuations(String source) {
        return GlslLines.joinContinuations(source);
    }
}
