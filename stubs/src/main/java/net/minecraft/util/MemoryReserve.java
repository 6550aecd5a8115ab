/* Stand-in for Minecraft's MemoryReserve (26.x names, plain). */
package net.minecraft.util;

public final class MemoryReserve {
    private MemoryReserve() {
    }

    public static void allocate() {
    }
}
