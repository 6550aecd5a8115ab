package org.melmevik.polydium.mixin.client.perf.overflow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/**
 * Placeholder mixin for OverflowAnimations' AbstractRenderer. It is applied with
 * @Pseudo and adds no behaviour.
 */
@Pseudo
@Mixin(targets = "org/melmevik/overflowanimations/renderer/impl/AbstractRenderer", remap = false)
public class MixinAbstractRenderer {}
