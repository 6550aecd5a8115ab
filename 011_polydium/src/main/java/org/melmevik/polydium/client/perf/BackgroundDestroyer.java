/*
 * Wraps a vanilla destroyer and, between begin and end of a frame, collects direct GPU buffers,
 * textures and texture views into a batch while passing everything else straight through. At end,
 * the batch is queued on one background thread, chained after all earlier batches through a shared
 * static future. begin surfaces a failure from a background batch, and drain blocks until every
 * queued batch has run.
 */
package org.melmevik.polydium.client.perf;

import com.mojang.renderpearl.backend.vulkan.Destroyable;
import com.mojang.renderpearl.backend.vulkan.DestructionQueue;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuBuffer;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuTexture;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuTextureView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Moves destruction of Vulkan buffers, textures and texture views off the frame thread to a dedicated thread.
 */
public final class BackgroundDestroyer implements DestructionQueue.Destroyer<Destroyable> {
    /**
     * One thread runs batches in the order they were queued; as a daemon it does not keep the JVM
     * alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Polydium GPU destroyer");
        thread.setDaemon(true);
        return thread;
    });

    private static volatile CompletableFuture<Void> pending = CompletableFuture.completedFuture(null);

    private final DestructionQueue.Destroyer<Destroyable> vanilla;
    private List<Destroyable> batch;

    public BackgroundDestroyer(final DestructionQueue.Destroyer<Destroyable> vanilla) {
        this.vanilla = vanilla;
    }

    @Override
    public void begin(final int frame) {
        // join rethrows the background failure on the frame thread instead of letting it go
        // unseen.
        if (pending.isCompletedExceptionally()) {
            pending.join();
        }
        this.vanilla.begin(frame);
    }

    @Override
    public void destroy(final Destroyable destroyable) {
        if (destroyable instanceof VulkanGpuBuffer.Direct
                || destroyable instanceof VulkanGpuTexture
                || destroyable instanceof VulkanGpuTextureView
                // to add more, check what they do on destroy()
                ) {
            // Created lazily, so a frame that queues nothing leaves it null and end submits no
            // task.
            if (this.batch == null) {
                this.batch = new ArrayList<>();
            }
            this.batch.add(destroyable);
        } else {
            this.vanilla.destroy(destroyable);
        }
    }

    @Override
    public void end() {
        this.vanilla.end();
        final List<Destroyable> destroyables = this.batch;

        if (destroyables != null) {
            // Cleared before queuing, so the list handed to the background thread is never touched
            // again here.
            this.batch = null;
            final DestructionQueue.Destroyer<Destroyable> vanilla = this.vanilla;
            pending = pending.thenRunAsync(() -> destroyables.forEach(vanilla::destroy), EXECUTOR);
        }
    }

    public static void drain() {
        // Waits for every batch queued so far, and rethrows if any failed.
        pending.join();
    }
}
