/*
 * Caches values computed for a run of styled glyphs, keyed by each glyph's position, code point
 * and style plus the draw arguments. For each draw, call begin, then add for every glyph, then
 * get. When get returns null, miss copies the reused scratch key so put can store it. A second
 * path, seen and remember, caches by the text object itself, but only once an immutable text has
 * been seen twice. Both maps drop their least-recently-used entry beyond the limit, and both are
 * cleared when begin receives a new generation.
 */
package org.melmevik.polydium.client.perf;

import com.google.common.collect.ImmutableList;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

import org.melmevik.polydium.compat.FontrastCompat;

public final class PreparedTextCache<V> {
    public static final int LIMIT = Integer.getInteger("polydium.preparedTextCache", 2048);
    /**
     * Runs longer than this are refused by add; the scratch arrays are sized to it.
     */
    private static final int MAX_LENGTH = 256;

    /** Whether glyphs of this style may be cached: not obfuscated and drawn from a resource font. */
    public static boolean cacheable(Style style) {
        return !style.isObfuscated() && !FontrastCompat.forcesObfuscation()
            && style.getFont() instanceof FontDescription.Resource;
    }

    public interface Access {
        void polydium$enablePreparedTextCache();
    }

    public static final class Key {
        private int[] chars;
        private Object[] styles;
        private int length, x, y, color, background, flags, hash;

        public int length() { return length; }

        /**
         * chars interleaves the glyphs: the position sits at index 2i and the code point at 2i+1.
         */
        public int position(int i) { return chars[2 * i]; }

        public int codePoint(int i) { return chars[2 * i + 1]; }

        public Object style(int i) { return styles[i]; }

        @Override
        public int hashCode() { return hash; }

        @Override
        public boolean equals(Object other) {
            // The stored hash and the scalar fields are checked first, so the array loops run only
            // for likely matches.
            if (!(other instanceof Key other2) || hash != other2.hash || length != other2.length || x != other2.x
                || y != other2.y || color != other2.color || background != other2.background || flags != other2.flags)
                return false;
            // Only the used prefix is compared, because the scratch arrays are MAX_LENGTH long
            // while keys from miss are trimmed.
            int end = 2 * length;
            for (int i = 0; i < end; i++) if (chars[i] != other2.chars[i]) return false;
            for (int i = 0; i < length; i++) {
                Object style = styles[i];
                if (style != other2.styles[i] && !style.equals(other2.styles[i])) return false;
            }
            return true;
        }
    }

    /**
     * A text seen once maps to SEEN. MUTABLE marks a second sighting that got no stored value, so
     * later sightings return null without recording again.
     */
    private static final Object SEEN = new Object();
    private static final Object MUTABLE = new Object();
    /**
     * Holds each class's declared fields made accessible, only for classes whose nest host is
     * FormattedCharSequence; null otherwise or when access fails.
     */
    private static final ClassValue<Field[]> CAPTURED = new ClassValue<>() {
        @Override
        protected Field[] computeValue(Class<?> type) {
            if (type.getNestHost() != FormattedCharSequence.class) return null;
            try {
                Field[] fields = type.getDeclaredFields();
                for (Field field : fields) field.setAccessible(true);
                return fields;
            } catch (Throwable ignored) {
                return null;
            }
        }
    };
    /**
     * x and y are kept as float bits, so record equality compares them exactly; for example, 0.0
     * and -0.0 make different keys.
     */
    private record Seen(Object text, int x, int y, int color, int background, int flags) { }

    private final LinkedHashMap<Key, V> entries;
    private final LinkedHashMap<Seen, Object> seen;
    /**
     * Set only by the second sighting in seen; any later seen call clears it, so remember must
     * directly follow that call.
     */
    private Seen pending;

    /**
     * Filled in place by add and get so a lookup allocates nothing; the next begin overwrites it.
     */
    private final Key scratch = new Key();
    private int generation;
    private int runHash;
    private Object lastStyle;

    public PreparedTextCache(int limit) {
        this.entries = lru(limit);
        this.seen = lru(limit);
        this.scratch.chars = new int[2 * MAX_LENGTH];
        this.scratch.styles = new Object[MAX_LENGTH];
    }

    private static <K, T> LinkedHashMap<K, T> lru(int limit) {
        // The access-ordered map moves entries on get, so removeEldestEntry evicts the least
        // recently used once size exceeds limit.
        return new LinkedHashMap<>(64, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, T> eldest) {
                return size() > limit;
            }
        };
    }

    /**
     * Looks up a value remembered for the same text and arguments. The first sighting is only recorded; on the
     * second, immutable text becomes pending for {@link #remember}. Returns null when nothing is remembered.
     */
    public V seen(Object text, float x, float y, int color, int background, int flags) {
        Seen key = new Seen(text, Float.floatToIntBits(x), Float.floatToIntBits(y), color, background, flags);
        Object value = seen.get(key);
        pending = null;
        // Trace for one text: first call stores SEEN and returns null; second stores MUTABLE,
        // marks it pending and returns null; remember then stores the value; the third call
        // returns it.
        if (value == null) seen.put(key, SEEN);
        else if (value == SEEN) {
            seen.put(key, MUTABLE);
            if (immutable(text)) pending = key;
        } else if (value != MUTABLE) return (V) value;
        return null;
    }

    /** Stores the value for the pending text, if any, and returns it. */
    public V remember(V value) {
        if (pending != null) {
            seen.put(pending, value);
            pending = null;
        }
        return value;
    }

    private static boolean immutable(Object value) {
        // Strings, styles and Integers pass; an ImmutableList passes only if every element does;
        // anything else, null included, fails below unless it is a FormattedCharSequence.
        if (value instanceof String || value instanceof Style || value instanceof Integer) return true;
        if (value instanceof ImmutableList<?> list) {
            for (Object element : list) if (!immutable(element)) return false;
            return true;
        }
        if (!(value instanceof FormattedCharSequence)) return false;
        Field[] captured = CAPTURED.get(value.getClass());
        if (captured == null) return false;
        try {
            for (Field field : captured)
                if (!Modifier.isStatic(field.getModifiers()) && !immutable(field.get(value))) return false;
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public void begin(int generation) {
        if (generation != this.generation) {
            entries.clear();
            seen.clear();
            this.generation = generation;
        }
        // Starts an empty run; call before the add calls of each draw.
        scratch.length = 0;
        runHash = 0;
        lastStyle = null;
    }

    public boolean add(int position, Object style, int codePoint) {
        Key key = scratch;
        int length = key.length;
        // A full run returns false and leaves the key unchanged.
        if (length == MAX_LENGTH) return false;
        key.chars[2 * length] = position;
        key.chars[2 * length + 1] = codePoint;
        key.styles[length] = style;
        key.length = length + 1;
        // A style enters the hash only where it differs from the previous glyph's. Equal keys
        // still get equal hashes because equals compares every style.
        if (style != lastStyle && !style.equals(lastStyle)) runHash = 31 * runHash + style.hashCode();
        lastStyle = style;
        runHash = 31 * (31 * runHash + position) + codePoint;
        return true;
    }

    public V get(float x, float y, int color, int background, int flags) {
        Key key = scratch;
        key.x = Float.floatToIntBits(x);
        key.y = Float.floatToIntBits(y);
        key.color = color;
        key.background = background;
        key.flags = flags;
        // Mixes the draw arguments into runHash in a fixed order; miss copies this hash unchanged.
        key.hash = 31 * (31 * (31 * (31 * (31 * runHash + key.x) + key.y) + color) + background) + flags;
        return entries.get(key);
    }

    /**
     * Must follow get, which sets x, y, the colours, flags and hash; the copies are trimmed to the
     * run length.
     */
    public Key miss() {
        Key scratch = this.scratch;
        Key key = new Key();
        key.chars = Arrays.copyOf(scratch.chars, 2 * scratch.length);
        key.styles = Arrays.copyOf(scratch.styles, scratch.length);
        key.length = scratch.length;
        key.x = scratch.x; key.y = scratch.y; key.color = scratch.color;
        key.background = scratch.background; key.flags = scratch.flags; key.hash = scratch.hash;
        return key;
    }

    public void put(Key key, V value) {
        entries.put(key, value);
    }
}
