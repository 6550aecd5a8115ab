/*
 * Routes three calls in Main.main through StartupBackground. The class_3551.method_60487 and
 * class_128.method_24305 calls are handed over as operations to be run there. Each
 * CompletableFuture.join in main is followed by StartupBackground.awaitCrashReportPreload. The
 * join's result is returned unchanged, so the wait comes only after the joined future completes.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.datafixers.DSL;

import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.main.Main;

import org.melmevik.polydium.client.perf.StartupBackground;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Hands the data-fixer optimisation and the crash report preload in main to StartupBackground. */
@Mixin(Main.class)
public abstract class MixinMainStartupBackground {

	@WrapOperation(
		method = "main",
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/class_3551;method_60487(Ljava/util/Set;)Ljava/util/concurrent/CompletableFuture;"
		)
	)
	private static CompletableFuture<?> polydium$optimizeDataFixersInBackground(
		Set<DSL.TypeReference> typesToCheck,
		Operation<CompletableFuture<?>> original
	) {
		// original::call lets StartupBackground run the original call itself, with the same types
		// set.
		return StartupBackground.optimizeDataFixers(typesToCheck, original::call);
	}

	@WrapOperation(
		method = "main",
		at = @At(value = "INVOKE", target = "Lnet/minecraft/class_128;method_24305()V")
	)
	private static void polydium$preloadCrashReportInBackground(Operation<Void> original) {
		StartupBackground.preloadCrashReport(original::call);
	}

	/**
	 * No ordinal is given, so every join call in main is wrapped and waits on the preload
	 * afterwards.
	 */
	@WrapOperation(
		method = "main",
		at = @At(
			value = "INVOKE",
			target = "Ljava/util/concurrent/CompletableFuture;join()Ljava/lang/Object;"
		)
	)
	private static Object polydium$awaitCrashReportPreload(
		CompletableFuture<?> dataFixers,
		Operation<Object> original
	) {
		var result = original.call(dataFixers);
		StartupBackground.awaitCrashReportPreload();
		return result;
	}

}
