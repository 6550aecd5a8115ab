/* Stand-in for Minecraft's StringWidget (plain). */
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class StringWidget {
    public StringWidget(Component message, Font font) {
    }
}
