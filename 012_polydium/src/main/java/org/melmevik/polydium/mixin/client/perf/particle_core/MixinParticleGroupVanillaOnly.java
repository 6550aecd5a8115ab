/*
 * Tells, for each particle group, whether it holds only particles that ParticleTickOverlap.vanilla
 * accepts. add raises a flag when the first non-vanilla particle arrives. polydium$vanillaOnly
 * returns true at once while the flag is down. Otherwise it scans the queue and lowers the flag
 * once no such particle is left.
 */
package org.melmevik.polydium.mixin.client.perf.particle_core;

import java.util.Queue;

import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleGroup;

import org.melmevik.polydium.client.perf.ParticleTickOverlap;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ParticleGroup.class)
public abstract class MixinParticleGroupVanillaOnly implements ParticleTickOverlap.VanillaOnly {
    /**
     * Removals are not tracked, so a true value only means a scan is needed, not that a
     * non-vanilla particle is still present.
     */
    @Unique
    private boolean polydium$mayHaveModded;

    @Shadow
    @Final
    protected Queue<? extends Particle> particles;

    @Inject(method = "add", at = @At("HEAD"))
    private void polydium$flagModded(Particle particle, CallbackInfo ci) {
        // Once the flag is set, the vanilla test is skipped for later adds.
        if (!this.polydium$mayHaveModded && !ParticleTickOverlap.vanilla(particle)) this.polydium$mayHaveModded = true;
    }

    @Override
    public boolean polydium$vanillaOnly() {
        if (!this.polydium$mayHaveModded) return true;

        // The scan is linear in group size and only runs while the flag is up.
        for (Particle particle : this.particles) {
            if (!ParticleTickOverlap.vanilla(particle)) return false;
        }

        // No modded particle left, so later calls can skip the scan.
        this.polydium$mayHaveModded = false;
        return true;
    }
}
