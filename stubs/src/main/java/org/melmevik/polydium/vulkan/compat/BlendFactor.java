/* Stand-in for the back-ported Vulkan backend's BlendFactor (a renderer: plain). */
package org.melmevik.polydium.vulkan.compat;

public enum BlendFactor {
    ZERO, ONE, SRC_ALPHA, ONE_MINUS_SRC_ALPHA
}
