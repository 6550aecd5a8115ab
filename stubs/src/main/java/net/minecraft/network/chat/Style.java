/* Stand-in for Minecraft's Style (26.x names, plain). */
package net.minecraft.network.chat;

public class Style {
}
