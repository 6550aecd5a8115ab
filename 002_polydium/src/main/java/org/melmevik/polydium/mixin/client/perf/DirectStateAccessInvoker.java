/*
 * Exposes class_10874's method_71025 as a callable taking a buffer, a byte offset and a length.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.class_10874;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_10874.class)
public interface DirectStateAccessInvoker {
    @Invoker("method_71025")
    void polydium$flushMappedBufferRange(int buffer, int byteOffset, int length);
}
