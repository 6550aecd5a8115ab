/* Stand-in for the back-ported Vulkan backend (a renderer: plain, no members called yet). */
package org.melmevik.polydium.vulkan;

public class VulkanBackend {
}
