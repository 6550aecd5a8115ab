/* Stand-in for Minecraft's Text (intermediary class_2561, plain); 26.x's Component extends it. */
package net.minecraft;

import net.minecraft.network.chat.Component;

public interface class_2561 {
    static class_2561 method_43471(String key) {
        return Component.translatable(key);
    }

    static class_2561 method_43470(String text) {
        return Component.literal(text);
    }
}
