/*
 * When the sectionCacheSize toggle is on, raises the 512 constant in Sodium's
 * ClonedChunkSectionCache.acquire to SectionStates.CACHE_SIZE; with require = 0, a missing
 * constant is not an error.
 */
package org.melmevik.polydium.mixin.client.perf.sodium;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import org.melmevik.polydium.client.PolydiumToggles;
import org.melmevik.polydium.client.perf.SectionStates;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(
    targets = "net.caffeinemc.mods.sodium.client.world.cloned.ClonedChunkSectionCache",
    remap = false)
public abstract class MixinSectionCacheSize {
    // Only raises the cache size, never lowers it.
    @ModifyExpressionValue(
        method = "acquire",
        at = @At(value = "CONSTANT", args = "intValue=512"),
        require = 0)
    private int polydium$cacheSize(int size) {
        // With the toggle off, the constant passes through unchanged; with it on, Math.max picks
        // the larger of 512 and CACHE_SIZE.
        return PolydiumToggles.sectionCacheSize ? Math.max(size, SectionStates.CACHE_SIZE) : size;
    }
}
