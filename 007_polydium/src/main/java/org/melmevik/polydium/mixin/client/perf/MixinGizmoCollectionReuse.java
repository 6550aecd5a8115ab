/*
 * Replaces the two DrawableGizmoPrimitives allocations in LevelRenderer's finalizeGizmoCollection
 * with instances cached on the renderer. Each wrapper returns its cached object while that object
 * is still empty. Otherwise it calls the original constructor and caches the new object, so one
 * instance is reused across calls until something is added to it.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.gizmos.DrawableGizmoPrimitives;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * {@code finalizeGizmoCollection} builds a fresh standard and always-on-top
 * {@link DrawableGizmoPrimitives} each call.
 * <br><br>Reuses the previous instance while it is still empty; allocates a fresh one otherwise.
 */
@Mixin(LevelRenderer.class)
public class MixinGizmoCollectionReuse {

    /**
     * Cached result of the ordinal 0 constructor wrapper; null until the first call.
     */
    @Unique private DrawableGizmoPrimitives polydium$standard;
    @Unique private DrawableGizmoPrimitives polydium$alwaysOnTop;

    @WrapOperation(method = "finalizeGizmoCollection",
            at = @At(value = "NEW", target = "()Lnet/minecraft/client/renderer/gizmos/DrawableGizmoPrimitives;", ordinal = 0))
    private DrawableGizmoPrimitives polydium$reuseStandard(Operation<DrawableGizmoPrimitives> original) {
        DrawableGizmoPrimitives gizmo = this.polydium$standard;
        // A null cache on the first call and a cache that now holds primitives both take the
        // original allocation, so a filled instance is never handed out again.
        if (gizmo == null || !polydium$isEmpty(gizmo)) {
            this.polydium$standard = gizmo = original.call();
        }
        return gizmo;
    }

    @WrapOperation(method = "finalizeGizmoCollection",
            at = @At(value = "NEW", target = "()Lnet/minecraft/client/renderer/gizmos/DrawableGizmoPrimitives;", ordinal = 1))
    private DrawableGizmoPrimitives polydium$reuseAlwaysOnTop(Operation<DrawableGizmoPrimitives> original) {
        DrawableGizmoPrimitives gizmo = this.polydium$alwaysOnTop;
        // Same rule as the standard wrapper, applied to the second constructor in the method and
        // its own cache field.
        if (gizmo == null || !polydium$isEmpty(gizmo)) {
            this.polydium$alwaysOnTop = gizmo = original.call();
        }
        return gizmo;
    }

    @Unique
    private static boolean polydium$isEmpty(DrawableGizmoPrimitives primitives) {
        return primitives.isEmpty();
    }
}
