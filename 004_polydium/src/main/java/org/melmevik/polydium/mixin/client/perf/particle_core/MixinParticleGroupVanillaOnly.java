/*
 * Lets ParticleTickOverlap ask a class_11938 group whether all its particles are vanilla. A flag
 * is raised when method_74285 receives a non-vanilla particle; polydium$vanillaOnly rescans
 * field_62620 only while the flag is set and lowers it once the scan finds no such particle.
 */
package org.melmevik.polydium.mixin.client.perf.particle_core;

import java.util.Queue;

import net.minecraft.class_11938;
import net.minecraft.class_703;

import org.melmevik.polydium.client.perf.ParticleTickOverlap;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_11938.class)
public abstract class MixinParticleGroupVanillaOnly implements ParticleTickOverlap.VanillaOnly {
    @Shadow @Final protected Queue<? extends class_703> field_62620;
    /**
     * True only means a modded particle may be present; false proves none was added since the last
     * clean scan.
     */
    @Unique private boolean polydium$mayHaveModded;

    @Inject(method = "method_74285", at = @At("HEAD"))
    private void polydium$flagModded(class_703 particle, CallbackInfo ci) {
        if (!polydium$mayHaveModded && !ParticleTickOverlap.vanilla(particle)) polydium$mayHaveModded = true;
    }

    @Override
    public boolean polydium$vanillaOnly() {
        if (!polydium$mayHaveModded) return true;
        // A single modded particle leaves the flag raised, so the next query scans again.
        for (class_703 particle : field_62620) if (!ParticleTickOverlap.vanilla(particle)) return false;
        polydium$mayHaveModded = false;
        return true;
    }
}
