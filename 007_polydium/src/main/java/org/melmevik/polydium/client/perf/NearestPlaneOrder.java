/*
 * Reorders quads stored back to back in native memory, each four vertices of STRIDE bytes, by a
 * rounded plane read from packed vertex coordinates on one axis. sort builds one long key per quad
 * in per-thread arrays, sorts the keys, turns the result into a destination slot per original
 * quad, and permute then moves the quad bytes in place along each cycle. The per-thread arrays
 * only grow, to the largest quad count seen, and are reused.
 */
package org.melmevik.polydium.client.perf;

import java.util.Arrays;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

public final class NearestPlaneOrder {
    public static final int STRIDE = 20;
    private static final int VERTICES_PER_QUAD = 4;
    private static final int QUAD_SIZE = VERTICES_PER_QUAD * STRIDE;
    private static final int AXES = 3;
    private static final int STEPS_PER_PLANE = 32;
    /**
     * The one-element holder lets sort swap in a larger array without resetting the thread-local.
     */
    private static final ThreadLocal<long[][]> ORDER = ThreadLocal.withInitial(() -> new long[1][0]);
    private static final ThreadLocal<int[][]> DESTINATIONS = ThreadLocal.withInitial(() -> new int[1][0]);

    private NearestPlaneOrder() {
    }

    /**
     * facing below 3 uses axis facing as is; other values use axis facing % 3 with negated
     * coordinates.
     */
    public static void sort(long base, int quads, int facing) {
        if (quads < 2) return;
        long[][] orderHolder = ORDER.get();
        int[][] destinationHolder = DESTINATIONS.get();
        if (orderHolder[0].length < quads) {
            orderHolder[0] = new long[quads];
            destinationHolder[0] = new int[quads];
        }
        long[] order = orderHolder[0];
        int[] destinations = destinationHolder[0];
        int axis = facing % AXES;
        boolean positive = facing < AXES;
        boolean sorted = true;

        // Key each quad by its nearest vertex along the facing axis, rounded to a plane;
        // the low 32 bits keep the original index so equal planes stay in order.
        for (int quad = 0; quad < quads; quad++) {
            long first = base + (long) quad * QUAD_SIZE;
            int plane = Integer.MAX_VALUE;
            for (int vertex = 0; vertex < VERTICES_PER_QUAD; vertex++) {
                int value = coordinate(first + (long) vertex * STRIDE, axis);
                plane = Math.min(plane, positive ? value : -value);
            }
            // Rounds to the nearest multiple of 32 and negates, so higher planes sort first: plane
            // 47 gives (47+16)/32 = 1, key -1; plane 15 gives 0, key 0.
            int key = -Math.floorDiv(plane + STEPS_PER_PLANE / 2, STEPS_PER_PLANE);
            // The key fills the high 32 bits, so signed long order follows the key first and the
            // original index breaks ties.
            order[quad] = (long) key << Integer.SIZE | quad;
            sorted &= quad == 0 || order[quad - 1] < order[quad];
        }

        // Already in order: nothing to move.
        if (sorted) return;

        Arrays.sort(order, 0, quads);

        for (int position = 0; position < quads; position++) {
            // The cast keeps the low 32 bits, the original index, mapping each old slot to its new
            // position.
            destinations[(int) order[position]] = position;
        }

        permute(base, QUAD_SIZE, destinations, quads);
    }

    // Joins the axis's 10-bit field from the vertex's first two words into one 20-bit value.
    static int coordinate(long vertex, int axis) {
        int shift = axis * 10;
        // Example: axis 1 shifts by 10, taking bits 10 to 19 of the first word as the high half
        // and of the second word as the low half.
        return (MemoryUtil.memGetInt(vertex) >>> shift & 0x3FF) << 10
                | MemoryUtil.memGetInt(vertex + 4L) >>> shift & 0x3FF;
    }

    private static void permute(long base, int quadSize, int[] destinations, int count) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            long carried = stack.nmalloc(quadSize);
            long displaced = stack.nmalloc(quadSize);
            // Applies the permutation in place by following each cycle with two scratch quads.
            for (int start = 0; start < count; start++) {
                if (destinations[start] == start) continue;
                MemoryUtil.memCopy(base + (long) start * quadSize, carried, quadSize);
                for (int current = start; ; ) {
                    int target = destinations[current];
                    long address = base + (long) target * quadSize;
                    // Marking each visited slot as fixed makes later starts skip cycles already
                    // moved.
                    destinations[current] = current;
                    if (target == start) {
                        MemoryUtil.memCopy(carried, address, quadSize);
                        break;
                    }
                    // Example: destinations [1,2,0] moves quad 0 into slot 1, quad 1 into slot 2,
                    // then quad 2 into slot 0.
                    MemoryUtil.memCopy(address, displaced, quadSize);
                    MemoryUtil.memCopy(carried, address, quadSize);
                    long swap = carried;
                    carried = displaced;
                    displaced = swap;
                    current = target;
                }
            }
        }
    }
}
