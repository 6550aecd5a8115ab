/*
 * Memoizes FeatureRendererMap.values in an instance field. The first call copies the original
 * iterable into an ImmutableList, and later calls return that same list. After put returns, the
 * field is cleared, and the next values call copies again.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.google.common.collect.ImmutableList;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.List;

import net.minecraft.client.renderer.feature.FeatureRenderer;
import net.minecraft.client.renderer.feature.FeatureRendererMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Caches {@link FeatureRendererMap#values()} as an immutable list, so repeated calls iterate a
 * stored list. Any {@code put} invalidates the snapshot.
 */
@Mixin(FeatureRendererMap.class)
public class MixinFeatureRendererList {

    /**
     * Null means no snapshot yet. The field is filled lazily by values and reset after each put.
     */
    @Unique private List<FeatureRenderer<?>> polydium$values;

    @Inject(method = "put", at = @At("RETURN"))
    private void polydium$invalidateValues(final CallbackInfo ci) {
        this.polydium$values = null;
    }

    @WrapMethod(method = "values")
    private Iterable<FeatureRenderer<?>> polydium$cachedValues(final Operation<Iterable<FeatureRenderer<?>>> original) {
        List<FeatureRenderer<?>> values = this.polydium$values;
        // The copy holds the renderers present at this moment. Map changes made other than through
        // put stay unseen until the next put clears the field.
        if (values == null) this.polydium$values = values = ImmutableList.copyOf(original.call());
        return values;
    }
}
