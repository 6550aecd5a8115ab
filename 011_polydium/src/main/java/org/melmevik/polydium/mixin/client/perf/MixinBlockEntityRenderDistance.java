package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.class_243;
import net.minecraft.class_2586;
import net.minecraft.class_824;
import net.minecraft.class_827;

import org.melmevik.polydium.client.perf.BlockEntityDistance;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * When a renderer keeps the default distance check, evaluates it through {@link BlockEntityDistance} instead of
 * calling {@code method_33892}; renderers with their own check keep the original call.
 */
@Mixin(class_824.class)
public abstract class MixinBlockEntityRenderDistance {

    @WrapOperation(method = "method_74348", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_827;method_33892(Lnet/minecraft/class_2586;Lnet/minecraft/class_243;)Z"))
    private boolean polydium$distanceWithoutVector(class_827<?, ?> renderer, class_2586 blockEntity, class_243 cameraPosition, Operation<Boolean> original) {
        return BlockEntityDistance.inheritsDefault(renderer) ? BlockEntityDistance.shouldRender(renderer, blockEntity, cameraPosition) : original.call(renderer, blockEntity, cameraPosition);
    }
}
