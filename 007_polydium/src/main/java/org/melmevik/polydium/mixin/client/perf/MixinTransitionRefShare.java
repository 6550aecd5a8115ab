/*
 * Empty mixin on EntityRenderState at priority 1100, above Mixin's default of 1000.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = EntityRenderState.class, priority = 1100)
public abstract class MixinTransitionRefShare {
}
