package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.client.renderer.ShaderManager;
import net.minecraft.resources.Identifier;

import org.melmevik.polydium.client.perf.IrisShaders;
import org.melmevik.polydium.client.perf.SkyFarPlane;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Patches loaded shader sources as they are read: the sky far-plane patch,
 * and an early nearest-sample return in Sodium's opaque block shader when
 * the RGSS blend factor is zero. The RGSS patch is skipped while an Iris
 * shader pack is in use.
 */
@Mixin(ShaderManager.class)
public abstract class MixinShaderSourcePatch {
    @Unique
    private static final String polydium$RGSS_SHADER = "shaders/blocks/block_layer_opaque.fsh";
    @Unique
    private static final String polydium$RGSS_BLEND =
        "    float blendFactor = smoothstep(transitionStart, transitionEnd, maxTexelSize);\n";
    @Unique
    private static final String polydium$RGSS_SKIP =
        "    if (blendFactor == 0.0) {\n        return sampleNearest(source, uv, pixelSize, du, dv, texelScreenSize);\n    }\n";

    @ModifyExpressionValue(
        method = "loadShader",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/server/packs/resources/Resource;readAllAsString()Ljava/lang/String;")
    )
    private static String polydium$patchSources(String contents, @Local(argsOnly = true) Identifier location) {
        return polydium$rgssSkip(location, SkyFarPlane.patch(location, contents));
    }

    @Unique
    private static String polydium$rgssSkip(Identifier location, String source) {
        if (!location.getNamespace().equals("sodium")
            || !location.getPath().equals(polydium$RGSS_SHADER)
            || IrisShaders.packInUse()) {
            return source;
        }

        final String normalized = source.replace("\r\n", "\n");
        if (!normalized.contains(polydium$RGSS_BLEND)) {
            return source;
        }

        return normalized.replace(polydium$RGSS_BLEND, polydium$RGSS_BLEND + polydium$RGSS_SKIP);
    }
}
