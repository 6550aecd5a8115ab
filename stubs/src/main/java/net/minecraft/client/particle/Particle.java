/* Stand-in for Minecraft's Particle (26.x names, plain). */
package net.minecraft.client.particle;

public class Particle {
    private boolean alive = true;

    public boolean isAlive() {
        return alive;
    }

    /**
     * Empty here; Minecraft ages, moves and expires the particle.
     */
    public void tick() {
    }

    public ParticleRenderType getGroup() {
        return ParticleRenderType.SINGLE_QUADS;
    }

    public java.util.Optional<net.minecraft.core.particles.ParticleLimit> getParticleLimit() {
        return java.util.Optional.empty();
    }

    public net.minecraft.world.phys.AABB getBoundingBox() {
        return new net.minecraft.world.phys.AABB(0, 0, 0, 0, 0, 0);
    }

    public void remove() {
        alive = false;
    }
}
