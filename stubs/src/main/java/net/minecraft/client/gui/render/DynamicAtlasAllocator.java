/* Stand-in for Minecraft's DynamicAtlasAllocator (26.x names, plain). */
package net.minecraft.client.gui.render;

public class DynamicAtlasAllocator {
    public enum SlotState {
        READY,
        STALE
    }

    public static class Slot {
    }
}
