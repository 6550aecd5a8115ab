/*
 * Splits the language reload of class_1076 into an off-thread preparation step and an apply step.
 * polydium$reload builds a PreparedLanguage on the task executor, waits at the preparation
 * barrier, then on the reload executor sets polydium$prepared and runs method_14491. While that
 * field is set, the two wrappers inside method_14491 return the prepared map and translations
 * instead of loading them again. Once the field is cleared, calls use the original loaders.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.stream.Stream;

import net.minecraft.class_10209;
import net.minecraft.class_1076;
import net.minecraft.class_1077;
import net.minecraft.class_1078;
import net.minecraft.class_3262;
import net.minecraft.class_3300;
import net.minecraft.class_3302;
import net.minecraft.class_3695;
import net.minecraft.class_4013;

import org.melmevik.polydium.client.perf.PreparedLanguage;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_1076.class)
public abstract class MixinPreparedLanguage implements class_4013, PreparedLanguage.Access {
	@Shadow private String field_5323;
	@Shadow private static Map<String, class_1077> method_29393(Stream<class_3262> resourcePacks) {
		throw new AssertionError();
	}

	/**
	 * Non-null only while method_14491 runs inside polydium$reload.
	 */
	@Unique private PreparedLanguage polydium$prepared;

	@Override
	public CompletableFuture<Void> polydium$reload(
		class_3302.class_4045 preparationBarrier,
		class_3300 manager,
		Executor taskExecutor,
		Executor reloadExecutor
	) {
		// The selected code is read before going async, so preparation uses its value at reload
		// start.
		String code = this.field_5323;
		return CompletableFuture.supplyAsync(() -> polydium$prepare(manager, code), taskExecutor)
			.thenCompose(preparationBarrier::method_18352)
			.thenAcceptAsync(prepared -> {
				class_3695 reloadProfiler = class_10209.method_64146();
				reloadProfiler.method_15396("listener");
				// The field is cleared in finally, so a throwing method_14491 leaves no prepared
				// data for later calls.
				this.polydium$prepared = prepared;
				try {
					this.method_14491(manager);
				} finally {
					this.polydium$prepared = null;
				}
				reloadProfiler.method_15407();
			}, reloadExecutor);
	}

	@WrapOperation(
		method = "method_14491",
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/class_1076;method_29393(Ljava/util/stream/Stream;)Ljava/util/Map;"
		)
	)
	private Map<String, class_1077> polydium$usePreparedLanguages(Stream<class_3262> resourcePacks, Operation<Map<String, class_1077>> original) {
		PreparedLanguage prepared = this.polydium$prepared;
		// With prepared data, the passed stream is not consumed.
		return prepared == null ? original.call(resourcePacks) : prepared.languages();
	}

	@WrapOperation(
		method = "method_14491",
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/class_1078;method_4675(Lnet/minecraft/class_3300;Ljava/util/List;Z)Lnet/minecraft/class_1078;"
		)
	)
	private class_1078 polydium$usePreparedTranslations(
		class_3300 resourceManager,
		List<String> languageStack,
		boolean defaultRightToLeft,
		Operation<class_1078> original
	) {
		PreparedLanguage prepared = this.polydium$prepared;
		// Prepared translations apply only if the stack and direction match those prepared.
		// Otherwise the original loader runs again.
		if (prepared == null
			|| !prepared.languageStack().equals(languageStack)
			|| prepared.defaultRightToLeft() != defaultRightToLeft) {
			return original.call(resourceManager, languageStack, defaultRightToLeft);
		}
		// A failure captured during preparation is rethrown here, where the original loader call
		// would have thrown.
		if (prepared.failure() != null) throw prepared.failure();
		return prepared.language();
	}

	@Unique
	private static PreparedLanguage polydium$prepare(class_3300 manager, String code) {
		Map<String, class_1077> languages = method_29393(manager.method_29213());
		List<String> languageStack = new ArrayList<>(2);
		boolean defaultRightToLeft = false;

		// en_us is always the base. A code that differs and exists in languages is added on top,
		// and only then can comp_1200 set right-to-left. For example, an unknown code gives the
		// stack [en_us] with false.
		languageStack.add("en_us");
		if (!code.equals("en_us")) {
			class_1077 currentLanguage = languages.get(code);
			if (currentLanguage != null) {
				languageStack.add(code);
				defaultRightToLeft = currentLanguage.comp_1200();
			}
		}

		try {
			// The immutable copy fixes the stack that the wrapper's equals check compares against.
			return new PreparedLanguage(
				languages,
				List.copyOf(languageStack),
				defaultRightToLeft,
				class_1078.method_4675(manager, languageStack, defaultRightToLeft),
				null
			);
		} catch (RuntimeException e) {
			// Only RuntimeException is captured. The languages map is kept, so the method_29393
			// wrapper still uses it when translations failed.
			return new PreparedLanguage(languages, List.copyOf(languageStack), defaultRightToLeft, null, e);
		}
	}
}
