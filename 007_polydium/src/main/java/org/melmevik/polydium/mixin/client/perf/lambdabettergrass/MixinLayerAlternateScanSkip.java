/*
 * Wraps the second getNearbyLayeredBlocks call (ordinal = 1) in
 * LBGCompiledLayerMetadata.emitBlockQuads. When this layer's bakedAlternateModel is null it
 * returns 0 without running the scan; otherwise the call goes through with the same arguments and
 * its result is returned. require = 0 lets it load even when the call site is not found.
 */
package org.melmevik.polydium.mixin.client.perf.lambdabettergrass;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;

/**
 * Skips LambdaBetterGrass's second nearby-layered-block scan in
 * {@code emitBlockQuads} when the layer has no baked alternate model.
 * {@code remap=false}: lbg class names are not obfuscated.
 */
@Pseudo
@Mixin(targets = "dev.lambdaurora.lambdabettergrass.metadata.layer.LBGCompiledLayerMetadata", remap = false)
public abstract class MixinLayerAlternateScanSkip {
    /**
     * Shadowed field of the target class, read on every wrapped call, so its value at that moment
     * decides whether the scan runs.
     */
    @Shadow
    private BlockStateModel bakedAlternateModel;

    // The layer type is taken as Object since its class is not on the compile path.
    @WrapOperation(method = "emitBlockQuads", at = @At(value = "INVOKE",
        target = "Ldev/lambdaurora/lambdabettergrass/metadata/layer/LBGLayerType;getNearbyLayeredBlocks",
        ordinal = 1), require = 0)
    private int polydium$skipUnusedScan(
        @Coerce final Object layerType,
        final BlockGetter level,
        final BlockPos pos,
        final Block sourceBlock,
        final boolean staticWorld,
        final Operation<Integer> original
    ) {
        // Example: with no alternate model the caller receives 0 and the level is never read; with
        // a model the original count, such as 3, is returned as is.
        return this.bakedAlternateModel == null
            ? 0
            : original.call(layerType, level, pos, sourceBlock, staticWorld);
    }
}
