/*
 * The checks run in a fixed order, so a #moj_import anywhere marks any path as legacy before the
 * extension is looked at; paths with other extensions are never legacy.
 */
package org.melmevik.polydium.client;

import java.util.regex.Pattern;

/**
 * Detects core shader sources written in the legacy style: any source using {@code #moj_import},
 * {@code .glsl} files with a {@code #version}, and {@code .vsh}/{@code .fsh} stages without any
 * {@code layout(location ...)} qualifier.
 */
public final class LegacyCoreShaders {
    private LegacyCoreShaders() {
    }

    private static final Pattern LAYOUT_LOCATION = Pattern.compile("layout\\s*\\(\\s*location");

    public static boolean isLegacy(String path, String source) {
        if (source.contains("#moj_import")) {
            return true;
        }

        if (path.endsWith(".glsl")) {
            return source.contains("#version");
        }
        if (path.endsWith(".vsh") || path.endsWith(".fsh")) {
            // The search is unanchored, so a layout(location anywhere in the source, even inside a
            // comment, makes the stage non-legacy; whitespace may sit around the parenthesis.
            return !LAYOUT_LOCATION.matcher(source).find();
        }
        return false;
    }
}
