/* Stand-in for Minecraft's TranslatableContents (26.x names, plain). */
package net.minecraft.network.chat.contents;

public class TranslatableContents {
}
