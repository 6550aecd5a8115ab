/* Stand-in for Minecraft's ParticleLimit (26.x names, plain). */
package net.minecraft.core.particles;

public class ParticleLimit {
}
