/*
 * Wraps the second getNearbyLayeredBlocks call in emitBlockQuads so that the scan runs only when
 * an alternate baked model exists. The first call, ordinal 0, is not touched. The wrapper reads
 * the shadowed field of the same metadata instance on every call.
 */
package org.melmevik.polydium.mixin.client.perf.lambdabettergrass;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.class_1087;
import net.minecraft.class_1920;
import net.minecraft.class_2248;
import net.minecraft.class_2338;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;

/**
 * Skips the second getNearbyLayeredBlocks scan in emitBlockQuads when no
 * alternate model is baked, returning a count of 0 instead.
 */
@Pseudo
@Mixin(targets = "dev/lambdaurora/lambdabettergrass/metadata/layer/LBGCompiledLayerMetadata", remap = false)
public abstract class MixinLayerAlternateScanSkip {
    /**
     * A null value means no alternate model was baked, and the wrapper uses that to skip the scan.
     */
    @Shadow private class_1087 bakedAlternateModel;

    /**
     * ordinal = 1 selects the second matching invocation in the method. require = 0 leaves the
     * method unchanged if that invocation is absent.
     */
    @WrapOperation(
        method = "emitBlockQuads",
        at = @At(value = "INVOKE", target = "Ldev/lambdaurora/lambdabettergrass/metadata/layer/LBGLayerType;getNearbyLayeredBlocks", ordinal = 1),
        require = 0
    )
    private int polydium$skipUnusedScan(@Coerce Object layerType, class_1920 level, class_2338 pos, class_2248 ignored, boolean onlySource, Operation<Integer> original) {
        // The original is never called here, so no scan happens and its count is taken as 0.
        if (this.bakedAlternateModel == null) return 0;
        // Arguments pass through unchanged, so the count equals that of the unwrapped call.
        return original.call(layerType, level, pos, ignored, onlySource);
    }
}
