/*
 * Joins backslash-continued lines in GLSL source while keeping the line count and the comment text
 * intact. joinContinuations returns early when there is no backslash or the leading #version is
 * 420 or higher. Otherwise it walks TOKEN matches in order: block comments, line comments,
 * backslash-newlines and plain newlines. Each backslash-newline is dropped and counted, and that
 * count is written back as extra newlines right after the next plain newline.
 */
package org.melmevik.polydium.client;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GlslLines {
    // alternation is ordered so a token starts where the previous one ended: line comments are not
    // scanned inside block comments and backslashes are not scanned inside comments
    private static final Pattern TOKEN = Pattern.compile("/\\*[\\s\\S]*?(?:\\*/|\\z)|//[^\\n]*|\\\\\\r?\\n|\\n");
    private static final Pattern COMMENT_CONTINUATION = Pattern.compile("\\\\(\\r?\\n)");
    // the #version directive, optionally preceded by whitespace and comments
    private static final Pattern VERSION = Pattern.compile("(?:\\s++|/\\*[\\s\\S]*?\\*/|//[^\\n]*+)*+#[ \\t]*version[ \\t]+(\\d{1,9})");

    private GlslLines() {
    }

    /**
     * Joins lines that end with a line-continuation backslash, putting the removed line breaks
     * back after the joined line so the line count stays the same. Sources declaring
     * #version 420 or later are returned unchanged.
     */
    public static String joinContinuations(String source) {
        // With no backslash there is nothing to join, so both regex scans are skipped.
        if (source.indexOf('\\') < 0) {
            return source;
        }

        final var version = VERSION.matcher(source);
        // lookingAt anchors at the start, so only a #version preceded by nothing but whitespace
        // and comments counts; the one-to-nine digit limit keeps parseInt within int range.
        if (version.lookingAt() && Integer.parseInt(version.group(1)) >= 420) {
            return source;
        }

        final var m = TOKEN.matcher(source);
        final var out = new StringBuilder(source.length());
        // Counts line breaks removed since the last plain newline. For example, two continuations
        // on one logical line add two newlines after its terminating newline, so the code after it
        // keeps its line numbers.
        var pending = 0;
        while (m.find()) {
            final var token = m.group();
            // Copies the text between the previous token and this one, leaving the token itself
            // for the code below to write or drop.
            m.appendReplacement(out, "");
            if (token.startsWith("\\")) {
                pending++;
                continue;
            }

            // Inside a block comment a backslash-newline keeps only its line break, so the comment
            // still spans its original lines; line comments are copied as they are, backslashes
            // included.
            out.append(token.startsWith("/*") ? COMMENT_CONTINUATION.matcher(token).replaceAll("$1") : token);
            if (token.equals("\n")) {
                out.append("\n".repeat(pending));
                pending = 0;
            }
        }
        return m.appendTail(out).toString();
    }
}
