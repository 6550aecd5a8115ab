/*
 * Defines the graphics API choice and the game option that holds it. The value in use at startup
 * is read once from EarlyVulkan; the option shows it, builds tooltips around it, and writes each
 * new choice back through EarlyVulkan.setGraphicsApi. Each constant carries the lowercase name
 * used for lookups, caption keys and the codec.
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

public enum GraphicsApi implements class_3542 {
    DEFAULT("default"), OPENGL("opengl"), VULKAN("vulkan");

    /**
     * Resolved once at class initialisation, so later changes to the option don't move it, and the
     * tooltip can flag that a restart is needed.
     */
    private static final GraphicsApi STARTUP = byName(EarlyVulkan.graphicsApi());
    /**
     * Captions use options.graphicsApi plus the name as their key, e.g.
     * options.graphicsApi.vulkan.
     */
    public static final class_7172<GraphicsApi> OPTION = new class_7172<>("options.graphicsApi", value -> {
        List<class_2561> tooltip = new ArrayList<>();
        if (value != STARTUP) {
            tooltip.add(class_2561.method_43471("options.needsRestart"));
            tooltip.add(class_5244.field_39003);
        }
        tooltip.add(class_2561.method_43471("options.graphicsApi.tooltip"));
        if (value == VULKAN) {
            tooltip.add(class_5244.field_39003);
            tooltip.add(VulkanAvailability.vulkanTooltip());
        }
        return class_7919.method_47407(class_5244.method_37109(tooltip));
    }, (caption, value) -> class_2561.method_43471("options.graphicsApi." + value.name), new class_7172.class_7173<>(List.of(values()), (Codec<GraphicsApi>) class_3542.method_28140(GraphicsApi::values)), STARTUP, value -> EarlyVulkan.setGraphicsApi(value.name));

    private final String name;

    GraphicsApi(String name) {
        this.name = name;
    }

    /**
     * Unknown or null names fall back to DEFAULT, since equals with null is false for every
     * constant.
     */
    private static GraphicsApi byName(String name) {
        for (GraphicsApi value : values()) {
            if (value.name.equals(name)) return value;
        }
        return DEFAULT;
    }

    @Override
    public String method_15434() {
        return name;
    }
}
