/*
 * Reads the private static GUI_TEXTURED_SNIPPET of RenderPipelines, a pipeline snippet other code
 * can build pipelines from.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.client.renderer.RenderPipelines;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the GUI textured pipeline snippet. */
@Mixin(RenderPipelines.class)
public interface GuiItemGlintPipelinesAccessor {
    @Accessor("GUI_TEXTURED_SNIPPET")
    static RenderPipeline.Snippet polydium$guiTexturedSnippet() {
        // Mixin replaces this body with the field read; the throw only runs if the accessor was
        // not applied.
        throw new AssertionError();
    }
}
