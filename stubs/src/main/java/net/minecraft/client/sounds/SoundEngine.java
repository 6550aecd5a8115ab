/* Stand-in for Minecraft's SoundEngine (26.x names, plain). */
package net.minecraft.client.sounds;

public class SoundEngine {
}
