/* Stand-in for Minecraft's QuadParticleRenderState (26.x names, plain). */
package net.minecraft.client.renderer.state.level;

public class QuadParticleRenderState {
}
