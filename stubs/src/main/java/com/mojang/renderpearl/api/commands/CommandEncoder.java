/* Stand-in for Minecraft's renderpearl CommandEncoder (plain). */
package com.mojang.renderpearl.api.commands;

public interface CommandEncoder {
    void writeTimestamp(GpuQueryPool pool, int query);

    default com.mojang.blaze3d.buffers.GpuFence createFence() {
        return null;
    }
}
