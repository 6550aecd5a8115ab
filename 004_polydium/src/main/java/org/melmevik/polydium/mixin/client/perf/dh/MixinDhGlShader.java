/*
 * Post-processes the String returned by Distant Horizons' GlShader.loadFile, passing it with the
 * path argument through DhLodDepth.patchFade. Whatever that call returns is what the loader passes
 * on.
 */
package org.melmevik.polydium.mixin.client.perf.dh;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import org.melmevik.polydium.client.perf.DhLodDepth;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Runs each Distant Horizons shader source loaded through GlShader.loadFile through the LOD fade patch, keyed by the
 * file path.
 */
@Mixin(targets = "com/seibel/distanthorizons/common/render/openGl/glObject/shader/GlShader", remap = false)
@Pseudo
public class MixinDhGlShader {

    @ModifyReturnValue(method = "loadFile", at = @At("RETURN"), require = 0)
    private static String polydium$dhGlFadeSource(String source, String path) {
        // The path is loadFile's own parameter, captured after the return value. It goes first,
        // matching the order used for Minecraft shader locations.
        return DhLodDepth.patchFade(path, source);
    }

}
