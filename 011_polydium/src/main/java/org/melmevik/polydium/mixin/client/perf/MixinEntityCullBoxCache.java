/*
 * Gives every entity a one-entry cache for its inflated culling box, reached through the
 * CullBoxCache interface, so repeated calls with the same box and padding skip AABB.inflate.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

import org.melmevik.polydium.client.perf.CullBoxCache;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Caches the inflated entity cull AABB, rebuilt only when the base box instance or padding changes. */
@Mixin(Entity.class)
public abstract class MixinEntityCullBoxCache implements CullBoxCache {

    @Unique
    private AABB polydium$cullBase;
    @Unique
    private double polydium$cullAmount;
    @Unique
    private AABB polydium$cullBox;

    @Override
    public AABB polydium$inflateCullBox(AABB base, double amount) {
        // The base is compared by reference, so an equal but newly built AABB still rebuilds. The
        // first call always misses because the cached base starts null.
        if (base != this.polydium$cullBase || amount != this.polydium$cullAmount) {
            this.polydium$cullBox = base.inflate(amount);
            this.polydium$cullBase = base;
            this.polydium$cullAmount = amount;
        }
        return this.polydium$cullBox;
    }
}
