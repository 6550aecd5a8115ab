/*
 * Hooks the separate-attrib-binding path so that binding point 0 reads from the ring's GL buffer
 * at its current offset. This happens after method_68428 returns, and only for a buffer held by
 * ImmediateDrawRing.
 */
package org.melmevik.polydium.mixin.client.perf.opengl;

import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.class_10859;

import org.lwjgl.opengl.ARBVertexAttribBinding;
import org.melmevik.polydium.client.perf.ImmediateDrawRing;
import org.melmevik.polydium.mixin.client.perf.GlBufferAccessor;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Separate attrib binding path: when the ring buffer is bound, re-point
 * binding 0 at the ring's handle with its current vertex offset.
 */
@Mixin(targets = "net.minecraft.class_10869$class_10871")
public abstract class MixinImmediateDrawRingSeparate {

    @Inject(method = "method_68428", at = @At("RETURN"))
    private void polydium$bindRingOffset(VertexFormat format, class_10859 vertexBuffer, CallbackInfo ci) {
        if (ImmediateDrawRing.holds(vertexBuffer)) {
            // glBindVertexBuffer takes a binding index, buffer, byte offset and stride. Running at
            // RETURN replaces whatever binding the original made. The stride is the format's
            // vertex size in bytes, so vertices are read in steps of one vertex from that offset.
            ARBVertexAttribBinding.glBindVertexBuffer(0, ((GlBufferAccessor) vertexBuffer).polydium$handle(), ImmediateDrawRing.vertexOffset(), format.getVertexSize());
        }
    }

}
