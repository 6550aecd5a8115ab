/*
 * Static accessor returning class_10799's static field_56864; Mixin replaces the body, so the
 * throw only runs if the mixin is not applied.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.class_10799;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_10799.class)
public interface GuiItemGlintPipelinesAccessor {
    @Accessor("field_56864")
    static RenderPipeline.Snippet polydium$guiTexturedSnippet() {
        throw new AssertionError();
    }
}
