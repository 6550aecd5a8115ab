/*
 * Wraps the Font.width call inside SubmitNodeCollection.submitNameTag so a label reuses a width
 * stored in NameTagReuse instead of being measured again. The stored width is looked up by both
 * the font and the component. Labels of any other FormattedText type, and calls made off the
 * render thread, always go straight to the real measurement.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollection;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;

import org.melmevik.polydium.client.perf.NameTagReuse;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Caches the measured width of name-tag labels so they are not re-measured on every submission.
 */
@Mixin(value = SubmitNodeCollection.class, priority = 900)
public abstract class MixinNameTagWidthCache {
    /**
     * Only {@link MutableComponent} labels measured on the render thread go through the cache;
     * {@code Integer.MIN_VALUE} marks a cache miss.
     */
    @WrapOperation(
            method = "submitNameTag",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/Font;width(Lnet/minecraft/network/chat/FormattedText;)I"))
    private int polydium$cachedNameWidth(Font font, FormattedText text, Operation<Integer> original) {
        // Both conditions must hold before NameTagReuse is touched, so the shared store is only
        // read or written from the render thread.
        if (text instanceof MutableComponent component && RenderSystem.isOnRenderThread()) {
            int cached = NameTagReuse.width(font, component);
            if (cached != Integer.MIN_VALUE) return cached;
            // On a miss the real width is measured once and stored under this font and component,
            // so the next submission of the same label with the same font returns early.
            var width = original.call(font, text);
            NameTagReuse.putWidth(font, component, width);
            return width;
        }
        return original.call(font, text);
    }
}
