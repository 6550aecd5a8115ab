/*
 * Applies no changes to class_11661.class_11670, since the mixin declares nothing.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.class_11661;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(class_11661.class_11670.class)
public abstract class MixinEtfSubmitDataPool {
}
