/*
 * Reuses the four world border bounds within one call of m_62317638. The HEAD injection sets four
 * cached fields to NaN. Each wrapped getter call fills its field on first use and returns the
 * stored value after that. The reset must run before any wrapper, or values from the previous call
 * would be returned.
 */
package org.melmevik.polydium.mixin.border;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.unmapped.C_24384787;
import net.minecraft.unmapped.C_28680650;
import net.minecraft.unmapped.C_42232651;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reads each world border bound at most once per call of {@code m_62317638} and reuses the
 * value for any further reads within that call.
 */
@Mixin(C_24384787.class)
public abstract class WorldRendererMixin {
    /**
     * NaN means this bound has not been read yet in the current call; the isNaN checks below rely
     * on this, since NaN never compares equal.
     */
    @Unique
    private double polydium$minX;

    @Unique
    private double polydium$maxX;

    @Unique
    private double polydium$minZ;

    @Unique
    private double polydium$maxZ;

    @Inject(method = "m_62317638", at = @At("HEAD"))
    private void polydium$resetBorder(C_42232651 camera, float tickDelta, CallbackInfo ci) {
        // Clearing at HEAD makes the first read in each call go to the border, so a border that
        // changed between calls is picked up.
        polydium$minX = polydium$maxX = polydium$minZ = polydium$maxZ = Double.NaN;
    }

    @WrapOperation(method = "m_62317638", at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_28680650;m_73344432()D"))
    private double polydium$minX(C_28680650 border, Operation<Double> original) {
        // If the original getter itself returns NaN, the field stays NaN and every later read
        // calls it again, so the result is still right, just not cached.
        if (Double.isNaN(polydium$minX)) polydium$minX = original.call(border);
        return polydium$minX;
    }

    @WrapOperation(method = "m_62317638", at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_28680650;m_74577425()D"))
    private double polydium$maxX(C_28680650 border, Operation<Double> original) {
        if (Double.isNaN(polydium$maxX)) polydium$maxX = original.call(border);
        return polydium$maxX;
    }

    @WrapOperation(method = "m_62317638", at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_28680650;m_74339605()D"))
    private double polydium$minZ(C_28680650 border, Operation<Double> original) {
        if (Double.isNaN(polydium$minZ)) polydium$minZ = original.call(border);
        return polydium$minZ;
    }

    @WrapOperation(method = "m_62317638", at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_28680650;m_97514039()D"))
    private double polydium$maxZ(C_28680650 border, Operation<Double> original) {
        if (Double.isNaN(polydium$maxZ)) polydium$maxZ = original.call(border);
        return polydium$maxZ;
    }
}
