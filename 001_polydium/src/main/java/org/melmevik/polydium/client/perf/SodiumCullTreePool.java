/*
 * Recycles fixed-size long arrays across threads. A caller brackets its work with begin(list) and
 * end(), and every take() in between draws a zeroed array from the shared free stack, or allocates
 * one, and appends it to that thread's list. The owner later passes the list to release() to
 * return the arrays. The free stack is shared and guarded by its own monitor, while each thread's
 * list is touched only by that thread.
 */
package org.melmevik.polydium.client.perf;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Pools the long arrays behind Sodium's culling trees. Arrays taken while a thread is collecting
 * are recorded in that thread's list, so the owner can hand them back with {@link #release}.
 */
public final class SodiumCullTreePool {

    /** Length of each pooled array. */
    private static final int TREE_LONGS = 4096;
    /**
     * Cap on the free stack; arrays released beyond it are not kept.
     */
    private static final int MAX_POOLED = 64;

    /**
     * Per-thread target list set by begin(); null means this thread is not collecting.
     */
    private static final ThreadLocal<ArrayList<long[]>> COLLECTING = new ThreadLocal<>();
    private static final ArrayDeque<long[]> FREE = new ArrayDeque<>();

    private SodiumCullTreePool() {
    }

    /** Holds the arrays taken for its tree. */
    public interface Owner {
        ArrayList<long[]> polydium$treeArrays();
    }

    /** Records every array taken on this thread in {@code allocated} until {@link #end()}. */
    public static void begin(ArrayList<long[]> allocated) {
        COLLECTING.set(allocated);
    }

    public static void end() {
        COLLECTING.remove();
    }

    public static boolean collecting() {
        return COLLECTING.get() != null;
    }

    /** A zeroed array of {@link #TREE_LONGS}, recycled when possible. Only called while {@link #collecting()}. */
    public static long[] take() {
        long[] array;
        synchronized (FREE) {
            // pollLast takes the most recently released array, so reuse is last in, first out.
            array = FREE.pollLast();
        }
        if (array == null) {
            array = new long[TREE_LONGS];
        } else {
            // Recycled arrays keep their old contents and must be cleared; fresh ones are already
            // zero.
            Arrays.fill(array, 0L);
        }
        COLLECTING.get().add(array);
        return array;
    }

    /** Returns {@code arrays} to the pool (keeping at most {@link #MAX_POOLED}) and empties the list. */
    public static void release(ArrayList<long[]> arrays) {
        synchronized (FREE) {
            // Only as many arrays are kept as the cap leaves room for; with 60 pooled and 10
            // released, 4 are kept and the other 6 are dropped with the list.
            int n = Math.min(arrays.size(), MAX_POOLED - FREE.size());
            for (int i = 0; i < n; i++) {
                FREE.addLast(arrays.get(i));
            }
        }
        // The list is emptied whether or not each array was pooled, so the owner keeps no
        // reference to arrays that may be handed out again.
        arrays.clear();
    }
}
