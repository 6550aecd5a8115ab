/* Stand-in for the back-ported Vulkan backend's VkMappedView (a renderer: plain). */
package org.melmevik.polydium.vulkan.compat;

public class VkMappedView {
}
