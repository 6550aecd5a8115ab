/*
 * After method_12010 returns on class_2818 or class_2839, the changed position is passed to the
 * chunk's sky light sources. The field is read through ChunkSkyLightSourcesAccessor rather than
 * the getter, so chunks without sources stay without them and are not built here.
 */
package org.melmevik.polydium.mixin.client.perf.scalablelux;

import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2791;
import net.minecraft.class_2818;
import net.minecraft.class_2839;
import net.minecraft.class_8528;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Updates the chunk's sky light sources, if present, after a block state change went through.
 */
@Mixin({class_2818.class, class_2839.class})
public abstract class MixinSkyLightSourcesUpdate {
    @Inject(method = "method_12010", at = @At("RETURN"))
    private void polydium$updateSkyLightSources(CallbackInfoReturnable<class_2680> cir, @Local(argsOnly = true) class_2338 pos) {
        // A null return is treated as no change, so the sources are left untouched.
        if (cir.getReturnValue() == null) {
            return;
        }
        class_8528 sources = ((ChunkSkyLightSourcesAccessor) this).polydium$getSkyLightSourcesRaw();
        if (sources != null) {
            // X and Z are reduced to local 0 to 15 with & 15, while Y stays absolute; for example
            // world x = -17 gives -17 & 15 = 15.
            sources.method_51536((class_2791) (Object) this, pos.method_10263() & 15, pos.method_10264(), pos.method_10260() & 15);
        }
    }
}
