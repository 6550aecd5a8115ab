/* Stand-in for Minecraft's QuadParticleFeatureRenderer (26.x names, plain). */
package net.minecraft.client.renderer.feature;

public class QuadParticleFeatureRenderer {
}
