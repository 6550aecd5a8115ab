/*
 * Caches prepared text layouts per generation in two access-ordered LRU maps. For a character run,
 * a caller calls begin, then add for each character, then get with the layout; on a null result it
 * calls miss for a standalone copy of the key and passes it with the value to put, since get looks
 * up with a reused scratch key. The seen map keys whole text objects and stores a value only when
 * the same text and layout come back a second time and the text is immutable. A changed generation
 * number passed to begin empties both maps.
 */
package org.melmevik.polydium.client.perf;

import com.google.common.collect.ImmutableList;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_2583;
import net.minecraft.class_5481;

import org.melmevik.polydium.compat.FontrastCompat;

/** Generation-scoped LRU cache of prepared text layouts. */
public final class PreparedTextCache<V> {
    public static final int LIMIT = Integer.getInteger("polydium.preparedTextCache", 2048);
    /** Keep the scratch key stack allocated and copy only entries that are actually cached. */
    private static final int MAX_LENGTH = 256;

    public static boolean cacheable(class_2583 style) {
        return !style.method_10987() && !org.melmevik.polydium.compat.FontrastCompat.forcesObfuscation();
    }

    public interface Access {
        void polydium$enablePreparedTextCache();
    }

    /**
     * Lookup key for one character run plus its layout; hashCode only returns the hash that get
     * computes and miss copies.
     */
    public static final class Key {
        private int[] chars;
        private Object[] styles;
        private int length;
        private int x, y, color, background, flags;
        private int hash;

        public int length() { return length; }

        public int position(int index) { return chars[2 * index]; }

        public int codePoint(int index) { return chars[2 * index + 1]; }

        public Object style(int index) { return styles[index]; }

        @Override public int hashCode() { return hash; }

        @Override public boolean equals(Object other) {
            // The stored hash and scalar layout fields are checked first, so a mismatch on them
            // exits before the array loops.
            if (!(other instanceof Key key) || hash != key.hash || length != key.length || x != key.x || y != key.y
                    || color != key.color || background != key.background || flags != key.flags) return false;
            int chars = 2 * length;
            for (int i = 0; i < chars; i++) if (this.chars[i] != key.chars[i]) return false;
            for (int i = 0; i < length; i++) {
                Object style = styles[i];
                if (style != key.styles[i] && !style.equals(key.styles[i])) return false;
            }
            return true;
        }
    }

    /**
     * Sentinel states in the seen map: SEEN after one sighting, MUTABLE after a second sighting
     * until remember replaces it with a value.
     */
    private static final Object SEEN = new Object();
    private static final Object MUTABLE = new Object();

    /** Displayed text together with the layout configuration it was drawn with. */
    private record Seen(Object text, int x, int y, int color, int background, int flags) {}

    /**
     * Per class, the declared fields made accessible, for classes whose nest host is class_5481;
     * null for any other class or when access fails.
     */
    private static final ClassValue<Field[]> CAPTURED = new ClassValue<>() {
        @Override protected Field[] computeValue(Class<?> type) {
            if (type.getNestHost() != class_5481.class) return null;
            try {
                Field[] fields = type.getDeclaredFields();
                for (Field field : fields) field.setAccessible(true);
                return fields;
            } catch (Throwable ignored) { return null; }
        }
    };

    private final LinkedHashMap<Key, V> entries;
    private final LinkedHashMap<Seen, Object> seen;
    private Seen pending;
    private final Key scratch = new Key();
    private int generation;
    private int runHash;
    private Object lastStyle;

    public PreparedTextCache(int limit) {
        entries = lru(limit);
        seen = lru(limit);
        scratch.chars = new int[2 * MAX_LENGTH];
        scratch.styles = new Object[MAX_LENGTH];
    }

    /**
     * Access-ordered, so get also refreshes recency; the least recently used entry is dropped once
     * size exceeds limit.
     */
    private static <K, T> LinkedHashMap<K, T> lru(int limit) { return new LinkedHashMap<>(64, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<K, T> eldest) { return size() > limit; }
    }; }

    /**
     * Returns the value remembered for this text and layout, or null. Text seen a second time is marked
     * mutable, and if it is immutable it becomes pending for {@link #remember}.
     */
    public V seen(Object text, float x, float y, int color, int background, int flags) {
        // Positions are kept as float bit patterns, so 0.0f and -0.0f count as different layouts.
        Seen key = new Seen(text, Float.floatToIntBits(x), Float.floatToIntBits(y), color, background, flags);
        Object state = seen.get(key);
        // Cleared on every call, so remember only ever pairs with the immediately preceding seen.
        pending = null;
        if (state == null) seen.put(key, SEEN);
        else if (state == SEEN) {
            seen.put(key, MUTABLE);
            // Text that is not immutable keeps the MUTABLE marker and is never stored until it is
            // evicted or cleared.
            if (immutable(text)) pending = key;
        } else if (state != MUTABLE) return (V) state;
        return null;
    }

    /** Stores the value for the text left pending by the last {@link #seen} call. */
    public V remember(V value) {
        if (pending != null) { seen.put(pending, value); pending = null; }
        return value;
    }

    /**
     * Immutable means a String, class_2583 or Integer, an ImmutableList of immutable parts, or a
     * class_5481 nested in class_5481 whose instance fields are immutable in turn; anything else,
     * null included, counts as mutable.
     */
    private static boolean immutable(Object value) {
        if (value instanceof String || value instanceof class_2583 || value instanceof Integer) return true;
        if (value instanceof ImmutableList<?> list) {
            for (Object part : list) if (!immutable(part)) return false;
            return true;
        }
        if (!(value instanceof class_5481)) return false;
        Field[] fields = CAPTURED.get(value.getClass());
        if (fields == null) return false;
        try {
            for (Field field : fields) {
                if (!java.lang.reflect.Modifier.isStatic(field.getModifiers()) && !immutable(field.get(value)))
                    return false;
            }
            return true;
        } catch (Throwable ignored) { return false; }
    }

    /**
     * The scratch run is reset on every call, so begin must precede each run of add calls.
     */
    public void begin(int generation) {
        if (generation != this.generation) {
            entries.clear();
            seen.clear();
            this.generation = generation;
        }
        scratch.length = 0;
        runHash = 0;
        lastStyle = null;
    }

    public boolean add(int position, Object style, int codePoint) {
        int index = scratch.length;
        // Runs longer than 256 characters are refused, and the scratch key is left unchanged.
        if (index == MAX_LENGTH) return false;
        scratch.chars[2 * index] = position;
        scratch.chars[2 * index + 1] = codePoint;
        scratch.styles[index] = style;
        scratch.length = index + 1;
        // A style's hash is folded in only where it differs from the previous character's, so a
        // run of equal styles adds it once; style must not be null. Example: from 0 with style
        // hash h, adding position 0 and 'a' (97) gives 31*(31*h+0)+97.
        if (style != lastStyle && !style.equals(lastStyle)) runHash = 31 * runHash + style.hashCode();
        lastStyle = style;
        runHash = 31 * (31 * runHash + position) + codePoint;
        return true;
    }

    public V get(float x, float y, int color, int background, int flags) {
        scratch.x = Float.floatToIntBits(x);
        scratch.y = Float.floatToIntBits(y);
        scratch.color = color;
        scratch.background = background;
        scratch.flags = flags;
        // The layout fields extend the run hash with the same multiplier of 31, and the lookup
        // uses scratch itself, so a hit allocates nothing.
        scratch.hash = 31 * (31 * (31 * (31 * (31 * runHash + scratch.x) + scratch.y) + color) + background) + flags;
        return entries.get(scratch);
    }

    /**
     * Must follow get, which fills the layout fields and hash; the arrays are trimmed to length so
     * later scratch reuse cannot alter the stored key.
     */
    public Key miss() {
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
