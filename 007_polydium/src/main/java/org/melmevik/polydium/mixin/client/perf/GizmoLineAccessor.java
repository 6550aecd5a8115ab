/*
 * Mixin that targets DrawableGizmoPrimitives$Line by a class-name string and declares no members.
 */
package org.melmevik.polydium.mixin.client.perf;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(targets = "net.minecraft.client.renderer.gizmos.DrawableGizmoPrimitives$Line")
public interface GizmoLineAccessor {
}
