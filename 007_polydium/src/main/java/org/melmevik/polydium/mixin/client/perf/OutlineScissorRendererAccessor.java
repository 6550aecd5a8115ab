/*
 * Exposes the groups list of RenderTypeFeatureRenderer as a raw List<?>, so callers cast its
 * elements themselves.
 */
package org.melmevik.polydium.mixin.client.perf;

import java.util.List;

import net.minecraft.client.renderer.feature.RenderTypeFeatureRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RenderTypeFeatureRenderer.class)
public interface OutlineScissorRendererAccessor {
    @Accessor("groups")
    List<?> polydium$groups();
}
