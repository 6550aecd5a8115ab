/*
 * Replaces the Map.get by render pass inside Sodium RenderRegion's getStorage and getCachedBatch
 * with array slots for the SOLID, CUTOUT and TRANSLUCENT passes. The first lookup of a default
 * pass reads the map and stores the result in its slot, and later lookups return the stored value
 * without touching the map. Each method has its own SodiumRegionPassCache. Both caches are emptied
 * when the region is deleted.
 */
package org.melmevik.polydium.mixin.client.perf.sodium;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Map;

import net.caffeinemc.mods.sodium.client.render.chunk.terrain.DefaultTerrainRenderPasses;

import org.melmevik.polydium.client.perf.SodiumRegionPassCache;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion", remap = false)
public abstract class MixinRegionPassArrays {

    /**
     * Slots for getStorage lookups; getCachedBatch uses the separate cache below, so the two
     * methods never share values.
     */
    @Unique private final SodiumRegionPassCache polydium$storages = new SodiumRegionPassCache();
    @Unique private final SodiumRegionPassCache polydium$batches = new SodiumRegionPassCache();

    // The three default passes are cached in fixed slots per map; other passes go to the map.
    @WrapOperation(method = "getStorage", at = @At(value = "INVOKE", target = "Ljava/util/Map;get(Ljava/lang/Object;)Ljava/lang/Object;"))
    private Object polydium$storageByPass(Map<?, ?> regionStorages, Object pass, Operation<Object> original) {
        return polydium$lookup(polydium$storages, regionStorages, pass, original);
    }

    @WrapOperation(method = "getCachedBatch", at = @At(value = "INVOKE", target = "Ljava/util/Map;get(Ljava/lang/Object;)Ljava/lang/Object;"))
    private Object polydium$batchByPass(Map<?, ?> cachedBatches, Object pass, Operation<Object> original) {
        return polydium$lookup(polydium$batches, cachedBatches, pass, original);
    }

    /**
     * Runs after delete finishes, so any lookup made afterwards fills its slots again from the
     * maps.
     */
    @Inject(method = "delete", at = @At("TAIL"))
    private void polydium$forgetPasses(CallbackInfo ci) {
        polydium$storages.clear();
        polydium$batches.clear();
    }

    @Unique
    private Object polydium$lookup(SodiumRegionPassCache cache, Map<?, ?> map, Object pass, Operation<Object> original) {
        // Passes are matched by identity; for example TRANSLUCENT gives slot 2, and any other pass
        // gives -1 and goes straight to the map.
        int slot = pass == DefaultTerrainRenderPasses.SOLID ? 0 : pass == DefaultTerrainRenderPasses.CUTOUT ? 1
                : pass == DefaultTerrainRenderPasses.TRANSLUCENT ? 2 : -1;
        if (slot < 0) return original.call(map, pass);
        Object[] slots = cache.slotsFor(map);
        Object value = slots[slot];
        // A null result is not stored, so a missing entry is looked up in the map again on every
        // call. A non-null value stays in its slot until clear, even if the map entry later
        // changes.
        if (value == null) slots[slot] = value = original.call(map, pass);
        return value;
    }
}
