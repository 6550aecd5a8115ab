/*
 * Swaps the object construction of class_6850 inside method_3269 of class_761 for one shared
 * static instance whenever the shadowed field_45616 list is empty. A fresh instance is built only
 * when that list holds entries.
 */
package org.melmevik.polydium.mixin.client.perf.sodium;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.class_6850;
import net.minecraft.class_761;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_761.class)
public abstract class MixinUnusedRegionCache {
    /**
     * Built once when the mixin class loads, so every call that sees an empty list gets this same
     * object, and any state on it is shared by all of them.
     */
    @Unique
    private static final class_6850 POLYDIUM_UNUSED = new class_6850();

    @Shadow
    @Final
    private ObjectArrayList<?> field_45616;

    @WrapOperation(method = "method_3269", at = @At(value = "NEW", target = "()Lnet/minecraft/class_6850;"))
    private class_6850 polydium$cacheOnlyWhenUsed(Operation<class_6850> original) {
        if (field_45616.isEmpty())
            return POLYDIUM_UNUSED;
        return original.call();
    }
}
