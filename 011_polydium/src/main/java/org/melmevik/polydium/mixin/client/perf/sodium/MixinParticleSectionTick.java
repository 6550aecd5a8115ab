/*
 * Adds a field to each SingleQuadParticle holding the PerfClock tick in which its section was last
 * found visible, read and written through ParticleSectionVisibility.Access by the section cull.
 */
package org.melmevik.polydium.mixin.client.perf.sodium;

import net.minecraft.client.particle.SingleQuadParticle;

import org.melmevik.polydium.client.perf.ParticleSectionVisibility;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(SingleQuadParticle.class)
public class MixinParticleSectionTick implements ParticleSectionVisibility.Access {
    /**
     * -1 marks a particle with no recorded visible tick.
     */
    @Unique
    private long polydium$sectionVisibleTick = -1;

    @Override
    public long polydium$sectionVisibleTick() {
        return polydium$sectionVisibleTick;
    }

    @Override
    public void polydium$sectionVisibleTick(long tick) {
        polydium$sectionVisibleTick = tick;
    }
}
