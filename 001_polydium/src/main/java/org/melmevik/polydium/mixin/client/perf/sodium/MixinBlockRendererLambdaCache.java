/*
 * Optional, unmapped target on Sodium's BlockRenderer at priority 1100 that adds no members or
 * injections.
 */
package org.melmevik.polydium.mixin.client.perf.sodium;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(
        targets = "net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline.BlockRenderer",
        remap = false,
        priority = 1100
)
public abstract class MixinBlockRendererLambdaCache {
}
