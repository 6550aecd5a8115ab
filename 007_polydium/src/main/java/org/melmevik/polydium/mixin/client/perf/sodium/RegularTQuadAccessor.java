/*
 * Exposes the vertexPositions float array of the translucent-sorting quad class for reading and
 * replacing.
 */
package org.melmevik.polydium.mixin.client.perf.sodium;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;

@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.translucent_sorting.quad.RegularTQuad", remap = false)
public interface RegularTQuadAccessor {
    @Accessor(value = "vertexPositions", remap = false)
    float[] polydium$vertexPositions();

    /**
     * The setter swaps the whole array reference; it does not copy the values into the existing
     * array.
     */
    @Accessor(value = "vertexPositions", remap = false)
    void polydium$setVertexPositions(float[] positions);
}
