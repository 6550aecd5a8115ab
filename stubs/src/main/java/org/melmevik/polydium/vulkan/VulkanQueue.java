/* Stand-in for the back-ported Vulkan backend's VulkanQueue (a renderer: plain). */
package org.melmevik.polydium.vulkan;

import org.lwjgl.vulkan.VkQueue;

public class VulkanQueue {
    public Submission beginSubmit() {
        return new Submission();
    }

    public VkQueue vkQueue() {
        throw new UnsupportedOperationException("no Vulkan device on the stand-in host");
    }

    public static class Submission implements AutoCloseable {
        public void waitSemaphore(long semaphore, long value, long stageMask) {
        }

        @Override
        public void close() {
        }
    }

    public int queueFamilyIndex() {
        throw new UnsupportedOperationException("no Vulkan device on the stand-in host");
    }
}
