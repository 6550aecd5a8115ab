/* Stand-in for Minecraft's ParticleEngine (26.x names, plain). */
package net.minecraft.client.particle;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.ParticlesRenderState;

public class ParticleEngine {
    /**
     * Empty; Minecraft fills state with visible particles.
     */
    public void extract(ParticlesRenderState state, Frustum frustum, Camera camera, float partialTick) {
    }
}
