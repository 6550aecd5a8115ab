/* Stand-in for Minecraft's ScreenTexts (intermediary class_5244, plain). */
package net.minecraft;

import java.util.Collection;

import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public final class class_5244 {
    public static final class_2561 field_39003 = CommonComponents.EMPTY;
    public static final class_2561 field_44914 = CommonComponents.GUI_OK;

    private class_5244() {
    }

    public static class_2561 method_37109(Collection<? extends class_2561> lines) {
        return CommonComponents.joinLines(lines.stream().map(line -> (Component) line).toArray(Component[]::new));
    }
}
