/* Stand-in for Minecraft's ParticleGroup (26.x names, plain). */
package net.minecraft.client.particle;

public class ParticleGroup<P extends Particle> {
    private final java.util.Queue<P> particles = new java.util.ArrayDeque<>();

    public java.util.Queue<P> getAll() {
        return particles;
    }

    public void add(Particle particle) {
        particles.add((P) particle);
    }
}
