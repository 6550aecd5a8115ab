/*
 * Adds a graphics API choice to sodium's general options page by injecting at the return of
 * buildGeneralPage and appending a new option group to the page builder it returns. The option
 * offers GraphicsApi values, reads its current value from GraphicsApi.OPTION, applies a change
 * through IrisVulkan.selectGraphicsApi, and marks that a change needs a game restart.
 */
package org.melmevik.polydium.mixin.client.perf.sodium.vulkan;

import net.caffeinemc.mods.sodium.api.config.StorageEventHandler;
import net.caffeinemc.mods.sodium.api.config.option.OptionFlag;
import net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.EnumOptionBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.OptionPageBuilder;
import net.caffeinemc.mods.sodium.client.gui.SodiumConfigBuilder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.melmevik.polydium.client.VulkanAvailability;
import org.melmevik.polydium.vulkan.GraphicsApi;
import org.melmevik.polydium.vulkan.IrisVulkan;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = SodiumConfigBuilder.class, remap = false)
public class MixinGraphicsApiOptionSodium {

    /**
     * Reused as the new option's storage handler, so it is stored through the same handler sodium
     * gives its vanilla-backed options.
     */
    @Shadow
    @Final
    private StorageEventHandler vanillaStorage;

    @Inject(method = "buildGeneralPage", at = @At("RETURN"))
    private void polydium$graphicsApi(final ConfigBuilder builder,
                                      final CallbackInfoReturnable<OptionPageBuilder> cir) {
        // Running at RETURN means the page already holds sodium's groups, so this group lands at
        // the end of the page.
        cir.getReturnValue().addOptionGroup(builder.createOptionGroup()
                .addOption(builder
                        .createEnumOption(Identifier.fromNamespaceAndPath("sodium", "general.graphics_api"), GraphicsApi.class)
                        .setStorageHandler(this.vanillaStorage)
                        .setName(Component.translatable("options.graphicsApi"))
                        .setTooltip(api -> api == GraphicsApi.VULKAN
                                ? VulkanAvailability.vulkanTooltip()
                                : Component.translatable("options.graphicsApi.tooltip"))
                        .setElementNameProvider(EnumOptionBuilder.nameProviderFrom(
                                Component.translatable("options.graphicsApi.default"),
                                Component.translatable("options.graphicsApi.opengl"),
                                Component.translatable("options.graphicsApi.vulkanSodium")))
                        .setDefaultValue(GraphicsApi.DEFAULT)
                        .setFlags(OptionFlag.REQUIRES_GAME_RESTART)
                        .setBinding(IrisVulkan::selectGraphicsApi, GraphicsApi.OPTION::get)));
    }
}
