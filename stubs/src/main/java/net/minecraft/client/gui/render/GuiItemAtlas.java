/* Stand-in for Minecraft's GuiItemAtlas (26.x names, plain). */
package net.minecraft.client.gui.render;

public class GuiItemAtlas {
}
