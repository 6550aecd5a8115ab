/*
 * Lets many callers share a single GPU fence. defer hands out handles tied to the pending batch,
 * and flush creates one fence for every handle deferred since the last flush. Waiting on an
 * unflushed handle forces that flush. The shared fence is closed when its last handle closes.
 */
package org.melmevik.polydium.client.perf;

import com.mojang.blaze3d.buffers.GpuFence;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.function.Supplier;

public final class FenceBatcher {
    static Supplier<GpuFence> factory = () -> RenderSystem.getDevice().createCommandEncoder().createFence();
    private static Batch pending;

    public static GpuFence defer() {
        if (pending == null) pending = new Batch();
        pending.refs++;
        return new Handle(pending);
    }

    public static void flush() {
        var batch = pending;
        if (batch == null) return;
        pending = null;
        // If every handle closed before the flush, the batch never gets a fence.
        if (batch.refs > 0 ) batch.fence = factory.get();
    }

    private static final class Batch {
        GpuFence fence;
        int refs;
        boolean signaled;
    }

    private static final class Handle implements GpuFence {
        private Batch batch;

        Handle(Batch batch) {
            this.batch = batch;
        }

        @Override
        public boolean awaitCompletion(long timeout) {
            var b = batch;
            if (b.signaled) return true;
            if (b.fence == null) flush();
            return (b.signaled = b.fence.awaitCompletion(timeout));
        }

        @Override
        public void close() {
            var b = batch;
            if (b == null) return;
            batch = null;
            // Closing twice is harmless because batch is nulled first. The fence closes only when
            // the count reaches zero and a fence exists.
            if (--b.refs == 0 && b.fence != null) b.fence.close();
        }
    }
}
