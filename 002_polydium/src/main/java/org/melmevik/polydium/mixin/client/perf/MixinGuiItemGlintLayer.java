/*
 * Each time method_71079 adds an element to field_60050, asks GuiItemGlint.take for a glint queued
 * against that element. When one exists, it is added immediately after the element in list order.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import java.util.List;

import net.minecraft.class_11244;

import org.melmevik.polydium.client.perf.GuiItemGlint;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(targets = "net/minecraft/class_11246$class_11276")
public class MixinGuiItemGlintLayer {

    @Shadow
    public List<class_11244> field_60050;

    /**
     * Appends the glint queued for this element right after the element itself.
     */
    @ModifyExpressionValue(
        method = "method_71079",
        at = @At(
            value = "INVOKE",
            target = "Ljava/util/List;add(Ljava/lang/Object;)Z"
        )
    )
    private boolean polydium$addGlint(boolean added, @Local(argsOnly = true) class_11244 element) {
        class_11244 glint = GuiItemGlint.take(element);
        if (glint != null) {
            // The glint's own add result is ignored; the element's result is returned so the
            // target sees no change.
            this.field_60050.add(glint);
        }
        return added;
    }
}
