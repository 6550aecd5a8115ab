/*
 * Reads the MacReducedResolution.isEnabled setting through reflection, so a missing class simply
 * leaves the feature off. reduceSwapchain halves a requested swapchain size in place when that
 * size exceeds the window size and the setting is on.
 */
package org.melmevik.polydium.vulkan;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import org.lwjgl.glfw.GLFW;

public final class SodiumExtraMac {
	private static final MethodHandle IS_ENABLED;

	/** The game window's handle, recorded by MixinSodiumExtraMacWindow; 0 until then. */
	public static long window;

	static {
		// Stays null if the class or method is missing or fails to link.
		MethodHandle handle = null;
		try {
			handle = MethodHandles.publicLookup().findStatic(
				Class.forName("me.flashyreese.mods.sodiumextra.client.util.MacReducedResolution"),
				"isEnabled",
				MethodType.methodType(boolean.class)
			);
		} catch (ReflectiveOperationException | LinkageError ignored) {}
		IS_ENABLED = handle;
	}

	public static boolean enabled() {
		try {
			// Returns false when the handle is missing or the call throws.
			return IS_ENABLED != null && (boolean) IS_ENABLED.invokeExact();
		} catch (Throwable ignored) {
			return false;
		}
	}

	public static void reduceSwapchain(long window, int[] width, int[] height) {
		int[] windowWidth = new int[1];
		int[] windowHeight = new int[1];
		GLFW.glfwGetWindowSize(window, windowWidth, windowHeight);
		// Compares the requested size, not a queried framebuffer, against the window size; for
		// example, 2560x1600 on a 1280x800 window becomes 1280x800.
		if (isHighDpi(width[0], height[0], windowWidth[0], windowHeight[0]) && enabled()) {
			// Kept at least 1, so a width of 1 stays 1.
			width[0] = Math.max(1, width[0] / 2);
			height[0] = Math.max(1, height[0] / 2);
		}
	}

	public static boolean isHighDpi(long window) {
		int[] framebufferWidth = new int[1];
		int[] framebufferHeight = new int[1];
		int[] windowWidth = new int[1];
		int[] windowHeight = new int[1];
		GLFW.glfwGetFramebufferSize(window, framebufferWidth, framebufferHeight);
		GLFW.glfwGetWindowSize(window, windowWidth, windowHeight);
		return isHighDpi(framebufferWidth[0], framebufferHeight[0], windowWidth[0], windowHeight[0]);
	}

	/**
	 * A window size of zero in either axis counts as not high-DPI.
	 */
	public static boolean isHighDpi(int framebufferWidth, int framebufferHeight, int windowWidth, int windowHeight) {
		return windowWidth > 0
			&& windowHeight > 0
			&& (framebufferWidth > windowWidth || framebufferHeight > windowHeight);
	}
}
