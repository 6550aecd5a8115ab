package org.melmevik.polydium.client;

import com.mojang.renderpearl.api.device.BackendCreationException;
import com.mojang.renderpearl.backend.vulkan.VulkanBackend;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/*
 * Remembers whether the Vulkan backend can run on this machine, checked once
 * through the backend's own availability check.
 */
public final class VulkanAvailability {
	private static boolean checked;
	private static @Nullable String unavailableReason;

	private VulkanAvailability() {
	}

	/*
	 * Records the result of an availability check; a null reason means Vulkan is available.
	 */
	public static void record(@Nullable String reason) {
		checked = true;
		unavailableReason = reason;
	}

	/*
	 * The reason Vulkan is unavailable, or null if it is available, running the
	 * check on first use.
	 */
	public static @Nullable String probe() {
		if (!checked) {
			try {
				BackendCreationException unavailable = VulkanBackend.checkBackendAvailable();
				record(unavailable == null ? null : unavailable.getMessage());
			} catch (Throwable t) {
				record(t.toString());
			}
		}
		return unavailableReason;
	}

	/*
	 * The recorded result, without running the check. False while nothing has been checked yet.
	 */
	public static boolean available() {
		return checked && unavailableReason == null;
	}

	public static Component vulkanTooltip() {
		Component tooltip = Component.translatable("options.graphicsApi.tooltip.vulkan");
		return unavailableReason == null
				? tooltip
				: CommonComponents.joinLines(tooltip, CommonComponents.EMPTY, Component.translatable("options.graphicsApi.tooltip.vulkanUnavailable", unavailableReason).withStyle(ChatFormatting.RED));
	}
}
