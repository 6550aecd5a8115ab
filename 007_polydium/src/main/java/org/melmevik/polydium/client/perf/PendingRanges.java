/*
 * Keeps pending half-open intervals per buffer id and answers whether a new interval overlaps one
 * of them. Triples are stored flat in one LongArrayList, with triple i at indices 3i to 3i+2,
 * sorted by buffer, then start, then end, so both lookups are binary searches. overlaps looks only
 * at the interval just before the probe's end, which is enough when one buffer's pending intervals
 * are disjoint. main keeps them disjoint by clearing the set whenever an add would overlap, and it
 * compares every answer with a linear scan.
 */
package org.melmevik.polydium.client.perf;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.Random;

/**
 * Sorted (buffer, start, end) triples answering whether an interval [start, end) in a buffer overlaps a pending one.
 */
public final class PendingRanges {

    private final LongArrayList ranges = new LongArrayList();
    /**
     * Reused by each add; addElements copies its three values into the list.
     */
    private final long[] scratch = new long[3];

    public void clear() {
        this.ranges.clear();
    }

    /** Whether the interval intersects any pending interval of the same buffer. */
    public boolean overlaps(long buffer, long start, long end) {
        // Example with (1,0,4), (1,8,12), (2,0,5): overlaps(1,3,9) finds slot 2, steps back to
        // (1,8,12), and since 3 < 12 it returns true.
        int before = firstAtOrAfter(buffer, end) - 1;
        // Half-open: with the same ranges, overlaps(1,4,8) steps back to (1,0,4), and 4 < 4 fails,
        // so touching intervals do not overlap.
        return before >= 0
                && this.ranges.getLong(before * 3) == buffer
                && start < this.ranges.getLong(before * 3 + 2);
    }

    public void add(long buffer, long start, long end) {
        long[] range = this.scratch;
        range[0] = buffer;
        range[1] = start;
        range[2] = end;
        // The slot index is multiplied by 3 to get the element offset of the triple.
        this.ranges.addElements(insertion(buffer, start, end) * 3, range, 0, 3);
    }

    /**
     * Adds an interval together with an optional read interval ({@code readBuffer} 0 for none), merging the two when
     * they overlap in one buffer.
     */
    public void add(long buffer, long start, long end, long readBuffer, long readStart, long readEnd) {
        // A read buffer id of 0 means no read interval, so 0 cannot serve as a real read buffer.
        if (readBuffer == 0L) {
            add(buffer, start, end);
        } else if (readBuffer == buffer && readStart < end && start < readEnd) {
            // Example: (1,0,4) with read (1,2,6) is stored as the single interval (1,0,6).
            add(buffer, Math.min(start, readStart), Math.max(end, readEnd));
        } else {
            add(buffer, start, end);
            add(readBuffer, readStart, readEnd);
        }
    }

    /** The slot that keeps the triples ordered by buffer, then start, then end: just after the last one not larger. */
    private int insertion(long buffer, long start, long end) {
        LongArrayList ranges = this.ranges;
        int low = 0;
        int high = ranges.size() / 3;
        while (low < high) {
            int middle = (low + high) >>> 1;
            long middleBuffer = ranges.getLong(middle * 3);
            long middleStart = ranges.getLong(middle * 3 + 1);
            // Triples equal to the new one sort before it, so an equal triple is inserted after
            // the existing copies.
            if (middleBuffer < buffer
                    || middleBuffer == buffer && (middleStart < start
                    || middleStart == start && ranges.getLong(middle * 3 + 2) <= end)) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        return low;
    }

    /** Slot of the first triple ordered at or after (buffer, start). */
    private int firstAtOrAfter(long buffer, long start) {
        LongArrayList ranges = this.ranges;
        int low = 0;
        int high = ranges.size() / 3;
        while (low < high) {
            int middle = (low + high) >>> 1;
            long middleBuffer = ranges.getLong(middle * 3);
            // Only buffer and start are compared; a triple with a start equal to the probed start
            // counts as at-or-after.
            if (middleBuffer < buffer || middleBuffer == buffer && ranges.getLong(middle * 3 + 1) < start) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        return low;
    }

    public static void main(String[] args) {
        // An optional first argument sets the seed, so a failing run can be repeated.
        Random random = new Random(args.length > 0 ? Long.parseLong(args[0]) : 1L);
        long checks = 0L;
        for (int sequence = 0; sequence < 50_000; sequence++) {
            PendingRanges sorted = new PendingRanges();
            LongArrayList linear = new LongArrayList();
            // Each sequence runs 1 to 48 operations on a fresh set.
            int ops = 1 + random.nextInt(48);
            for (int op = 0; op < ops; op++) {
                long[] target = randomRange(random);
                long[] source = random.nextBoolean() ? randomRange(random) : null;
                // Random probes must agree with the linear scan.
                for (int query = 0; query < 4; query++) {
                    long[] probe = randomRange(random);
                    check(sorted.overlaps(probe[0], probe[1], probe[2]) == linearOverlaps(linear, probe), "overlap differs from the linear scan");
                    checks++;
                }
                // Mirrors the caller's rule: the set is flushed when the target or its source
                // overlaps anything pending.
                boolean flush = linearOverlaps(linear, target) || source != null && linearOverlaps(linear, source);
                check(
                        flush == (sorted.overlaps(target[0], target[1], target[2])
                                || source != null && sorted.overlaps(source[0], source[1], source[2])),
                        "flush decision differs"
                );
                if (flush) {
                    sorted.clear();
                    linear.clear();
                }
                linear.addElements(linear.size(), target);
                if (source != null)
                    linear.addElements(linear.size(), source);
                sorted.add(
                        target[0], target[1], target[2],
                        source == null ? 0L : source[0],
                        source == null ? 0L : source[1],
                        source == null ? 0L : source[2]
                );
            }
        }
        System.out.println("PendingRanges: " + checks + " overlap checks match the linear scan");
    }

    private static long[] randomRange(Random random) {
        long start = random.nextInt(64);
        // Buffers are 1 to 3, never the 0 that means no read interval; starts are 0 to 63 and
        // lengths 0 to 16, so empty intervals are covered too.
        return new long[]{1 + random.nextInt(3), start, start + random.nextInt(17)};
    }

    private static boolean linearOverlaps(LongArrayList ranges, long[] probe) {
        for (int index = 0; index < ranges.size(); index += 3) {
            // The same half-open test as overlaps, applied to every stored triple.
            if (ranges.getLong(index) == probe[0]
                    && ranges.getLong(index + 1) < probe[2]
                    && probe[1] < ranges.getLong(index + 2)) {
                return true;
            }
        }
        return false;
    }

    private static void check(boolean ok, String what) {
        if (!ok)
            throw new AssertionError(what);
    }
}
