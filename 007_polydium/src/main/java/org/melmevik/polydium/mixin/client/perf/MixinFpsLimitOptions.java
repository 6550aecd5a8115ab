/*
 * Raises the framerate-limit option to a 1500 ceiling and keeps the exact limit in fpslimit.txt as
 * well as in options.txt. Constructor hooks widen the slider and the codec range, while the
 * codec's encode side clamps to 260 so options.txt never holds more than 260. After options save,
 * the exact value goes to fpslimit.txt. After options load, the two files are reconciled:
 * fpslimit.txt wins when options.txt is missing or agrees with it once both are clamped to 260.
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
import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.util.Mth;

import org.melmevik.polydium.client.PolydiumConstants;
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
 * Lifts the framerate limit's cap from 260 to 1500, with 1500 meaning unlimited. options.txt
 * still stores at most 260; the exact limit is kept in a separate fpslimit.txt in the config dir.
 */
@Mixin(Options.class)
public abstract class MixinFpsLimitOptions {

    @Unique private static final Logger polydium$LOGGER = LogUtils.getLogger();
    /**
     * Path of options.txt. load checks whether it exists to decide whether there is a saved value
     * to compare fpslimit.txt against.
     */
    @Shadow @Final private File optionsFile;

    /** Widens the framerate limit slider to 150 steps. */
    @ModifyExpressionValue(
        method = "<init>",
        at = @At(value = "CONSTANT", args = "intValue=26"),
        slice = @Slice(
            from = @At(value = "CONSTANT", args = "stringValue=options.framerateLimit"),
            to = @At(value = "CONSTANT", args = "intValue=260")))
    private int polydium$sliderSteps(final int original) {
        // The slice limits the match to a 26 found between the option's key string and a 260
        // constant, so other 26 constants in the constructor are left alone.
        return 150;
    }

    /** Raises the 260 constants in the constructor, including the limit's codec ceiling, to 1500. */
    @ModifyExpressionValue(
        method = "<init>",
        at = @At(value = "CONSTANT", args = "intValue=260"))
    private int polydium$codecMax(final int original) {
        // With no slice, every 260 constant in the constructor becomes 1500, not only those of the
        // framerate option.
        return PolydiumConstants.UNLIMITED_FRAMERATE_CUTOFF;
    }

    /** The limit's codec writes at most 260, keeping options.txt within vanilla's range. */
    @ModifyExpressionValue(
        method = "<init>",
        at = @At(value = "INVOKE", target = "Lcom/mojang/serialization/Codec;intRange(II)Lcom/mojang/serialization/Codec;", ordinal = 0),
        slice = @Slice(from = @At(value = "CONSTANT", args = "stringValue=options.framerateLimit")))
    private Codec<Integer> polydium$storeVanillaLimit(final Codec<Integer> original) {
        // Decoding passes values through unchanged. Encoding writes min(limit, 260), so a limit of
        // 1500 is stored as 260 while 144 is stored as 144.
        return original.xmap(limit -> limit, limit -> Math.min(limit, 260));
    }

    /** Writes fpslimit.txt on options save; a limit of 1500 or more is written as "unlimited". */
    @Inject(method = "save", at = @At("RETURN"))
    private void polydium$saveFramerateLimit(final CallbackInfo ci) {
        // Reads the live option rather than options.txt, so values above 260 survive. For example,
        // 1500 is written as "unlimited" and 300 as "300".
        final int limit = ((Options) (Object) this).framerateLimit().get();
        final Path path = polydium$framerateLimitFile();

        try {
            // Files.writeString creates or truncates the file. An IOException is only logged, so a
            // failed write does not disturb saving the options.
            Files.writeString(path, (limit >= PolydiumConstants.UNLIMITED_FRAMERATE_CUTOFF ? "unlimited" : Integer.toString(limit)) + "\n");
        } catch (final IOException e) {
            polydium$LOGGER.warn("Could not save {}", path, e);
        }
    }

    /**
     * Restores the stored limit on load when options.txt is missing or agrees with it up to 260;
     * otherwise a loaded limit of 260 or more becomes 1500.
     */
    @Inject(method = "load", at = @At("RETURN"))
    private void polydium$loadFramerateLimit(final CallbackInfo ci) {
        // stored is 0 when fpslimit.txt is missing or unreadable, which rules out the restore
        // branch.
        final int stored = polydium$readFramerateLimit();
        final OptionInstance<Integer> option = ((Options) (Object) this).framerateLimit();
        final int limit = option.get();

        // For example, stored 300 with options.txt holding 260 gives 260 == 260, so 300 is
        // restored. Stored 300 with 120 loaded disagrees, and since 120 < 260, 120 stays.
        if (stored > 0 && (!this.optionsFile.exists()
            || Math.min(stored, 260) == Math.min(limit, 260))) {
            option.set(stored);
        } else if (limit >= 260) {
            // A loaded 260 with no agreeing fpslimit.txt is treated as unlimited and mapped to
            // 1500, the value that means unlimited here.
            option.set(PolydiumConstants.UNLIMITED_FRAMERATE_CUTOFF);
        }
    }

    /** Reads fpslimit.txt, clamped to 10..1500; returns 0 when the file is missing or unreadable. */
    @Unique
    private static int polydium$readFramerateLimit() {
        final Path path = polydium$framerateLimitFile();
        // A missing file returns 0 without logging; only read or parse failures are logged.
        if (!Files.exists(path)) return 0;

        try {
            final String limit = Files.readString(path).trim();
            // The text is trimmed first. "5" clamps to 10, "2000" clamps to 1500, and "abc" throws
            // NumberFormatException, which is caught below and gives 0.
            return limit.equals("unlimited") ? PolydiumConstants.UNLIMITED_FRAMERATE_CUTOFF
                : Mth.clamp(Integer.parseInt(limit), 10, PolydiumConstants.UNLIMITED_FRAMERATE_CUTOFF);
        } catch (final IOException | NumberFormatException e) {
            polydium$LOGGER.warn("Could not read {}", path, e);
            return 0;
        }
    }

    @Unique
    private static Path polydium$framerateLimitFile() {
        // The path is resolved on each call from the loader's config directory, so save and load
        // always use the same file.
        return FabricLoader.getInstance().getConfigDir().resolve("fpslimit.txt");
    }

    /** Moves the unlimited threshold in the option's lambdas from 260 to 1500. */
    @ModifyExpressionValue(
        method = {"lambda$new$4", "lambda$new$5"},
        at = @At(value = "CONSTANT", args = "intValue=260"))
    private static int polydium$unlimitedLabel(final int original) {
        // The handler is static to match the lambda methods it targets; the 260 inside each one
        // becomes 1500.
        return PolydiumConstants.UNLIMITED_FRAMERATE_CUTOFF;
    }
}
