/* Stand-in for Minecraft's renderpearl RenderPass (plain). */
package com.mojang.renderpearl.api.commands;

public interface RenderPass {
    void writeTimestamp(GpuQueryPool pool, int query);

    default void close() {
    }

    default void enableScissor(int x, int y, int width, int height) {
    }
}
