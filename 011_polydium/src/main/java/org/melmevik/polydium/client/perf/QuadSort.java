package org.melmevik.polydium.client.perf;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Translucency face-key orders that are kept between frames.
 *
 * <p>Each sort point claims the next slot of the current frame, in call order, and may reuse the
 * order that slot remembered on the previous frame when the current keys still sort it. Not
 * thread-safe.
 */
public final class QuadSort {
    /** Switch point between the signed and unsigned order check. */
    private static final int RADIX_THRESHOLD = 80;
    private static final java.util.ArrayList<int[]> PREVIOUS = new java.util.ArrayList<>();
    private static long frame = -1;
    private static int next;
    private static int slot;
    private static int[] sharedKeys = new int[0];

    private QuadSort() {
    }

    /**
     * Sorts {@code order} by key, breaking ties by index.
     *
     * @param order permutation indices whose keys determine the final mapping
     * @param keys per-entry surface keys indexed by the values in {@code order}
     */
    public static void sortSmall(int[] order, int[] keys) {
        var packed = new long[order.length];
        for (int idx = 0; idx < packed.length; idx++) {
            int value = order[idx];
            packed[idx] = ((long) keys[value] << Integer.SIZE) | (value & 0xFFFFFFFFL);
        }
        java.util.Arrays.sort(packed);
        for (int idx = 0; idx < packed.length; idx++) {
            order[idx] = (int) packed[idx];
        }
    }

    /**
     * Fill {@code order} from the previous frame when the current keys are still sorted.
     *
     * @param callFrame current render frame
     * @param order destination permutation indices
     * @param keys per-entry surface keys indexed by the values in {@code order}
     * @return whether {@code order} now contains a sorted permutation
     */
    public static boolean reuse(long callFrame, int[] order, int[] keys) {
        int[] previous = keys.length == order.length
                ? reuseShared(callFrame, keys, order.length)
                : advance(callFrame);
        if (previous == null) {
            return false;
        }

        System.arraycopy(previous, 0, order, 0, order.length);
        return true;
    }

    /** Shared key scratch, grown on demand and reused across calls. */
    public static int[] keys(int quads) {
        if (sharedKeys.length < quads) {
            sharedKeys = new int[quads];
        }

        return sharedKeys;
    }

    /** Claim the next slot; return its previous order if {@code keys} still sort it, else {@code null}. */
    public static int[] reuseShared(long callFrame, int[] keys, int quads) {
        advance(callFrame);
        if (slot >= PREVIOUS.size()) {
            return null;
        }
        int[] previous = PREVIOUS.get(slot);
        if (previous.length != quads) {
            return null;
        }

        // Compare the previous order directly against the current keys.
        var signedKeys = quads <= RADIX_THRESHOLD;
        for (int idx = 1; idx < quads; idx++) {
            int leftIndex = previous[idx - 1];
            int rightIndex = previous[idx];
            int left = keys[leftIndex];
            int right = keys[rightIndex];
            int compare = signedKeys ? Integer.compare(left, right) : Integer.compareUnsigned(left, right);
            if (compare > 0 || (compare == 0 && leftIndex > rightIndex)) {
                return null;
            }
        }

        return previous;
    }

    private static int[] advance(long callFrame) {
        if (callFrame != frame) {
            frame = callFrame;
            next = 0;
        }

        slot = next++;
        return null;
    }

    /**
     * Keep {@code order} as the current slot's order instead of copying it.
     *
     * <p>The caller must own the array and not modify it after remembering it.
     */
    public static void rememberOwned(int[] order) {
        if (slot < PREVIOUS.size()) {
            PREVIOUS.set(slot, order);
        } else if (slot == PREVIOUS.size()) {
            PREVIOUS.add(order);
        }
    }

    /** Record a copy of the current slot's order, reusing the stored array when lengths match. */
    public static void remember(int[] order) {
        if (slot < PREVIOUS.size()) {
            var previous = PREVIOUS.get(slot);
            if (previous.length == order.length) {
                System.arraycopy(order, 0, previous, 0, order.length);
            } else {
                PREVIOUS.set(slot, order.clone());
            }
        } else if (slot == PREVIOUS.size()) {
            PREVIOUS.add(order.clone());
        }
    }
}
