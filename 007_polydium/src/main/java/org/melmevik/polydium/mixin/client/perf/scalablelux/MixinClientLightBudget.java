/*
 * Targets Starlight's StarLightInterface by name, with remapping off and @Pseudo so a missing
 * class does not fail; it declares no members.
 */
package org.melmevik.polydium.mixin.client.perf.scalablelux;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

 @Pseudo
 @Mixin(targets = "ca.spottedleaf.starlight.common.light.StarLightInterface", priority = 1100, remap = false)
 public abstract class MixinClientLightBudget {
 }
