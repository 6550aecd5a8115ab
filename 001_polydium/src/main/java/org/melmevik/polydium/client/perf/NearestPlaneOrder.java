/*
 * Sorts the quads of a packed vertex buffer in place by the plane that holds each quad's smallest
 * signed coordinate on one axis, larger planes first, and keeps source order inside a plane. sort
 * builds one long key per quad from coordinate, sorts the keys, and turns the ranks into a
 * destination table. It hands that table to permute, which moves whole quads through two stack
 * scratch buffers. The key and destination arrays belong to each thread and only ever grow.
 */
package org.melmevik.polydium.client.perf;

import java.util.Arrays;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Reorders quads in place by the plane of their minimum coordinate along the facing axis. Quads
 * within the same plane keep their source order, since the quad index breaks ties in the sort key.
 */
public final class NearestPlaneOrder {
	public static final int STRIDE = 20;

	private static final int VERTICES_PER_QUAD = 4;
	private static final int QUAD_SIZE = STRIDE * VERTICES_PER_QUAD;
	private static final int AXES = 3;
	private static final int STEPS_PER_PLANE = 32;
	/**
	 * Each ThreadLocal holds a one-slot cell, so sort can put a larger array in place without
	 * calling set. The arrays grow to the largest quad count seen and never shrink, and ORDER and
	 * DESTINATIONS always grow together.
	 */
	private static final ThreadLocal<long[][]> ORDER = ThreadLocal.withInitial(() -> new long[1][0]);
	private static final ThreadLocal<int[][]> DESTINATIONS = ThreadLocal.withInitial(() -> new int[1][0]);

	private NearestPlaneOrder() {
	}

	/**
	 * axisAndSign 0 to 2 selects an axis with positive sign, and 3 to 5 selects the same axes
	 * negated. vertices must point at quads * 80 readable bytes.
	 */
	public static void sort(long vertices, int quads, int axisAndSign) {
		if (quads < 2) return;
		long[][] orderCell = ORDER.get();
		int[][] toCell = DESTINATIONS.get();
		if (orderCell[0].length < quads) {
			orderCell[0] = new long[quads];
			toCell[0] = new int[quads];
		}
		long[] order = orderCell[0];
		int[] to = toCell[0];
		int axis = axisAndSign % AXES;
		boolean positive = axisAndSign < AXES;
		boolean sorted = true;
		for (int quad = 0; quad < quads; quad++) {
			long base = vertices + quad * (long) QUAD_SIZE;
			int farthest = Integer.MAX_VALUE;
			for (int vertex = 0; vertex < VERTICES_PER_QUAD; vertex++) {
				int coordinate = coordinate(base + vertex * (long) STRIDE, axis);
				farthest = Math.min(farthest, positive ? coordinate : -coordinate);
			}
			// Rounds to the nearest multiple of 32 steps. With positive sign, a minimum of 50
			// gives floorDiv(66, 32) = 2 and 47 gives 1. Negated, 50 becomes -50 and floorDiv(-34,
			// 32) = -2.
			int plane = Math.floorDiv(farthest + STEPS_PER_PLANE / 2, STEPS_PER_PLANE);
			// Plane in the high bits, source index in the low bits.
			order[quad] = (long) -plane << 32 | quad;
			// Keys rise from quad to quad only if planes never increase, since the index in the
			// low bits orders equal planes. In that case the buffer is already in final order and
			// nothing moves.
			sorted &= quad == 0 || order[quad - 1] < order[quad];
		}
		if (sorted) return;
		// Ascending keys put larger planes first, because the high bits hold the negated plane.
		Arrays.sort(order, 0, quads);
		// The low 32 bits of each sorted key are its source quad, so to maps each source index to
		// its final position.
		for (int rank = 0; rank < quads; rank++) to[(int) order[rank]] = rank;
		permute(vertices, QUAD_SIZE, to, quads);
	}

	/**
	 * Joins 10 bits from each of the vertex's first two ints, taken at bit 10 * axis, into one
	 * unsigned value from 0 to 1048575, with the first int as the high half.
	 */
	static int coordinate(long vertex, int axis) {
		int shift = 10 * axis;
		return (MemoryUtil.memGetInt(vertex) >>> shift & 0x3ff) << 10
			| MemoryUtil.memGetInt(vertex + 4L) >>> shift & 0x3ff;
	}

	/** Moves each element to its destination by following permutation cycles. */
	private static void permute(long base, int width, int[] to, int count) {
		try (MemoryStack stack = MemoryStack.stackPush()) {
			long carried = stack.nmalloc(width);
			long displaced = stack.nmalloc(width);
			for (int start = 0; start < count; start++) {
				// Slots already in place are marked with to[start] == start, either from the start
				// or after a cycle walk, so each cycle is walked once.
				if (to[start] == start) continue;
				MemoryUtil.memCopy(base + start * (long) width, carried, width);
				int index = start;
				do {
					int next = to[index];
					long nextBase = base + next * (long) width;
					// Marks the slot as fixed so a later start inside this cycle is skipped.
					to[index] = index;
					// When the cycle returns to start, that slot's old contents were already
					// copied into carried, so nothing needs saving. For example, to = {1, 2, 0}
					// moves quad 0 to slot 1, quad 1 to slot 2, then quad 2 into slot 0.
					if (next != start) MemoryUtil.memCopy(nextBase, displaced, width);
					MemoryUtil.memCopy(carried, nextBase, width);
					// Swapping the two buffers makes the element just displaced the next one
					// carried.
					long spare = carried;
					carried = displaced;
					displaced = spare;
					index = next;
				} while (index != start);
			}
		}
	}
}
