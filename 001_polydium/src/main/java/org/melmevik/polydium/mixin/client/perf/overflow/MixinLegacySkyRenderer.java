package org.melmevik.polydium.mixin.client.perf.overflow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/**
 * Placeholder mixin for OverflowAnimations' LegacySkyRenderer. It is applied with
 * @Pseudo and adds no behaviour.
 */
@Pseudo
@Mixin(targets = "org/melmevik/overflowanimations/handler/rendering/LegacySkyRenderer", remap = false)
public class MixinLegacySkyRenderer {}
