/* Stand-in for Minecraft's ClientLevel (26.x names, plain). */
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
