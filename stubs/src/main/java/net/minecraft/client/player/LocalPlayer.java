/* Stand-in for Minecraft's LocalPlayer (plain). */
package net.minecraft.client.player;

public class LocalPlayer {

    public int tickCount;
}
