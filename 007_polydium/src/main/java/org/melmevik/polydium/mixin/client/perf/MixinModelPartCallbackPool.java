/*
 * Targets ModelPart but adds no members or injections, so it changes nothing in it.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ModelPart.class)
public abstract class MixinModelPartCallbackPool {
}
