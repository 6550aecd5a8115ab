/*
 * Generates a getter for ChunkRenderList's sectionsWithGeometryMap long array, matched by name
 * without remapping; @Pseudo lets the target be absent.
 */
package org.melmevik.polydium.mixin.client.perf.sodium;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;

@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.lists.ChunkRenderList", remap = false)
public interface MixinOcclusionListAccessor {
    @Accessor(value = "sectionsWithGeometryMap", remap = false)
    long[] polydium$sectionsWithGeometryMap();
}
