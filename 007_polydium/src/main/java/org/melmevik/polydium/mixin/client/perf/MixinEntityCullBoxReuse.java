/*
 * Replaces the AABB.inflate result inside EntityRenderer.shouldRender with one static box whose
 * bounds are overwritten in place through AABBAccessor setters, instead of allocating a new AABB
 * for each check. This path is taken only when the AABBAccessor mixin is enabled and the caller is
 * on the render thread; otherwise the original inflate runs.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.phys.AABB;

import org.melmevik.polydium.mixin.PolydiumMixinPlugin;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/** Reuse one cull AABB for shouldRender checks on the render thread. */
@Mixin(EntityRenderer.class)
public abstract class MixinEntityCullBoxReuse {
    /**
     * Read once when the class initializes. The cast to AABBAccessor below works only when that
     * accessor mixin has been applied.
     */
    @Unique
    private static final boolean polydium$MUTABLE = !PolydiumMixinPlugin.isDisabled("org.melmevik.polydium.mixin.client.perf.AABBAccessor");

    /**
     * Shared by every renderer, and each call overwrites it, so a returned box holds its bounds
     * only until the next shouldRender on the render thread.
     */
    @Unique
    private static final AABB polydium$cullBox = new AABB(0, 0, 0, 0, 0, 0);

    @WrapOperation(method = "shouldRender", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/phys/AABB;inflate(D)Lnet/minecraft/world/phys/AABB;"))
    private AABB polydium$reuseCullBox(AABB base, double amount, Operation<AABB> original) {
        if (polydium$MUTABLE && RenderSystem.isOnRenderThread()) {
            double minX = base.minX - amount;
            double minY = base.minY - amount;
            double minZ = base.minZ - amount;
            double maxX = base.maxX + amount;
            double maxY = base.maxY + amount;
            double maxZ = base.maxZ + amount;
            AABBAccessor box = (AABBAccessor) (Object) polydium$cullBox;
            // Math.min and Math.max put the bounds back in order when a negative amount inverts
            // them. For example, minX 0, maxX 1 and amount -1 give 1 and 0, which are stored as
            // min 0 and max 1.
            box.polydium$setMinX(Math.min(minX, maxX));
            box.polydium$setMinY(Math.min(minY, maxY));
            box.polydium$setMinZ(Math.min(minZ, maxZ));
            box.polydium$setMaxX(Math.max(minX, maxX));
            box.polydium$setMaxY(Math.max(minY, maxY));
            box.polydium$setMaxZ(Math.max(minZ, maxZ));
            return polydium$cullBox;
        }
        return original.call(base, amount);
    }
}
