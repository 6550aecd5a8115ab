package org.melmevik.polydium.mixin.client.perf.sodium;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes a render list's bitmap of sections with geometry for
 * {@link org.melmevik.polydium.client.perf.OcclusionCuller}.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.lists.ChunkRenderList", remap = false)
public interface MixinOcclusionListAccessor {
    @Accessor(value = "sectionsWithGeometryMap", remap = false)
    long[] polydium$sectionsWithGeometryMap();
}
