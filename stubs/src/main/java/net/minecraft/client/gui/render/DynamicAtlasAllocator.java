/* Stand-in for Minecraft's DynamicAtlasAllocator (26.x names, plain). */
package net.minecraft.client.gui.render;

public class DynamicAtlasAllocator {
    /* Whether a slot's contents can be drawn as they are. */
    public enum SlotState {
        EMPTY,
        READY,
        STALE
    }

    /* One slot of the atlas. */
    public static class Slot {
    }
}
