/*
 * Handles vertex buffers that ImmediateDrawRing holds on the separate attribute binding path.
 * After the normal bind, binding point 0 is pointed at the buffer's handle, starting at the ring's
 * vertex offset, with the format's vertex size as stride. Only the buffer base changes; the
 * attribute formats stay as the normal bind set them.
 */
package org.melmevik.polydium.mixin.client.perf.opengl;

import com.mojang.blaze3d.opengl.GlBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import org.lwjgl.opengl.ARBVertexAttribBinding;
import org.melmevik.polydium.client.perf.ImmediateDrawRing;
import org.melmevik.polydium.mixin.client.perf.GlBufferAccessor;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.mojang.blaze3d.opengl.VertexArrayCache$Separate")
public abstract class MixinImmediateDrawRingSeparate {
    @Inject(method = "bindVertexArray", at = @At("RETURN"))
    private void polydium$bindRingOffset(VertexFormat format, GlBuffer vertexBuffer, CallbackInfo ci) {
        if (!ImmediateDrawRing.holds(vertexBuffer)) return;

        ARBVertexAttribBinding.glBindVertexBuffer(0, ((GlBufferAccessor) vertexBuffer).polydium$handle(), ImmediateDrawRing.vertexOffset(), format.getVertexSize());
    }
}
