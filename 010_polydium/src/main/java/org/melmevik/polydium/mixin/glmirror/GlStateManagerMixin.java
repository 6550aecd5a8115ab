/*
 * Passes every matrix and viewport change made through C_37925375 to GlStateMirror, and answers
 * matrix reads from it. Each mutating method is hooked at TAIL, so the mirror changes only after
 * the real GL call has returned, in the same order as the driver's stack. m_29750671 is hooked at
 * HEAD: when the mirror can fill the buffer, the GL read is cancelled; otherwise the original
 * glGetFloat path runs.
 */
package org.melmevik.polydium.mixin.glmirror;

import java.nio.FloatBuffer;

import net.minecraft.unmapped.C_37925375;

import org.apache.logging.log4j.LogManager;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.melmevik.polydium.client.GlStateMirror;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = C_37925375.class)
public abstract class GlStateManagerMixin {
    @Inject(method = "m_76931806", at = @At("TAIL"))
    private static void polydium$matrixMode(int mode, CallbackInfo ci) { GlStateMirror.matrixMode(mode); }

    @Inject(method = "m_89802155", at = @At("TAIL"))
    private static void polydium$loadIdentity(CallbackInfo ci) { GlStateMirror.loadIdentity(); }

    @Inject(method = "m_55305366", at = @At("TAIL"))
    private static void polydium$pushMatrix(CallbackInfo ci) { GlStateMirror.push(); }

    @Inject(method = "m_23590488", at = @At("TAIL"))
    private static void polydium$popMatrix(CallbackInfo ci) { GlStateMirror.pop(); }

    @Inject(method = "m_80062613", at = @At("TAIL"))
    private static void polydium$ortho(double l, double r, double b, double t, double n, double f, CallbackInfo ci) { GlStateMirror.ortho(l, r, b, t, n, f); }

    @Inject(method = "m_51248307", at = @At("TAIL"))
    private static void polydium$rotatef(float a, float x, float y, float z, CallbackInfo ci) { GlStateMirror.rotate(a, x, y, z); }

    @Inject(method = "m_77345436", at = @At("TAIL"))
    private static void polydium$scalef(float x, float y, float z, CallbackInfo ci) { GlStateMirror.scale(x, y, z); }

    @Inject(method = "m_55521633", at = @At("TAIL"))
    private static void polydium$scaled(double x, double y, double z, CallbackInfo ci) { GlStateMirror.scale(x, y, z); }

    @Inject(method = "m_36201038", at = @At("TAIL"))
    private static void polydium$translatef(float x, float y, float z, CallbackInfo ci) { GlStateMirror.translate(x, y, z); }

    @Inject(method = "m_89474766", at = @At("TAIL"))
    private static void polydium$translated(double x, double y, double z, CallbackInfo ci) { GlStateMirror.translate(x, y, z); }

    @Inject(method = "m_95707439", at = @At("TAIL"))
    private static void polydium$multMatrix(FloatBuffer m, CallbackInfo ci) { GlStateMirror.multiply(m); }

    @Inject(method = "m_22122865", at = @At("TAIL"))
    private static void polydium$viewport(int x, int y, int width, int height, CallbackInfo ci) { GlStateMirror.viewport(x, y, width, height); }

    @Inject(method = "m_29750671", at = @At("HEAD"), cancellable = true)
    private static void polydium$getFloat(int parameter, FloatBuffer out, CallbackInfo ci) {
        // A false return means the mirror does not handle this parameter, so the original GL query
        // runs unchanged.
        if (!GlStateMirror.readMatrix(parameter, out)) return;
        // With VERIFY on, the real GL value is still read and compared element by element with
        // what the mirror wrote from out's position; only the first element differing by more than
        // 1e-4 is logged per call.
        if (GlStateMirror.VERIFY) {
            // A separate buffer is used so the GL read does not overwrite the mirror's values in
            // out.
            FloatBuffer actual = BufferUtils.createFloatBuffer(16);
            GL11.glGetFloatv(parameter, actual);
            for (int i = 0; i < 16; i++) if (Math.abs(actual.get(i) - out.get(out.position() + i)) > 1.0e-4f) {
                LogManager.getLogger("Polydium").warn("GL state mirror mismatch for {} at {}: mirror={} gl={}", parameter, i, out.get(out.position() + i), actual.get(i));
                break;
            }
        }
        // The read is cancelled even in verify mode, so the mirror's values are always the result;
        // verification only logs and never corrects.
        ci.cancel();
    }
}
