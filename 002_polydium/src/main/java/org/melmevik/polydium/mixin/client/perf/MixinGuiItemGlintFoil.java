/*
 * Substitutes field_55341 for every read of field_55348 inside method_65614 while
 * GuiItemGlint.withoutFoil is set. MixinGuiItemGlint sets that flag only around method_70889.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.class_10444;

import org.melmevik.polydium.client.perf.GuiItemGlint;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_10444.class_10446.class)
public class MixinGuiItemGlintFoil {

    /**
     * Reports no foil while the glint is drawn as a separate overlay.
     */
    @ModifyExpressionValue(
        method = "method_65614",
        at = @At(
            value = "FIELD",
            target = "Lnet/minecraft/class_10444$class_10446;field_55348:Lnet/minecraft/class_10444$class_10445;"
        )
    )
    private class_10444.class_10445 polydium$skipFoil(class_10444.class_10445 type) {
        // With the flag clear, the field's own value passes through.
        return GuiItemGlint.withoutFoil ? class_10444.class_10445.field_55341 : type;
    }
}
