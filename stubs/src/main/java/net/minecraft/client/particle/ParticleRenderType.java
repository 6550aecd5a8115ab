/* Stand-in for Minecraft's ParticleRenderType (26.x names, plain). */
package net.minecraft.client.particle;

public class ParticleRenderType {
    public static final ParticleRenderType SINGLE_QUADS = new ParticleRenderType();
}
