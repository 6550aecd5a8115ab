/*
 * Caches string widths for fonts that opt in. Font gains a nullable cache field that
 * polydium$enableWidthCache creates, and the stringWidth call inside width(String) is wrapped to
 * consult it. Fonts that were never enabled, null text and calls made off the render thread all go
 * straight to the original measurement. Both the lookup and the store pass the current
 * FontGeneration value along with the text.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.StringSplitter;
import net.minecraft.client.gui.Font;
import net.minecraft.util.Mth;

import org.melmevik.polydium.client.perf.FontGeneration;
import org.melmevik.polydium.client.perf.TextWidthCache;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Adds {@link TextWidthCache} to fonts that enable it. Only
 * {@code width(String)} is cached, storing {@code ceil(stringWidth)}, on the
 * render thread only.
 */
@Mixin(Font.class)
public abstract class MixinTextWidthCache implements TextWidthCache.Access {

    @Unique
    private TextWidthCache polydium$widthCache;

    @Override
    public void polydium$enableWidthCache() {
        this.polydium$widthCache = new TextWidthCache(TextWidthCache.LIMIT);
    }

    @WrapOperation(method = "width(Ljava/lang/String;)I", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/StringSplitter;stringWidth(Ljava/lang/String;)F"))
    private float polydium$cachedWidth(StringSplitter splitter, String text, Operation<Float> original) {
        final TextWidthCache cache = this.polydium$widthCache;
        // The cache is only read or written on the render thread; any other thread measures the
        // text directly.
        if (cache == null || text == null || !RenderSystem.isOnRenderThread()) {
            return original.call(splitter, text);
        }
        final int generation = FontGeneration.get();
        final Integer cached = cache.get(text, generation);
        if (cached != null) {
            return cached;
        }
        // A miss returns the unrounded float but stores its ceiling, so a width of 10.2 comes back
        // as 10.2 on the first call and as 11.0 on later hits.
        final float width = original.call(splitter, text);
        cache.put(text, generation, Mth.ceil(width));
        return width;
    }
}
