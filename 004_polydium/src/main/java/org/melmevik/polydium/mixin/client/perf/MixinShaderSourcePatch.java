/*
 * Rewrites shader text inside class_10151.method_62939 at the moment IOUtils.toString returns it,
 * before the loader uses it. Three transforms run in a fixed chain: SkyFarPlane, DhLodDepth's fade
 * patch, then a local skip for Sodium's opaque block shader. Each one takes the previous one's
 * output, so a later patch must match the text as an earlier one left it.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.class_10151;
import net.minecraft.class_2960;

import org.melmevik.polydium.client.perf.DhLodDepth;
import org.melmevik.polydium.client.perf.IrisShaders;
import org.melmevik.polydium.client.perf.SkyFarPlane;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Patches shader sources as they load, right after the source text is read through {@code IOUtils.toString}.
 */
@Mixin(class_10151.class)
public abstract class MixinShaderSourcePatch {

    // Sky far-plane patch, then the DH LOD fade patch, then the RGSS fade skip; each works on the loaded source keyed
    // by its location.
    @ModifyExpressionValue(method = "method_62939", at = @At(value = "INVOKE", target = "Lorg/apache/commons/io/IOUtils;toString(Ljava/io/Reader;)Ljava/lang/String;"))
    private static String polydium$patchSources(String contents, @Local(argsOnly = true) class_2960 location) {
        contents = SkyFarPlane.patch(location, contents);
        // patchFade takes the location as a string, the same form the Distant Horizons loader hook
        // passes as its path.
        contents = DhLodDepth.patchFade(location.toString(), contents);
        return polydium$rgssSkip(location, contents);
    }
/**
 * RGSS fade skip: in Sodium's opaque block-layer shader, returns the nearest sample early when the blend factor is
 * zero. Skipped while an Iris shader pack is in use; returns the source unchanged when the blend line is absent.
 */

    @Unique
    private static String polydium$rgssSkip(class_2960 location, String source) {
        // All three checks must pass: the namespace is sodium, the path matches exactly, and no
        // Iris pack is in use. Any other source comes back untouched.
        if (!location.method_12836().equals("sodium") || !location.method_12832().equals(POLYDIUM$RGSS_SHADER) || IrisShaders.packInUse()) return source;
        // Line endings are folded to \n because the blend constant ends in \n; a CRLF file would
        // otherwise never match it.
        String normalized = source.replace("\r\n", "\n");
        // Returning source rather than normalized keeps the file's own line endings when nothing
        // is inserted.
        if (!normalized.contains(POLYDIUM$RGSS_BLEND)) return source;
        // Every occurrence of the blend line gets the early return placed right after it, so
        // blendFactor is already declared when it is tested.
        return normalized.replace(POLYDIUM$RGSS_BLEND, POLYDIUM$RGSS_BLEND + POLYDIUM$RGSS_SKIP);
    }

    @Unique
    private static final String POLYDIUM$RGSS_SHADER = "shaders/blocks/block_layer_opaque.fsh";

    @Unique
    private static final String POLYDIUM$RGSS_BLEND = "    float blendFactor = smoothstep(transitionStart, transitionEnd, maxTexelSize);\n";

    /**
     * The inserted text uses source, uv, pixelSize, du, dv, texelScreenSize and sampleNearest,
     * which must all be in scope where the blend line sits.
     */
    @Unique
    private static final String POLYDIUM$RGSS_SKIP = "    if (blendFactor == 0.0) {\n        return sampleNearest(source, uv, pixelSize, du, dv, texelScreenSize);\n    }\n";

}
