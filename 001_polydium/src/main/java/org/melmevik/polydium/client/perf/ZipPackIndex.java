/*
 * Builds, once per open ZipFile, a name-sorted view of its file entries and uses it to answer
 * prefix queries. A binary search finds where names with the prefix begin, a forward scan finds
 * where they end, and the matched archive positions are sorted back into archive order. Indexes
 * live in a synchronized weak map keyed by the ZipFile, and main() checks the results against a
 * linear walk.
 */
package org.melmevik.polydium.client.perf;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Index of a zip file's non-directory entries, sorted by name, so the entries under a prefix
 * are found by binary search instead of a linear {@link ZipFile#entries()} walk. Matches are
 * returned in the archive's own order. Indexes are built once per {@link ZipFile}.
 */
public final class ZipPackIndex {

    /**
     * Weak keys drop an index once its ZipFile is unreachable; the synchronized wrapper's
     * computeIfAbsent holds its lock while building, so concurrent callers share one index.
     */
    private static final Map<ZipFile, ZipPackIndex> INDEXES = java.util.Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Entries in archive order, with directories left out.
     */
    private final ZipEntry[] entries;
    /**
     * names[i] is the i-th name in sorted order, and ordinals[i] is that entry's position in
     * entries.
     */
    private final String[] names;
    private final int[] ordinals;

    private ZipPackIndex(ZipFile zf) {
        List<ZipEntry> files = new ArrayList<>();
        Enumeration<? extends ZipEntry> all = zf.entries();

        while (all.hasMoreElements()) {
            ZipEntry entry = all.nextElement();

            if (!entry.isDirectory()) {
                files.add(entry);
            }
        }

        this.entries = files.toArray(new ZipEntry[0]);
        Integer[] order = new Integer[this.entries.length];
        java.util.Arrays.setAll(order, i -> i);
        // Sorts by String.compareTo, that is by UTF-16 code units, so "Bad Name.png" precedes
        // "a.png" and "textures/" names precede "textures2/" since '/' sorts below '2'; the sort
        // is stable, so equal names keep archive order.
        java.util.Arrays.sort(order, Comparator.comparing(i -> this.entries[i].getName()));
        this.names = new String[order.length];
        this.ordinals = new int[order.length];

        for (int i = 0; i < order.length; i++) {
            this.names[i] = this.entries[order[i]].getName();
            this.ordinals[i] = order[i];
        }
    }

    /**
     * Enumerates the archive's non-directory entries whose names start with {@code prefix},
     * in archive order.
     */
    public static Enumeration<? extends ZipEntry> entries(ZipFile zf, String prefix) {
        // The first call for a ZipFile walks all its entries to build the index; later calls reuse
        // it.
        return INDEXES.computeIfAbsent(zf, ZipPackIndex::new).withPrefix(prefix);
    }

    private Enumeration<ZipEntry> withPrefix(String prefix) {
        int from = Arrays.binarySearch(this.names, prefix);

        if (from < 0) {
            // On a miss the insertion point is the first name greater than the prefix, which is
            // where any name starting with it must sit; "assets/a/textures/" is a directory and
            // not indexed, so the search lands on the first name after it.
            from = -from - 1;
        } else {
            // Names equal to the prefix also match; step back to the first of them
            while (from > 0 && this.names[from - 1].equals(prefix)) {
                // A zip can hold the same name more than once, and binarySearch may return any of
                // the equal positions.
                from--;
            }
        }

        int end;

        // Names sharing a prefix are contiguous in sorted order, so the scan stops at the first
        // non-match: "assets/a/textures2/y.png" ends the run for "assets/a/textures/". An empty
        // prefix matches every name.
        for (end = from; end < this.names.length && this.names[end].startsWith(prefix); end++) {
        }

        int[] indices = Arrays.copyOfRange(this.ordinals, from, end);
        // Ordinals are archive positions, so sorting them restores archive order.
        Arrays.sort(indices);
        List<ZipEntry> matched = new ArrayList<>(indices.length);

        for (int index : indices) {
            matched.add(this.entries[index]);
        }

        // A fresh list is built for each call, so enumerations never share state.
        return Collections.enumeration(matched);
    }

    /**
     * Consistency check of the index against a linear walk of the entries.
     */
    public static void main(String[] args) throws IOException {
        // The temporary archive covers directory entries, a file named like a prefix without its
        // slash, a sibling folder that shares a prefix, and mixed-case names.
        Path file = Files.createTempFile("polydium-zipindex", ".zip");
        String[] paths = {
                "assets/", "assets/b/textures/z.png", "assets/a/textures/", "assets/a/textures/x.png",
                "pack.mcmeta", "assets/a/textures/Bad Name.png", "assets/a/textures2/y.png", "assets/a/textures/sub/\uFFFF.png",
                "assets/a/textures", "assets/a/textures/a.png"
        };

        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(file))) {
            for (String path : paths) {
                out.putNextEntry(new ZipEntry(path));
                out.closeEntry();
            }
        }

        try (ZipFile zf = new ZipFile(file.toFile())) {
            // The prefixes cover a deep match, a wider one, no match, the empty prefix, and an
            // exact file name that takes the found-by-search path.
            String[] prefixes = {"assets/a/textures/", "assets/a/", "assets/c/", "", "assets/a/textures/sub/", "pack.mcmeta"};

            for (String prefix : prefixes) {
                List<String> expected = new ArrayList<>();

                // Reference answer is a linear filter in archive order, which the indexed result
                // must equal, order included.
                for (ZipEntry entry : Collections.list(zf.entries())) {
                    if (!entry.isDirectory() && entry.getName().startsWith(prefix)) {
                        expected.add(entry.getName());
                    }
                }

                List<String> actual = new ArrayList<>();

                for (ZipEntry entry : Collections.list(entries(zf, prefix))) {
                    actual.add(entry.getName());
                }

                // The AssertionError shows both name lists for the failing prefix.
                if (!expected.equals(actual)) {
                    throw new AssertionError(prefix + ": " + expected + " != " + actual);
                }
            }
        }

        Files.delete(file);
        System.out.println("ZipPackIndex ok");
    }
}
