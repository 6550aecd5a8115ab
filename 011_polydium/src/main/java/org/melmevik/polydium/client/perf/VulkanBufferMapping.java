package org.melmevik.polydium.client.perf;

/** Tracks whether a Vulkan buffer is persistently mapped for host access. */
public interface VulkanBufferMapping {
    boolean polydium$isPersistentlyMapped();
}
