/*
 * Mixin invoker that calls DirectStateAccess's flushMappedBufferRange for a buffer id with an
 * offset, a length and a mapped start.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.mojang.renderpearl.backend.opengl.DirectStateAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Invokes {@link DirectStateAccess}'s {@code flushMappedBufferRange}. */
@Mixin(DirectStateAccess.class)
public interface DirectStateAccessInvoker {

    @Invoker("flushMappedBufferRange")
    void polydium$flushMappedBufferRange(int id, long offset, long length, int mappedStart);
}
