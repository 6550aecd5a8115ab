/* Stand-in for Minecraft's FormattedText (26.x names, plain). */
package net.minecraft.network.chat;

public interface FormattedText {
    static FormattedText of(String text) {
        return new FormattedText() {
        };
    }
}
