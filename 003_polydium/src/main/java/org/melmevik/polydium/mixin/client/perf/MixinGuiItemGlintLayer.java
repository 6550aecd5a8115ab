/*
 * After GuiRenderState$Node.addGuiElement appends an element, GuiItemGlint.take(element) may
 * return a companion element, which is appended right after it in the same node's list.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import java.util.List;

import net.minecraft.client.renderer.state.gui.GuiElementRenderState;

import org.melmevik.polydium.client.perf.GuiItemGlint;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(targets = "net.minecraft.client.renderer.state.gui.GuiRenderState$Node")
public class MixinGuiItemGlintLayer {
    @Shadow public List<GuiElementRenderState> elementStates;

    @ModifyExpressionValue(
            method = "addGuiElement",
            at = @At(value = "INVOKE", target = "Ljava/util/List;add(Ljava/lang/Object;)Z")
    )
    private boolean polydium$addGlint(boolean original, @Local(argsOnly = true) GuiElementRenderState element) {
        GuiElementRenderState glint = GuiItemGlint.take(element);
        if (glint != null) elementStates.add(glint);
        // The vanilla add result passes through untouched; the companion's own add result is
        // ignored.
        return original;
    }
}
