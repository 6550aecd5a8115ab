/* Stand-in for Minecraft's SoundEngineExecutor (26.x names, plain). */
package net.minecraft.client.sounds;

public class SoundEngineExecutor {
}
