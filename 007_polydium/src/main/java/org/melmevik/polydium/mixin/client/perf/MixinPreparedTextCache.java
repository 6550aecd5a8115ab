/*
 * Caches Font.PreparedText results per font on the render thread. Each wrapper first streams the
 * text's characters through the capture sink, which records position, style and code point into
 * the cache and stops on an uncacheable style. A full capture then looks up an entry by x, y,
 * colours and flags. On a miss, miss() yields a key holding the captured characters, vanilla
 * prepares the text, and the result is stored under that key. The two FormattedCharSequence paths
 * also try seen before capturing, prepare from a replay of the key, and pass hits and new results
 * through remember.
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

/**
 * Wraps Font's three vanilla prepare entry points. A miss replays into vanilla's own prepare
 * so layout and glyph emission stay vanilla's.
 */
@Mixin(Font.class)
public abstract class MixinPreparedTextCache implements PreparedTextCache.Access {

    /**
     * Bit flags merged into one int key part; because the bits are distinct, a shadowed string
     * (1|4 = 5) never matches a shadowed sequence with includeEmpty (1|2 = 3).
     */
    @Unique
    private static final int POLYDIUM_SHADOW = 1;
    @Unique
    private static final int POLYDIUM_INCLUDE_EMPTY = 2;
    @Unique
    private static final int POLYDIUM_STRING = 4;
    @Unique
    private static final int POLYDIUM_OUTLINE = 8;

    /**
     * Null until polydium$enablePreparedTextCache runs; until then every wrapper goes straight to
     * vanilla.
     */
    @Unique
    private PreparedTextCache<Font.PreparedText> polydium$preparedTextCache;
    @Unique
    private FormattedCharSink polydium$preparedTextCapture;

    @Override
    public void polydium$enablePreparedTextCache() {
        PreparedTextCache<Font.PreparedText> cache = new PreparedTextCache<>(PreparedTextCache.LIMIT);
        polydium$preparedTextCache = cache;
        // Returning false stops the character walk, so an uncacheable style or a rejected add
        // makes accept or iterateFormatted report failure.
        polydium$preparedTextCapture = (position, style, codePoint) -> PreparedTextCache.cacheable(style)
                && cache.add(position, style, codePoint);
    }

    @WrapMethod(method = "prepareText(Lnet/minecraft/util/FormattedCharSequence;FFIZZI)Lnet/minecraft/client/gui/Font$PreparedText;")
    private Font.PreparedText polydium$cachedSequence(
            FormattedCharSequence text, float x, float y, int color, boolean drawShadow, boolean includeEmpty, int backgroundColor,
            Operation<Font.PreparedText> original
    ) {
        PreparedTextCache<Font.PreparedText> cache = polydium$preparedTextCache;
        PreparedTextCache.Key key = null;
        if (cache != null && RenderSystem.isOnRenderThread()) {
            cache.begin(FontGeneration.get());
            int flags = (drawShadow ? POLYDIUM_SHADOW : 0) | (includeEmpty ? POLYDIUM_INCLUDE_EMPTY : 0);
            Font.PreparedText seen = cache.seen(text, x, y, color, backgroundColor, flags);
            if (seen != null) {
                return seen;
            }
            // If capture stops early, key stays null and vanilla prepares the original text with
            // nothing stored.
            if (text.accept(polydium$preparedTextCapture)) {
                Font.PreparedText cached = cache.get(x, y, color, backgroundColor, flags);
                if (cached != null) {
                    return cache.remember(cached);
                }
                key = cache.miss();
                // Vanilla then reads the captured characters from the key instead of walking the
                // original sequence a second time.
                text = polydium$replay(key);
            }
        }
        Font.PreparedText prepared = original.call(text, x, y, color, drawShadow, includeEmpty, backgroundColor);
        if (key != null) {
            // Only a miss reaches put, and the value stored is the one remember returned.
            cache.put(key, cache.remember(prepared));
        }
        return prepared;
    }

    @WrapMethod(method = "prepareText(Ljava/lang/String;FFIZI)Lnet/minecraft/client/gui/Font$PreparedText;")
    private Font.PreparedText polydium$cachedString(
            String text, float x, float y, int color, boolean drawShadow, int backgroundColor,
            Operation<Font.PreparedText> original
    ) {
        PreparedTextCache<Font.PreparedText> cache = polydium$preparedTextCache;
        PreparedTextCache.Key key = null;
        // Bidi reordering depends on the whole string, so strings pass through in a right-to-left language
        if (cache != null && text != null && RenderSystem.isOnRenderThread() && !Language.getInstance().isDefaultRightToLeft()) {
            cache.begin(FontGeneration.get());
            // The string's formatting codes are expanded starting from an empty style, and each
            // resulting character goes through the capture sink.
            if (StringDecomposer.iterateFormatted(text, Style.EMPTY, polydium$preparedTextCapture)) {
                // With drawShadow true the flags are 1|4 = 5; the STRING bit keeps string entries
                // apart from sequence entries with the same characters.
                Font.PreparedText cached = cache.get(x, y, color, backgroundColor, (drawShadow ? POLYDIUM_SHADOW : 0) | POLYDIUM_STRING);
                if (cached != null) {
                    return cached;
                }
                key = cache.miss();
            }
        }
        // Unlike the sequence paths, vanilla receives the original string, no seen check precedes
        // the capture, and the result is stored without remember.
        Font.PreparedText prepared = original.call(text, x, y, color, drawShadow, backgroundColor);
        if (key != null) {
            cache.put(key, prepared);
        }
        return prepared;
    }

    @WrapMethod(method = "prepare8xTextOutline")
    private Font.PreparedText polydium$cachedOutline(FormattedCharSequence text, float x, float y, int color, Operation<Font.PreparedText> original) {
        PreparedTextCache<Font.PreparedText> cache = polydium$preparedTextCache;
        PreparedTextCache.Key key = null;
        if (cache != null && RenderSystem.isOnRenderThread()) {
            cache.begin(FontGeneration.get());
            // Outline text has no background colour or shadow, so 0 and the OUTLINE bit alone fill
            // those parts of the key.
            Font.PreparedText seen = cache.seen(text, x, y, color, 0, POLYDIUM_OUTLINE);
            if (seen != null) {
                return seen;
            }
            if (text.accept(polydium$preparedTextCapture)) {
                Font.PreparedText cached = cache.get(x, y, color, 0, POLYDIUM_OUTLINE);
                if (cached != null) {
                    return cache.remember(cached);
                }
                key = cache.miss();
                text = polydium$replay(key);
            }
        }
        Font.PreparedText prepared = original.call(text, x, y, color);
        if (key != null) {
            cache.put(key, cache.remember(prepared));
        }
        return prepared;
    }

    @Unique
    private static FormattedCharSequence polydium$replay(PreparedTextCache.Key key) {
        // Feeds the key's entries to the sink in order and returns false as soon as the sink
        // rejects one.
        return sink -> {
            for (int i = 0, length = key.length(); i < length; i++) {
                if (!sink.accept(key.position(i), (Style) key.style(i), key.codePoint(i))) {
                    return false;
                }
            }
            return true;
        };
    }
}
