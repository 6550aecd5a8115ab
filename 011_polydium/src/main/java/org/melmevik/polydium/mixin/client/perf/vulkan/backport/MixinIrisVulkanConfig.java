/*
 * Takes over Iris's late Sodium config registration while IrisVulkanGate.applied is set. On that
 * path it registers an Iris entry whose single page is an external page, and that page opens
 * IrisVulkan's placeholder screen over the parent. When the gate is off, only the original
 * registration runs.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.melmevik.polydium.vulkan.IrisVulkan;
import org.melmevik.polydium.vulkan.IrisVulkanGate;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(targets = "net/irisshaders/iris/compat/sodium/config/IrisConfig", remap = false)
public class MixinIrisVulkanConfig {

    @WrapMethod(method = "registerConfigLate")
    private void polydium$vulkan(ConfigBuilder builder, Operation<Void> original) {
        // The original method runs only on this branch, so the two registrations never both
        // happen.
        if (!IrisVulkanGate.applied) {
            original.call(builder);
            return;
        }
        builder.registerOwnModOptions()
                .setName("Iris")
                .setIcon(class_2960.method_60655("iris", "textures/gui/config-icon-mono.png"))
                .setColorTheme(builder.createColorTheme()
                        .setBaseThemeRGB(0xFFF556E2))
                .setVersion(FabricLoader.getInstance().getModContainer("iris")
                        .map(c -> c.getMetadata().getVersion().getFriendlyString().split("\\+")[0])
                        .orElse(""))
                .addPage(builder.createExternalPage()
                        .setName(class_2561.method_43471("options.iris.shaderPackSelection.title"))
                        .setScreenConsumer(parent -> class_310.method_1551().method_1507(IrisVulkan.placeholder(parent))));
    }
}
