/*
 * Brackets the GUI renderer's item-element preparation with GuiItemBake.begin and end when the
 * guiItemBake toggle is on, and calls it plainly when the toggle is off.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.client.gui.render.GuiRenderer;

import org.melmevik.polydium.client.PolydiumToggles;
import org.melmevik.polydium.client.perf.GuiItemBake;
import org.spongepowered.asm.mixin.Mixin;

/** Wraps {@link GuiRenderer#prepareItemElements} in a {@link GuiItemBake} session when enabled. */
@Mixin(GuiRenderer.class)
public class MixinGuiItemBake {

    @WrapMethod(method = "prepareItemElements")
    private void polydium$bakeItems(Operation<Void> original) {
        if (!PolydiumToggles.guiItemBake) {
            original.call();
            return;
        }
        GuiItemBake.begin();
        // The finally block runs end even if the original throws, so an exception does not leave a
        // session open.
        try {
            original.call();
        } finally {
            GuiItemBake.end();
        }
    }
}
