/*
 * While method_67934 builds quads, each face's cull direction read through comp_2867 may be
 * replaced by one from PaneCapCull.cullFace. That result is computed from the element's two corner
 * vectors and the current facing. The replacement happens only for faces that have no cull
 * direction and whose element's comp_3730 is null.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.class_10802;
import net.minecraft.class_2350;
import net.minecraft.class_785;

import org.joml.Vector3fc;
import org.melmevik.polydium.client.perf.PaneCapCull;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_10802.class)
public abstract class MixinPaneCapCull {
    @ModifyExpressionValue(method = "method_67934(Ljava/util/List;Lnet/minecraft/class_10419;Lnet/minecraft/class_7775;Lnet/minecraft/class_3665;Lnet/minecraft/class_10813;)Lnet/minecraft/class_10817;",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_783;comp_2867()Lnet/minecraft/class_2350;"))
    private static class_2350 polydium$capCullFace(class_2350 cullFace, @Local class_785 element, @Local class_2350 facing) {
        // An existing cull face, or a non-null comp_3730 on the element, leaves the value
        // untouched.
        if (cullFace != null || element.comp_3730() != null) return cullFace;
        Vector3fc from = element.comp_3727();
        Vector3fc to = element.comp_3728();
        return PaneCapCull.cullFace(from.x(), from.y(), from.z(), to.x(), to.y(), to.z(), facing);
    }
}
