/* Stand-in for Minecraft's DebugScreenEntry (26.x names, plain). */
package net.minecraft.client.gui.components.debug;

public interface DebugScreenEntry {
}
