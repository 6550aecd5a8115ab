/* Stand-in for Minecraft's DebugEntryFps (26.x names, plain). */
package net.minecraft.client.gui.components.debug;

public class DebugEntryFps implements DebugScreenEntry {
}
