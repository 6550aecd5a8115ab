package org.melmevik.polydium.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.device.BackendCreationException;
import com.mojang.renderpearl.backend.vulkan.VulkanBackend;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Probes whether the Vulkan backend can start on this machine, once per run, and keeps the
 * reason. Screens ask, so a toggle can show why it is off rather than a bare toggle that
 * fails the moment you turn it.
 */
public final class VulkanAvailability {
    private VulkanAvailability() {}

    private static boolean checked;
    private static @Nullable String unavailableReason;

    public static void record(final @Nullable String reason) {
        checked = true;
        unavailableReason = reason;
    }

    /** The reason Vulkan cannot start, or {@code null} if it can or is already running. */
    public static @Nullable String unavailableReason() {
        if (!checked) {
            try {
                // Already running on Vulkan: nothing to probe.
                if ("Vulkan".equalsIgnoreCase(RenderSystem.getDevice().getDeviceInfo().backendName())) {
                    record(null);
                } else {
                    final BackendCreationException unavailable = VulkanBackend.checkBackendAvailable();
                    record(unavailable == null ? null : unavailable.getMessage());
                }
            } catch (final Throwable t) {
                record(t.toString());
            }
        }
        return unavailableReason;
    }

    /** The preference's tooltip: what it does, and why it may fail. */
    public static Component vulkanTooltip() {
        final String reason = unavailableReason();
        final Component base = Component.translatable("options.graphicsApi.tooltip.vulkan");
        return reason == null ? base : CommonComponents.joinLines(
                base,
                CommonComponents.EMPTY,
                Component.translatable("options.graphicsApi.tooltip.vulkanUnavailable", reason)
                        .withStyle(ChatFormatting.RED));
    }
}
