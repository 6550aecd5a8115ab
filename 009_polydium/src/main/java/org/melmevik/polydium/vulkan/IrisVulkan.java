/*
 * Stands in for Iris while the Vulkan backend has switched it off. Iris's keybind and its ModMenu
 * config entry both open a prompt that can switch the game to OpenGL and quit. Choosing Vulkan
 * while Iris is loaded asks for confirmation first. init does nothing unless
 * IrisVulkanGate.applied is already set.
 */
package org.melmevik.polydium.vulkan;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import net.caffeinemc.mods.sodium.client.gui.VideoSettingsScreen;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_410;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

public final class IrisVulkan {
    private IrisVulkan() {
    }

    /**
     * Assigned only by init and polled on every client tick by the handler that init installs.
     */
    private static class_304 shaderpackScreenKeybind;

    public static void init() {
        if (!IrisVulkanGate.applied)
            return;
        shaderpackScreenKeybind = KeyBindingHelper.registerKeyBinding(new class_304(
            "iris.keybind.shaderPackSelection", class_3675.class_307.field_1668,
            GLFW.GLFW_KEY_I, irisKeybindCategory()));
        ClientTickEvents.END_CLIENT_TICK.register((ClientTickEvents.EndTick)mc -> {
            if (shaderpackScreenKeybind.method_1436())
                mc.method_1507(placeholder(null));
        });
    }

    // Iris's own keybind category, read reflectively
    private static class_304.class_11900 irisKeybindCategory() {
        try {
            // The field is static, so after setAccessible it is read with a null instance.
            Field f = Class.forName("net.irisshaders.iris.Iris").getDeclaredField("irisKeybindCategory");
            f.setAccessible(true);
            return (class_304.class_11900)f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot find Iris keybind category", e);
        }
    }

    // Only runnable with OpenGL, so any button entrance shows a confirmation screen
    public static class_437 placeholder(class_437 parent) {
        class_310 mc = class_310.method_1551();
        return new class_410(yes -> {
            // Declining returns to the parent screen and leaves the option as it was.
            if (!yes) {
                mc.method_1507(parent);
                return;
            }

            // The option is set before quitting, so the stored choice is OpenGL when the game
            // starts again.
            GraphicsApi.OPTION.method_41748(GraphicsApi.OPENGL);
            if (mc.method_1542() && mc.method_1576() != null)
                // Shut down the integrated server before quitting
                mc.method_1576().method_3747(true);
            mc.method_72099();
            // This exits the game
            mc.method_1592();
        }, class_2561.method_43470("Iris"), class_2561.method_43470(
            """
                Iris cannot run when using Vulkan. Would you like to switch to OpenGL?
                This will close your game."""), class_2561.method_43470("Switch"),
            class_2561.method_43470("Return"));
    }

    // Implements ModMenu's ConfigScreenFactory by proxy so the config entry opens the placeholder
    public static Object modMenuFactory(ClassLoader loader) throws ClassNotFoundException {
        Class<?> iface = Class.forName("com.terraformersmc.modmenu.api.ConfigScreenFactory", false, loader);
        // Object's own methods are answered by identity so the proxy works in hash maps and
        // equality checks; any other interface method throws.
        return Proxy.newProxyInstance(loader, new Class[] {iface}, (proxy, method, args) -> switch (method.getName()) {
                case "create" -> placeholder((class_437)args[0]);

                case "hashCode" -> System.identityHashCode(proxy);

                case "equals" -> proxy == args[0];

                case "toString" -> "IrisVulkan placeholder factory";

                default -> throw new UnsupportedOperationException(method.getName());
            });
    }

    // Iris shaders are unavailable on Vulkan, so warn in case the user selects it
    public static void selectGraphicsApi(GraphicsApi value) {
        class_310 mc = class_310.method_1551();
        // The choice goes through at once unless all four hold: Iris was not gated off, Vulkan is
        // not running, Vulkan is chosen, and Iris is loaded.
        if (IrisVulkanGate.applied || VulkanActive.active || value != GraphicsApi.VULKAN
            || !FabricLoader.getInstance().isModLoaded("iris")) {
            GraphicsApi.OPTION.method_41748(value);
            return;
        }
        // The current screen is captured before a new one replaces it, so confirming can return to
        // it.
        class_437 s = mc.field_1755;
        mc.method_1507(new class_410(yes -> {
            if (yes) {
                GraphicsApi.OPTION.method_41748(value);
                mc.method_1507(s);
            }
            else {
                // Declining closes the captured screen and opens a fresh video settings screen
                // whose parent is whatever screen is current after that close.
                s.method_25419();
                mc.method_1507(VideoSettingsScreen.createScreen(mc.field_1755));
            }
        }, class_2561.method_43470("Iris"), class_2561.method_43470(
            "Setting the backend to Vulkan will remove your ability to use shaders.\nWould you like to proceed?")));
    }
}
