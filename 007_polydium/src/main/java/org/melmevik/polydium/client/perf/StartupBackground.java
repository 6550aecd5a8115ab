/*
 * Moves startup work onto named daemon threads. Datafixer optimization runs on its own thread.
 * After memory is reserved, a crash report is built and formatted in the background, and
 * awaitCrashReportPreload blocks until that finishes.
 */
package org.melmevik.polydium.client.perf;

import com.mojang.datafixers.DSL;

import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import net.minecraft.CrashReport;
import net.minecraft.ReportType;
import net.minecraft.util.MemoryReserve;

public final class StartupBackground {

    private static volatile CompletableFuture<Void> crashReportPreload;

    private StartupBackground() {
    }

    public static CompletableFuture<?> optimizeDataFixers(Set<DSL.TypeReference> types,
            Function<Set<DSL.TypeReference>, CompletableFuture<?>> optimize) {
        CompletableFuture<CompletableFuture<?>> started = new CompletableFuture<>();
        Thread.ofPlatform().daemon().name("Polydium DataFixers").start(() -> {
            try {
                // The optimize call runs here, so the caller never blocks on it, and the future it
                // returns completes started.
                started.complete(optimize.apply(types));
            } catch (Throwable t) {
                started.completeExceptionally(t);
                // The returned future fails with t, and the rethrow also hands it to the thread's
                // uncaught exception handler.
                throw t;
            }
        });
        // Flattens the nested future so callers see the optimization itself complete.
        return started.thenCompose(future -> future.thenApply(v -> v));
    }

    public static void preloadCrashReport() {
        MemoryReserve.allocate();
        CompletableFuture<Void> done = new CompletableFuture<>();
        crashReportPreload = done;
        Thread.ofPlatform().daemon().name("Polydium Crash Report Preload").start(() -> {
            try {
                // The report is only built and formatted, and its text is discarded.
                new CrashReport("Don't panic!", new Throwable()).getFriendlyReport(ReportType.CRASH);
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
    }

    public static void awaitCrashReportPreload() {
        CompletableFuture<Void> done = crashReportPreload;
        if (done != null) {
            // Cleared before joining so later calls return at once; join rethrows a preload
            // failure wrapped in CompletionException.
            crashReportPreload = null;
            done.join();
        }
    }
}
