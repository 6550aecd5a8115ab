/*
 * Gives DensityBufferPool a list of the contexts passed to polydium$track. polydium$closeContexts
 * runs DensityPoolContexts.closeCaches on each one in registration order, then empties the list
 * for the next round.
 */
package org.melmevik.polydium.mixin.client.perf;

import java.util.ArrayList;

import net.minecraft.world.level.levelgen.densityfunction.DensityBufferPool;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

import org.melmevik.polydium.client.perf.DensityPoolContexts;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

// Tracks the sampler contexts registered with the pool and closes their caches together.
@Mixin(DensityBufferPool.class)
public abstract class MixinDensityPoolContexts implements DensityPoolContexts {
    /**
     * The list has no locking and keeps duplicates, so a context tracked twice has closeCaches
     * called on it twice.
     */
    @Unique
    private final ArrayList<SamplerContext> polydium$contexts = new ArrayList<>();

    @Override
    public void polydium$track(SamplerContext context) {
        this.polydium$contexts.add(context);
    }

    @Override
    public void polydium$closeContexts() {
        for (int i = 0, n = this.polydium$contexts.size(); i < n; i++) {
            DensityPoolContexts.closeCaches(this.polydium$contexts.get(i));
        }

        this.polydium$contexts.clear();
    }
}
