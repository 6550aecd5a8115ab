package org.melmevik.polydium.client.perf;

import net.minecraft.world.phys.AABB;

/**
 * Caches the inflated cull box for a given {@link AABB} and amount,
 * so it is not recomputed every frame.
 */
public interface CullBoxCache {
    AABB polydium$inflateCullBox(AABB aabb, double amount);
}
