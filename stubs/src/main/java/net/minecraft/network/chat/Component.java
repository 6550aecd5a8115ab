/* Stand-in for Minecraft's Component (26.x names, plain): a translation key or literal text with its arguments. */
package net.minecraft.network.chat;

import net.minecraft.class_2561;

public interface Component extends class_2561 {
    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(key, true, args);
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, false);
    }

    String getString();

    default ComponentContents getContents() {
        return new net.minecraft.network.chat.contents.PlainTextContents(getString());
    }

    default Style getStyle() {
        return Style.EMPTY;
    }

    default java.util.List<Component> getSiblings() {
        return java.util.List.of();
    }
}
