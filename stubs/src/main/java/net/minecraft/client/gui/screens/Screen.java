/* Stand-in for Minecraft's Screen (26.x names, plain). */
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class Screen {
    protected final Component title;
    protected int width;
    protected int height;
    protected Font font = new Font();

    protected Screen(Component title) {
        this.title = title;
    }

    public void extractRenderStateWithTooltipAndSubtitles(net.minecraft.client.gui.GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }

    /**
     * Only stores the size, while Minecraft's also rebuilds the widgets.
     */
    public void init(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
