/*
 * Handles vertex buffers that ImmediateDrawRing holds on the emulated vertex array path. After the
 * normal bindVertexArray, it binds the buffer's GL handle to GL_ARRAY_BUFFER and runs
 * setupCombinedAttributes again without binding. The two ModifyArg hooks add the ring's vertex
 * offset to the last pointer argument of every attribute pointer call inside
 * setupCombinedAttributes, so attribute reads start at the ring's current slice.
 */
package org.melmevik.polydium.mixin.client.perf.opengl;

import static org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER;

import com.mojang.blaze3d.opengl.GlBuffer;
import com.mojang.blaze3d.opengl.GlStateManager;
import com.mojang.blaze3d.vertex.VertexFormat;

import org.melmevik.polydium.client.perf.ImmediateDrawRing;
import org.melmevik.polydium.mixin.client.perf.GlBufferAccessor;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * For ring-held buffers on the emulated path, rebinds the buffer and redoes the attribute setup
 * with every attribute pointer shifted by the ring's vertex offset.
 */
@Mixin(targets = "com.mojang.blaze3d.opengl.VertexArrayCache$Emulated")
public abstract class MixinImmediateDrawRingEmulated {
    @Shadow
    private static void setupCombinedAttributes(VertexFormat format, boolean bind) {
        // Mixin links this to the target's own setupCombinedAttributes, so this body never runs.
        throw new AssertionError();
    }

    @Inject(method = "bindVertexArray", at = @At("RETURN"))
    private void polydium$bindRingOffset(VertexFormat format, GlBuffer vertexBuffer, CallbackInfo ci) {
        // Buffers the ring does not hold keep the normal binding unchanged.
        if (!ImmediateDrawRing.holds(vertexBuffer)) return;

        // Binds the buffer by its raw handle so the attribute pointers that follow are recorded
        // against this buffer.
        GlStateManager._glBindBuffer(GL_ARRAY_BUFFER, ((GlBufferAccessor) vertexBuffer).polydium$handle());
        setupCombinedAttributes(format, false);
    }

    // The pointer is the last argument: index 5 of _vertexAttribPointer, index 4 of _vertexAttribIPointer.
    @ModifyArg(method = "setupCombinedAttributes", index = 5, at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/opengl/GlStateManager;_vertexAttribPointer(IIIZIJ)V"))
    private static long polydium$offsetPointer(long pointer) {
        // Applies to every call of setupCombinedAttributes, including the one from the normal
        // bind; e.g. an attribute at pointer 12 with vertexOffset 4096 reads from 4108.
        return pointer + ImmediateDrawRing.vertexOffset();
    }

    @ModifyArg(method = "setupCombinedAttributes", index = 4, at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/opengl/GlStateManager;_vertexAttribIPointer(IIIIJ)V"))
    private static long polydium$offsetIntPointer(long pointer) {
        return pointer + ImmediateDrawRing.vertexOffset();
    }
}
