/*
 * Reads the featureType and featureGroupIndex fields of the nested
 * FeatureRenderDispatcher$PreparedGroup class through generated getters. The nested class is
 * targeted by its name string.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.client.renderer.feature.FeatureRendererType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "net.minecraft.client.renderer.feature.FeatureRenderDispatcher$PreparedGroup")
public interface OutlineScissorGroupAccessor {
    @Accessor("featureType")
    FeatureRendererType<?> polydium$featureType();

    @Accessor("featureGroupIndex")
    int polydium$featureGroupIndex();
}
