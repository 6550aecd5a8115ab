/* Stand-in for Minecraft's renderpearl VulkanQueue (a renderer: plain). */
package com.mojang.renderpearl.backend.vulkan;

public class VulkanQueue {
    public int queueFamilyIndex() {
        return 0;
    }

    public Submission beginSubmit() {
        return new Submission();
    }

    public static class Submission implements AutoCloseable {
        @Override
        public void close() {
        }
    }
}
