/*
 * Lets other code call class_7668's method_45230 through the generated polydium$exists invoker.
 */
package org.melmevik.polydium.mixin.client.perf;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes the link file system path's {@code method_45230} existence check.
 */
@Mixin(targets = "net/minecraft/class_7668")
public interface MixinLinkFsExistsPath {

	@Invoker("method_45230")
	boolean polydium$exists();

}
