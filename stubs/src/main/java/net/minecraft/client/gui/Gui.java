/* Stand-in for Minecraft's Gui (26.x names, plain): holds the open screen. */
package net.minecraft.client.gui;

import net.minecraft.client.gui.screens.Screen;

public class Gui {
    private Screen screen;

    public Screen screen() {
        return screen;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
    }

    public void setOverlay(net.minecraft.client.gui.screens.Overlay overlay) {
    }
}
