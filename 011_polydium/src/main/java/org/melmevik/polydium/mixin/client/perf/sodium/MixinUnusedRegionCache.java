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

@Mixin(LevelExtractor.class)
public abstract class MixinUnusedRegionCache {
    @Shadow
    @Final
    private LevelRenderer levelRenderer;

    @Unique
    private static final RenderRegionCache POLYDIUM_UNUSED = new RenderRegionCache();

    /**
     * Extract allocates a fresh render-region cache every call. When there
     * are no visible sections, hand it a shared, unused instance instead of
     * allocating a new one.
     */
    @WrapOperation(
            method = "extract",
            at = @At(
                    value = "NEW",
                    target = "()Lnet/minecraft/client/renderer/chunk/RenderRegionCache;"))
    private RenderRegionCache polydium$cacheOnlyWhenUsed(Operation<RenderRegionCache> original) {
        return this.levelRenderer.visibleSections().isEmpty() ? POLYDIUM_UNUSED : original.call();
    }
}
