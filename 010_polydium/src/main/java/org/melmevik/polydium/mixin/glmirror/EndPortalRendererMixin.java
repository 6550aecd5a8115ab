/*
 * Gives Argentum's EndPortalRenderer its matrices and GL state from GlStateMirror and the
 * C_37925375 blend fields instead of querying the driver. In capture, both matrices are copied
 * from the mirror just before the readProjection call. The two readMatrix calls in fixedFunction
 * do nothing. In flush, glGetInteger queries for the matrix mode and the four blend factors are
 * answered from those copies.
 */
package org.melmevik.polydium.mixin.glmirror;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.rdh.argentum.impl.render.environment.EndPortalRenderer;

import net.minecraft.unmapped.C_37925375;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.melmevik.polydium.client.GlStateMirror;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = EndPortalRenderer.class, remap = false)
public abstract class EndPortalRendererMixin {
    /**
     * These final fields belong to the renderer and are filled in place with set, never replaced.
     */
    @Shadow @Final private Matrix4f nextModelView, nextProjection;

    @Inject(method = "capture", at = @At(value = "INVOKE", target = "Ldev/rdh/argentum/impl/render/environment/EndPortalRenderer;readProjection()Z"))
    private void polydium$mirroredMatrices(CallbackInfoReturnable<Boolean> cir) {
        // Take the matrices from the mirror instead of reading them back from GL.
        nextModelView.set(GlStateMirror.matrix(GL11.GL_MODELVIEW_MATRIX));
        nextProjection.set(GlStateMirror.matrix(GL11.GL_PROJECTION_MATRIX));
    }

    /**
     * require = 2 makes mixin application fail unless both readMatrix calls in fixedFunction are
     * matched, so neither is left reading from GL.
     */
    @WrapOperation(method = "fixedFunction", at = @At(value = "INVOKE", target = "Ldev/rdh/argentum/impl/render/environment/EndPortalRenderer;readMatrix(ILorg/joml/Matrix4f;)V"), require = 2)
    private void polydium$skipMatrixRead(EndPortalRenderer renderer, int parameter, Matrix4f out, Operation<Void> original) {
        // Leave the matrix untouched instead of reading it back from GL.
    }

    /**
     * Any parameter other than the five listed still goes to glGetInteger; the blend answers are
     * only as current as the fields of C_37925375.f_11171919.
     */
    @WrapOperation(method = "flush", at = @At(value = "INVOKE", target = "Lorg/lwjgl/opengl/GL11;glGetInteger(I)I"))
    private int polydium$mirroredState(int parameter, Operation<Integer> original) {
        C_37925375.C_22841735 blend = C_37925375.f_11171919;
        return switch (parameter) {
            case GL11.GL_MATRIX_MODE -> GlStateMirror.matrixMode();
            case GL14.GL_BLEND_DST_RGB -> blend.f_42749517;
            case GL14.GL_BLEND_SRC_RGB -> blend.f_56118113;
            case GL14.GL_BLEND_DST_ALPHA -> blend.f_29619159;
            case GL14.GL_BLEND_SRC_ALPHA -> blend.f_02061329;
            default -> original.call(parameter);
        };
    }
}
