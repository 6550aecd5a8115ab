/*
 * Stops the level extractor from building a new RenderRegionCache when the renderer has no visible
 * sections. In that case it hands back one static instance instead. When sections are visible it
 * constructs the cache as usual. The visibility check runs on every extract call at the point
 * where the cache would be constructed.
 */
package org.melmevik.polydium.mixin.client.perf.sodium;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.chunk.RenderRegionCache;
import net.minecraft.client.renderer.extract.LevelExtractor;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The single POLYDIUM_UNUSED instance is shared by every extractor and every frame, so anything
 * stored in it stays across calls.
 */
@Mixin(LevelExtractor.class)
public abstract class MixinUnusedRegionCache {
    // Shared placeholder handed out when no sections are visible, avoiding a fresh allocation.
    @Unique
    private static final RenderRegionCache POLYDIUM_UNUSED = new RenderRegionCache();

    @Shadow
    @Final
    private LevelRenderer levelRenderer;

    @WrapOperation(
        method = "extract",
        at = @At(value = "NEW", target = "()Lnet/minecraft/client/renderer/chunk/RenderRegionCache;")
    )
    private RenderRegionCache polydium$cacheOnlyWhenUsed(Operation<RenderRegionCache> original) {
        // The check happens at construction time, so it reads the visible section set as it stands
        // when extract reaches the allocation.
        if (levelRenderer.visibleSections().isEmpty()) {
            return POLYDIUM_UNUSED;
        }

        return original.call();
    }
}
