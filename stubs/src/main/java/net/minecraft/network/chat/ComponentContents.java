/* Stand-in for Minecraft's ComponentContents (26.x names, plain). */
package net.minecraft.network.chat;

public interface ComponentContents {
}
