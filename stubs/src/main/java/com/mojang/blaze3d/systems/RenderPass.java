/* Stand-in for Minecraft's blaze3d RenderPass (Mojang names; plain). */
package com.mojang.blaze3d.systems;

public interface RenderPass extends AutoCloseable {
    @Override
    void close();
}
