/* Stand-in for Minecraft's DebugScreenEntryList (26.x names, plain). */
package net.minecraft.client.gui.components.debug;

public class DebugScreenEntryList {
}
