/*
 * Lets a buffer own a small cache of VkBufferViews keyed by offset, range and format. reuse looks
 * up a key and writes a hit into dst, store appends a newly created view, and destroy releases
 * every view through Vulkan and resets the count. At most eight keys fit and nothing is evicted,
 * so a view that store refuses is not tracked here and destroy never releases it.
 */
package org.melmevik.polydium.client.perf;

import java.nio.LongBuffer;

import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkBufferViewCreateInfo;
import org.lwjgl.vulkan.VkDevice;

/**
 * Per-buffer cache of the texel {@code VkBufferView}s created over that buffer, keyed by
 * (offset, range, format), so a view can be reused instead of created again.
 */
public interface TexelViewCache {
    Views polydium$texelViews();

    final class Views {
        private static final int MAX_VIEWS = 8;

        /**
         * Flat quadruples of (offset, range, format, view) - one per distinct key.
         */
        private final long[] views = new long[MAX_VIEWS * 4];
        /**
         * Number of filled quadruples; slots at and past it are never read.
         */
        private int count;

        /**
         * Reuses a cached view for {@code info}'s key into {@code dst[0]}, or returns false.
         */
        public boolean reuse(final VkBufferViewCreateInfo info, final LongBuffer dst) {
            final long view = find(info.offset(), info.range(), info.format());
            // On a miss, dst is left untouched, and false tells the caller to create the view
            // itself.
            if (view == VK10.VK_NULL_HANDLE) return false;
            dst.put(0, view);
            return true;
        }

        /**
         * Records a freshly created {@code view} for {@code info}'s key; false if the cache is full.
         */
        public boolean store(final VkBufferViewCreateInfo info, final long view) {
            return store(info.offset(), info.range(), info.format(), view);
        }

        /**
         * The view cached for the (offset, range, format) key, or
         * {@link org.lwjgl.vulkan.VK10#VK_NULL_HANDLE}.
         */
        public long find(final long offset, final long range, final int format) {
            for (int i = 0; i < this.count; i++) {
                // Linear scan over at most eight entries; for example, entry 2 occupies
                // views[8..11], with its view at views[11].
                final int b = i * 4;
                if (this.views[b] == offset && this.views[b + 1] == range && this.views[b + 2] == format)
                    return this.views[b + 3];
            }
            return VK10.VK_NULL_HANDLE;
        }

        /**
         * Records {@code view} for the (offset, range, format) key; false if the cache is full.
         */
        public boolean store(final long offset, final long range, final int format, final long view) {
            if (this.count == MAX_VIEWS) return false;
            // There is no duplicate check: storing a key already present adds a second entry, and
            // find keeps returning the first one.
            final int b = (this.count++) * 4;
            this.views[b] = offset;
            this.views[b + 1] = range;
            this.views[b + 2] = format;
            this.views[b + 3] = view;
            return true;
        }

        /**
         * Destroys every cached view and empties the cache.
         */
        public void destroy(final VkDevice device) {
            for (int i = 0; i < this.count; i++) VK10.vkDestroyBufferView(device, this.views[i * 4 + 3], null);
            this.count = 0;
        }
    }
}
