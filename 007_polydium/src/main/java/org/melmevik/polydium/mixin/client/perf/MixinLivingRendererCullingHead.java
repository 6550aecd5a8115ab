/*
 * Wraps the equipment read inside the living renderer's box method, so an entity implementing
 * CullingHead can supply its own head stack for that box; any other slot, any other entity, or a
 * null tracked head falls back to the real equipment lookup.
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

// the culling box lookup reads the head slot of each rendered living entity
// use the head tracked by CullingHead when one is set
@Mixin(class_922.class)
public abstract class MixinLivingRendererCullingHead {
    @WrapOperation(method = "method_62463(Lnet/minecraft/class_1309;)Lnet/minecraft/class_238;",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1309;method_6118(Lnet/minecraft/class_1304;)Lnet/minecraft/class_1799;"))
    private class_1799 polydium$cullingHead(class_1309 entity, class_1304 slot, Operation<class_1799> original) {
        // Both checks must pass; the slot test keeps any non-head slot read through this call on
        // the vanilla path.
        if (slot == class_1304.field_6169 && entity instanceof CullingHead owner) {
            class_1799 head = owner.polydium$getCullingHead();
            if (head != null) return head;
        }
        return original.call(entity, slot);
    }
}
