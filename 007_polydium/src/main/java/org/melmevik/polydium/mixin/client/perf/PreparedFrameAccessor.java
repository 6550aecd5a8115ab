/*
 * Reads the context, the allSubmits list and the groupsByPhase and groupsByFeature maps of the
 * nested FeatureRenderDispatcher$PreparedFrame, which is targeted by name. The collections come
 * back with wildcard types, so callers cast entries to the types they expect.
 */
package org.melmevik.polydium.mixin.client.perf;

import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.feature.FeatureFrameContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "net.minecraft.client.renderer.feature.FeatureRenderDispatcher$PreparedFrame")
public interface PreparedFrameAccessor {
    @Accessor("context")
    FeatureFrameContext polydium$context();

    @Accessor("allSubmits")
    List<?> polydium$allSubmits();

    @Accessor("groupsByPhase")
    Map<?, ?> polydium$groupsByPhase();

    @Accessor("groupsByFeature")
    Map<?, ?> polydium$groupsByFeature();
}
