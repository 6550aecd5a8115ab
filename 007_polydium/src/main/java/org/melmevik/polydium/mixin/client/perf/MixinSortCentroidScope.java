package org.melmevik.polydium.mixin.client.perf;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/**
 * Empty mixin; it adds nothing to its target.
 */
@Pseudo
@Mixin(targets = "net.minecraft.client.renderer.MultiBufferSource$BufferSource")
public class MixinSortCentroidScope {
}
