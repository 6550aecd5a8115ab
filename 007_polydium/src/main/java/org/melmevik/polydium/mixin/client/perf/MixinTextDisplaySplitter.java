/*
 * Empty mixin on the text display renderer at priority 999, just below Mixin's default of 1000.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.client.renderer.entity.DisplayRenderer;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = DisplayRenderer.TextDisplayRenderer.class, priority = 999)
public abstract class MixinTextDisplaySplitter {
}
