/*
 * Reads RenderSystem's static currentPipelineCache field.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.mojang.blaze3d.pipeline.PipelineCache;
import com.mojang.blaze3d.systems.RenderSystem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor for vanilla's {@code currentPipelineCache} field.
 */
@Mixin(RenderSystem.class)
public interface RenderSystemPipelineCacheAccessor {
    @Accessor("currentPipelineCache")
    static PipelineCache polydium$currentPipelineCache() {
        // The body never runs once the mixin is applied, because Mixin replaces a static
        // accessor's body with a read of the field; the throw fires only if that replacement is
        // missing.
        throw new AssertionError();
    }
}
