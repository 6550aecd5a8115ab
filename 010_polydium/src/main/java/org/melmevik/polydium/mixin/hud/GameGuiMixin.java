/*
 * Exposes three private C_97866173 draw methods through HudCache.Gui and wraps their calls in
 * m_94668477. While capturing, each call is skipped and a HudCache flag records that it was
 * requested. Outside capture, the wrapped calls run unchanged.
 */
package org.melmevik.polydium.mixin.hud;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.unmapped.C_37925375;
import net.minecraft.unmapped.C_43718703;
import net.minecraft.unmapped.C_97866173;

import org.lwjgl.opengl.GL11;
import org.melmevik.polydium.client.HudCache;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

// Implements HudCache.Gui so the cache can draw the overlays itself.
@Mixin(C_97866173.class)
public abstract class GameGuiMixin implements HudCache.Gui {
    /**
     * The empty body is never used; Mixin binds calls to the target class's own private method of
     * the same signature.
     */
    @Shadow
    private void m_77930904(float vignetteBrightness, C_43718703 window) {}

    @Shadow
    private void m_15423002(C_43718703 window) {}

    @Shadow
    private void m_56920776(float tickProgress, C_43718703 window) {}

    /**
     * Passes straight through to the shadowed private method, which the interface could not
     * otherwise reach.
     */
    @Override
    public void polydium$renderVignette(float brightness, C_43718703 window) {
        m_77930904(brightness, window);
    }

    @Override
    public void polydium$renderPumpkinOverlay(C_43718703 window) {
        m_15423002(window);
    }

    @Override
    public void polydium$renderNauseaOverlay(float strength, C_43718703 window) {
        m_56920776(strength, window);
    }

    /**
     * The flag is only set here, never cleared; resetting it is left to HudCache.
     */
    @WrapOperation(method = "m_94668477", at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_97866173;m_77930904(FLnet/minecraft/unmapped/C_43718703;)V"))
    private void polydium$skipCachedVignette(C_97866173 instance, float vignetteBrightness, C_43718703 window, Operation<Void> original) {
        if (HudCache.capturing) {
            HudCache.vignette = true;
            // Set the blend func in place of the skipped vignette.
            C_37925375.m_55656894(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ZERO);
        } else original.call(instance, vignetteBrightness, window);
    }

    @WrapOperation(method = "m_94668477", at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_97866173;m_15423002(Lnet/minecraft/unmapped/C_43718703;)V"))
    private void polydium$skipCachedPumpkin(C_97866173 instance, C_43718703 window, Operation<Void> original) {
        // Unlike the vignette branch, no GL state is set in place of the skipped pumpkin draw.
        if (HudCache.capturing) HudCache.pumpkin = true;
        else original.call(instance, window);
    }

    @WrapOperation(method = "m_94668477", at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_97866173;m_56920776(FLnet/minecraft/unmapped/C_43718703;)V"))
    private void polydium$skipCachedPortal(C_97866173 instance, float tickProgress, C_43718703 window, Operation<Void> original) {
        // The portal branch likewise only records the flag.
        if (HudCache.capturing) HudCache.portal = true;
        else original.call(instance, tickProgress, window);
    }
}
