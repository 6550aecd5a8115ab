/*
 * Memoises class_327's prepared text for both the class_5481 and String overloads. Each call first
 * streams the text's glyphs (position, style, code point) into the PreparedTextCache through
 * polydium$preparedTextCapture. Any uncacheable style or refused add aborts the capture, and the
 * original then runs uncached. After a full capture, get looks up by those glyphs plus
 * coordinates, colours and flags. On a miss, miss() yields a key that is stored together with the
 * result once the original has run. begin receives the current FontGeneration on every cached
 * call.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_2477;
import net.minecraft.class_2583;
import net.minecraft.class_327;
import net.minecraft.class_5223;
import net.minecraft.class_5224;
import net.minecraft.class_5481;

import org.melmevik.polydium.client.perf.FontGeneration;
import org.melmevik.polydium.client.perf.PreparedTextCache;
import org.melmevik.polydium.compat.CosmeticaCompat;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Prepared-text cache for both text overloads, off until
 * {@link PreparedTextCache.Access#polydium$enablePreparedTextCache()} turns it on.
 *
 * <p>Text is first fed glyph by glyph into the cache's capture; only when every glyph is accepted
 * is the prepared result looked up or stored. The cache is reset whenever {@link FontGeneration}
 * changes.
 */
@Mixin(class_327.class)
public abstract class MixinPreparedTextCache implements PreparedTextCache.Access {
    /**
     * Distinct bits, so flag combinations never collide: a shadowed String gives 1|4 = 5, a
     * shadowed sequence 1, an unshadowed sequence 0.
     */
    @Unique private static final int POLYDIUM_SHADOW = 1;
    @Unique private static final int POLYDIUM_INCLUDE_EMPTY = 1 << 1;
    @Unique private static final int POLYDIUM_STRING = 1 << 2;
    @Unique private static final int POLYDIUM_OUTLINE = 1 << 3;

    /**
     * Null until polydium$enablePreparedTextCache runs, and both wrappers pass straight through
     * while it is null.
     */
    @Unique private PreparedTextCache<class_327.class_11465> polydium$preparedTextCache;
    @Unique private class_5224 polydium$preparedTextCapture;

    @Override
    public void polydium$enablePreparedTextCache() {
        PreparedTextCache<class_327.class_11465> cache = new PreparedTextCache<>(PreparedTextCache.LIMIT);
        this.polydium$preparedTextCache = cache;
        // The lambda captures the local cache, not the field. The && skips add for uncacheable
        // styles, and returning false makes accept stop early.
        this.polydium$preparedTextCapture = (x, style, codePoint) ->
                PreparedTextCache.cacheable(style) && cache.add(x, style, codePoint);
    }

    @WrapMethod(method = "method_71795(Lnet/minecraft/class_5481;FFIZI)Lnet/minecraft/class_327$class_11465;")
    private class_327.class_11465 polydium$cachedSequence(class_5481 text, float x, float y, int color, boolean dropShadow, int bgColor, Operation<class_327.class_11465> original) {
        // Fixed at false, so POLYDIUM_INCLUDE_EMPTY never appears in the sequence flags.
        boolean includeEmpty = false;
        PreparedTextCache<class_327.class_11465> cache = this.polydium$preparedTextCache;
        PreparedTextCache.Key key = null;
        // Caching runs only on the render thread and while CosmeticaCompat reports no pending
        // icon; otherwise key stays null and the original runs.
        if (cache != null && RenderSystem.isOnRenderThread() && !CosmeticaCompat.iconPending()) {
            cache.begin(FontGeneration.get());
            int flags = (dropShadow ? POLYDIUM_SHADOW : 0) | (includeEmpty ? POLYDIUM_INCLUDE_EMPTY : 0);
            // seen is consulted with the sequence object itself before any glyph is captured, and
            // a non-null answer returns without running accept.
            class_327.class_11465 seen = cache.seen(text, x, y, color, bgColor, flags);
            if (seen != null) {
                return seen;
            }
            // False as soon as the capture rejects a glyph, leaving key null so nothing is stored.
            if (text.accept(this.polydium$preparedTextCapture)) {
                class_327.class_11465 cached = cache.get(x, y, color, bgColor, flags);
                if (cached != null) {
                    // Sequence hits pass through remember, as do freshly prepared results below;
                    // the String overload never calls remember.
                    return cache.remember(cached);
                }
                key = cache.miss();
                // The original is given a replay of the key's glyphs, so what it prepares matches
                // exactly what the key describes.
                text = polydium$replay(key);
            }
        }
        // Runs on every path that did not return early: disabled, rejected, off-thread, or a miss.
        class_327.class_11465 prepared = original.call(text, x, y, color, dropShadow, bgColor);
        if (key != null) {
            // Only a miss stores, and the value stored is whatever remember returns for the
            // prepared result.
            cache.put(key, cache.remember(prepared));
        }
        return prepared;
    }

    @WrapMethod(method = "method_71796(Ljava/lang/String;FFIZI)Lnet/minecraft/class_327$class_11465;")
    private class_327.class_11465 polydium$cachedString(String text, float x, float y, int color, boolean dropShadow, int bgColor, Operation<class_327.class_11465> original) {
        PreparedTextCache<class_327.class_11465> cache = this.polydium$preparedTextCache;
        PreparedTextCache.Key key = null; // non-null only on a cache miss that gets stored
        // Unlike the sequence path, this also requires non-null text and skips when
        // class_2477.method_10517().method_29428() is true.
        if (cache != null && text != null && RenderSystem.isOnRenderThread() && !class_2477.method_10517().method_29428() && !CosmeticaCompat.iconPending()) {
            cache.begin(FontGeneration.get());
            // method_27479 walks the string starting from class_2583.field_24360, feeding each
            // glyph to the capture.
            if (class_5223.method_27479(text, class_2583.field_24360, this.polydium$preparedTextCapture)) {
                // POLYDIUM_STRING keeps String results apart from sequence results with the same
                // glyphs and arguments, for example 5 versus 1 when shadowed.
                class_327.class_11465 cached = cache.get(x, y, color, bgColor, (dropShadow ? POLYDIUM_SHADOW : 0) | POLYDIUM_STRING);
                if (cached != null) {
                    return cached;
                }
                key = cache.miss();
            }
        }
        class_327.class_11465 prepared = original.call(text, x, y, color, dropShadow, bgColor);
        if (key != null) {
            cache.put(key, prepared);
        }
        return prepared;
    }

    /**
     * Replays a captured key's glyphs into the sink in capture order, stopping as soon as the sink
     * stops.
     */
    @Unique
    private static class_5481 polydium$replay(PreparedTextCache.Key key) {
        // The key is read each time the sequence is accepted, and styles are cast back to
        // class_2583 because the key stores them untyped.
        return sink -> {
            int length = key.length();
            for (int i = 0; i < length; i++) {
                if (!sink.accept(key.position(i), (class_2583) key.style(i), key.codePoint(i))) {
                    return false;
                }
            }
            return true;
        };
    }
}
