/*
 * Mixin accessor for the static GUI_TEXTURED_SNIPPET snippet of RenderPipelines; Mixin replaces
 * the body, so the AssertionError runs only if the accessor was not applied.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.client.renderer.RenderPipelines;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RenderPipelines.class)
public interface GuiItemGlintPipelinesAccessor {
    @Accessor("GUI_TEXTURED_SNIPPET")
    static RenderPipeline.Snippet polydium$guiTexturedSnippet() {
        throw new AssertionError();
    }
}
