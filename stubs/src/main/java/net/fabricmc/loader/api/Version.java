/*
 * Stand-in for Fabric Loader's Version: parses "1.2.3-beta.2+build" style versions and orders them
 * as semantic versions (build metadata ignored, a pre-release sorts before its release).
 */
package net.fabricmc.loader.api;

import java.util.Arrays;

public interface Version extends Comparable<Version> {
    String getFriendlyString();

    static Version parse(String text) throws VersionParsingException {
        if (text == null || text.isBlank()) throw new VersionParsingException("Empty version");
        String core = text.split("\\+", 2)[0];
        String[] parts = core.split("-", 2);
        String[] numbers = parts[0].split("\\.");
        int[] release = new int[numbers.length];
        for (int i = 0; i < numbers.length; i++) {
            try {
                release[i] = Integer.parseInt(numbers[i]);
            } catch (NumberFormatException e) {
                // Fabric's parser falls back to a plain string version for text that is not a
                // semantic version; this stub throws instead, so a version such as "1.2.a" fails
                // here.
                throw new VersionParsingException("Bad version component in " + text);
            }
        }
        String pre = parts.length > 1 ? parts[1] : null;
        return new Version() {
            public String getFriendlyString() {
                return text;
            }

            public int compareTo(Version other) {
                Version o = other;
                String[] otherParts = o.getFriendlyString().split("\\+", 2)[0].split("-", 2);
                int[] otherRelease = Arrays.stream(otherParts[0].split("\\.")).mapToInt(Integer::parseInt).toArray();
                for (int i = 0; i < Math.max(release.length, otherRelease.length); i++) {
                    int a = i < release.length ? release[i] : 0, b = i < otherRelease.length ? otherRelease[i] : 0;
                    if (a != b) return Integer.compare(a, b);
                }
                String otherPre = otherParts.length > 1 ? otherParts[1] : null;
                if (pre == null || otherPre == null) return pre == null ? (otherPre == null ? 0 : 1) : -1;
                String[] x = pre.split("\\."), y = otherPre.split("\\.");
                for (int i = 0; i < Math.min(x.length, y.length); i++) {
                    boolean xn = x[i].matches("\\d+"), yn = y[i].matches("\\d+");
                    int c = xn && yn ? Long.compare(Long.parseLong(x[i]), Long.parseLong(y[i]))
                            : xn ? -1 : yn ? 1 : x[i].compareTo(y[i]);
                    if (c != 0) return c;
                }
                return Integer.compare(x.length, y.length);
            }

            public String toString() {
                return text;
            }
        };
    }
}
