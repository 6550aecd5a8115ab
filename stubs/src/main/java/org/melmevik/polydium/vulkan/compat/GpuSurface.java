/* Stand-in for the back-ported Vulkan backend's GpuSurface (a renderer: plain; the stand-in host has no surface). */
package org.melmevik.polydium.vulkan.compat;

import java.util.Optional;

public class GpuSurface {
    public Optional<Configuration> currentConfiguration() {
        return Optional.empty();
    }

    public void configure(Configuration configuration) throws SurfaceException {
    }

    public boolean isAcquired() {
        return false;
    }

    public boolean isSuboptimal() {
        return false;
    }

    public void acquireNextTexture() throws SurfaceException {
    }

    public void present() {
    }

    public void close() {
    }

    public enum PresentMode {
        IMMEDIATE, MAILBOX, FIFO, FIFO_RELAXED;

        public static PresentMode getSupportedVsyncMode(java.util.List<PresentMode> supported, boolean vsync) {
            return FIFO;
        }
    }

    public record Configuration(int width, int height, PresentMode presentMode) {
    }

    public GpuSurface() {
    }

    public GpuSurface(org.melmevik.polydium.vulkan.VulkanGpuSurface backend) {
    }

    public java.util.List<PresentMode> supportedPresentModes() {
        return java.util.List.of(PresentMode.FIFO);
    }

    public void blitFromTexture(org.melmevik.polydium.vulkan.VulkanCommandEncoder encoder, com.mojang.blaze3d.textures.GpuTextureView texture) {
    }
}
