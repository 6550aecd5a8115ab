/*
 * Declares an empty mixin on class_630 that adds and changes nothing.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.class_630;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(class_630.class)
public abstract class MixinModelPartCallbackPool {
}
