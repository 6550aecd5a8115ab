/*
 * Gives a static entry point into LambDynamicLights' doTickParticle, which is a different method
 * from tickParticle and so bypasses the hook that cancels deferred particles.
 */
package org.melmevik.polydium.mixin.client.perf.lambdynlights;

import net.minecraft.class_703;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Invoker;

@Pseudo
@Mixin(targets = "dev/lambdaurora/lambdynlights/engine/source/ParticleLightSourceBehavior", remap = false)
public interface ParticleLightSourceInvoker {
    @Invoker(value = "doTickParticle", remap = false)
    static void polydium$doTickParticle(class_703 particle) {
        // Mixin replaces this body; the throw runs only if the invoker was never applied.
        throw new AssertionError();
    }
}
