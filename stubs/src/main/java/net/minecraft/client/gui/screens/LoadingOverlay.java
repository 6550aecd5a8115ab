/* Stand-in for Minecraft's LoadingOverlay (26.x names, plain). */
package net.minecraft.client.gui.screens;

public class LoadingOverlay extends Overlay {
}
