/* Stand-in for Minecraft's PlayerCloudParticle (26.x names, plain). */
package net.minecraft.client.particle;

public class PlayerCloudParticle extends Particle {
}
