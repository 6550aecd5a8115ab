/*
 * Rewrites the framebuffer argument of a static C_16155876 method while HudCache is capturing, so
 * HUD drawing lands in the capture framebuffer.
 */
package org.melmevik.polydium.mixin.hud;

import net.minecraft.client.Minecraft;
import net.minecraft.unmapped.C_16155876;

import org.melmevik.polydium.client.HudCache;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(C_16155876.class)
public abstract class GLXMixin {

    /**
     * While the HUD cache captures, redirect any binding of the default or main
     * framebuffer to the capture framebuffer instead. Binds to target 36008 and
     * binds outside the capture keep their framebuffer.
     */
    @ModifyVariable(method = "m_06725793", at = @At("HEAD"), argsOnly = true, ordinal = 1)
    private static int polydium$keepHudTarget(int framebuffer, int target) {
        // ordinal = 1 picks the second int argument to rewrite. The returned value is what
        // m_06725793 then uses.
        if (!HudCache.capturing || target == 36008) return framebuffer;
        // Example: during capture, framebuffer 0 becomes captureFramebuffer(), while any other id
        // that is not the f_51909452 value is returned untouched.
        if (framebuffer == 0 || framebuffer == Minecraft.m_20213497().m_17688331().f_51909452) {
            return HudCache.captureFramebuffer();
        }
        return framebuffer;
    }
}
