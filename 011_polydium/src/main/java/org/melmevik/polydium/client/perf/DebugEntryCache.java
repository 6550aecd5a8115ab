package org.melmevik.polydium.client.perf;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;

import net.minecraft.client.gui.components.debug.DebugEntryFps;
import net.minecraft.client.gui.components.debug.DebugScreenDisplayer;
import net.minecraft.client.gui.components.debug.DebugScreenEntry;
import net.minecraft.resources.Identifier;

/**
 * Replays the lines of F3 debug entries for an interval instead of collecting them every frame.
 *
 * <p>Only vanilla entries are cached, the fps entry excepted. A recording holds the level and
 * chunks it was made for through weak references and is replayed only while they are still the
 * same objects and the interval has not elapsed.
 */
public final class DebugEntryCache {
    private DebugEntryCache() {}

    private static final long INTERVAL_NANOS = Integer.getInteger("polydium.debugEntryCacheMs", 250) * 1_000_000L;

    // Vanilla entries other than the fps entry.
    public static boolean cacheable(final DebugScreenEntry entry) {
        return !(entry instanceof DebugEntryFps) && entry.getClass().getName().startsWith("net.minecraft.");
    }

    /** Whether the lines were replayed rather than collected from the level. */
    public static boolean replay(final DebugScreenEntry entry, final DebugScreenDisplayer displayer,
                                 final Object level, final Object clientChunk, final Object serverChunk, final long now) {
        return replay(entry, displayer, level, clientChunk, serverChunk, now, INTERVAL_NANOS);
    }

    /**
     * Same, with an explicit interval in nanoseconds.
     */
    public static boolean replay(final DebugScreenEntry entry, final DebugScreenDisplayer displayer,
                                 final Object level, final Object clientChunk, final Object serverChunk,
                                 final long now, final long interval) {
        final Recording recording = RECORDINGS.get(entry);
        if (recording == null || now - recording.at >= interval
                || !recording.level.refersTo(level)
                || !recording.clientChunk.refersTo(clientChunk)
                || !recording.serverChunk.refersTo(serverChunk)) return false;
        recording.replay(displayer);
        return true;
    }

    /** Returns a displayer that records the lines and forwards them to the one vanilla supplies. */
    public static DebugScreenDisplayer recorder(final DebugScreenEntry entry, final DebugScreenDisplayer displayer,
                                                final Object level, final Object clientChunk,
                                                final Object serverChunk, final long now) {
        final Recording recording = new Recording(displayer, level, clientChunk, serverChunk, now);
        RECORDINGS.put(entry, recording);
        return recording;
    }

    public static void finish(final DebugScreenDisplayer recorder) {
        ((Recording) recorder).target = null;
    }

    private static final IdentityHashMap<DebugScreenEntry, Recording> RECORDINGS = new IdentityHashMap<>();

    /**
     * One collection's lines, stored as kind/value pairs in a single list. The level and chunks
     * are held weakly; the target displayer is held only until {@link #finish} is called.
     */
    @SuppressWarnings("unchecked")
    private static final class Recording implements DebugScreenDisplayer {
        private static final Object PRIORITY = new Object();
        private static final Object REGULAR = new Object();

        private final List<Object> lines = new ArrayList<>();
        private final WeakReference<Object> level;
        private final WeakReference<Object> clientChunk;
        private final WeakReference<Object> serverChunk;
        private final long at;
        private DebugScreenDisplayer target;

        Recording(final DebugScreenDisplayer target, final Object level, final Object clientChunk,
                  final Object serverChunk, final long at) {
            this.target = target;
            this.level = new WeakReference<>(level);
            this.clientChunk = new WeakReference<>(clientChunk);
            this.serverChunk = new WeakReference<>(serverChunk);
            this.at = at;
        }

        @Override
        public void addPriorityLine(final String text) {
            this.lines.add(PRIORITY);
            this.lines.add(text);
            this.target.addPriorityLine(text);
        }

        @Override
        public void addLine(final String text) {
            this.lines.add(REGULAR);
            this.lines.add(text);
            this.target.addLine(text);
        }

        @Override
        public void addToGroup(final Identifier group, final Collection<String> text) {
            this.lines.add(group);
            this.lines.add(List.copyOf(text));
            this.target.addToGroup(group, text);
        }

        @Override
        public void addToGroup(final Identifier group, final String text) {
            this.lines.add(group);
            this.lines.add(text);
            this.target.addToGroup(group, text);
        }

        void replay(final DebugScreenDisplayer displayer) {
            for (int i = 0, n = this.lines.size(); i < n; i += 2) {
                final Object kind = this.lines.get(i);
                final Object value = this.lines.get(i + 1);
                if (kind == PRIORITY) {
                    displayer.addPriorityLine((String) value);
                } else if (kind == REGULAR) {
                    displayer.addLine((String) value);
                } else if (value instanceof String text) {
                    displayer.addToGroup((Identifier) kind, text);
                } else {
                    displayer.addToGroup((Identifier) kind, (Collection<String>) value);
                }
            }
        }
    }
}
