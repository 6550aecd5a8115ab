/* Stand-in for Minecraft's Particle (26.x names, plain). */
package net.minecraft.client.particle;

public class Particle {
    private boolean alive = true;

    public boolean isAlive() {
        return alive;
    }

    public void remove() {
        alive = false;
    }
}
