package org.melmevik.polydium.client.perf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.melmevik.polydium.api.PolydiumText;
import org.melmevik.polydium.compat.FontrastCompat;

/** The text caches and the text helpers they rest on. */
public class TextHelpersTest {
    @Test
    void widthCacheDropsItsEntriesWhenTheFontGenerationMoves() {
        // Capacity of two. The last puts show that a full cache is emptied rather than having a
        // single entry evicted.
        TextWidthCache cache = new TextWidthCache(2);
        int generation = PolydiumText.generation();
        // get takes the caller's current generation, and a value stored under any other generation
        // reads as null.
        assertNull(cache.get("abc", generation));
        cache.put("abc", generation, 18);
        assertEquals(18, cache.get("abc", generation));
        FontGeneration.bump();
        // bump moves the global generation up by exactly one, and PolydiumText.generation reports
        // the new value.
        assertEquals(generation + 1, PolydiumText.generation());
        assertNull(cache.get("abc", generation + 1));
        // A put tagged with the old generation is never served under the new one.
        cache.put("stale", generation, 1);
        assertNull(cache.get("stale", generation + 1), "a width measured under the old fonts is not kept");
        // The 400-character text is over the length the cache accepts, so this put stores nothing.
        cache.put("long".repeat(100), generation + 1, 5);
        assertNull(cache.get("long".repeat(100), generation + 1), "long texts are not cached");
        cache.put("a", generation + 1, 1);
        cache.put("b", generation + 1, 2);
        cache.put("c", generation + 1, 3);
        assertNull(cache.get("a", generation + 1), "a full cache starts over");
        assertEquals(3, cache.get("c", generation + 1));
    }

    @Test
    void cutoutTypesAreForgottenWithTheFonts() {
        Object texture = new Object(), type = new Object();
        CutoutTypeCache.put(texture, type);
        // Entries are keyed by the texture object, and the same type instance comes back.
        assertSame(type, CutoutTypeCache.get(texture));
        FontGeneration.bump();
        assertNull(CutoutTypeCache.get(texture));
    }

    @Test
    void fontrastConfigChangeForcesObfuscationAndBumpsTheGeneration() {
        int before = FontGeneration.get();
        FontrastCompat.configChanged(new ObfuscatedConfig());
        assertTrue(FontrastCompat.forcesObfuscation());
        assertEquals(before + 1, FontGeneration.get());
        // An object with no such method turns the forcing off again.
        FontrastCompat.configChanged(new Object());
        assertFalse(FontrastCompat.forcesObfuscation(), "a config it cannot read forces nothing");
    }

    /** Fontrast's config as the compat reads it. */
    public static final class ObfuscatedConfig {
        public boolean isObfuscated(boolean fallback) {
            return true;
        }
    }

    @Test
    void effectRunContinuesOnlyWhereTheLastQuadEnded() {
        TextEffectRun run = new TextEffectRun();
        // continues(10, ...) matches because 10 equals start's third argument, where the last quad
        // ended. 11 leaves a gap. The later arguments must equal start's, such as height 2 and
        // colour 0xFFFFFFFF.
        run.start(0, 1, 10, 2, 0.5f, 0xFFFFFFFF, 0, 1);
        assertFalse(run.continues(10, 1, 2, 0.5f, 0xFFFFFFFF, 0, 1), "no quad index yet");
        // A run with no quad index never continues. Setting index to 3 allows it.
        run.index = 3;
        assertTrue(run.continues(10, 1, 2, 0.5f, 0xFFFFFFFF, 0, 1));
        assertFalse(run.continues(11, 1, 2, 0.5f, 0xFFFFFFFF, 0, 1), "a gap");
        assertFalse(run.continues(10, 1, 2, 0.5f, 0xFF00FF00, 0, 1), "another colour");
        assertFalse(run.continues(10, 1, 3, 0.5f, 0xFFFFFFFF, 0, 1), "another height");
    }

    @Test
    void translationTemplatesSplitIntoLiteralsAndArguments() {
        // Plain %s arguments are numbered 0, 1, ... in order, and %% becomes the PERCENT marker
        // instead of a literal string.
        assertArrayEquals(new Object[]{"Hello ", 0, ", ", 1, " ", TranslationTemplate.PERCENT}, TranslationTemplate.parse("Hello %s, %s %%"));
        // Positional %n$s maps to n minus 1, so %2$s gives 1 and %1$s gives 0.
        assertArrayEquals(new Object[]{1, " then ", 0}, TranslationTemplate.parse("%2$s then %1$s"));
        // Any conversion other than %s or %% makes parse return null.
        assertNull(TranslationTemplate.parse("%d items"), "only %s and %% are templates");
        Object percent = new Object();
        // parts passes each literal through the function and puts the given object where %% was.
        Object[] parts = TranslationTemplate.parts("Got %s%%", percent, text -> "[" + text + "]");
        assertArrayEquals(new Object[]{"[Got ]", 0, percent}, parts);
        // Results are kept per template string, so a second call with another function returns the
        // same array.
        assertSame(parts, TranslationTemplate.parts("Got %s%%", percent, text -> "other"), "parsed once");
        assertNull(TranslationTemplate.parts("%x", percent, text -> text));
    }

    @Test
    void singleLeftToRightRunsSkipBidiReordering() {
        // Latin letters, accented letters, digits, punctuation and Han characters all stay within
        // a single left-to-right run.
        assertTrue(LtrText.isSingleLtrRun("Hello, world 123 é ü 漢字"));
        assertFalse(LtrText.isSingleLtrRun("abc שלום"));
        assertFalse(LtrText.isSingleLtrRun("مرحبا"));
        assertFalse(LtrText.isSingleLtrRun("x\u202Ey"), "an override control");
        // U+0661 and U+0662 are Arabic-Indic digits, and they fail the check even though they are
        // digits.
        assertFalse(LtrText.isSingleLtrRun("\u0661\u0662"), "Arabic numbers");
        // A surrogate pair followed by ASCII still passes, so surrogates are not counted as
        // right-to-left.
        assertTrue(LtrText.isSingleLtrRun("\uD83D\uDE00 ok"));
    }
}
