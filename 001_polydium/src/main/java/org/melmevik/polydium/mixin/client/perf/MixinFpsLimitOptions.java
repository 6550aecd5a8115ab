/*
 * Widens the framerate limit option to 1500, caps what the options codec writes at 260, and keeps
 * the wider value in fpslimit.txt beside it. After method_1640 returns, the current value is
 * written to that file. After method_1636 returns, the file is read back and checked against the
 * capped value the options file gave. Both hooks go through the one path built by
 * polydium$framerateLimitFile.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_315;
import net.minecraft.class_3532;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Slice;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Extends the framerate limit option to 1500 (unlimited), keeps the value
 * written to the options file within vanilla's range, and stores the extended
 * limit in fpslimit.txt in the config directory.
 */
@Mixin(class_315.class)
public abstract class MixinFpsLimitOptions {

	@Unique
	private static final Logger polydium$LOGGER = LogUtils.getLogger();

	/**
	 * Read only by the load hook: when this file doesn't exist, any stored value above 0 is
	 * applied without comparison.
	 */
	@Shadow
	@Final
	private File field_1897;

	// 26 slider steps -> 150, keeping 10 fps per step on the wider range
	@ModifyExpressionValue(method = "<init>", at = @At(value = "CONSTANT", args = "intValue=26"), slice = @Slice(from = @At(value = "CONSTANT", args = "stringValue=options.framerateLimit"), to = @At(value = "CONSTANT", args = "intValue=260")))
	private int polydium$sliderSteps(int original) {
		return 150;
	}

	/**
	 * Matches every 260 constant in the constructor, not just the framerate one, and pairs with
	 * the 150 steps above to reach 1500.
	 */
	@ModifyExpressionValue(method = "<init>", at = @At(value = "CONSTANT", args = "intValue=260"))
	private int polydium$codecMax(int original) {
		return 1_500;
	}

	// Clamping on write keeps the options file within the range vanilla accepts
	@ModifyExpressionValue(method = "<init>", at = @At(value = "INVOKE", target = "Lcom/mojang/serialization/Codec;intRange(II)Lcom/mojang/serialization/Codec;", ordinal = 0), slice = @Slice(from = @At(value = "CONSTANT", args = "stringValue=options.framerateLimit")))
	private Codec<Integer> polydium$storeVanillaLimit(Codec<Integer> original) {
		// Decoding keeps the value and encoding caps it, so 300 or 1500 are written as 260 and
		// only fpslimit.txt keeps the wider number.
		return original.xmap(value -> value, value -> Math.min(value, 260));
	}

	@Inject(method = "method_1640", at = @At("RETURN"))
	private void polydium$saveFramerateLimit(CallbackInfo ci) {
		var limit = (int) ((class_315) (Object) this).method_42524().method_41753();
		var path = polydium$framerateLimitFile();
		try {
			// 1500 and above are written as unlimited, others as digits; the trailing newline is
			// trimmed on read.
			Files.writeString(path, (limit >= 1_500 ? "unlimited" : Integer.toString(limit)) + "\n");
		} catch (IOException e) {
			// A failed write is only logged, so method_1640 still returns normally.
			polydium$LOGGER.warn("Could not save {}", path, e);
		}
	}

	@Inject(method = "method_1636", at = @At("RETURN"))
	private void polydium$loadFramerateLimit(CallbackInfo ci) {
		var stored = polydium$readFramerateLimit();
		var option = ((class_315) (Object) this).method_42524();
		var limit = (int) option.method_41753();

		// E.g. stored 500 and options 260 give 260 == 260, so 500 is applied; options edited to
		// 120 give 260 != 120, and 120 stays.
		if (stored > 0 && (!field_1897.exists() || Math.min(stored, 260) == Math.min(limit, 260))) {
			option.method_41748(stored);
		} else if (limit >= 260) {
			// vanilla's unlimited becomes the extended unlimited
			option.method_41748(1_500);
		}
	}

	@Unique
	private static int polydium$readFramerateLimit() {
		var path = polydium$framerateLimitFile();
		if (!Files.exists(path)) {
			// 0 means nothing stored, since the load hook applies only values above 0.
			return 0;
		}

		try {
			var limit = Files.readString(path).trim();
			// The number passes through class_3532.method_15340 with bounds 10 and 1500; text that
			// isn't a number falls to the catch and yields 0.
			return limit.equals("unlimited") ? 1_500 : class_3532.method_15340(Integer.parseInt(limit), 10, 1_500);
		} catch (IOException | NumberFormatException e) {
			polydium$LOGGER.warn("Could not read {}", path, e);
			return 0;
		}
	}

	@Unique
	private static Path polydium$framerateLimitFile() {
		return FabricLoader.getInstance().getConfigDir().resolve("fpslimit.txt");
	}

	@ModifyExpressionValue(method = "method_42559", at = @At(value = "CONSTANT", args = "intValue=260"))
	private static int polydium$unlimitedLabel(int original) {
		// Makes method_42559 treat 1500, the new top value, the way it treated 260.
		return 1_500;
	}

}
