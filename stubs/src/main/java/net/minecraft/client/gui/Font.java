/* Stand-in for Minecraft's Font (plain). */
package net.minecraft.client.gui;

public class Font {

    public static class PreparedText {
    }
}
