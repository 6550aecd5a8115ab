/*
 * Empties the cutout type cache whenever LevelExtractor marks everything changed.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.client.renderer.extract.LevelExtractor;

import org.melmevik.polydium.client.perf.CutoutTypeCache;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelExtractor.class)
public abstract class MixinCutoutTypeCacheClear {
    // Cached cutout types are dropped whenever everything is marked changed.
    @Inject(method = "allChanged", at = @At("HEAD"))
    private void polydium$clearCutoutTypes(final CallbackInfo ci) {
        // Runs at HEAD, so the cache is empty before the original method does its own work.
        CutoutTypeCache.clear();
    }
}
