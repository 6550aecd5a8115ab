/* Stand-in for Minecraft's ParticlesRenderState (26.x names, plain). */
package net.minecraft.client.renderer.state.level;

public class ParticlesRenderState {
}
