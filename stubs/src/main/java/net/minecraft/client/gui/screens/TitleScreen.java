/* Stand-in for Minecraft's TitleScreen (26.x names, plain). */
package net.minecraft.client.gui.screens;

public class TitleScreen {
}
