/* Stand-in for the back-port's GpuFormat (a renderer type: plain). */
package org.melmevik.polydium.vulkan.compat;

public enum GpuFormat {
    RGBA8_UNORM,
    R32_FLOAT
}
