/*
 * Replaces the two DrawableGizmoPrimitives allocations in finalizeGizmoCollection with kept
 * instances held per renderer. The first constructor site feeds the standard slot and the second
 * feeds the always-on-top slot. A kept instance is handed back while it reports empty. Once it
 * holds primitives, the original constructor runs and the new object becomes the kept one.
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
 * {@link LevelRenderer#finalizeGizmoCollection} allocates a fresh {@link DrawableGizmoPrimitives}
 * per category. Keep one instance per category and hand it out again while it is still empty;
 * a new one is created only when the kept instance holds primitives.
 */
@Mixin(LevelRenderer.class)
public class MixinGizmoCollectionReuse {

    @Unique
    private DrawableGizmoPrimitives polydium$standard;

    @Unique
    private DrawableGizmoPrimitives polydium$alwaysOnTop;

    // 0 - standard, 1 - alwaysOnTop
    @WrapOperation(
        method = "finalizeGizmoCollection",
        at = @At(value = "NEW", target = "()Lnet/minecraft/client/renderer/gizmos/DrawableGizmoPrimitives;", ordinal = 0)
    )
    private DrawableGizmoPrimitives polydium$reuseStandard(Operation<DrawableGizmoPrimitives> original) {
        DrawableGizmoPrimitives kept = this.polydium$standard;
        // The first call finds null and allocates. Reuse depends on an empty instance serving the
        // same role as a fresh one. A filled instance is replaced, not cleared, by this method.
        if (kept == null || !polydium$isEmpty(kept)) {
            this.polydium$standard = kept = original.call();
        }
        return kept;
    }

    @WrapOperation(
        method = "finalizeGizmoCollection",
        at = @At(value = "NEW", target = "()Lnet/minecraft/client/renderer/gizmos/DrawableGizmoPrimitives;", ordinal = 1)
    )
    private DrawableGizmoPrimitives polydium$reuseAlwaysOnTop(Operation<DrawableGizmoPrimitives> original) {
        DrawableGizmoPrimitives kept = this.polydium$alwaysOnTop;
        if (kept == null || !polydium$isEmpty(kept)) {
            this.polydium$alwaysOnTop = kept = original.call();
        }
        return kept;
    }

    /**
     * Used by both wrappers to decide between reusing and allocating.
     */
    @Unique
    private static boolean polydium$isEmpty(DrawableGizmoPrimitives primitives) {
        return primitives.isEmpty();
    }
}
