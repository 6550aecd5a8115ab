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

/**
 * Stands in for Iris under the Vulkan backend: its shader pack keybind and
 * config screen open a placeholder that offers to switch back to OpenGL.
 */
public final class IrisVulkan {
    private static class_304 shaderpackScreenKeybind;

    private IrisVulkan() {
    }

    public static void init() {
        if (!IrisVulkanGate.applied) {
            return;
        }

        shaderpackScreenKeybind = KeyBindingHelper.registerKeyBinding(new class_304("iris.keybind.shaderPackSelection", class_3675.class_307.field_1668,
                73, irisKeybindCategory()));

        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            if (shaderpackScreenKeybind.method_1436()) {
                mc.method_1507(placeholder(null));
            }
        });
    }

    private static class_304.class_11900 irisKeybindCategory() {
        try {
            Field field = Class.forName("net.irisshaders.iris.Iris").getDeclaredField("irisKeybindCategory");
            field.setAccessible(true);
            return (class_304.class_11900) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot find Iris keybind category", e);
        }
    }

    /**
     * Asks whether to switch to OpenGL. Declining returns to {@code parent};
     * accepting selects OpenGL and closes the game.
     */
    public static class_437 placeholder(class_437 parent) {
        class_310 mc = class_310.method_1551();
        return new class_410(yes -> {
            if (!yes) {
                mc.method_1507(parent);
                return;
            }

            GraphicsApi.OPTION.method_41748(GraphicsApi.OPENGL);
            if (mc.method_1542() && mc.method_1576() != null) {
                // Stop the integrated server before the game closes.
                mc.method_1576().method_3747(true);
            }

            mc.method_72099();
            mc.method_1592();
        }, class_2561.method_43470("Iris"),
                class_2561.method_43470("Iris cannot run when using Vulkan. Would you like to switch to OpenGL?\n" +
                        "This will close your game."),
                class_2561.method_43470("Switch"), class_2561.method_43470("Return"));
    }

    /**
     * A Mod Menu {@code ConfigScreenFactory} whose screen is the placeholder.
     */
    public static Object modMenuFactory(ClassLoader loader) throws ClassNotFoundException {
        Class<?> factory = Class.forName("com.terraformersmc.modmenu.api.ConfigScreenFactory", false, loader);

        return Proxy.newProxyInstance(loader, new Class<?>[]{factory}, (proxy, method, args) -> switch (method.getName()) {
            case "create" -> placeholder((class_437) args[0]);
            case "equals" -> proxy == args[0];
            case "hashCode" -> System.identityHashCode(proxy);
            case "toString" -> "IrisVulkan placeholder factory";
            default -> throw new UnsupportedOperationException(method.getName());
        });
    }

    /**
     * Sets the option, first asking for confirmation when picking Vulkan while
     * Iris is loaded and still active.
     */
    public static void selectGraphicsApi(GraphicsApi value) {
        class_310 mc = class_310.method_1551();
        if (IrisVulkanGate.applied || VulkanActive.active
                || value != GraphicsApi.VULKAN || !FabricLoader.getInstance().isModLoaded("iris")) {
            GraphicsApi.OPTION.method_41748(value);
            return;
        }

        class_437 s = mc.field_1755;
        mc.method_1507(new class_410(yes -> {
            if (yes) {
                GraphicsApi.OPTION.method_41748(value);
                mc.method_1507(s);
            } else {
                // Declined: close the original screen and reopen the video settings.
                s.method_25419();
                mc.method_1507(VideoSettingsScreen.createScreen(mc.field_1755));
            }
        }, class_2561.method_43470("Iris"),
                class_2561.method_43470("Setting the backend to Vulkan will remove your ability to use shaders.\n" +
                        "Would you like to proceed?")));
    }
}
