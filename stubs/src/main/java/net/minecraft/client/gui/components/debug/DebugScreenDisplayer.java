/* Stand-in for Minecraft's DebugScreenDisplayer (26.x names, plain). */
package net.minecraft.client.gui.components.debug;

import java.util.Collection;

import net.minecraft.resources.Identifier;

public interface DebugScreenDisplayer {
    void addPriorityLine(String text);

    void addLine(String text);

    void addToGroup(Identifier group, Collection<String> text);

    void addToGroup(Identifier group, String text);
}
