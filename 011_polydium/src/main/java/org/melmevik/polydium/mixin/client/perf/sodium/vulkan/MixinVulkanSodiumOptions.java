package org.melmevik.polydium.mixin.client.perf.sodium.vulkan;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.caffeinemc.mods.sodium.api.config.ConfigState;
import net.caffeinemc.mods.sodium.client.gui.SodiumConfigBuilder;

import org.melmevik.polydium.vulkan.VulkanActive;
import org.spongepowered.asm.mixin.Mixin;

/** Forces the state lambda of Sodium's GL no-error context option to false on a Vulkan context. */
@Mixin(value = SodiumConfigBuilder.class, remap = false)
public class MixinVulkanSodiumOptions {

    // The synthetic lambda name differs between Sodium builds; at least one of these must match.
    @WrapMethod(method = {
            "lambda$buildNoErrorContextOption$2(Lnet/caffeinemc/mods/sodium/api/config/ConfigState;)Ljava/lang/Boolean;",
            "lambda$buildNoErrorContextOption$41(Lnet/caffeinemc/mods/sodium/api/config/ConfigState;)Ljava/lang/Boolean;",
            "lambda$buildNoErrorContextOption$49(Lnet/caffeinemc/mods/sodium/api/config/ConfigState;)Ljava/lang/Boolean;"
    }, require = 1)
    private static Boolean polydium$noGlContextOption(final ConfigState state,
                                                      final Operation<Boolean> original) {
        return VulkanActive.active ? Boolean.FALSE : original.call(state);
    }
}
