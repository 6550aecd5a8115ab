/*
 * Checks a group of small containers: a swap-remove iterator, a queue-cycling iterator, a slot
 * cache keyed by map identity, per-buffer pending ranges, a prefix filter over zip entries, and a
 * small key sort that can reuse its last order. Each test builds its input by hand and asserts the
 * exact order that results, because order is what these helpers change.
 */
package org.melmevik.polydium.client.perf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The collections the particle, Sodium and buffer helpers keep their work in. */
class CollectionHelpersTest {
    @Test
    void swapRemoveMovesTheLastElementIntoTheGap() {
        List<String> removed = new ArrayList<>();
        // The callback receives each removed element, in removal order.
        SwapRemoveIterator<String> iterator = new SwapRemoveIterator<>(removed::add);
        iterator.list.addAll(List.of("a", "b", "c"));
        assertEquals("a", iterator.restart().next());
        // Removing a moves the last element, c, into index 0, so the list becomes c, b and
        // iteration resumes at c.
        iterator.remove();
        assertEquals(List.of("c", "b"), iterator.list);
        assertEquals("c", iterator.next());
        assertEquals("b", iterator.next());
        // Removing the last element needs no swap.
        iterator.remove();
        assertEquals(List.of("c"), iterator.list);
        assertFalse(iterator.hasNext());
        assertEquals(List.of("a", "b"), removed);
        // After restart, remove without a preceding next has no current element and throws.
        assertThrows(IllegalStateException.class, () -> iterator.restart().remove());
    }

    @Test
    void cyclingIteratorKeepsSurvivorsInOrder() {
        ArrayDeque<Integer> particles = new ArrayDeque<>(List.of(1, 2, 3, 4));
        // Removing the even values must leave the odd ones in their first order.
        Iterator<Integer> iterator = CyclingParticleIterator.of(particles);
        while (iterator.hasNext()) {
            if (iterator.next() % 2 == 0) iterator.remove();
        }
        assertEquals(List.of(1, 3), new ArrayList<>(particles));
        assertNull(CyclingParticleIterator.of(new ArrayList<>(List.of(1))), "only queues are cycled");
    }

    @Test
    void regionPassCacheKeepsTwoMapsByIdentity() {
        SodiumRegionPassCache cache = new SodiumRegionPassCache();
        HashMap<Object, Object> first = new HashMap<>(), second = new HashMap<>(), third = new HashMap<>();
        // slotsFor gives each map its own array, keyed by object identity, with room for two maps.
        Object[] firstSlots = cache.slotsFor(first);
        firstSlots[0] = "solid";
        assertNotSame(firstSlots, cache.slotsFor(second));
        assertSame(firstSlots, cache.slotsFor(first));
        // An equal map that is another object is another key; a third map wipes both columns.
        assertSame(firstSlots, cache.slotsFor(third));
        assertNull(firstSlots[0]);
        assertEquals(SodiumRegionPassCache.PASSES, firstSlots.length);
    }

    @Test
    void pendingRangesFindOverlapsPerBuffer() {
        PendingRanges ranges = new PendingRanges();
        // add takes triples of buffer, start and end, so the next call records [0,5) on buffer 2
        // and [30,40) on buffer 1.
        ranges.add(1, 10, 20);
        ranges.add(2, 0, 5, 1, 30, 40);
        assertTrue(ranges.overlaps(1, 15, 16));
        assertTrue(ranges.overlaps(1, 35, 50));
        assertTrue(ranges.overlaps(2, 4, 8));
        assertFalse(ranges.overlaps(1, 20, 30), "ranges are half open");
        assertFalse(ranges.overlaps(3, 0, 100));
        // A read range overlapping the written one on the same buffer is merged with it.
        ranges.clear();
        ranges.add(5, 0, 10, 5, 8, 12);
        // [0,10) and [8,12) on buffer 5 merge into [0,12), so 11 to 12 overlaps and 12 to 13 does
        // not.
        assertTrue(ranges.overlaps(5, 11, 12));
        assertFalse(ranges.overlaps(5, 12, 13));
        PendingRanges.main(new String[]{"7"});
    }

    @Test
    void zipIndexListsPrefixedFilesInArchiveOrder() throws Exception {
        java.nio.file.Path file = java.nio.file.Files.createTempFile("pack", ".zip");
        try (var out = new java.util.zip.ZipOutputStream(java.nio.file.Files.newOutputStream(file))) {
            // Entries are written out of name order, together with a directory entry and a sibling
            // folder whose name starts with the same text.
            for (String name : new String[]{"assets/a/t/z.png", "assets/a/t/", "assets/a/t2/y.png", "assets/a/t/a.png"}) {
                out.putNextEntry(new java.util.zip.ZipEntry(name));
                out.closeEntry();
            }
        }
        try (var zip = new java.util.zip.ZipFile(file.toFile())) {
            List<String> names = new ArrayList<>();
            // Archive order is kept, not name order: z.png comes before a.png.
            ZipPackIndex.entries(zip, "assets/a/t/").asIterator().forEachRemaining(entry -> names.add(entry.getName()));
            assertEquals(List.of("assets/a/t/z.png", "assets/a/t/a.png"), names, "no directory, no sibling folder");
        }
        java.nio.file.Files.delete(file);
        ZipPackIndex.main(new String[0]);
    }

    @Test
    void quadSortSortsByKeyAndReusesAStillSortedOrder() {
        // Keys 5, 1, 5, -3 sort to indices 3, 1, 0, 2, and the tie between indices 0 and 2 keeps
        // their first order.
        int[] keys = {5, 1, 5, -3};
        int[] order = {0, 1, 2, 3};
        QuadSort.sortSmall(order, keys);
        assertArrayEquals(new int[]{3, 1, 0, 2}, order);
        // Nothing has been remembered yet, so reuse fails.
        assertFalse(QuadSort.reuse(1, new int[4], keys), "nothing remembered yet");
        QuadSort.remember(order);
        int[] reused = new int[4];
        // The remembered order still sorts these keys, so reuse copies it into the given array and
        // returns true.
        assertTrue(QuadSort.reuse(2, reused, keys));
        assertArrayEquals(order, reused);
        // Under the order 3, 1, 0, 2 the keys 0..3 read 3, 1, 0, 2, which is not ascending, so the
        // remembered order is rejected.
        assertFalse(QuadSort.reuse(3, reused, new int[]{0, 1, 2, 3}), "keys that no longer sort the order");
        assertFalse(QuadSort.reuse(4, new int[3], new int[]{0, 1, 2}), "another length");
    }
}
