/* Stand-in for Minecraft's PlainTextContents (26.x names, plain). */
package net.minecraft.network.chat.contents;

public class PlainTextContents {
}
