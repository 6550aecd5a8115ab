/* Stand-in for Minecraft's SingleQuadParticle (26.x names, plain). */
package net.minecraft.client.particle;

import net.minecraft.client.renderer.oit.OitPipelineSet;

public class SingleQuadParticle extends Particle {

    public record Layer(OitPipelineSet oitPipelineSet) {
    }
}
