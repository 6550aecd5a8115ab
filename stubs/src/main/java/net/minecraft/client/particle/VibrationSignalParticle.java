/* Stand-in for Minecraft's VibrationSignalParticle (26.x names, plain). */
package net.minecraft.client.particle;

public class VibrationSignalParticle extends Particle {
}
