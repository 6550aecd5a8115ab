/*
 * Exposes class_10874's method_71025 as a callable interface method; cast an instance of
 * class_10874 to this interface to invoke it.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.class_10874;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Invoker for the direct state access mapped buffer range flush.
 */
@Mixin(class_10874.class)
public interface DirectStateAccessInvoker {
	/**
	 * The four int arguments are passed straight through to method_71025 in the order declared.
	 */
	@Invoker("method_71025")
	void polydium$flushMappedBufferRange(int bufferId, int bufferOffset, int length, int mappedOffset);
}
