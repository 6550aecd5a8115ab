/*
 * Wraps the first option-add call that follows the fullscreen-resolution key in Sodium's
 * general-page builder, lets that call run, then chains one extra boolean option onto the group it
 * returns. The option's state lives in the static PolydiumToggles.captureFriendlyBorderless field,
 * is persisted by saving PolydiumConfig.INSTANCE, and applying it calls
 * CwbBorderlessPresent.invalidateSurface(). Through @Pseudo and require = 0, a missing Sodium
 * class or an unmatched call leaves the page as Sodium builds it instead of failing.
 */
package org.melmevik.polydium.mixin.client.compat.cwb;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.caffeinemc.mods.sodium.api.config.ConfigState;
import net.caffeinemc.mods.sodium.api.config.option.OptionImpact;
import net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.OptionBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.OptionGroupBuilder;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_2960;

import org.melmevik.polydium.client.PolydiumConfig;
import org.melmevik.polydium.client.PolydiumToggles;
import org.melmevik.polydium.compat.CwbBorderlessPresent;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Slice;

/**
 * Adds Polydium's capture-friendly borderless toggle to Sodium's General page, right after the first option
 * added following the fullscreen resolution option. The {@code ConfigBuilder} is taken from the page's
 * parameters, and the option is registered under the key {@code polydium:general.capture_friendly_borderless}.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.gui.SodiumConfigBuilder", remap = false)
public abstract class MixinCwbSodiumBorderlessOption {

    /**
     * The ordinal counts only inside the slice, so this matches the first addOption after the
     * fullscreen-resolution constant is loaded, not the first in the whole method.
     */
    @WrapOperation(
            method = "buildGeneralPage",
            at = @At(value = "INVOKE", ordinal = 0, target = "Lnet/caffeinemc/mods/sodium/api/config/structure/OptionGroupBuilder;addOption(Lnet/caffeinemc/mods/sodium/api/config/structure/OptionBuilder;)Lnet/caffeinemc/mods/sodium/api/config/structure/OptionGroupBuilder;"),
            slice = @Slice(from = @At(value = "CONSTANT", args = "stringValue=sodium:general.fullscreen_resolution")),
            require = 0)
    private OptionGroupBuilder polydium$addCaptureFriendlyBorderless(
            OptionGroupBuilder group,
            OptionBuilder option,
            Operation<OptionGroupBuilder> original,
            @Local(argsOnly = true) ConfigBuilder builder) {
        // The wrapped option is added first and ours is chained on the group it returns, which
        // keeps ours directly after it; on the early return the page is left unchanged.
        OptionGroupBuilder result = original.call(group, option);
        // The option is only offered on the matching operating system.
        if (net.minecraft.class_156.method_668() != net.minecraft.class_156.class_158.field_1133) return result;

        // The binding reads and writes one static field, so every built page shares one value; the
        // option defaults to false, is disabled unless CwbBorderlessPresent.deviceSupported is
        // set, and its apply hook ignores the ConfigState it receives.
        return result.addOption(builder.createBooleanOption(net.minecraft.class_2960.method_60655("polydium", "general.capture_friendly_borderless"))
                .setStorageHandler(org.melmevik.polydium.client.PolydiumConfig.INSTANCE::save)
                .setName(net.minecraft.class_2561.method_43471("polydium.options.captureFriendlyBorderless"))
                .setTooltip(net.minecraft.class_2561.method_43471("polydium.options.captureFriendlyBorderless.tooltip"))
                .setImpact(OptionImpact.LOW)
                .setDefaultValue(false)
                .setEnabled(org.melmevik.polydium.compat.CwbBorderlessPresent.deviceSupported)
                .setBinding(value -> org.melmevik.polydium.client.PolydiumToggles.captureFriendlyBorderless = value,
                        () -> org.melmevik.polydium.client.PolydiumToggles.captureFriendlyBorderless)
                .setApplyHook((ConfigState state) -> org.melmevik.polydium.compat.CwbBorderlessPresent.invalidateSurface()));
    }
}
