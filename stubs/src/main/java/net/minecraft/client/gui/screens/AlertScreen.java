/* Stand-in for Minecraft's AlertScreen (26.x names, plain). */
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class AlertScreen extends Screen {
    public AlertScreen(Runnable callback, Component title, Component message, Component okButton, boolean shouldCloseOnEsc) {
        super(title);
    }
}
