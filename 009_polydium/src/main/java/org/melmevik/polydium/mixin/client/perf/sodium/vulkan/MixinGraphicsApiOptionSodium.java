/*
 * Appends a new option group holding a single enum option to the page Sodium builds for general
 * settings. The option reads its current value through the getter on GraphicsApi.OPTION and writes
 * changes through IrisVulkan.selectGraphicsApi. It shares Sodium's vanilla storage handler with
 * the page's other vanilla-backed options.
 */
package org.melmevik.polydium.mixin.client.perf.sodium.vulkan;

import net.caffeinemc.mods.sodium.api.config.StorageEventHandler;
import net.caffeinemc.mods.sodium.api.config.option.OptionFlag;
import net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.EnumOptionBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.OptionPageBuilder;
import net.caffeinemc.mods.sodium.client.gui.SodiumConfigBuilder;
import net.minecraft.class_2561;
import net.minecraft.class_2960;

import org.melmevik.polydium.client.VulkanAvailability;
import org.melmevik.polydium.vulkan.GraphicsApi;
import org.melmevik.polydium.vulkan.IrisVulkan;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adds the graphics API option ({@code "sodium:general.graphics_api"}) to Sodium's general video settings page, with
 * default, OpenGL and Vulkan entries. The selection is applied through {@code IrisVulkan.selectGraphicsApi} and takes
 * effect after a game restart.
 */
@Mixin(value = SodiumConfigBuilder.class, remap = false)
public class MixinGraphicsApiOptionSodium {
    /**
     * Sodium's own handler for options kept in the vanilla settings, reused so the new option goes
     * through the same storage handling as those options.
     */
    @Shadow
    @Final
    private StorageEventHandler vanillaStorage;

    @Inject(method = "buildGeneralPage", at = @At("RETURN"))
    private void polydium$graphicsApi(ConfigBuilder builder, CallbackInfoReturnable<OptionPageBuilder> cir) {
        // The injection runs at RETURN so that the finished page is available from the callback,
        // and the new group is added to that same page object.
        OptionPageBuilder page = cir.getReturnValue();
        // Only the Vulkan entry gets its tooltip from VulkanAvailability; the default and OpenGL
        // entries share one translated tooltip. The three labels are listed in the order default,
        // OpenGL, Vulkan, and the option's default value is GraphicsApi.DEFAULT.
        page.addOptionGroup(builder.createOptionGroup()
                .addOption(builder.createEnumOption(class_2960.method_60655("sodium", "general.graphics_api"), GraphicsApi.class)
                        .setStorageHandler(vanillaStorage)
                        .setName(class_2561.method_43471("options.graphicsApi"))
                        .setTooltip(api -> api == GraphicsApi.VULKAN
                                ? VulkanAvailability.vulkanTooltip()
                                : class_2561.method_43471("options.graphicsApi.tooltip"))
                        .setElementNameProvider(EnumOptionBuilder.nameProviderFrom(
                                class_2561.method_43471("options.graphicsApi.default"),
                                class_2561.method_43471("options.graphicsApi.opengl"),
                                class_2561.method_43471("options.graphicsApi.vulkanSodium")))
                        .setDefaultValue(GraphicsApi.DEFAULT)
                        .setFlags(OptionFlag.REQUIRES_GAME_RESTART)
                        .setBinding(IrisVulkan::selectGraphicsApi, GraphicsApi.OPTION::method_41753)));
    }
}
