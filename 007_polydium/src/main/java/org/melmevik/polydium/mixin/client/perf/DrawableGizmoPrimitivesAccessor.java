/*
 * Mixin accessor that reads DrawableGizmoPrimitives's isEmpty value.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.client.renderer.gizmos.DrawableGizmoPrimitives;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(DrawableGizmoPrimitives.class)
public interface DrawableGizmoPrimitivesAccessor {
    /**
     * This reads a field named isEmpty, not a method of that name.
     */
    @Accessor("isEmpty")
    boolean polydium$isEmpty();
}
