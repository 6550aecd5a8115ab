/*
 * Runs two independent caches. remembered takes a deep snapshot of a component built only from
 * plain text and translatables, and matches later compares it with equals to tell whether a fresh
 * label changed. width and putWidth keep measured widths keyed by component identity and font.
 * These are dropped wholesale when FontGeneration changes or the map reaches 4096 entries, and
 * stale entries are swept every 200 frames.
 */
package org.melmevik.polydium.client.perf;

import java.util.IdentityHashMap;

import net.minecraft.class_2561;
import net.minecraft.class_2588;
import net.minecraft.class_327;
import net.minecraft.class_5250;
import net.minecraft.class_7417;
import net.minecraft.class_8828;

/**
 * Keeps entity labels and their measured widths from being rebuilt every frame.
 */
public final class NameTagReuse {
    /** Marks a width not measured yet, distinct from every real one. */
    public static final int NO_WIDTH = Integer.MIN_VALUE;

    private static final int LIMIT = 4096;
    /** Frames a cached width survives without being used. */
    private static final long UNUSED_FRAMES = 200;

    private static final IdentityHashMap<class_5250, Width> WIDTHS = new IdentityHashMap<>();
    private static int generation;
    private static long lastEviction;

    private NameTagReuse() {
    }

    public interface Memo {
        class_2561 polydium$reuseNameTag(class_2561 fresh);

        class_2561 polydium$reuseScoreText(class_2561 fresh);
    }

    public static boolean matches(class_2561 remembered, class_2561 fresh) {
        // A null remembered value never matches, so the first frame always takes the fresh
        // component.
        return remembered != null && remembered.equals(fresh);
    }

    public static class_2561 remembered(class_2561 fresh) {
        // Non-static components yield null, so together with matches they are never reused.
        return fresh != null && isStatic(fresh) ? snapshot(fresh) : null;
    }

    /**
     * Deep copy of the component, including the arguments of translatables, so later changes to
     * the original do not show through.
     */
    private static class_5250 snapshot(class_2561 component) {
        class_7417 contents = component.method_10851();
        if (contents instanceof class_2588 translatable) {
            // The argument array is cloned so that replacing nested components leaves the original
            // untouched; non-component arguments are shared as they are.
            Object[] args = translatable.method_11023().clone();
            for (int i = 0; i < args.length; i++) {
                if (args[i] instanceof class_2561 nested) args[i] = snapshot(nested);
            }
            contents = new class_2588(translatable.method_11022(), translatable.method_48323(), args);
        }
        // The style is copied onto the new mutable component before the siblings are appended as
        // their own snapshots.
        class_5250 copy = class_5250.method_43477(contents).method_10862(component.method_10866());
        for (class_2561 sibling : component.method_10855()) {
            copy.method_10852(snapshot(sibling));
        }
        return copy;
    }

    /** Whether the component consists only of plain text and translatables with static arguments. */
    public static boolean isStatic(class_2561 component) {
        class_7417 contents = component.method_10851();
        if (contents instanceof class_2588 translatable) {
            for (Object argument : translatable.method_11023()) {
                // Non-component arguments such as numbers or strings pass; only nested components
                // are checked.
                if (argument instanceof class_2561 nested && !isStatic(nested)) return false;
            }
        } else if (!(contents instanceof class_8828)) {
            // Any contents other than a translatable or class_8828 make the whole tree non-static.
            return false;
        }
        for (class_2561 sibling : component.method_10855()) {
            if (!isStatic(sibling)) return false;
        }
        return true;
    }

    /** The cached width of the component for this font, or {@link #NO_WIDTH}. */
    public static int width(class_327 font, class_5250 component) {
        long frame = PerfClock.frame;
        int current = FontGeneration.get();
        if (current != generation) {
            WIDTHS.clear();
            generation = current;
        }
        // Example: with lastEviction at 0 the sweep runs at frame 200. An entry last used at frame
        // 0 is then exactly 200 frames old and survives, and it is removed at the sweep at frame
        // 400.
        if (frame - lastEviction >= UNUSED_FRAMES) {
            lastEviction = frame;
            WIDTHS.values().removeIf(width -> frame - width.frame > UNUSED_FRAMES);
        }
        // Lookup is by identity, so an equal but distinct component misses. A hit also needs the
        // same font, and it refreshes the entry's frame.
        Width cached = WIDTHS.get(component);
        if (cached != null && cached.font == font) {
            cached.frame = frame;
            return cached.width;
        }
        return NO_WIDTH;
    }

    public static void putWidth(class_327 font, class_5250 component, int width) {
        // At the limit the whole map is dropped rather than a single entry being evicted; put then
        // replaces any earlier width for the same component.
        if (WIDTHS.size() >= LIMIT) WIDTHS.clear();
        WIDTHS.put(component, new Width(font, width, PerfClock.frame));
    }

    private static final class Width {
        private final class_327 font;
        private final int width;
        private long frame;

        private Width(class_327 font, int width, long frame) {
            this.font = font;
            this.width = width;
            this.frame = frame;
        }
    }
}
