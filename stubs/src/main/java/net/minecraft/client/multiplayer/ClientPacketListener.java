/* Stand-in for Minecraft's ClientPacketListener (26.x names, plain). */
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
