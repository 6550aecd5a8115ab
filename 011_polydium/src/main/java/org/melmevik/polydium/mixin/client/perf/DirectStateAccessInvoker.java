/*
 * Lets callers invoke DirectStateAccess's flushMappedBufferRange through an instance cast to this
 * interface.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.mojang.renderpearl.backend.opengl.DirectStateAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

// Exposes DirectStateAccess.flushMappedBufferRange.
@Mixin(DirectStateAccess.class)
public interface DirectStateAccessInvoker {
    /**
     * Arguments go to the target method unchanged and in the same order.
     */
    @Invoker("flushMappedBufferRange")
    void polydium$flushMappedBufferRange(int buffer, long offset, long length, int usage);
}
