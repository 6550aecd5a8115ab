/* Stand-in for Minecraft's ScreenArea (26.x names, plain). */
package net.minecraft.client.renderer.state.gui;

import net.minecraft.client.gui.navigation.ScreenRectangle;

public interface ScreenArea {
    ScreenRectangle bounds();
}
