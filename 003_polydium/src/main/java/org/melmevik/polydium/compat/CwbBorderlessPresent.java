/*
 * On Windows, turns on the surface-capabilities2 instance extension and the full-screen-exclusive
 * device extension when the driver offers them. When the capture-friendly borderless toggle is on
 * and Cubes Without Borders reports the window type id "minecraft:windowed", it chains a
 * full-screen-exclusive struct into swapchain creation. enableInstanceExtension must run before
 * enableDeviceExtension, which reads instanceExtensionEnabled. The reflective handles into Window
 * and the CWB type are resolved on first use, and any failure disables the chaining for the rest
 * of the run.
 */
package org.melmevik.polydium.compat;

import com.mojang.blaze3d.platform.Window;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Util;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkSurfaceFullScreenExclusiveInfoEXT;
import org.lwjgl.vulkan.VkSwapchainCreateInfoKHR;
import org.melmevik.polydium.client.PolydiumToggles;

public final class CwbBorderlessPresent {

    public static final String INSTANCE_EXTENSION = "VK_KHR_get_surface_capabilities2";
    public static final String DEVICE_EXTENSION = "VK_EXT_full_screen_exclusive";

    private static final String EXACT_TYPE = "minecraft:windowed";

    /**
     * Volatile because the extension setup that writes these flags and the swapchain code that
     * reads them may run on different threads.
     */
    public static volatile boolean instanceExtensionEnabled;
    public static volatile boolean deviceSupported;

    private static Field currentType;
    private static Method typeId;
    /**
     * Set once any reflective step throws. After that, exactBorderless always returns false
     * without retrying.
     */
    private static boolean broken;

    private CwbBorderlessPresent() {
    }

    public static void enableInstanceExtension(Set<String> available, Set<String> enabled) {
        instanceExtensionEnabled = Util.getPlatform() == Util.OS.WINDOWS
                && available.contains(INSTANCE_EXTENSION);
        if (instanceExtensionEnabled) enabled.add(INSTANCE_EXTENSION);
    }

    public static void enableDeviceExtension(Collection<String> enabled, boolean available) {
        deviceSupported = instanceExtensionEnabled && available;
        if (deviceSupported) enabled.add(DEVICE_EXTENSION);
    }

    public static void invalidateSurface() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null) minecraft.invalidateSurfaceConfiguration();
    }

    /**
     * The struct is allocated on the current MemoryStack frame, so the swapchain must be created
     * before that frame is popped. The struct is inserted at the head of the existing pNext chain,
     * keeping whatever was already linked.
     */
    public static void chainSwapchain(VkSwapchainCreateInfoKHR info) {
        if (!PolydiumToggles.captureFriendlyBorderless || !deviceSupported || !exactBorderless()) return;
        // 2 disallows exclusive fullscreen for this swapchain
        VkSurfaceFullScreenExclusiveInfoEXT exclusive = VkSurfaceFullScreenExclusiveInfoEXT
                .calloc(MemoryStack.stackGet())
                .sType$Default()
                .pNext(info.pNext())
                .fullScreenExclusive(2);
        info.pNext(exclusive.address());
    }

    /**
     * Reads Window.currentFullscreenType by reflection and compares its id() with EXACT_TYPE. It
     * returns false when there is no client or window yet, when the field holds null, or when
     * reflection fails.
     */
    private static boolean exactBorderless() {
        if (broken) return false;
        Minecraft minecraft = Minecraft.getInstance();
        Window window = minecraft != null ? minecraft.getWindow() : null;
        if (window == null) return false;
        try {
            // currentType and typeId are filled together, so checking currentType alone is enough
            // to know both are ready.
            if (currentType == null) {
                currentType = Window.class.getDeclaredField("currentFullscreenType");
                currentType.setAccessible(true);
                typeId = Class.forName("dev.kirant.cwb.FullscreenType").getMethod("id");
            }
            Object type = currentType.get(window);
            return type != null && EXACT_TYPE.equals(typeId.invoke(type));
        } catch (Throwable t) {
            broken = true;
            return false;
        }
    }
}
