/* Stand-in for Minecraft's ScreenRectangle (26.x names, plain). */
package net.minecraft.client.gui.navigation;

public record ScreenRectangle(int left, int top, int width, int height) {
}
