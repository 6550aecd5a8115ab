/*
 * Caches prepared text on a Font, keyed by the characters and styles a text emits plus position,
 * colours and a kind bitmask, so repeated calls with the same content skip the original
 * preparation. Caching stays off until polydium$enablePreparedTextCache creates the cache and its
 * capture sink; until then, and off the render thread, all three wrappers call the original
 * untouched. On a cached path the wrapper passes the current font generation to begin, feeds the
 * text's characters to the cache through the capture sink and looks up an entry. On a miss it
 * takes a key, calls the original and stores the result under that key.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.Font;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.FormattedCharSink;
import net.minecraft.util.StringDecomposer;

import org.melmevik.polydium.client.perf.FontGeneration;
import org.melmevik.polydium.client.perf.PreparedTextCache;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(Font.class)
public abstract class MixinPreparedTextCache implements PreparedTextCache.Access {
    /**
     * Bits of the kind mask, so entries that differ only in shadow, empty handling, entry point or
     * outline never share a key; a shadowed string gives 1 | 4 = 5, while a shadowed sequence with
     * includeEmpty gives 1 | 2 = 3.
     */
    @Unique private static final int POLYDIUM_SHADOW = 1;
    @Unique private static final int POLYDIUM_INCLUDE_EMPTY = 1 << 1;
    @Unique private static final int POLYDIUM_STRING = 1 << 2;
    @Unique private static final int POLYDIUM_OUTLINE = 1 << 3;

    @Unique private PreparedTextCache<Font.PreparedText> polydium$preparedTextCache;
    @Unique private FormattedCharSink polydium$preparedTextCapture;

    @Override
    public void polydium$enablePreparedTextCache() {
        PreparedTextCache<Font.PreparedText> cache = new PreparedTextCache<>(PreparedTextCache.LIMIT);
        this.polydium$preparedTextCache = cache;
        // The sink returns false for a style that is not cacheable or when add refuses a
        // character, which stops the text walk and makes the wrapper fall back to the original
        // without caching. It binds the local cache, so it always feeds the cache created
        // alongside it.
        this.polydium$preparedTextCapture = (i, style, codePoint) -> PreparedTextCache.cacheable(style) && cache.add(i, style, codePoint);
    }

    @WrapMethod(method = "prepareText(Lnet/minecraft/util/FormattedCharSequence;FFIZZI)Lnet/minecraft/client/gui/Font$PreparedText;")
    private Font.PreparedText polydium$cachedSequence(
        FormattedCharSequence text,
        float x,
        float y,
        int color,
        boolean dropShadow,
        boolean includeEmpty,
        int backgroundColor,
        Operation<Font.PreparedText> callOriginal
    ) {
        PreparedTextCache<Font.PreparedText> cache = this.polydium$preparedTextCache;
        PreparedTextCache.Key key = null;
        // Only the render thread uses the cache; calls from other threads go straight to the
        // original.
        if (cache != null && RenderSystem.isOnRenderThread()) {
            cache.begin(FontGeneration.get());
            int kind = (dropShadow ? POLYDIUM_SHADOW : 0) | (includeEmpty ? POLYDIUM_INCLUDE_EMPTY : 0);
            // Looks up by the sequence argument itself before its characters are walked, so a hit
            // skips the walk entirely.
            Font.PreparedText cached = cache.seen(text, x, y, color, backgroundColor, kind);
            if (cached != null) return cached;
            // A false result leaves key null, so nothing is stored for this call.
            if (text.accept(this.polydium$preparedTextCapture)) {
                cached = cache.get(x, y, color, backgroundColor, kind);
                // The sequence paths route every entry they return through remember, while the
                // string path, which has no seen lookup, never does.
                if (cached != null) return cache.remember(cached);
                key = cache.miss();
                // The original then runs over a replay of the captured characters rather than the
                // already-walked sequence, so the prepared text matches exactly what the key
                // holds.
                text = polydium$replay(key);
            }
        }
        Font.PreparedText prepared = callOriginal.call(text, x, y, color, dropShadow, includeEmpty, backgroundColor);
        if (key != null) cache.put(key, cache.remember(prepared));
        return prepared;
    }

    @WrapMethod(method = "prepareText(Ljava/lang/String;FFIZI)Lnet/minecraft/client/gui/Font$PreparedText;")
    private Font.PreparedText polydium$cachedString(
        String text,
        float x,
        float y,
        int color,
        boolean dropShadow,
        int backgroundColor,
        Operation<Font.PreparedText> callOriginal
    ) {
        PreparedTextCache<Font.PreparedText> cache = this.polydium$preparedTextCache;
        PreparedTextCache.Key key = null;
        // Also skipped for a null string and when the current language defaults to right-to-left.
        if (cache != null && text != null && RenderSystem.isOnRenderThread() && !Language.getInstance().isDefaultRightToLeft()) {
            cache.begin(FontGeneration.get());
            if (StringDecomposer.iterateFormatted(text, Style.EMPTY, this.polydium$preparedTextCapture)) {
                // The string is walked with an empty base style, and POLYDIUM_STRING keeps these
                // entries apart from sequence entries with the same characters.
                Font.PreparedText cached = cache.get(x, y, color, backgroundColor, (dropShadow ? POLYDIUM_SHADOW : 0) | POLYDIUM_STRING);
                if (cached != null) return cached;
                key = cache.miss();
            }
        }
        Font.PreparedText prepared = callOriginal.call(text, x, y, color, dropShadow, backgroundColor);
        if (key != null) cache.put(key, prepared);
        return prepared;
    }

    @WrapMethod(method = "prepare8xTextOutline")
    private Font.PreparedText polydium$cachedOutline(FormattedCharSequence text, float x, float y, int outlineColor, Operation<Font.PreparedText> callOriginal) {
        PreparedTextCache<Font.PreparedText> cache = this.polydium$preparedTextCache;
        PreparedTextCache.Key key = null;
        if (cache != null && RenderSystem.isOnRenderThread()) {
            cache.begin(FontGeneration.get());
            // Background colour is fixed at 0 and only the outline bit is set, so outline entries
            // never match text entries.
            Font.PreparedText cached = cache.seen(text, x, y, outlineColor, 0, POLYDIUM_OUTLINE);
            if (cached != null) return cached;
            if (text.accept(this.polydium$preparedTextCapture)) {
                cached = cache.get(x, y, outlineColor, 0, POLYDIUM_OUTLINE);
                if (cached != null) return cache.remember(cached);
                key = cache.miss();
                text = polydium$replay(key);
            }
        }
        Font.PreparedText prepared = callOriginal.call(text, x, y, outlineColor);
        if (key != null) cache.put(key, cache.remember(prepared));
        return prepared;
    }

    @Unique
    private static FormattedCharSequence polydium$replay(PreparedTextCache.Key key) {
        // Replays the key's positions, styles and code points in order, stopping and returning
        // false as soon as the sink does, as a FormattedCharSequence is expected to.
        return sink -> {
            int size = key.length();
            for (int i = 0; i < size; i++) {
                if (!sink.accept(key.position(i), (Style) key.style(i), key.codePoint(i))) return false;
            }
            return true;
        };
    }
}
