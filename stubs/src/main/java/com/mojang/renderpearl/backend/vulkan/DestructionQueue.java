/* Stand-in for Minecraft's renderpearl Vulkan backend DestructionQueue (26.x names; a renderer: plain). */
package com.mojang.renderpearl.backend.vulkan;

public class DestructionQueue {
    public interface Destroyer<T> {
        void begin(int frame);

        void destroy(T destroyable);

        void end();
    }
}
