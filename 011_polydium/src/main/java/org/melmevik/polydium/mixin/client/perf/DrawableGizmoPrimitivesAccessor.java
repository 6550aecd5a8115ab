package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.client.renderer.gizmos.DrawableGizmoPrimitives;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

// Reads the empty flag of a gizmo primitives batch.
@Mixin(DrawableGizmoPrimitives.class)
public interface DrawableGizmoPrimitivesAccessor {
    @Accessor("isEmpty")
    boolean polydium$isEmpty();
}
