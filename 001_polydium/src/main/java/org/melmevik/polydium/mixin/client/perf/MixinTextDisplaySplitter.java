/*
 * Targets class_8138.class_8141 at priority 999, below Mixin's default 1000, adding no members.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.class_8138;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = class_8138.class_8141.class, priority = 999)
public abstract class MixinTextDisplaySplitter {
}
