/*
 * Gives read access to Particle's level field through a Mixin-generated getter, returning the
 * particle's ClientLevel.
 */
package org.melmevik.polydium.mixin.client.perf.lambdynlights;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Particle.class)
public interface ParticleLevelAccessor {
    @Accessor("level")
    ClientLevel polydium$level();
}
