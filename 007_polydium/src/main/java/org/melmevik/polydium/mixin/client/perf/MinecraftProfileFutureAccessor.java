/*
 * Mixin accessor that returns Minecraft's profileFuture field, typed with a wildcard so callers
 * get a CompletableFuture of unknown result.
 */
package org.melmevik.polydium.mixin.client.perf;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes {@link Minecraft}'s profile future. */
@Mixin(Minecraft.class)
public interface MinecraftProfileFutureAccessor {

    @Accessor("profileFuture") CompletableFuture<?> polydium$profileFuture();
}
