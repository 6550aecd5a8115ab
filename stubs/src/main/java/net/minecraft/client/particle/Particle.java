/* Stand-in for Minecraft's Particle (26.x names, plain). */
package net.minecraft.client.particle;

public class Particle {
}
