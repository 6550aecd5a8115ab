/* Stand-in for Minecraft's Overlay (26.x names, plain). */
package net.minecraft.client.gui.screens;

public class Overlay {
}
