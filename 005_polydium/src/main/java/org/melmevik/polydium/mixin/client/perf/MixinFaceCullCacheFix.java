/*
 * Declares an empty mixin on class_778 with no fields or injections.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.class_778;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(class_778.class)
public abstract class MixinFaceCullCacheFix {
}
