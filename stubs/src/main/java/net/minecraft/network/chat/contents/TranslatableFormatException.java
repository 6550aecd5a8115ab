/* Stand-in for Minecraft's TranslatableFormatException (26.x names, plain). */
package net.minecraft.network.chat.contents;

public class TranslatableFormatException extends IllegalArgumentException {
    public TranslatableFormatException(TranslatableContents contents, Throwable cause) {
        super(cause);
    }
}
