/*
 * Exposes ParticleLightSourceBehavior's doTickParticle as a static method that Mixin generates, so
 * other code can run the mod's particle light tick directly.
 */
package org.melmevik.polydium.mixin.client.perf.lambdynlights;

import net.minecraft.client.particle.Particle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Invoker;

@Pseudo
@Mixin(
        targets = "dev.lambdaurora.lambdynlights.engine.source.ParticleLightSourceBehavior",
        remap = false
)
public interface ParticleLightSourceInvoker {
    @Invoker(value = "doTickParticle", remap = false)
    static void polydium$doTickParticle(Particle particle) {
        // Mixin replaces this body, so the error only surfaces if the invoker was never applied.
        throw new AssertionError();
    }
}
