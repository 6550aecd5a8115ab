/*
 * Replaces Sodium's region-manager update with a loop over a cached list of the region map's
 * values, so each region is updated by index instead of by walking the map. Regions left empty
 * after their update are deleted and removed from both the map and the list. The list is refilled
 * from the map when the stale flag is set or the two sizes differ. The wrapped original update is
 * never called.
 */
package org.melmevik.polydium.mixin.client.perf.sodium.v08;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import it.unimi.dsi.fastutil.longs.Long2ReferenceOpenHashMap;

import java.util.ArrayList;

import net.caffeinemc.mods.sodium.client.gl.arena.staging.StagingBuffer;
import net.caffeinemc.mods.sodium.client.gl.device.CommandList;
import net.caffeinemc.mods.sodium.client.gl.device.RenderDevice;
import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegionManager", remap = false)
public abstract class MixinRegionList {

    @Shadow
    @Final
    private Long2ReferenceOpenHashMap<RenderRegion> regions;

    @Shadow
    @Final
    private StagingBuffer stagingBuffer;

    /**
     * Cache of the map's values, in map order at refill and then reordered by swap-removal.
     */
    @Unique
    private final ArrayList<RenderRegion> polydium$regionList = new ArrayList<>();

    @Unique
    private boolean polydium$listStale;

    @WrapMethod(method = "update")
    private void polydium$updateFromList(Operation<Void> original) {
        var list = this.polydium$regionList;

        // Rebuild the cached list when it is marked stale or its size no longer matches the map
        if (this.polydium$listStale || list.size() != this.regions.size()) {
            this.polydium$listStale = false;
            list.clear();
            // New regions added to the map change its size, which is what triggers this refill.
            list.addAll(this.regions.values());
        }

        this.stagingBuffer.flip();

        CommandList commandList = RenderDevice.INSTANCE.createCommandList();

        // The index advances only past regions that stay non-empty.
        int index = 0;

        while (index < list.size()) {
            RenderRegion region = list.get(index);
            region.update(commandList);

            if (!region.isEmpty()) {
                index++;
                continue;
            }

            region.delete(commandList);
            // The key is built from the region's own coordinates, so the map and the list drop the
            // same region and their sizes stay equal.
            this.regions.remove(RenderRegion.key(region.getX(), region.getY(), region.getZ()));

            // Swap-remove: O(1) deletion, avoids mid-list array shift
            RenderRegion last = list.remove(list.size() - 1);
            // With [A,B,C] and empty A at index 0, C moves to slot 0 and is updated next. With
            // empty B last in [A,B], nothing is set and the loop ends.
            if (index < list.size()) {
                list.set(index, last);
            }
        }
    }

    @Inject(method = "delete", at = @At("TAIL"))
    private void polydium$forgetRegions(CallbackInfo ci) {
        // Clearing the list after the manager's delete forces a refill on the next update whenever
        // the map is non-empty.
        this.polydium$regionList.clear();
    }
}
