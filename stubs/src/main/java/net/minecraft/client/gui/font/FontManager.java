/* Stand-in for Minecraft's FontManager (26.x names, plain). */
package net.minecraft.client.gui.font;

public class FontManager {
}
