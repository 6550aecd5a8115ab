/*
 * Wraps GuiRenderer.prepareItemElements so that, while the guiItemBake toggle is on,
 * GuiItemBake.begin runs before item preparation and GuiItemBake.end runs after it. The toggle is
 * read on each call.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.client.gui.render.GuiRenderer;

import org.melmevik.polydium.client.PolydiumToggles;
import org.melmevik.polydium.client.perf.GuiItemBake;
import org.spongepowered.asm.mixin.Mixin;

/**
 * Brackets {@code prepareItemElements} with {@link GuiItemBake#begin()} and {@link GuiItemBake#end()}
 * when GUI item baking is enabled.
 */
@Mixin(GuiRenderer.class)
public class MixinGuiItemBake {

    @WrapMethod(method = "prepareItemElements")
    private void polydium$bakeItems(Operation<Void> original) {
        if (!PolydiumToggles.guiItemBake) {
            original.call();
            return;
        }
        GuiItemBake.begin();
        // The finally block runs end even when preparation throws, so every begin is matched.
        try {
            original.call();
        } finally {
            GuiItemBake.end();
        }
    }
}
