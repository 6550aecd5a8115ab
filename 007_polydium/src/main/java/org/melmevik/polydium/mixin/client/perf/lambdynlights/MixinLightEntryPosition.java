/*
 * Snapshots the light source and its coordinates when a spatial lookup entry is constructed. It
 * then computes the dynamic light level from those copies without calling back into the source for
 * position. The light level falls off linearly to zero at 7.75 blocks from the source. When no
 * source was captured, the original method runs.
 */
package org.melmevik.polydium.mixin.client.perf.lambdynlights;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.core.BlockPos;

import org.melmevik.polydium.client.perf.DynamicLightSourceAccess;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(
        targets = "dev.lambdaurora.lambdynlights.engine.lookup.SpatialLookupEntityEntry",
        remap = false
)
public abstract class MixinLightEntryPosition {
    /**
     * Set only in the constructor hook, so later movement of the source is not seen by this entry.
     */
    @Unique
    private Object polydium$source;
    @Unique
    private double polydium$x;
    @Unique
    private double polydium$y;
    @Unique
    private double polydium$z;

    @Inject(method = "<init>", at = @At("RETURN"), require = 0, remap = false)
    private void polydium$copyPosition(int cellKey, @Coerce Object source, CallbackInfo ci) {
        polydium$source = source;
        polydium$x = DynamicLightSourceAccess.x(source);
        polydium$y = DynamicLightSourceAccess.y(source);
        polydium$z = DynamicLightSourceAccess.z(source);
    }

    @WrapMethod(method = "getDynamicLightLevel", require = 0, remap = false)
    private double polydium$inline$copiedPositionLight(
            BlockPos pos,
            Operation<Double> original
    ) {
        var source = polydium$source;
        if (source == null) {
            // A null source means the constructor hook stored nothing, so the original calculation
            // is used.
            return original.call(pos);
        }

        // Adding 0.5 measures to the block centre; for a block at x 10 and a source at 10.0, dx is
        // 0.5.
        double dx = (pos.getX() - polydium$x) + 0.5D;
        double dy = (pos.getY() - polydium$y) + 0.5D;
        double dz = (pos.getZ() - polydium$z) + 0.5D;
        double distanceSquared = dx * dx + dy * dy + dz * dz;
        // 60.0625 is 7.75 squared, so anything farther than 7.75 blocks contributes no light.
        if (distanceSquared > 60.0625D) {
            return 0.0D;
        }

        int luminance = DynamicLightSourceAccess.luminance(source);
        // Linear falloff from the luminance: luminance 15 at distance 3.875 gives 15 × (1 − 0.5) =
        // 7.5, and it reaches 0 at 7.75.
        return luminance > 0 ? luminance * (1.0D - Math.sqrt(distanceSquared) / 7.75D) : 0.0D;
    }
}
