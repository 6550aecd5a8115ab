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
        IMMEDIATE, MAILBOX, FIFO, FIFO_RELAXED
    }

    public record Configuration(int width, int height, PresentMode presentMode) {
    }
}
