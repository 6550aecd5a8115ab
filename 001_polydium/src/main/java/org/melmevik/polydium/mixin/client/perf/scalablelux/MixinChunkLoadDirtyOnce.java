/*
 * Targets class_634 at priority 1100 but adds no members or injections.
 */
package org.melmevik.polydium.mixin.client.perf.scalablelux;

import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = class_634.class, priority = 1100)
public abstract class MixinChunkLoadDirtyOnce {
}
