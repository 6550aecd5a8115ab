/* Stand-in for Minecraft's GuiRenderer (26.x names, plain). */
package net.minecraft.client.gui.render;

public class GuiRenderer {
}
