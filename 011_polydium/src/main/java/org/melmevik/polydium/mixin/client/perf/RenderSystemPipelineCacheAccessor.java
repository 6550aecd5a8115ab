/*
 * Static mixin accessor that reads RenderSystem's currentPipelineCache field.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.mojang.blaze3d.pipeline.PipelineCache;
import com.mojang.blaze3d.systems.RenderSystem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RenderSystem.class)
public interface RenderSystemPipelineCacheAccessor {
    @Accessor("currentPipelineCache")
    static PipelineCache polydium$currentPipelineCache() {
        // Mixin replaces this body with the field read, so this throw runs only if the accessor
        // was never applied.
        throw new AssertionError();
    }
}
