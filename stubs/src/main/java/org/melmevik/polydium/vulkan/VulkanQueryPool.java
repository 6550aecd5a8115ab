/* Stand-in for the back-ported Vulkan backend's VulkanQueryPool (a renderer: plain). */
package org.melmevik.polydium.vulkan;

import java.util.OptionalLong;

public class VulkanQueryPool implements org.melmevik.polydium.vulkan.compat.GpuQueryPool {
    public long vkQueryPool() {
        throw new UnsupportedOperationException("no Vulkan device on the stand-in host");
    }

    public OptionalLong[] getValues(int firstQueryIndex, int queryCount) {
        throw new UnsupportedOperationException("no Vulkan device on the stand-in host");
    }

    @Override
    public void close() {
    }

    @Override
    public int size() {
        throw new UnsupportedOperationException("no Vulkan device on the stand-in host");
    }

    @Override
    public OptionalLong getValue(int queryIndex) {
        throw new UnsupportedOperationException("no Vulkan device on the stand-in host");
    }
}
