/* Stand-in for Minecraft's LinearLayout (plain): keeps its children. */
package net.minecraft.client.gui.layouts;

import java.util.ArrayList;
import java.util.List;

public class LinearLayout {
    private final List<Object> children = new ArrayList<>();

    public <T> T addChild(T child) {
        children.add(child);
        return child;
    }
}
