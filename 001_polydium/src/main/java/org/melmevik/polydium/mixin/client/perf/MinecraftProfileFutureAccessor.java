/*
 * Exposes class_310's field_45899 as a CompletableFuture with a wildcard type, so callers can
 * check or wait on it without knowing its result type.
 */
package org.melmevik.polydium.mixin.client.perf;

import java.util.concurrent.CompletableFuture;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_310.class)
public interface MinecraftProfileFutureAccessor {
    @Accessor("field_45899")
    CompletableFuture<?> polydium$profileFuture();
}
