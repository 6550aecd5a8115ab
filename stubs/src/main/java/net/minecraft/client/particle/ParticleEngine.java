/* Stand-in for Minecraft's ParticleEngine (26.x names, plain). */
package net.minecraft.client.particle;

public class ParticleEngine {
    public void extract(net.minecraft.client.renderer.state.level.ParticlesRenderState state, net.minecraft.client.renderer.culling.Frustum frustum, net.minecraft.client.Camera camera, float partialTick) {
    }
}
