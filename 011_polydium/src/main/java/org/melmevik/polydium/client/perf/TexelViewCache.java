/*
 * Caches Vulkan buffer view handles, so a repeated request with the same offset, range and format
 * returns an existing handle instead of creating one. reuse scans the stored entries linearly.
 * store appends a new view until eight are held. destroy releases every stored view on the device
 * and empties the cache.
 */
package org.melmevik.polydium.client.perf;

import java.nio.LongBuffer;

import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkBufferViewCreateInfo;
import org.lwjgl.vulkan.VkDevice;

public interface TexelViewCache {
    Views polydium$texelViews();

    /**
     * A small cache of buffer views keyed by offset, range and format, so identical view requests
     * reuse an existing handle.
     */
    final class Views {
        private static final int MAX_VIEWS = 8;
        /**
         * Flat layout of four longs per entry: offset, range, format and view handle, with entry i
         * starting at index i*4.
         */
        private final long[] views = new long[MAX_VIEWS * 4];
        private int count;

        public boolean reuse(VkBufferViewCreateInfo info, LongBuffer output) {
            for (int index = 0; index < count; index++) {
                int slot = index * 4;
                if (views[slot] == info.offset()
                        && views[slot + 1] == info.range()
                        && views[slot + 2] == info.format()) {
                    // An absolute put at index 0 leaves the buffer position unchanged.
                    output.put(0, views[slot + 3]);
                    return true;
                }
            }
            return false;
        }

        public boolean store(VkBufferViewCreateInfo info, long view) {
            if (count == MAX_VIEWS) {
                // When the cache is full the view is not recorded, so destroy will never release
                // it.
                return false;
            }

            int slot = count++ * 4;
            views[slot] = info.offset();
            views[slot + 1] = info.range();
            views[slot + 2] = info.format();
            views[slot + 3] = view;
            return true;
        }

        public void destroy(VkDevice device) {
            for (int index = 0; index < count; index++) {
                VK10.vkDestroyBufferView(device, views[index * 4 + 3], null);
            }
            count = 0;
        }
    }
}
