/*
 * Collects block states whose caches were deferred and later builds them together on the common
 * parallel stream pool. collecting is a flag for callers; buildAll clears it, swaps in a new list
 * and builds every taken state concurrently.
 */
package org.melmevik.polydium.client.perf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2680;

/**
 * Collects block states whose caches are deferred and builds them all in parallel in
 * {@link #buildAll()}.
 */
public final class BlockStateCacheBatch {
    public static boolean collecting;
    /**
     * defer adds to this list without locking, so every defer must come from one thread.
     */
    private static List<class_2680> pending = new ArrayList<>();

    private BlockStateCacheBatch() {
    }

    public static void defer(class_2680 state) {
        pending.add(state);
    }

    public static void buildAll() {
        // Cleared before the swap so that callers checking it stop deferring.
        collecting = false;
        // take the pending list and start a fresh one
        final var states = pending;
        pending = new ArrayList<>();
        // parallel stream workers do not share this thread's context class loader
        final var loader = Thread.currentThread().getContextClassLoader();
        states.parallelStream().forEach(state -> {
            // Set on every worker that runs a task, including the calling thread; it is not
            // restored afterwards.
            Thread.currentThread().setContextClassLoader(loader);
            state.method_26200();
        });
    }
}
