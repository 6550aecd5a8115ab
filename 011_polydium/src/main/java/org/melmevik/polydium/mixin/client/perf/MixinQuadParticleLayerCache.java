/*
 * Short-circuits the layer map lookup in QuadParticleRenderState.add with a small array cache of
 * up to eight layer-to-storage pairs, matched by reference. A hit returns the storage recorded the
 * first time that layer object was seen, without touching the map.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.renderer.state.level.QuadParticleRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(QuadParticleRenderState.class)
public class MixinQuadParticleLayerCache {
    @Unique private static final int POLYDIUM_CACHED_LAYERS = 8;
    @Unique private final Object[] polydium$layers = new Object[POLYDIUM_CACHED_LAYERS];
    @Unique private final Object[] polydium$storages = new Object[POLYDIUM_CACHED_LAYERS];
    @Unique private int polydium$cachedLayers;

    @WrapOperation(method = "add", at = @At(value = "INVOKE", target = "Ljava/util/Map;computeIfAbsent(Ljava/lang/Object;Ljava/util/function/Function;)Ljava/lang/Object;"))
    private Object polydium$reuseLayerStorage(
        Map<Object, Object> particles,
        Object layer,
        Function<Object, Object> factory,
        Operation<Object> original
    ) {
        int count = this.polydium$cachedLayers;
        for (int i = 0; i < count; i++) {
            // Reference equality: an equal but distinct layer object misses here and goes to the
            // map.
            if (this.polydium$layers[i] == layer) return this.polydium$storages[i];
        }
        Object storage = original.call(particles, layer, factory);
        // Once eight layers are recorded, any further layer is looked up in the map on every add;
        // a ninth distinct layer, for example, is never cached.
        if (count < POLYDIUM_CACHED_LAYERS) {
            this.polydium$layers[count] = layer;
            this.polydium$storages[count] = storage;
            this.polydium$cachedLayers = count + 1;
        }
        return storage;
    }
}
