package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Objects;

import net.minecraft.client.renderer.DynamicGpuData;
import net.minecraft.client.renderer.DynamicGpuDataStorage;
import net.minecraft.client.renderer.DynamicGpuDataStorageMapped;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(DynamicGpuDataStorageMapped.class)
public class MixinTransformEquality {

    /**
     * Compares two {@code DynamicGpuData.Transform}s field by field, so a
     * write whose transform matches the previous one is recognised as equal;
     * other data keeps the original {@code equals}.
     */
    @WrapOperation(method = "writeData(Lnet/minecraft/client/renderer/DynamicGpuDataStorage$DynamicGpuData;)Lcom/mojang/renderpearl/api/buffers/GpuBufferSlice;", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/DynamicGpuDataStorage$DynamicGpuData;equals(Ljava/lang/Object;)Z"))
    private boolean polydium$sameTransform(DynamicGpuDataStorage.DynamicGpuData last, Object data, Operation<Boolean> original) {
        if ((Object) last instanceof DynamicGpuData.Transform a && data instanceof DynamicGpuData.Transform b) {
            // fields compared by value; Objects.equals tolerates unset fields
            return a == b || (Objects.equals(a.modelOffset(), b.modelOffset())
                    && Objects.equals(a.colorModulator(), b.colorModulator())
                    && Objects.equals(a.modelView(), b.modelView())
                    && Objects.equals(a.textureMatrix(), b.textureMatrix()));
        }
        return original.call(last, data);
    }
}
