/* Stand-in for Minecraft's GuiGraphicsExtractor (26.x names, plain). */
package net.minecraft.client.gui;

public class GuiGraphicsExtractor {
}
