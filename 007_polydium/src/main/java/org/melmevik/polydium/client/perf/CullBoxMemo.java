package org.melmevik.polydium.client.perf;

import net.minecraft.world.phys.AABB;

/*
 * Returns a cull box moved by the given offsets, remembering the result
 * instead of allocating a new box each time.
 */
public interface CullBoxMemo {
	AABB polydium$moveCullBox(AABB box, double dx, double dy, double dz);
}
