/* Stand-in for Minecraft's LevelLoadTracker (26.x names, plain). */
package net.minecraft.client.multiplayer;

public class LevelLoadTracker {
}
