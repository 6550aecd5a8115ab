package org.melmevik.polydium.client.perf;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs cleanup work that nothing waits for (freeing shader modules, logging model warnings) on one
 * daemon thread, in the order it was handed over, so the calling thread does not pay for it.
 */
public final class BackgroundCleanup {
    private static final Logger LOGGER = LoggerFactory.getLogger(BackgroundCleanup.class);
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Polydium Cleanup");
        thread.setDaemon(true);
        return thread;
    });

    private BackgroundCleanup() {
    }

    /** Queues the task; a task that throws is logged and the next one still runs. */
    public static void run(Runnable task) {
        EXECUTOR.execute(() -> {
            try {
                task.run();
            } catch (Throwable throwable) {
                LOGGER.error("Background cleanup failed", throwable);
            }
        });
    }
}
