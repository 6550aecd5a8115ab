/*
 * Inside method_62463, replaces the entity's head-slot lookup with the stored culling head when
 * one is set. Any other slot, an entity that is not a CullingHead, or a null stored value goes to
 * the original method_6118.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_922;

import org.melmevik.polydium.client.perf.CullingHead;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** See {@link CullingHead}. */
@Mixin(class_922.class)
public abstract class MixinLivingRendererCullingHead {
    @WrapOperation(method = "method_62463(Lnet/minecraft/class_1309;)Lnet/minecraft/class_238;", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1309;method_6118(Lnet/minecraft/class_1304;)Lnet/minecraft/class_1799;"))
    private class_1799 polydium$cullingHead(class_1309 entity, class_1304 slot, Operation<class_1799> original) {
        if (slot == class_1304.field_6169 && entity instanceof CullingHead owner) {
            class_1799 head = owner.polydium$getCullingHead();
            // Null means no value was ever stored, so the real equipment is read instead.
            if (head != null) {
                return head;
            }
        }
        return original.call(entity, slot);
    }
}
