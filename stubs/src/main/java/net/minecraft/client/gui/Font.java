/* Stand-in for Minecraft's Font (plain). */
package net.minecraft.client.gui;

public class Font {

    public static class PreparedText {
    }

    /**
     * Always 0; Minecraft measures the text's pixel width.
     */
    public int width(String text) {
        return 0;
    }

    public int width(net.minecraft.util.FormattedCharSequence text) {
        return 0;
    }

    public java.util.List<net.minecraft.util.FormattedCharSequence> split(net.minecraft.network.chat.FormattedText text, int width) {
        return java.util.List.of();
    }
}
