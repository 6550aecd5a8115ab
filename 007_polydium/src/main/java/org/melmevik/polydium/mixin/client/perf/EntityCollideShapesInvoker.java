/*
 * Mixin invoker that exposes Entity's static collideWithShapes, which takes a movement, a box and
 * a list of blocking shapes and returns the resulting Vec3.
 */
package org.melmevik.polydium.mixin.client.perf;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Invokes {@link Entity}'s static {@code collideWithShapes}. */
@Mixin(Entity.class)
public interface EntityCollideShapesInvoker {

    @Invoker("collideWithShapes")
    static Vec3 polydium$collideWithShapes(Vec3 contiguousMovement, AABB aabb, List<VoxelShape> blockingShapes) {
        // Mixin replaces this body when the invoker is applied, so the throw runs only if
        // injection never happened.
        throw new AssertionError();
    }
}
