/*
 * Lets ParticleTickOverlap take over the method_74283 call that method_22710 of class_761 makes.
 * The wrapper passes the engine, state, frustum, camera and partial tick to deferExtract
 * unchanged. The boolean it returns picks the branch: true means the call is left to
 * ParticleTickOverlap, and false means it runs right here, in the same order as before.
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

/**
 * Hands the particle render-state extraction to ParticleTickOverlap so it can run later; if it is not
 * deferred, the original call runs inline.
 */
@Mixin(class_761.class)
public abstract class MixinParticleExtractDefer {

    @WrapOperation(
            method = "method_22710",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_702;method_74283(Lnet/minecraft/class_11943;Lnet/minecraft/class_4604;Lnet/minecraft/class_4184;F)V")
    )
    private void polydium$deferParticleExtract(class_702 engine, class_11943 state, class_4604 frustum,
            class_4184 camera, float partialTick, Operation<Void> original) {
        // When deferExtract returns true, the original call is skipped, so method_22710 does no
        // extraction of its own this time.
        if (!ParticleTickOverlap.deferExtract(engine, state, frustum, camera, partialTick)) {
            original.call(engine, state, frustum, camera, partialTick);
        }
    }
}
