package org.melmevik.polydium.mixin.client.perf;

import org.spongepowered.asm.mixin.Mixin;

// Targets the nested Line class by its binary name.
@Mixin(targets = "net.minecraft.client.renderer.gizmos.DrawableGizmoPrimitives$Line")
public interface GizmoLineAccessor {
}
