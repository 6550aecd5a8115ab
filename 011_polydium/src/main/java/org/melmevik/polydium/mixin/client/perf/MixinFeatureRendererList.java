/*
 * Holds an immutable snapshot of the map's values. It is built lazily on the first values() call
 * after construction or after any put returns, so repeated iteration reuses one list instead of
 * walking the map again.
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

/** Caches {@link FeatureRendererMap#values()} as one immutable copy, dropped on every {@code put}. */
@Mixin(FeatureRendererMap.class)
public class MixinFeatureRendererList {

    @Unique
    private List<FeatureRenderer<?>> polydium$values;

    @Inject(method = "put", at = @At("RETURN"))
    private void polydium$invalidateValues(CallbackInfo ci) {
        this.polydium$values = null;
    }

    @WrapMethod(method = "values")
    private Iterable<FeatureRenderer<?>> polydium$cachedValues(Operation<Iterable<FeatureRenderer<?>>> original) {
        List<FeatureRenderer<?>> values = this.polydium$values;
        // A null field means no snapshot is current, and put resets it to null at RETURN, so the
        // next call copies again. ImmutableList.copyOf rejects null elements.
        if (values == null) {
            this.polydium$values = values = ImmutableList.copyOf(original.call());
        }
        return values;
    }
}
