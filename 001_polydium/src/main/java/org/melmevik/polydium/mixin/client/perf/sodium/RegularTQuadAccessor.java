/*
 * Exposes a getter and a setter for the vertexPositions float array on the target quad class, so
 * other code can read or replace it directly. Remapping is off, so the field name is used as
 * written.
 */
package org.melmevik.polydium.mixin.client.perf.sodium;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;

@Pseudo
@Mixin(targets = "net/caffeinemc/mods/sodium/client/render/chunk/translucent_sorting/quad/RegularTQuad", remap = false)
public interface RegularTQuadAccessor {
    @Accessor(value = "vertexPositions", remap = false)
    float[] polydium$vertexPositions();

    @Accessor(value = "vertexPositions", remap = false)
    void polydium$setVertexPositions(float[] positions);
}
