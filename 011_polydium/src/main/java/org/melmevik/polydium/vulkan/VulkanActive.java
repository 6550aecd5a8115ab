package org.melmevik.polydium.vulkan;

import com.mojang.blaze3d.opengl.GlStateManager;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_10868;

import org.jspecify.annotations.Nullable;
import org.melmevik.polydium.vulkan.compat.ColorTargetState;

public final class VulkanActive {
	private VulkanActive() {
	}

	public static boolean active;

	public static @Nullable VulkanBackend backend;

	// Depth range is always -1..1 here.
	public static boolean zZeroToOne() {
		return false;
	}

	// Pipelines that cull front faces instead of back faces.
	public static final Set<RenderPipeline> CULL_FRONT = Collections.newSetFromMap(new IdentityHashMap<>());

	// Per-pipeline colour target states.
	public static final Map<RenderPipeline, ColorTargetState[]> COLOR_TARGETS = new IdentityHashMap<>();

	public interface Scissor {
		int x();

		int y();

		int width();

		int height();
	}

	public static Scissor postPassScissor;

	// Blend state belongs to the pipelines while Vulkan is active.
	public static void _enableBlend() {
		if (!active) GlStateManager._enableBlend();
	}

	public static void _disableBlend() {
		if (!active) GlStateManager._disableBlend();
	}

	// Without GL there is no texture name, so the object's identity hash stands in.
	public static int textureId(Object texture) {
		return active ? System.identityHashCode(texture) : ((class_10868) texture).method_68427();
	}
}
