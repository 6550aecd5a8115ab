/* Stand-in for Minecraft's StringDecomposer (26.x names, plain). */
package net.minecraft.util;

import net.minecraft.network.chat.Style;

public final class StringDecomposer {
    private StringDecomposer() {
    }

    /**
     * Passes § codes through; Minecraft applies them as styles.
     */
    public static boolean iterateFormatted(String text, Style style, FormattedCharSink sink) {
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            if (!sink.accept(i, style, codePoint)) return false;
            i += Character.charCount(codePoint);
        }
        return true;
    }
}
