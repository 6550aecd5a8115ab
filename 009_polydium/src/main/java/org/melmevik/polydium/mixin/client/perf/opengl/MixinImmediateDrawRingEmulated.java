/*
 * Adjusts the emulated vertex-attribute setup so that draws from ImmediateDrawRing's buffer read
 * from the ring's current offset. After method_68428 returns for a ring-held buffer, the ring's GL
 * handle is bound to GL_ARRAY_BUFFER and method_68430 re-runs the attribute setup. Both pointer
 * calls inside method_68430 have their byte offset raised by ImmediateDrawRing.vertexOffset().
 */
package org.melmevik.polydium.mixin.client.perf.opengl;

import com.mojang.blaze3d.opengl.GlStateManager;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.class_10859;

import org.lwjgl.opengl.GL15C;
import org.melmevik.polydium.client.perf.ImmediateDrawRing;
import org.melmevik.polydium.mixin.client.perf.GlBufferAccessor;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Emulated vertex-buffer path: there is no binding offset, so the offset goes
 * into the attribute pointers. When the ring buffer is bound, bind its handle
 * and set up the attributes again; every attribute pointer is shifted by the
 * ring's current vertex offset.
 */
@Mixin(targets = "net.minecraft.class_10869$class_10870")
public abstract class MixinImmediateDrawRingEmulated {

    /**
     * Shadow of the target's attribute-setup method; this body never runs, and calls go to the
     * real method.
     */
    @Shadow
    private static void method_68430(VertexFormat format, boolean enable) {
        throw new AssertionError();
    }

    @Inject(method = "method_68428", at = @At("RETURN"))
    private void polydium$bindRingOffset(VertexFormat format, class_10859 vertexBuffer, CallbackInfo ci) {
        if (ImmediateDrawRing.holds(vertexBuffer)) {
            // Binding first matters: glVertexAttribPointer records whichever buffer is bound to
            // GL_ARRAY_BUFFER at call time, so the pointers set by the next call point into the
            // ring's buffer.
            GlStateManager._glBindBuffer(GL15C.GL_ARRAY_BUFFER, ((GlBufferAccessor) vertexBuffer).polydium$handle());
            method_68430(format, false);
        }
    }

    /**
     * Argument 5 of _vertexAttribPointer(index, size, type, normalized, stride, pointer) is the
     * byte offset. The shift applies on every call of method_68430 and adds whatever
     * vertexOffset() returns at that moment; for example, a pointer of 12 with a ring offset of
     * 4096 becomes 4108.
     */
    @ModifyArg(method = "method_68430", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/opengl/GlStateManager;_vertexAttribPointer(IIIZIJ)V"),
               index = 5)
    private static long polydium$offsetPointer(long pointer) {
        return pointer + ImmediateDrawRing.vertexOffset();
    }

    /**
     * Same shift for integer attributes, where the offset is argument 4 of _vertexAttribIPointer.
     */
    @ModifyArg(method = "method_68430", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/opengl/GlStateManager;_vertexAttribIPointer(IIIIJ)V"),
               index = 4)
    private static long polydium$offsetIntPointer(long pointer) {
        return pointer + ImmediateDrawRing.vertexOffset();
    }

}
