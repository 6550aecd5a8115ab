/* Stand-in for Minecraft's StringSplitter (26.x names, plain). */
package net.minecraft.client;

public class StringSplitter {
}
