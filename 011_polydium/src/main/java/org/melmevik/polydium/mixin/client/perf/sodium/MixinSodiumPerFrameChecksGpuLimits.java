/*
 * In GPULimits.getSubTexelPrecisionBits, Util.getPlatform is looked up once and the result is kept
 * in a static field for every later call.
 */
package org.melmevik.polydium.mixin.client.perf.sodium;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.util.Util;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.gpu.GPULimits", remap = false)
public abstract class MixinSodiumPerFrameChecksGpuLimits {

    /**
     * Null until the first call stores a result; it is shared by every caller because it is
     * static.
     */
    @Unique private static Util.OS polydium$platform;

    // The platform is looked up once and cached.
    @WrapOperation(
            method = "getSubTexelPrecisionBits",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/util/Util;getPlatform()Lnet/minecraft/util/Util$OS;"))
    private static Util.OS polydium$platformOnce(Operation<Util.OS> original) {
        Util.OS os = polydium$platform;
        // Only a null field triggers the lookup, so a null result would be fetched again on the
        // next call.
        if (os == null) polydium$platform = os = original.call();
        return os;
    }
}
