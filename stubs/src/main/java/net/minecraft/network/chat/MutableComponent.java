/* Stand-in for Minecraft's MutableComponent (plain): its text is the literal, or the key with its arguments. */
package net.minecraft.network.chat;

import java.util.Arrays;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private final boolean translatable;
    private final Object[] args;

    MutableComponent(String text, boolean translatable, Object... args) {
        this.text = text;
        this.translatable = translatable;
        this.args = args;
    }

    public MutableComponent withStyle(ChatFormatting formatting) {
        return this;
    }

    @Override
    public String getString() {
        return translatable && args.length > 0 ? text + Arrays.toString(args) : text;
    }

    @Override
    public String toString() {
        return getString();
    }
}
