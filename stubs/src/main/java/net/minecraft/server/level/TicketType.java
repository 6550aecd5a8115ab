/* Stand-in for Minecraft's TicketType (26.x names, plain). */
package net.minecraft.server.level;

public class TicketType {
}
