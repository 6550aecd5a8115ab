/* Stand-in for Minecraft's FormattedText (26.x names, plain). */
package net.minecraft.network.chat;

public interface FormattedText {
    java.util.Optional<Object> STOP_ITERATION = java.util.Optional.of(new Object());

    interface ContentConsumer<T> {
        java.util.Optional<T> accept(String contents);
    }
    /**
     * Ignores the text here; the result holds nothing.
     */
    static FormattedText of(String text) {
        return new FormattedText() {
        };
    }
}
