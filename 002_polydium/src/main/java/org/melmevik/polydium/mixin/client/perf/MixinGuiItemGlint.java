/*
 * Moves an item's glint into a separately queued element. Each blit that method_70887 passes to
 * method_71996 is handed to GuiItemGlint.queue together with the item's method_72121() value, for
 * MixinGuiItemGlintLayer to append later. Around method_70889, GuiItemGlint.withoutFoil is set
 * from GuiItemBake.glintOverlay, so MixinGuiItemGlintFoil reports no foil during that draw.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.class_11228;
import net.minecraft.class_11241;
import net.minecraft.class_11245;
import net.minecraft.class_11540;
import net.minecraft.class_4587;

import org.melmevik.polydium.client.perf.GuiItemBake;
import org.melmevik.polydium.client.perf.GuiItemGlint;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(class_11228.class)
public class MixinGuiItemGlint {

    @ModifyArg(
        method = "method_70887",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/class_11246;method_71996(Lnet/minecraft/class_11241;)V"
        )
    )
    private class_11241 polydium$queueGlint(class_11241 blit, @Local(argsOnly = true) class_11245 item) {
        GuiItemGlint.queue(item.method_72121(), blit);
        // Returned unchanged; queuing is the only effect.
        return blit;
    }

    /**
     * Sets the flag while the item is drawn, so the foil is skipped when its glint is drawn as an overlay.
     */
    @WrapMethod(method = "method_70889")
    private void polydium$drawWithoutFoil(class_11540 item, class_4587 poseStack, int x, int y, int size, Operation<Void> original) {
        GuiItemGlint.withoutFoil = GuiItemBake.glintOverlay(item);
        try {
            original.call(item, poseStack, x, y, size);
        } finally {
            GuiItemGlint.withoutFoil = false;
        }
    }
}
