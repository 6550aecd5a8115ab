/*
 * Edits the loaded text of one Sodium shader by exact string matching, inserting an early-return
 * block directly after the line that computes the RGSS blend factor.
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
 * Patches Sodium's opaque block fragment shader so that the RGSS filter returns a nearest sample right away when its
 * blend factor is 0. The patch is not applied while a shader pack is in use ({@link IrisShaders#packInUse()}).
 */
@Pseudo
@Mixin(targets = "net/caffeinemc/mods/sodium/client/gl/shader/ShaderLoader", remap = false)
public abstract class MixinTerrainRgssSkip {
    @Unique
    private static final String polydium$RGSS_BLEND = "    float blendFactor = smoothstep(transitionStart, transitionEnd, maxTexelSize);\n";

    @Unique
    private static final String polydium$RGSS_SKIP = "    if (blendFactor == 0.0) {\n"
            + "        return sampleNearest(source, uv, pixelSize, du, dv, texelScreenSize);\n"
            + "    }\n";

    @ModifyReturnValue(method = "getShaderSource", at = @At("RETURN"))
    private static String polydium$rgssSkip(String source, class_2960 name) {
        // Only the shader with namespace sodium and path blocks/block_layer_opaque.fsh is touched;
        // every other shader source passes through unchanged.
        if (!name.method_12836().equals("sodium") || !name.method_12832().equals("blocks/block_layer_opaque.fsh")) {
            return source;
        }
        if (IrisShaders.packInUse()) return source;

        // CRLF endings are turned into LF first because the search line ends in a bare newline. If
        // the line is still not found, the original text is returned with its endings intact,
        // while a patched result always comes back with LF endings.
        String normalized = source.replace("\r\n", "\n");
        if (!normalized.contains(polydium$RGSS_BLEND)) return source;

        return normalized.replace(polydium$RGSS_BLEND, polydium$RGSS_BLEND + polydium$RGSS_SKIP);
    }
}
