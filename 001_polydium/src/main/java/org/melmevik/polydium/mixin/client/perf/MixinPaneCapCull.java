/*
 * Intercepts the read of each face's cull direction while method_3446 bakes a block model. The
 * read value is kept when it is non-null or the element has rotation data in field_4232.
 * Otherwise, PaneCapCull.cullFace chooses a direction from the element's corner vectors and the
 * face's own direction.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.class_2350;
import net.minecraft.class_785;
import net.minecraft.class_793;

import org.joml.Vector3fc;
import org.melmevik.polydium.client.perf.PaneCapCull;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

// Faces without a cullface, on elements without rotation, get one from PaneCapCull based on the
// element's bounds and the face direction.
@Mixin(class_793.class)
public abstract class MixinPaneCapCull {
    @ModifyExpressionValue(
        method = "method_3446(Lnet/minecraft/class_7775;Lnet/minecraft/class_793;Ljava/util/function/Function;Lnet/minecraft/class_3665;Z)Lnet/minecraft/class_1087;",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_783;comp_2867()Lnet/minecraft/class_2350;")
    )
    private class_2350 polydium$capCullFace(class_2350 cullFace, @Local class_785 element, @Local class_2350 facing) {
        // A face that already has a cull direction keeps it, and elements with a non-null
        // field_4232 are never given one here.
        if (cullFace != null || element.field_4232 != null) return cullFace;
        Vector3fc from = element.field_4228;
        Vector3fc to = element.field_4231;
        // Passes corner field_4228 then corner field_4231, as six floats in x, y, z order.
        return PaneCapCull.cullFace(from.x(), from.y(), from.z(), to.x(), to.y(), to.z(), facing);
    }
}
