package org.melmevik.polydium.client.perf;

import org.lwjgl.system.MemoryStack;

/**
 * The LWJGL stack of the render thread, captured once when the client is constructed, so that
 * {@code MemoryStack.stackGet()} on that thread returns it without the thread-local lookup.
 */
public final class RenderThreadStack {
    private static volatile Owner owner;

    private RenderThreadStack() {
    }

    /** Remembers the stack as the current thread's. */
    public static void capture(MemoryStack stack) {
        owner = new Owner(Thread.currentThread(), stack);
    }

    /** The captured thread and stack, or null before the capture. */
    public static Owner owner() {
        return owner;
    }

    /** Whether the calling thread is the one whose stack was captured. */
    public static boolean isOwner() {
        Owner current = owner;
        return current != null && current.thread() == Thread.currentThread();
    }

    /** The captured stack; only called after {@link #isOwner()} returned true. */
    public static MemoryStack stack() {
        return owner.stack();
    }

    public record Owner(Thread thread, MemoryStack stack) {
    }
}
