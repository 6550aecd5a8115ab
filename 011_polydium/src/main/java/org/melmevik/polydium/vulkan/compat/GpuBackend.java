/*
 * Describes one graphics backend: its name, the window hints it sets, how it handles an error
 * captured while the window is created, and how it builds a GpuDevice. handleWindowCreationErrors
 * may receive null and may reject the window by throwing BackendCreationException.
 */
package org.melmevik.polydium.vulkan.compat;

import com.mojang.blaze3d.systems.GpuDevice;

import net.minecraft.class_12289;

import org.jspecify.annotations.Nullable;

public interface GpuBackend {

    String getName();

    void setWindowHints();

    void handleWindowCreationErrors(GLFWErrorCapture.@Nullable Error error) throws BackendCreationException;

    GpuDevice createDevice(long nativeWindow, class_12289 shaderSourceGetter, GpuDebugOptions debugOptions);
}
