/*
 * The Graphics API option, with values for the default, OpenGL and Vulkan. The option starts at
 * the API read from EarlyVulkan when the class loads, and a new choice is written back through
 * EarlyVulkan.setGraphicsApi. The tooltip adds a restart notice for any value other than the
 * startup one and a Vulkan availability line for VULKAN.
 */
package org.melmevik.polydium.vulkan;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_3542;
import net.minecraft.class_5244;
import net.minecraft.class_7172;
import net.minecraft.class_7919;

import org.melmevik.polydium.client.VulkanAvailability;
import org.melmevik.polydium.early.EarlyVulkan;

/**
 * The Graphics API option's value. A changed choice is stored through
 * {@link EarlyVulkan} and needs a restart to take effect.
 */
public enum GraphicsApi implements class_3542 {
    DEFAULT("default"),
    OPENGL("opengl"),
    VULKAN("vulkan");

    /**
     * The API chosen when the game started.
     */
    private static final GraphicsApi STARTUP = byName(EarlyVulkan.graphicsApi());

    /**
     * The caption comes from the translation key "options.graphicsApi." plus the stored name, and
     * the codec is built over all three values.
     */
    public static final class_7172<GraphicsApi> OPTION = new class_7172<>(
            "options.graphicsApi",
            api -> {
                List<class_2561> tooltip = new ArrayList<>();
                // Compared with the value at startup rather than the saved one, so the notice
                // disappears when the player picks the startup API again.
                if (api != STARTUP) {
                    tooltip.add(class_2561.method_43471("options.needsRestart"));
                    tooltip.add(class_5244.field_39003);
                }
                tooltip.add(class_2561.method_43471("options.graphicsApi.tooltip"));
                // Only the VULKAN entry gets a blank line followed by the availability text.
                if (api == VULKAN) {
                    tooltip.add(class_5244.field_39003);
                    tooltip.add(VulkanAvailability.vulkanTooltip());
                }
                return class_7919.method_47407(class_5244.method_37109(tooltip));
            },
            (caption, api) -> class_2561.method_43471("options.graphicsApi." + api.name),
            new class_7172.class_7173<>(List.of(GraphicsApi.values()), (Codec<GraphicsApi>) class_3542.method_28140(GraphicsApi::values)),
            STARTUP,
            api -> EarlyVulkan.setGraphicsApi(api.name)
    );

    private final String name;

    GraphicsApi(String name) {
        this.name = name;
    }

    /**
     * Linear search over the three stored names; an unknown name, including null since
     * equals(null) is false, falls back to DEFAULT, so STARTUP is never null.
     */
    private static GraphicsApi byName(String name) {
        for (GraphicsApi api : values()) {
            if (api.name.equals(name)) return api;
        }
        return DEFAULT;
    }

    /**
     * The name this value is stored under.
     */
    @Override
    public String method_15434() {
        return name;
    }
}
