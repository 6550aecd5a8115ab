/*
 * Caches Font.PreparedText results for each Font once polydium$enablePreparedTextCache has been
 * called; until then both prepareText overloads run unchanged. Each cached call first calls begin
 * with the current FontGeneration value. It then streams the text's characters through a capture
 * sink into the cache and looks up a result by those characters plus position, colour, background
 * and flag bits. On a miss, miss() yields a key, the original method runs, and its result is
 * stored under that key. Only render-thread calls are cached, never while CosmeticaCompat reports
 * an icon pending, and the string overload also skips languages that default to right-to-left.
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
import org.melmevik.polydium.compat.CosmeticaCompat;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(Font.class)
public abstract class MixinPreparedTextCache implements PreparedTextCache.Access {
    /**
     * These bits are ORed into the flags passed to the cache; a shadowed string lookup uses 1 | 4
     * = 5, so string and sequence entries with the same characters never share a slot.
     */
    @Unique private static final int POLYDIUM_SHADOW = 1;
    @Unique private static final int POLYDIUM_INCLUDE_EMPTY = 2;
    @Unique private static final int POLYDIUM_STRING = 4;
    @Unique private static final int POLYDIUM_OUTLINE = 8;

    /**
     * Stays null until caching is enabled, and a null cache makes both wrappers fall straight
     * through to the original.
     */
    @Unique private PreparedTextCache<Font.PreparedText> polydium$preparedTextCache;
    /**
     * Records each character into the cache when its style is cacheable. A false return ends the
     * iteration early, so the capture fails and the call runs uncached.
     */
    @Unique private FormattedCharSink polydium$preparedTextCapture;

    @Override
    public void polydium$enablePreparedTextCache() {
        // The cache and the capture sink are created together, so the sink always writes into this
        // font's cache.
        PreparedTextCache<Font.PreparedText> cache = new PreparedTextCache<>(PreparedTextCache.LIMIT);
        this.polydium$preparedTextCache = cache;
        this.polydium$preparedTextCapture = (position, style, codePoint)
                -> PreparedTextCache.cacheable(style) && cache.add(position, style, codePoint);
    }

    @WrapMethod(method = "prepareText(Lnet/minecraft/util/FormattedCharSequence;FFIZZI)Lnet/minecraft/client/gui/Font$PreparedText;")
    private Font.PreparedText polydium$cachedSequence(FormattedCharSequence text, float x, float y, int color,
                                                      boolean shadow, boolean includeEmpty,
                                                      int background, Operation<Font.PreparedText> original) {
        PreparedTextCache<Font.PreparedText> cache = this.polydium$preparedTextCache;
        PreparedTextCache.Key key = null;
        if (cache != null && RenderSystem.isOnRenderThread() && !CosmeticaCompat.iconPending()) {
            cache.begin(FontGeneration.get());
            // For example, shadow on and includeEmpty off give flags 1.
            int flags = (shadow ? POLYDIUM_SHADOW : 0) | (includeEmpty ? POLYDIUM_INCLUDE_EMPTY : 0);
            // The sequence object itself is tried before any characters are walked; a non-null
            // result returns without capturing.
            Font.PreparedText seen = cache.seen(text, x, y, color, background, flags);
            if (seen != null) return seen;
            // A false result means some character was rejected, so no key is made and the original
            // runs uncached on the untouched sequence.
            if (text.accept(this.polydium$preparedTextCapture)) {
                Font.PreparedText cached = cache.get(x, y, color, background, flags);
                // Hits are passed through remember, and its result is what gets returned.
                if (cached != null) return cache.remember(cached);
                key = cache.miss();
                // The sequence has already been consumed, so the original runs on a replay of the
                // captured entries, and the prepared text is built from exactly the characters
                // stored in the key.
                text = polydium$replay(key);
            }
        }
        Font.PreparedText prepared = original.call(text, x, y, color, shadow, includeEmpty, background);
        // The key is non-null only after a completed capture that missed.
        if (key != null) cache.put(key, cache.remember(prepared));
        return prepared;
    }

    @WrapMethod(method = "prepareText(Ljava/lang/String;FFIZI)Lnet/minecraft/client/gui/Font$PreparedText;")
    private Font.PreparedText polydium$cachedString(String text, float x, float y, int color,
                                                    boolean shadow, int background,
                                                    Operation<Font.PreparedText> original) {
        PreparedTextCache<Font.PreparedText> cache = this.polydium$preparedTextCache;
        PreparedTextCache.Key key = null;
        // A null string is never cached.
        if (cache != null && text != null && RenderSystem.isOnRenderThread()
                && !Language.getInstance().isDefaultRightToLeft() && !CosmeticaCompat.iconPending()) {
            cache.begin(FontGeneration.get());
            // iterateFormatted starts from Style.EMPTY and turns formatting codes in the string
            // into styled characters for the capture.
            if (StringDecomposer.iterateFormatted(text, Style.EMPTY, this.polydium$preparedTextCapture)) {
                // This overload has no includeEmpty bit and skips the seen and remember steps the
                // sequence overload uses.
                Font.PreparedText cached = cache.get(x, y, color, background,
                        (shadow ? POLYDIUM_SHADOW : 0) | POLYDIUM_STRING);
                if (cached != null) return cached;
                key = cache.miss();
            }
        }
        // Unlike the sequence path, the original string is passed on, since iterating a String
        // does not consume it.
        Font.PreparedText prepared = original.call(text, x, y, color, shadow, background);
        if (key != null) cache.put(key, prepared);
        return prepared;
    }

    @Unique
    private static FormattedCharSequence polydium$replay(PreparedTextCache.Key key) {
        return sink -> {
            int length = key.length();
            for (int i = 0; i < length; i++) {
                if (!sink.accept(key.position(i), (Style) key.style(i), key.codePoint(i))) return false;
            }
            return true;
        };
    }
}
