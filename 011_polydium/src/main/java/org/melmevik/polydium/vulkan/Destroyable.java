package org.melmevik.polydium.vulkan;

@FunctionalInterface
public interface Destroyable {
    /** Releases the native resource. */
    void destroy();
}
