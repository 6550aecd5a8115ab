package org.melmevik.polydium.client.perf;

import java.util.List;

import net.minecraft.client.resources.model.geometry.BakedQuad;

/**
 * Lets an item layer render state borrow a quad list instead of copying it — see
 * {@link org.melmevik.polydium.mixin.client.perf.MixinItemLayerSharedQuads}.
 */
public interface SharedItemQuads {
    void polydium$shareQuads(List<BakedQuad> quads);
}
