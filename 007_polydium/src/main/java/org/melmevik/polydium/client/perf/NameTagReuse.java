/*
 * Lets name tag code reuse components and their widths across frames. remembered() snapshots a
 * component only when isStatic() proves it is built from plain and translatable text. matches()
 * then compares later components to that snapshot with equals. width() and putWidth() share an
 * identity-keyed width cache tied to a font generation and the PerfClock frame.
 */
package org.melmevik.polydium.client.perf;

import java.util.IdentityHashMap;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

/**
 * Reuse of static name tag components, and a width cache keyed by component
 * identity.
 */
public final class NameTagReuse {
    /** Returned by {@link #width} when no width is cached. */
    public static final int NO_WIDTH = Integer.MIN_VALUE;

    /**
     * Once this size is reached, the whole cache is dropped rather than evicting a single entry.
     */
    private static final int LIMIT = 4096;
    private static final long UNUSED_FRAMES = 200;

    /**
     * Keyed by identity, so an equal but separate component object misses the cache.
     */
    private static final IdentityHashMap<MutableComponent, Width> WIDTHS = new IdentityHashMap<>();

    private static int generation;
    private static long lastEviction;

    private NameTagReuse() {
    }

    /** True when the fresh component equals the remembered one. */
    public static boolean matches(Component remembered, Component fresh) {
        // Uses equals, so a structurally equal fresh tree matches even though it is a different
        // object.
        return remembered != null && remembered.equals(fresh);
    }

    /**
     * The component to remember for later comparison: a copy of a static
     * component, or null when it is null or not static.
     */
    public static Component remembered(Component fresh) {
        return fresh != null && isStatic(fresh) ? snapshot(fresh) : null;
    }

    /** Copies the component tree, rebuilding translatable contents with copied component arguments. */
    private static MutableComponent snapshot(Component component) {
        ComponentContents contents = component.getContents();

        if (contents instanceof TranslatableContents translatable) {
            // The cloned array keeps the snapshot from sharing the argument array with the live
            // component.
            Object[] args = translatable.getArgs().clone();

            for (int i = 0; i < args.length; i++) {
                if (args[i] instanceof Component argument) {
                    args[i] = snapshot(argument);
                }
            }

            // Rebuilt with the same key and fallback, but holding the copied arguments.
            contents = new TranslatableContents(translatable.getKey(), translatable.getFallback(), args);
        }

        MutableComponent copy = MutableComponent.create(contents)
            .setStyle(component.getStyle());

        for (Component sibling : component.getSiblings()) {
            copy.append(snapshot(sibling));
        }

        return copy;
    }

    /**
     * True when the tree holds only plain text and translatable contents,
     * with every component argument and sibling static as well.
     */
    public static boolean isStatic(Component component) {
        ComponentContents contents = component.getContents();

        if (contents instanceof TranslatableContents translatable) {
            for (Object argument : translatable.getArgs()) {
                // Non-component arguments, such as numbers or strings, do not stop a tree from
                // being static.
                if (argument instanceof Component inner && !isStatic(inner)) {
                    return false;
                }
            }
        } else if (!(contents instanceof PlainTextContents)) {
            return false;
        }

        for (Component sibling : component.getSiblings()) {
            if (!isStatic(sibling)) {
                return false;
            }
        }

        return true;
    }

    /**
     * The cached width for this exact component and font, or
     * {@link #NO_WIDTH}. The cache is cleared when the font generation
     * changes, and at most every 200 frames entries unused for more than 200
     * frames are evicted. A hit refreshes the entry's frame.
     */
    public static int width(Font font, MutableComponent component) {
        long frame = PerfClock.frame;
        int current = FontGeneration.get();

        // Any change in font generation drops every cached width, whatever its frame.
        if (current != generation) {
            WIDTHS.clear();
            generation = current;
        }

        // For example, with lastEviction 0 and frame 250, an entry last used at frame 40 (210
        // frames) is removed, while one used at frame 50 (200 frames) stays.
        if (frame - lastEviction >= UNUSED_FRAMES) {
            lastEviction = frame;
            WIDTHS.values().removeIf(width -> frame - width.frame > UNUSED_FRAMES);
        }

        Width cached = WIDTHS.get(component);

        // The font is compared by identity. A different font misses but leaves the entry in place.
        if (cached != null && cached.font == font) {
            cached.frame = frame;
            return cached.width;
        }

        return NO_WIDTH;
    }

    public static void putWidth(Font font, MutableComponent component, int width) {
        // Only checked before inserting. Replacing a key that is already present at the limit
        // still clears everything.
        if (WIDTHS.size() >= LIMIT) {
            WIDTHS.clear();
        }

        WIDTHS.put(component, new Width(font, width, PerfClock.frame));
    }

    /** Memo hooks for name tag and score text components. */
    public interface Memo {
        Component polydium$reuseNameTag(Component component);

        Component polydium$reuseScoreText(Component component);
    }

    /**
     * The cached width together with the font it was measured with.
     */
    private static final class Width {
        private final Font font;
        private final int width;

        /** The frame this width was last stored or read. */
        private long frame;

        private Width(Font font, int width, long frame) {
            this.font = font;
            this.width = width;
            this.frame = frame;
        }
    }
}
