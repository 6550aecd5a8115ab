/*
 * After FontManager creates a font through either factory method, this turns on that font's
 * prepared text cache when its runtime class is Font itself.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.font.FontManager;

import org.melmevik.polydium.client.perf.PreparedTextCache;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Enables the prepared text cache on fonts created by FontManager whose class is exactly Font.
 */
@Mixin(FontManager.class)
public abstract class MixinPreparedTextCacheManager {

    @ModifyReturnValue(method = {"createFont", "createFontFilterFishy"}, at = @At("RETURN"))
    private Font polydium$enablePreparedTextCache(Font font) {
        // Exact class equality, so any subclass of Font keeps its cache disabled.
        if (font.getClass() == Font.class) {
            ((PreparedTextCache.Access) font).polydium$enablePreparedTextCache();
        }
        return font;
    }
}
