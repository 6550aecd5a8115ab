/*
 * Rewrites the source text of one Sodium shader as the loader returns it. It inserts an early
 * nearest-sample return right after the line that computes the blend factor. Any other shader, or
 * any request made while a shader pack is in use, gets the source back unchanged.
 */
package org.melmevik.polydium.mixin.client.perf.sodium;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.class_2960;

import org.melmevik.polydium.client.perf.IrisShaders;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Lets Sodium's opaque terrain fragment shader return the nearest sample early
 * when the blend factor is zero. Left untouched while a shader pack is in use.
 */
@Pseudo
@Mixin(targets = "net/caffeinemc/mods/sodium/client/gl/shader/ShaderLoader", remap = false)
public abstract class MixinTerrainRgssSkip {
    @Unique
    private static final String polydium$RGSS_BLEND = "    float blendFactor = smoothstep(transitionStart, transitionEnd, maxTexelSize);\n";
    @Unique
    private static final String polydium$RGSS_SKIP = "    if (blendFactor == 0.0) {\n        return sampleNearest(source, uv, pixelSize, du, dv, texelScreenSize);\n    }\n";

    @ModifyReturnValue(method = "getShaderSource", at = @At("RETURN"))
    private static String polydium$rgssSkip(String source, class_2960 name) {
        // Only the exact namespace sodium with the exact path blocks/block_layer_opaque.fsh is
        // patched.
        if (!name.method_12836().equals("sodium") || !name.method_12832().equals("blocks/block_layer_opaque.fsh")
                || IrisShaders.packInUse()) return source;
        // The anchor ends in a bare newline, so CRLF endings must be folded first or it never
        // matches.
        String normalized = source.replace("\r\n", "\n");
        // Without the anchor the original, unnormalized text is returned, so a differing shader
        // passes through untouched.
        if (!normalized.contains(polydium$RGSS_BLEND)) return source;
        return normalized.replace(polydium$RGSS_BLEND, polydium$RGSS_BLEND + polydium$RGSS_SKIP);
    }
}
