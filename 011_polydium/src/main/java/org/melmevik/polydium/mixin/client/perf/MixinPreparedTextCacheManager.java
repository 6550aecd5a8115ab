/*
 * Turns on the prepared-text cache for fonts returned by createFont and createFontFilterFishy.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.font.FontManager;

import org.melmevik.polydium.client.perf.PreparedTextCache;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(FontManager.class)
public abstract class MixinPreparedTextCacheManager {
    @ModifyReturnValue(method = {"createFont", "createFontFilterFishy"}, at = @At("RETURN"))
    private Font polydium$enablePreparedTextCache(Font font) {
        // Exact class check: subclasses of Font are left without the cache, and the cast relies on
        // Font itself implementing PreparedTextCache.Access.
        if (font.getClass() == Font.class) ((PreparedTextCache.Access) font).polydium$enablePreparedTextCache();
        return font;
    }
}
