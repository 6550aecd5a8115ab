/*
 * Adds a Graphics API choice to Sodium's general settings page. It runs after buildGeneralPage has
 * built the page and appends one option group holding an enum option over GraphicsApi. That option
 * shares Sodium's vanillaStorage handler and shows a separate tooltip key when VULKAN is selected.
 * It gives the three elements default, OpenGL and Vulkan labels, starts at GraphicsApi.DEFAULT and
 * is flagged as needing a game restart. New values go to IrisVulkan.selectGraphicsApi, and the
 * current value is read back through GraphicsApi.OPTION.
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

import org.melmevik.polydium.vulkan.GraphicsApi;
import org.melmevik.polydium.vulkan.IrisVulkan;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Adds the Graphics API option to Sodium's general page. */
@Mixin(value = SodiumConfigBuilder.class, remap = false)
public class MixinGraphicsApiOptionSodium {

    /**
     * Shadowed so the new option saves through the same storage handler that Sodium's own builder
     * already holds, not a separate one.
     */
    @Shadow
    @Final
    private StorageEventHandler vanillaStorage;

    /**
     * Injecting at RETURN means cir already holds the finished page, so the group lands after
     * every group the original method added.
     */
    @Inject(method = "buildGeneralPage", at = @At("RETURN"))
    private void polydium$graphicsApi(final ConfigBuilder builder,
                                      final CallbackInfoReturnable<OptionPageBuilder> cir) {
        cir.getReturnValue().addOptionGroup(builder.createOptionGroup()
                .addOption(builder.createEnumOption(class_2960.method_60655("sodium", "general.graphics_api"), GraphicsApi.class)
                        .setStorageHandler(this.vanillaStorage)
                        .setName(class_2561.method_43471("options.graphicsApi"))
                        .setTooltip(api -> class_2561.method_43471(
                                api == GraphicsApi.VULKAN ? "options.graphicsApi.tooltip.vulkan" : "options.graphicsApi.tooltip"))
                        .setElementNameProvider(EnumOptionBuilder.nameProviderFrom(
                                class_2561.method_43471("options.graphicsApi.default"),
                                class_2561.method_43471("options.graphicsApi.opengl"),
                                class_2561.method_43471("options.graphicsApi.vulkan")))
                        .setDefaultValue(GraphicsApi.DEFAULT)
                        .setFlags(OptionFlag.REQUIRES_GAME_RESTART)
                        .setBinding(IrisVulkan::selectGraphicsApi, GraphicsApi.OPTION::method_41753)));
    }
}
