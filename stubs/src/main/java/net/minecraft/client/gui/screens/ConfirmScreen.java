/* Stand-in for Minecraft's ConfirmScreen (26.x names, plain). */
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.network.chat.Component;

public class ConfirmScreen extends Screen {
    protected final BooleanConsumer callback;
    protected final LinearLayout layout = new LinearLayout();

    /**
     * Ignores message, yes and no, which Minecraft's screen keeps.
     */
    public ConfirmScreen(BooleanConsumer callback, Component title, Component message, Component yes, Component no) {
        super(title);
        this.callback = callback;
    }

    protected void addAdditionalText() {
    }
}
