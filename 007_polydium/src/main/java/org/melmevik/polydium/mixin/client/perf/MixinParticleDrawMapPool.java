/*
 * Recycles the IdentityHashMap that prepareGroup constructs. Each construction is served from a
 * free list, and every map handed out is recorded. When finishExecute runs, it returns the
 * recorded maps to the free list, cleared. Both lists belong to the renderer instance, so maps
 * lent during one pass come back only at the next finishExecute.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

import net.minecraft.client.renderer.feature.QuadParticleFeatureRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draw maps are pooled across frames instead of being allocated for every group, and a map
 * grown past its fresh size is dropped rather than kept.
 */
@Mixin(QuadParticleFeatureRenderer.class)
public abstract class MixinParticleDrawMapPool {

    /**
     * Maps holding at most 21 entries go back to the pool; larger ones are dropped.
     */
    @Unique
    private static final int POLYDIUM_UNRESIZED_ENTRIES = 7 * 3;

    @Unique
    private final List<IdentityHashMap<?, ?>> polydium$freeMaps = new ArrayList<>();

    @Unique
    private final List<IdentityHashMap<?, ?>> polydium$lentMaps = new ArrayList<>();

    @WrapOperation(method = "prepareGroup", at = @At(value = "NEW", target = "()Ljava/util/IdentityHashMap;"))
    private IdentityHashMap<?, ?> polydium$lendMap(Operation<IdentityHashMap<?, ?>> original) {
        // Takes the most recently freed map and only calls the real constructor when the pool is
        // empty.
        IdentityHashMap<?, ?> map = polydium$freeMaps.isEmpty()
                ? original.call()
                : polydium$freeMaps.removeLast();
        polydium$lentMaps.add(map);
        return map;
    }

    @Inject(method = "finishExecute", at = @At("HEAD"))
    private void polydium$returnMaps(CallbackInfo ci) {
        List<IdentityHashMap<?, ?>> lent = polydium$lentMaps;
        for (int i = 0; i < lent.size(); i++) {
            IdentityHashMap<?, ?> map = lent.get(i);
            // A map with 5 entries is cleared and pooled; one with 30 is neither cleared nor
            // pooled.
            if (map.size() <= POLYDIUM_UNRESIZED_ENTRIES) {
                if (!map.isEmpty()) {
                    map.clear();
                }
                polydium$freeMaps.add(map);
            }
        }
        // Emptying the lent list keeps a map from being returned twice by a later finishExecute.
        lent.clear();
    }
}
