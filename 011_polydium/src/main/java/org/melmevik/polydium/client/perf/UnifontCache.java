package org.melmevik.polydium.client.perf;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.gui.font.providers.UnihexProvider;
import net.minecraft.resources.Identifier;

/**
 * Remembers the most recently parsed unihex providers together with a digest of the bytes they were
 * parsed from, so a changed file under the same identifier is parsed again instead of serving stale glyphs.
 */
public final class UnifontCache {
    private static final int MAX_ENTRIES = 4;
    private static final Map<Key, Entry> CACHE = new ConcurrentHashMap<>();

    private UnifontCache() {
    }

    /** Cached provider for these coordinates, but only while the hex file contents are unchanged. */
    public static UnihexProvider find(Identifier hexFile, List<?> sizeOverrides, byte[] digest) {
        Entry cached = CACHE.get(new Key(hexFile, sizeOverrides));
        return cached != null && Arrays.equals(cached.digest(), digest) ? cached.provider() : null;
    }

    /** Caches a parsed provider with the digest of the bytes it was parsed from, evicting the whole map at capacity. */
    public static void remember(Identifier hexFile, List<?> sizeOverrides, byte[] digest, UnihexProvider provider) {
        Key key = new Key(hexFile, sizeOverrides);
        if (CACHE.size() >= MAX_ENTRIES && !CACHE.containsKey(key)) {
            CACHE.clear();
        }
        CACHE.put(key, new Entry(digest, provider));
    }

    /** Drops every cached parse. */
    public static void clear() {
        CACHE.clear();
    }

    /** SHA-256 digest of raw resource bytes, used to decide whether a cached provider still describes the file. */
    public static byte[] digest(byte[] contents) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(contents);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private record Key(Identifier hexFile, List<?> sizeOverrides) {
    }

    private record Entry(byte[] digest, UnihexProvider provider) {
    }
}
