/*
 * Targets class_10017 at priority 1100 but adds no members or injections.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.class_10017;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = class_10017.class, priority = 1100)
public abstract class MixinTransitionRefShare {

}
