/* Stand-in for the back-ported Vulkan backend's VulkanUtils (a renderer: plain). */
package org.melmevik.polydium.vulkan;

public class VulkanUtils {
    public static void crashIfFailure(VulkanDevice device, int result, String message) {
        if (result != 0) throw new IllegalStateException(message + ": " + result);
    }
}
