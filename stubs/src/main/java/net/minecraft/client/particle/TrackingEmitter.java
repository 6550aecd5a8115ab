/* Stand-in for Minecraft's TrackingEmitter (26.x names, plain). */
package net.minecraft.client.particle;

public class TrackingEmitter extends Particle {
}
