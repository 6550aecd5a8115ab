/* Stand-in for Minecraft's Style (26.x names, plain). */
package net.minecraft.network.chat;

public record Style(boolean obfuscated, FontDescription font) {
    public static final Style EMPTY = new Style(false, FontDescription.DEFAULT);

    public boolean isObfuscated() {
        return obfuscated;
    }

    public FontDescription getFont() {
        return font;
    }
}
