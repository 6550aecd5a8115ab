/*
 * Adjusts C_37925375's blend, colour and alpha-test calls for HUD capture. Both blend methods
 * rewrite any func whose destination RGB factor is GL_ONE_MINUS_SRC_ALPHA so the alpha channel
 * uses GL_ONE, GL_ONE_MINUS_SRC_ALPHA. The two ModifyArg handlers always consult HudCache; the
 * other injections act only while capturing.
 */
package org.melmevik.polydium.mixin.hud;

import net.minecraft.unmapped.C_37925375;

import org.lwjgl.opengl.GL11;
import org.melmevik.polydium.client.HudCache;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(C_37925375.class)
public abstract class GlStateManagerMixin {
    // While capturing, turn alpha blend funcs into the alpha accumulator before the bind reaches GL.
    @Inject(method = "m_12614319", at = @At("HEAD"), cancellable = true)
    private static void polydium$accumulateAlpha(int srcRgb, int dstRgb, CallbackInfo ci) {
        if (HudCache.capturing && dstRgb == GL11.GL_ONE_MINUS_SRC_ALPHA) {
            // Example: (GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA) becomes the separate call below with
            // alpha factors GL_ONE, GL_ONE_MINUS_SRC_ALPHA. Cancelling then keeps the two-argument
            // body from binding its own funcs.
            C_37925375.m_55656894(srcRgb, dstRgb, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
            ci.cancel();
        }
    }

    // Same accumulator for glBlendFuncSeparate.
    @Inject(method = "m_55656894", at = @At("HEAD"), cancellable = true)
    private static void polydium$accumulateAlphaSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha, CallbackInfo ci) {
        // The alpha-factor test stops the call on the next line from being rewritten again. A call
        // that already carries GL_ONE, GL_ONE_MINUS_SRC_ALPHA falls through to the real method, so
        // there is no recursion.
        if (HudCache.capturing && dstRgb == GL11.GL_ONE_MINUS_SRC_ALPHA && (srcAlpha != GL11.GL_ONE || dstAlpha != GL11.GL_ONE_MINUS_SRC_ALPHA)) {
            C_37925375.m_55656894(srcRgb, dstRgb, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
            ci.cancel();
        }
    }

    // Let the HUD cache adjust the alpha passed to glColor4f.
    @ModifyArg(method = "m_64365553", at = @At(value = "INVOKE", target = "Lorg/lwjgl/opengl/GL11;glColor4f(FFFF)V", remap = false), index = 3)
    private static float polydium$opaqueWithoutBlend(float alpha) {
        // Index 3 is glColor4f's alpha. This runs even outside capture, leaving capturedAlpha to
        // decide whether to change it.
        return HudCache.capturedAlpha(alpha);
    }

    // Resync the alpha func after each colour change while capturing.
    @Inject(method = "m_64365553", at = @At(value = "INVOKE", target = "Lorg/lwjgl/opengl/GL11;glColor4f(FFFF)V", remap = false, shift = At.Shift.AFTER))
    private static void polydium$syncAlphaRef(float red, float green, float blue, float alpha, CallbackInfo ci) {
        // Shift.AFTER means HudCache sees the colour already sent to GL.
        if (HudCache.capturing) HudCache.syncAlphaFunc();
    }

    // Let the HUD cache scale the alpha test reference.
    @ModifyArg(method = "m_65380947", at = @At(value = "INVOKE", target = "Lorg/lwjgl/opengl/GL11;glAlphaFunc(IF)V", remap = false), index = 1)
    private static float polydium$scaleAlphaRef(float ref) {
        // Index 1 is glAlphaFunc's reference value, passed through HudCache on every call.
        return HudCache.capturedAlphaRef(ref);
    }

    // Resync the captured state after these calls.
    @Inject(method = { "m_94088189", "m_72824863" }, at = @At("TAIL"))
    private static void polydium$syncCapturedAlpha(CallbackInfo ci) {
        if (HudCache.capturing) HudCache.syncState();
    }
}
