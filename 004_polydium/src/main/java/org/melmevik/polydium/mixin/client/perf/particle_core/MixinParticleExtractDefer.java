/*
 * Intercepts the call from class_761.method_22710 to class_702.method_74283 and offers its
 * arguments to ParticleTickOverlap.deferExtract. When that returns true the call is skipped here,
 * to be run later by MixinParticleExtractDeferSubmit; when false it runs at once.
 */
package org.melmevik.polydium.mixin.client.perf.particle_core;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.class_11943;
import net.minecraft.class_4184;
import net.minecraft.class_4604;
import net.minecraft.class_702;
import net.minecraft.class_761;

import org.melmevik.polydium.client.perf.ParticleTickOverlap;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_761.class)
public abstract class MixinParticleExtractDefer {
    @WrapOperation(method = "method_22710", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_702;method_74283(Lnet/minecraft/class_11943;Lnet/minecraft/class_4604;Lnet/minecraft/class_4184;F)V"))
    private void polydium$deferParticleExtract(class_702 engine, class_11943 state, class_4604 frustum, class_4184 camera, float partialTick, Operation<Void> original) {
        // A false return means nothing was stored, so skipping the call would leave this frame
        // with no particle extraction at all.
        if (!ParticleTickOverlap.deferExtract(engine, state, frustum, camera, partialTick)) {
            original.call(engine, state, frustum, camera, partialTick);
        }
    }
}
