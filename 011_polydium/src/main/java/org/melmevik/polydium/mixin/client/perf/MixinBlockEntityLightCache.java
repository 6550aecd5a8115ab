package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.class_11954;
import net.minecraft.class_1920;
import net.minecraft.class_2338;
import net.minecraft.class_2586;

import org.melmevik.polydium.client.perf.BlockEntityLight;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Serves the light sampled in {@code method_74399} from the per-block-entity cache, so a block entity whose
 * light hasn't changed is only sampled once. {@code require = 0} lets the game launch even if the target is
 * missing.
 */
@Mixin(class_11954.class)
public class MixinBlockEntityLightCache {

    @WrapOperation(method = "method_74399", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_761;method_23794(Lnet/minecraft/class_1920;Lnet/minecraft/class_2338;)I"), require = 0)
    private static int polydium$cachedLight(class_1920 level, class_2338 pos, Operation<Integer> original, @Local(argsOnly = true) class_2586 blockEntity) {
        int generation = BlockEntityLight.generation(blockEntity);
        int cached = BlockEntityLight.cached(blockEntity, generation);
        if (cached != -1) return cached;
        int computed = original.call(level, pos);
        BlockEntityLight.store(blockEntity, generation, computed);
        return computed;
    }
}
