package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.class_1297;
import net.minecraft.class_238;
import net.minecraft.class_897;

import org.melmevik.polydium.client.perf.EntityCullLerp;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

// The cull test's entity box is passed through EntityCullLerp, so it is
// taken at the partial tick set for the current cull test.
@Mixin(class_897.class)
public abstract class MixinEntityCullLerp {

    @WrapOperation(
        method = {"method_3933"},
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1297;method_5830()Lnet/minecraft/class_238;"))
    private class_238 polydium$lerpCullBox(class_1297 entity, Operation<class_238> original) {
        // The partial tick handed over by MixinEntityCullPartialTick decides where the box is
        // placed.
        return EntityCullLerp.lerp(entity, original.call(entity));
    }
}
