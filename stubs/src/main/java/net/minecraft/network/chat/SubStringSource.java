/* Stand-in for Minecraft's SubStringSource (26.x names, plain). */
package net.minecraft.network.chat;

import java.util.List;

import net.minecraft.util.FormattedCharSequence;

public class SubStringSource {
    private final String plainText;

    public SubStringSource(String plainText) {
        this.plainText = plainText;
    }

    public String getPlainText() {
        return plainText;
    }

    /**
     * Always an empty list here, whatever the range.
     */
    public List<FormattedCharSequence> substring(int start, int end, boolean reverse) {
        return List.of();
    }
}
