/*
 * Mixin accessor that provides setters for the six final bound fields of an AABB, with @Mutable
 * stripping final so a box can be rewritten in place.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Setters for the final bounds of an {@link AABB}. */
@Mixin(AABB.class)
public interface AABBAccessor {

    /**
     * Each setter only assigns its field and does not check that the minimum stays below the
     * maximum.
     */
    @Mutable @Accessor("minX") void polydium$setMinX(double v);
    @Mutable @Accessor("minY") void polydium$setMinY(double v);
    @Mutable @Accessor("minZ") void polydium$setMinZ(double v);
    @Mutable @Accessor("maxX") void polydium$setMaxX(double v);
    @Mutable @Accessor("maxY") void polydium$setMaxY(double v);
    @Mutable @Accessor("maxZ") void polydium$setMaxZ(double v);
}
