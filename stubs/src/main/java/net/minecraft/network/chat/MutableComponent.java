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

    /**
     * The formatting is ignored here.
     */
    public MutableComponent withStyle(ChatFormatting formatting) {
        return this;
    }

    @Override
    public String getString() {
        // Gives the key plus bracketed arguments, not a translation, and leaves out appended
        // siblings; e.g. key a.b with argument 1 gives a.b[1].
        return translatable && args.length > 0 ? text + Arrays.toString(args) : text;
    }

    @Override
    public String toString() {
        return getString();
    }

    private ComponentContents contents;
    private Style style = Style.EMPTY;
    private final java.util.List<Component> siblings = new java.util.ArrayList<>();

    public static MutableComponent create(ComponentContents contents) {
        MutableComponent component = new MutableComponent("", false);
        component.contents = contents;
        return component;
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public ComponentContents getContents() {
        if (contents != null) return contents;
        return translatable ? new net.minecraft.network.chat.contents.TranslatableContents(text, null, args) : new net.minecraft.network.chat.contents.PlainTextContents(text);
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public java.util.List<Component> getSiblings() {
        return siblings;
    }
}
