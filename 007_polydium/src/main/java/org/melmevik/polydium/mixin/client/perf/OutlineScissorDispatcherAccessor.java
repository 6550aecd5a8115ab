/*
 * Exposes the private featureRenderers map of FeatureRenderDispatcher through a getter that Mixin
 * generates, so other code can read it without reflection.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.feature.FeatureRendererMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(FeatureRenderDispatcher.class)
public interface OutlineScissorDispatcherAccessor {
    @Accessor("featureRenderers")
    FeatureRendererMap polydium$featureRenderers();
}
