/* Stand-in for the back-ported Vulkan backend's GpuSurface (a renderer: plain). */
package org.melmevik.polydium.vulkan.compat;

public class GpuSurface {

    public static enum PresentMode {
    }
}
