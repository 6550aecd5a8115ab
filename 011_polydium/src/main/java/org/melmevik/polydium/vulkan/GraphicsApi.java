/*
 * Turns the stored backend name into one of three constants and records the startup choice once.
 * It then builds OPTION, whose tooltip adds a restart notice whenever the shown value differs from
 * that startup choice. Each change is handed to EarlyVulkan.setGraphicsApi as the constant's
 * lowercase name.
 */
package org.melmevik.polydium.vulkan;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_3542;
import net.minecraft.class_5244;
import net.minecraft.class_7172;
import net.minecraft.class_7919;

import org.melmevik.polydium.early.EarlyVulkan;

/**
 * The graphics backend choice, read once at startup and changed through
 * {@link #OPTION}; a change takes effect after a restart.
 */
public enum GraphicsApi implements class_3542 {
    DEFAULT("default"),
    OPENGL("opengl"),
    VULKAN("vulkan");

    /**
     * The backend chosen at startup; any other selected value shows the
     * restart notice.
     */
    private static final GraphicsApi STARTUP = byName(EarlyVulkan.graphicsApi());

    /**
     * Tooltip lines are built in order: the restart notice and a class_5244.field_39003 entry when
     * the value differs from STARTUP, then the general tooltip, then another field_39003 entry and
     * the Vulkan note for VULKAN. For example, choosing VULKAN after starting on DEFAULT gives
     * five lines.
     */
    public static final class_7172<GraphicsApi> OPTION = new class_7172<>("options.graphicsApi",
            arg -> {
                GraphicsApi value = (GraphicsApi) arg;
                List<class_2561> lines = new ArrayList<>();
                if (value != STARTUP) {
                    lines.add(class_2561.method_43471("options.needsRestart"));
                    lines.add(class_5244.field_39003);
                }
                lines.add(class_2561.method_43471("options.graphicsApi.tooltip"));
                if (value == VULKAN) {
                    lines.add(class_5244.field_39003);
                    lines.add(class_2561.method_43471("options.graphicsApi.tooltip.vulkan"));
                }
                return class_7919.method_47407(class_5244.method_37109(lines));
            },
            (caption, arg) -> {
                GraphicsApi value = (GraphicsApi) arg;
                // The label key comes from the lowercase name, so VULKAN gives
                // options.graphicsApi.vulkan.
                return class_2561.method_43471("options.graphicsApi." + value.name);
            },
            new class_7172.class_7173<>(List.of(values()), class_3542.method_28140(GraphicsApi::values)),
            STARTUP, value -> EarlyVulkan.setGraphicsApi(value.name));

    private final String name;

    GraphicsApi(String name) {
        this.name = name;
    }

    /**
     * An unknown name, or null (equals(null) is false), falls back to DEFAULT instead of throwing.
     */
    private static GraphicsApi byName(String name) {
        for (GraphicsApi value : values()) {
            if (value.name.equals(name)) {
                return value;
            }
        }
        return DEFAULT;
    }

    @Override
    public String method_15434() {
        return name;
    }
}
