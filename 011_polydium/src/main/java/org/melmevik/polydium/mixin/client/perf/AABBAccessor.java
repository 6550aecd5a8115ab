/*
 * Mixin accessor interface that adds setters for the six final coordinate fields of AABB, so an
 * existing box can be rewritten in place; EntityCullLerp.inflateMoved casts a box to it to inflate
 * without allocating.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AABB.class)
public interface AABBAccessor {
    @Mutable @Accessor("minX")
    void polydium$setMinX(double value);

    @Mutable @Accessor("minY")
    void polydium$setMinY(double value);

    @Mutable @Accessor("minZ")
    void polydium$setMinZ(double value);

    @Mutable @Accessor("maxX")
    void polydium$setMaxX(double value);

    @Mutable @Accessor("maxY")
    void polydium$setMaxY(double value);

    @Mutable @Accessor("maxZ")
    void polydium$setMaxZ(double value);
}
