/*
 * Exposes the private textureSetup component of GuiRenderer's Draw record through a generated
 * accessor, so other code can read it by casting a Draw to this interface.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import net.minecraft.client.gui.render.TextureSetup;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 Reads {@code GuiRenderer.Draw.textureSetup} without naming the record in source.
 */
@Mixin(targets = "net.minecraft.client.gui.render.GuiRenderer$Draw")
public interface GuiRendererDrawAccessor {

    @Accessor("textureSetup")
    TextureSetup polydium$textureSetup();
}
