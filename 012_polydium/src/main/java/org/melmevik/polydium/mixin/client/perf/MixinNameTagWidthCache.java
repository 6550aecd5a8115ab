/*
 * Wraps each Font.width call made while name tags are added to storage, so widths of mutable
 * components measured on the render thread come from NameTagReuse. On a miss the width is measured
 * once and stored there. Every other text type, and any call off the render thread, is measured
 * directly as before.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.feature.NameTagFeatureRenderer;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;

import org.melmevik.polydium.client.perf.NameTagReuse;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = NameTagFeatureRenderer.Storage.class, priority = 900)
public abstract class MixinNameTagWidthCache {
    @WrapOperation(
            method = "add",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/client/gui/Font;width(Lnet/minecraft/network/chat/FormattedText;)I"))
    private int polydium$cachedNameWidth(Font font, FormattedText text, Operation<Integer> original) {
        // The cache is keyed by font and component and is only consulted for MutableComponent text
        // on the render thread.
        if (text instanceof MutableComponent component && RenderSystem.isOnRenderThread()) {
            int width = NameTagReuse.width(font, component);
            // Integer.MIN_VALUE is the miss marker from NameTagReuse.width, so the real width is
            // measured and stored for the next lookup.
            if (width == Integer.MIN_VALUE) {
                width = original.call(font, text);
                NameTagReuse.putWidth(font, component, width);
            }
            return width;
        }
        return original.call(font, text);
    }
}
