/*
 * Empty mixin; @Pseudo lets it load even when its target class is absent.
 */
package org.melmevik.polydium.mixin.client.perf.overflow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(targets = "org.melmevik.overflowanimations.handler.rendering.LegacySkyRenderer", remap = false)
public class MixinLegacySkyRenderer {
}
