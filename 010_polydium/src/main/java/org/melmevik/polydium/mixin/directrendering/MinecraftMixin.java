/*
 * Runs at the end of m_81815981 and sets Argentum's direct rendering flag to a value derived from
 * the GL renderer string. Either config is saved only when one of its values actually changed. The
 * cases run in order: skip if the user set the flag or Argentum has no config; mark the flag as
 * user-set if it drifted from the last automatic value; otherwise apply the derived value.
 */
package org.melmevik.polydium.mixin.directrendering;

import dev.rdh.argentum.impl.Argentum;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;
import org.melmevik.polydium.PolydiumConfig;
import org.melmevik.polydium.client.DirectRenderingDefault;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Picks Argentum's direct rendering flag from the GL renderer string, unless the user has set it.
 *
 * <p>The value applied automatically is kept in {@link PolydiumConfig#directRenderingAutoValue}.
 * If Argentum's flag no longer matches it, the flag was changed by hand, and
 * {@link PolydiumConfig#directRenderingUserSet} stops any further automatic changes.
 */
@Mixin(Minecraft.class)
public abstract class MinecraftMixin {
    @Inject(method = "m_81815981", at = @At("TAIL"))
    private void polydium$defaultDirectRendering(CallbackInfo ci) {
        PolydiumConfig config = PolydiumConfig.INSTANCE;
        // With no Argentum config there is nothing to compare or write, so nothing is changed or
        // saved on this run.
        if (config.directRenderingUserSet || Argentum.CONFIG == null) return;

        Boolean last = config.directRenderingAutoValue;
        if (last != null && Argentum.CONFIG.directRendering != last) {
            // The flag changed since the last automatic value was applied: never override it again.
            config.directRenderingUserSet = true;
            config.save();
            return;
        }

        boolean enable = DirectRenderingDefault.shouldEnable(GL11.glGetString(GL11.GL_RENDERER));
        // Saving only on a real change avoids rewriting Argentum's storage on every run.
        if (Argentum.CONFIG.directRendering != enable) {
            Argentum.CONFIG.directRendering = enable;
            Argentum.CONFIG_STORAGE.save();
        }
        // Recording enable lets the next run spot a manual change: auto value true recorded, flag
        // later set to false, next run sees false != true and marks it user-set.
        if (last == null || last != enable) {
            config.directRenderingAutoValue = enable;
            config.save();
        }
    }
}
