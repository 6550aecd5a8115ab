/* Stand-in for Minecraft's renderpearl GpuSurface (26.x names; plain). */
package com.mojang.renderpearl.api.device;

public class GpuSurface {
    public enum PresentMode {
        IMMEDIATE, MAILBOX, FIFO, FIFO_RELAXED
    }

    public record Configuration(int width, int height, PresentMode presentMode) {
    }
}
