/* Stand-in for Minecraft's Text (intermediary class_2561, plain); 26.x's Component extends it. */
package net.minecraft;

import java.util.List;
import net.minecraft.network.chat.Component;

public interface class_2561 {
    static class_2561 method_43471(String key) {
        return Component.translatable(key);
    }

    static class_2561 method_43470(String text) {
        return Component.literal(text);
    }

    default class_7417 method_10851() {
        return null;
    }

    /**
     * Null here; a Minecraft text always has a style.
     */
    default class_2583 method_10866() {
        return null;
    }

    default List<class_2561> method_10855() {
        return List.of();
    }
}
