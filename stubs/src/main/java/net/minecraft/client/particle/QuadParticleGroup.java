/* Stand-in for Minecraft's QuadParticleGroup (26.x names, plain). */
package net.minecraft.client.particle;

public class QuadParticleGroup {
}
