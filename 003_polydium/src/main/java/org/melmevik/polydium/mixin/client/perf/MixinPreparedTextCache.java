/*
 * Caches Font.PreparedText results for the sequence, string and 8x outline prepare paths. When the
 * cache is enabled and the call is on the render thread, each wrapper first passes the current
 * font generation to begin. It then walks the text through the capture sink and looks up the
 * result by the captured characters plus position, colours and flags. On a miss, the original runs
 * and its result is stored under the key from miss(). Until polydium$enablePreparedTextCache is
 * called, every wrapper passes straight through.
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
     * Bit flags are folded into the cache key so the same characters prepared through different
     * paths or options never share an entry; for example, a shadowed string uses 1 | 4 = 5.
     */
    @Unique private static final int POLYDIUM_SHADOW = 1;

    @Unique private static final int POLYDIUM_INCLUDE_EMPTY = 2;

    @Unique private static final int POLYDIUM_STRING = 4;

    @Unique private static final int POLYDIUM_OUTLINE = 8;

    @Unique private PreparedTextCache<Font.PreparedText> polydium$preparedTextCache;

    @Unique private FormattedCharSink polydium$preparedTextCapture;

    @Override
    public void polydium$enablePreparedTextCache() {
        PreparedTextCache<Font.PreparedText> cache = new PreparedTextCache<>(PreparedTextCache.LIMIT);
        polydium$preparedTextCache = cache;
        // Returning false from the sink stops the walk. So an uncacheable style, or a character
        // the cache refuses, makes accept or iterateFormatted report false, and the call falls
        // back to the uncached path.
        polydium$preparedTextCapture = (i, style, data) -> PreparedTextCache.cacheable(style) && cache.add(i, style, data);
    }

    @WrapMethod(method = "prepareText(Lnet/minecraft/util/FormattedCharSequence;FFIZZI)Lnet/minecraft/client/gui/Font$PreparedText;")
    private Font.PreparedText polydium$cachedSequence(FormattedCharSequence text, float x, float y, int color, boolean shadow, boolean includeEmpty, int backgroundColor, Operation<Font.PreparedText> original) {
        PreparedTextCache<Font.PreparedText> cache = polydium$preparedTextCache;
        PreparedTextCache.Key miss = null;
        // Calls off the render thread, or made while CosmeticaCompat reports an icon pending,
        // bypass the cache entirely.
        if (cache != null && RenderSystem.isOnRenderThread() && !CosmeticaCompat.iconPending()) {
            cache.begin(FontGeneration.get());
            int flags = (shadow ? POLYDIUM_SHADOW : 0) | (includeEmpty ? POLYDIUM_INCLUDE_EMPTY : 0);
            // seen is tried before the text is walked, keyed on the sequence itself, so a hit
            // skips character capture.
            Font.PreparedText seen = cache.seen(text, x, y, color, backgroundColor, flags);
            if (seen != null) return seen;
            if (text.accept(polydium$preparedTextCapture)) {
                Font.PreparedText cached = cache.get(x, y, color, backgroundColor, flags);
                // A hit goes through remember before it is returned, just as a freshly prepared
                // result does below.
                if (cached != null) return cache.remember(cached);
                miss = cache.miss();
                // The original then renders from the captured characters instead of walking the
                // sequence again, so what it prepares matches the key it is stored under.
                text = polydium$replay(miss);
            }
        }
        Font.PreparedText prepared = original.call(text, x, y, color, shadow, includeEmpty, backgroundColor);
        if (miss != null) cache.put(miss, cache.remember(prepared));
        return prepared;
    }

    @WrapMethod(method = "prepareText(Ljava/lang/String;FFIZI)Lnet/minecraft/client/gui/Font$PreparedText;")
    private Font.PreparedText polydium$cachedString(String text, float x, float y, int color, boolean shadow, int backgroundColor, Operation<Font.PreparedText> original) {
        PreparedTextCache<Font.PreparedText> cache = polydium$preparedTextCache;
        PreparedTextCache.Key miss = null;
        // The string path also needs a non-null string and a left-to-right default language. It
        // has no seen or remember step, and the original still receives the raw string.
        if (cache != null && text != null && RenderSystem.isOnRenderThread() && !Language.getInstance().isDefaultRightToLeft() && !CosmeticaCompat.iconPending()) {
            cache.begin(FontGeneration.get());
            if (StringDecomposer.iterateFormatted(text, Style.EMPTY, polydium$preparedTextCapture)) {
                Font.PreparedText cached = cache.get(x, y, color, backgroundColor, (shadow ? POLYDIUM_SHADOW : 0) | POLYDIUM_STRING);
                if (cached != null) return cached;
                miss = cache.miss();
            }
        }
        Font.PreparedText prepared = original.call(text, x, y, color, shadow, backgroundColor);
        if (miss != null) cache.put(miss, prepared);
        return prepared;
    }

    @WrapMethod(method = "prepare8xTextOutline")
    private Font.PreparedText polydium$cachedOutline(FormattedCharSequence text, float x, float y, int outlineColor, Operation<Font.PreparedText> original) {
        PreparedTextCache<Font.PreparedText> cache = polydium$preparedTextCache;
        PreparedTextCache.Key miss = null;
        if (cache != null && RenderSystem.isOnRenderThread() && !CosmeticaCompat.iconPending()) {
            cache.begin(FontGeneration.get());
            // Outlines have no background colour, so 0 fills that key slot alongside the outline
            // flag.
            Font.PreparedText seen = cache.seen(text, x, y, outlineColor, 0, POLYDIUM_OUTLINE);
            if (seen != null) return seen;
            if (text.accept(polydium$preparedTextCapture)) {
                Font.PreparedText cached = cache.get(x, y, outlineColor, 0, POLYDIUM_OUTLINE);
                if (cached != null) return cache.remember(cached);
                miss = cache.miss();
                text = polydium$replay(miss);
            }
        }
        Font.PreparedText prepared = original.call(text, x, y, outlineColor);
        if (miss != null) cache.put(miss, cache.remember(prepared));
        return prepared;
    }

    @Unique
    private static FormattedCharSequence polydium$replay(PreparedTextCache.Key key) {
        // The replay feeds the stored entries back in order and returns false as soon as the sink
        // declines one, matching how accept reports an early stop.
        return sink -> {
            int len = key.length();
            for (int i = 0; i < len; i++) {
                if (!sink.accept(key.position(i), (Style) key.style(i), key.codePoint(i))) return false;
            }
            return true;
        };
    }
}
