/* Stand-in for Minecraft's DebugEntryFps (1.21.x intermediary names, plain). */
package net.minecraft.client.gui.components.debug;

public class DebugEntryFps {
}
