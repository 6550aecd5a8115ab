/*
 * Gives every block entity a one-entry light cache that holds a block state, a generation number
 * and a light value. A lookup returns the light only when both the state and the generation match
 * the stored ones.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.melmevik.polydium.client.perf.BlockEntityLight;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(BlockEntity.class)
public class MixinBlockEntityLightCacheHolder implements BlockEntityLight.Access {
    @Unique private BlockState polydium$lightState;
    @Unique private int polydium$lightGeneration;
    @Unique private int polydium$light;

    @Override
    public int polydium$cachedLight(final int generation, final BlockState state) {
        // The state is compared by reference. A fresh entity stores a null state, so any lookup
        // with a real state returns -1.
        return polydium$lightState == state && polydium$lightGeneration == generation ? polydium$light : -1;
    }

    @Override
    public void polydium$cacheLight(final int generation, final BlockState state, final int light) {
        // Overwrites the single entry; older entries are not kept.
        polydium$lightState = state;
        polydium$lightGeneration = generation;
        polydium$light = light;
    }
}
