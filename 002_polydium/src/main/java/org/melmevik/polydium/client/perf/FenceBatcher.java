/*
 * Shares one real GPU fence among every fence requested between two flush calls. defer returns a
 * Handle tied to the current batch and counts it, and flush creates the fence only if some handle
 * is still open. Waiting on a handle whose batch has no fence yet flushes first. The fence is
 * closed when its last handle closes.
 */
package org.melmevik.polydium.client.perf;

import com.mojang.blaze3d.buffers.GpuFence;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.function.Supplier;

import org.lwjgl.opengl.GL11;

public final class FenceBatcher {

    /**
     * Package-private and non-final, so the fence source and the GL flush can be replaced.
     */
    static Supplier<GpuFence> factory =
            () -> RenderSystem.getDevice().createCommandEncoder().createFence();

    static Runnable glFlush = GL11::glFlush;

    private static FenceBatcher.Batch pending;

    public static GpuFence defer() {
        if (pending == null) pending = new FenceBatcher.Batch();
        pending.refs++;
        return new FenceBatcher.Handle(pending);
    }

    public static void flush() {
        final FenceBatcher.Batch batch = pending;
        if (batch == null) return;
        pending = null;
        if (batch.refs > 0) batch.fence = factory.get();
    }

    private static final class Batch {
        GpuFence fence;
        int refs;
        boolean signaled;
    }

    private static final class Handle implements GpuFence {
        private FenceBatcher.Batch batch;

        Handle(final FenceBatcher.Batch batch) {
            this.batch = batch;
        }

        @Override
        public boolean awaitCompletion(final long timeout) {
            final FenceBatcher.Batch b = batch;
            if (b.signaled) return true;
            if (b.fence == null) {
                FenceBatcher.flush();
                // A GL flush submits the queued commands, so the newly created fence can signal.
                glFlush.run();
            }
            return b.signaled = b.fence.awaitCompletion(timeout);
        }

        @Override
        public void close() {
            final FenceBatcher.Batch b = batch;
            if (b == null) return;
            batch = null;
            if (--b.refs == 0 && b.fence != null) b.fence.close();
        }
    }
}
