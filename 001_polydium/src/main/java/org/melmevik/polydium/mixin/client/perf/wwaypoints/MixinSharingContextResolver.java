/*
 * Replaces the target's username check with a plain loop that accepts 3 to 16 characters, each an
 * ASCII letter, digit or underscore. The getString calls in the visiblePlayers lambdas become a
 * walk over the text component's pieces that builds the string only while it stays a valid
 * username and yields null otherwise. The list sort in visiblePlayers always uses
 * String.CASE_INSENSITIVE_ORDER.
 */
package org.melmevik.polydium.mixin.client.perf.wwaypoints;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.class_2561;
import net.minecraft.class_5348;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "com/wwaypoints/client/sharing/SharingContextResolver", remap = false)
public abstract class MixinSharingContextResolver {
	@Overwrite
	private static boolean validUsername(String value) {
		if (value == null) return false;

		int length = value.length();
		// For example, "ab" (2) or any 17-character value is rejected here before any character is
		// scanned.
		if (length < 3 || length > 16) return false;

		for (int i = 0; i < length; i++) {
			if (!polydium$usernameChar(value.charAt(i))) return false;
		}

		return true;
	}

	@Unique
	private static boolean polydium$usernameChar(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_';
	}

	@WrapOperation(method = {"lambda$visiblePlayers$0", "lambda$visiblePlayers$1"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/class_2561;getString()Ljava/lang/String;", remap = true), require = 0)
	private static String polydium$usernameOrNull(class_2561 component, Operation<String> original) {
		java.lang.StringBuilder builder = new java.lang.StringBuilder(16);
		Optional<?> stopped = component.method_27657((contents) -> {
			// A piece that would push the total past 16, or that holds any other character, is
			// refused without being appended. For example, pieces "Steve" and "_123456789012"
			// would reach 18.
			if (builder.length() + contents.length() > 16) return class_5348.field_25309;
			for (int i = 0; i < contents.length(); i++) {
				if (!polydium$usernameChar(contents.charAt(i))) return class_5348.field_25309;
			}

			builder.append(contents);
			return Optional.empty();
		});

		// Null is returned when a piece was refused or when fewer than 3 characters were gathered.
		return stopped.isEmpty() && builder.length() >= 3 ? builder.toString() : null;
	}

	@WrapOperation(method = "visiblePlayers", at = @At(value = "INVOKE", target = "Ljava/util/List;sort(Ljava/util/Comparator;)V"), require = 0)
	private static void polydium$sortWithoutLowercasing(List<String> list, Comparator<? super String> comparator, Operation<Void> original) {
		// The comparator passed by the target is ignored.
		original.call(list, String.CASE_INSENSITIVE_ORDER);
	}
}
