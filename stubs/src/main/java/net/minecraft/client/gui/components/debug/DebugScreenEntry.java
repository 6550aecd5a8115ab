/* Stand-in for Minecraft's DebugScreenEntry (1.21.x intermediary names, plain). */
package net.minecraft.client.gui.components.debug;

public class DebugScreenEntry {
}
