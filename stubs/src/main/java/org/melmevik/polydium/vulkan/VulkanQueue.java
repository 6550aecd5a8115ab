/* Stand-in for the back-ported Vulkan backend's VulkanQueue (a renderer: plain). */
package org.melmevik.polydium.vulkan;

public class VulkanQueue {
}
