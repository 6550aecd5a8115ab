/*
 * Starts startup jobs on their own daemon threads and returns futures for them. The data-fixer
 * job's nested future is flattened into one. The crash-report preload is kept in a volatile field,
 * which a later await call joins once and then clears.
 */
package org.melmevik.polydium.client.perf;

import com.mojang.datafixers.DSL;

import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

/**
 * Runs startup work on daemon threads.
 */
public final class StartupBackground {

    /**
     * Volatile so the awaiting thread sees the future set by preloadCrashReport; null when nothing
     * was started or it was already awaited.
     */
    private static volatile CompletableFuture<Void> crashReportPreload;

    private StartupBackground() {
    }

    /**
     * Calls {@code optimize} on a daemon thread. The returned future completes once the future
     * {@code optimize} returned completes, or exceptionally if {@code optimize} throws.
     */
    public static CompletableFuture<?> optimizeDataFixers(Set<DSL.TypeReference> types,
            Function<Set<DSL.TypeReference>, CompletableFuture<?>> optimize) {
        var started = new CompletableFuture<CompletableFuture<?>>();
        Thread.ofPlatform().daemon().name("Polydium DataFixers").start(() -> {
            try {
                // The future that optimize returns is stored without waiting on it, so this thread
                // ends as soon as optimize returns.
                started.complete(optimize.apply(types));
            } catch (Throwable t) {
                started.completeExceptionally(t);
                // Rethrown after completing the future, so the thread's uncaught-exception
                // handling also sees the error.
                throw t;
            }
        });
        // thenCompose waits on the inner future, so callers get one future that ends when the
        // optimization does, and a failure of either propagates.
        return started.thenCompose(optimized -> optimized.thenApply(unused -> unused));
    }

    /**
     * Runs {@code preload} on a daemon thread; {@link #awaitCrashReportPreload()} waits for it.
     */
    public static void preloadCrashReport(Runnable preload) {
        var done = new CompletableFuture<Void>();
        // Stored before the thread starts, so an await right after this call already waits; a
        // second call replaces the earlier future.
        crashReportPreload = done;
        Thread.ofPlatform().daemon().name("Polydium Crash Report Preload").start(() -> {
            try {
                preload.run();
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
    }

    public static void awaitCrashReportPreload() {
        CompletableFuture<Void> done = crashReportPreload;
        if (done != null) {
            // Cleared first, so only the first await blocks and later calls return at once; join
            // wraps a preload failure in a CompletionException.
            crashReportPreload = null;
            // Waits for the preload; a failure in it is rethrown here
            done.join();
        }
    }
}
