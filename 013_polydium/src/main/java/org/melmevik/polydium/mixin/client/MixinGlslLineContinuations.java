/*
 * Rewrites the GLSL source handed to the Vulkan shader compiler so that line continuations are
 * joined before it is parsed; the joining itself is done by GlslLines.
 */
package org.melmevik.polydium.mixin.client;

import com.mojang.blaze3d.vulkan.glsl.GlslCompiler;

import org.melmevik.polydium.client.GlslLines;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Joins line continuations in the shader source before GlslCompiler builds
 * its intermediary from it.
 */
@Mixin(GlslCompiler.class)
public abstract class MixinGlslLineContinuations {

    /**
     * Targets the second String parameter of createIntermediary (ordinal 1) and replaces it on
     * entry, so the rest of the method sees only the joined text.
     */
    @ModifyVariable(
        method = "createIntermediary",
        at = @At("HEAD"),
        argsOnly = true,
        ordinal = 1
    )
    private String polydium$joinContinuations(String source) {
        return GlslLines.joinContinuations(source);
    }
}
