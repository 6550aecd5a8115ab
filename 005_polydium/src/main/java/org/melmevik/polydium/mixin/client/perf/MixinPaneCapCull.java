/*
 * Hooks the read of a face's own cull face inside method_67933. Only when that read gives null and
 * the element's comp_3730() is also null, it substitutes the face PaneCapCull.cullFace picks from
 * the element's comp_3727 and comp_3728 corners and the facing local. Any explicit value passes
 * through untouched, so only faces that would otherwise go unculled are affected.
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

/**
 * For model element faces that have no cull face of their own (and whose element has no
 * comp_3730 value), lets PaneCapCull derive one from the element's bounds and the face direction.
 */
@Mixin(class_10802.class)
public abstract class MixinPaneCapCull {
    @ModifyExpressionValue(method = "method_67933", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_783;comp_2867()Lnet/minecraft/class_2350;"))
    private static class_2350 polydium$capCullFace(class_2350 cullFace, @Local class_785 element, @Local class_2350 facing) {
        if (cullFace != null || element.comp_3730() != null) {
            return cullFace;
        }
        Vector3fc from = element.comp_3727();
        Vector3fc to = element.comp_3728();
        return PaneCapCull.cullFace(from.x(), from.y(), from.z(), to.x(), to.y(), to.z(), facing);
    }
}
