package org.melmevik.polydium.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.PreferredGraphicsApi;
import net.minecraft.client.gui.components.ImageWidget;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.screens.AlertScreen;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;
import org.melmevik.polydium.early.EarlyVulkan;

/*
 * Offers the Vulkan renderer once, in game, to players whose machine can run
 * it. Marker files record that the offer has been made.
 */
public final class VulkanPrompt {
    private static final Identifier IMAGE =
            Identifier.fromNamespaceAndPath("polydium", "textures/gui/vulkan_prompt.png");

    private static boolean pending;

    private VulkanPrompt() {
    }

    public static final class Notice extends AlertScreen {
        public static final int MAX_WIDTH = 320;

        private Notice(Runnable callback) {
            super(callback, Component.translatable("polydium.vulkanModNotice.title"),
                    Component.translatable("polydium.vulkanModNotice"), CommonComponents.GUI_OK, true);
        }
    }

    public static void tick(Minecraft mc) {
        if (!pending || mc.player == null || mc.gui.screen() != null) {
            return;
        }
        pending = false;
        boolean active = "Vulkan".equalsIgnoreCase(RenderSystem.getDevice().getDeviceInfo().backendName());
        // Players already on Vulkan are only marked as asked; machines without Vulkan are not marked.
        if (active || VulkanAvailability.available()) {
            writeMarker(markers());
            if (!active) {
                mc.gui.setScreen(new ConfirmScreen(yes -> {
                    if (yes) {
                        mc.options.preferredGraphicsBackend().set(PreferredGraphicsApi.VULKAN);
                        mc.options.save();
                    }
                    mc.gui.setScreen(null);
                }, Component.translatable("polydium.vulkanPrompt.title"),
                        Component.translatable("polydium.vulkanPrompt.message"),
                        Component.translatable("polydium.vulkanPrompt.yes"),
                        Component.translatable("polydium.vulkanPrompt.no")) {
                    @Override
                    protected void addAdditionalText() {
                        // Image at most 171 pixels or a third of the screen high, kept at its 502:342 aspect.
                        int height = Math.min(171, this.height / 3);
                        int width = height * 502 / 342;
                        this.layout.addChild(ImageWidget.texture(width, height, IMAGE, width, height));
                        this.layout.addChild(new StringWidget(
                                Component.translatable("polydium.vulkanPrompt.restart").withStyle(ChatFormatting.YELLOW),
                                this.font));
                    }
                });
            }
        }
    }

    public static void probeAtStartup() {
        List<Path> markers = markers();
        if (markers.stream().anyMatch(Files::exists) || EarlyVulkan.switched()) {
            return;
        }
        // The marker stays in place while probing, so a start that does not get
        // past the probe is not probed again; it is removed once the probe returns.
        Path guard = writeMarker(markers);
        VulkanAvailability.probe();
        pending = true;
        if (guard != null) {
            try {
                Files.delete(guard);
            } catch (IOException ignored) {
            }
        }
    }

    /*
     * Writes an empty marker at the first location that can be written and
     * returns it, or null if none could be.
     */
    private static @Nullable Path writeMarker(List<Path> markers) {
        for (Path marker : markers) {
            try {
                Files.createDirectories(marker.getParent());
                Files.writeString(marker, "");
                return marker;
            } catch (IOException ignored) {
            }
        }
        return null;
    }

    /*
     * Marker locations in order of preference: the per-user config folder of
     * the OS, then the game directory.
     */
    private static List<Path> markers() {
        Path local = FabricLoader.getInstance().getGameDir().resolve("polydium").resolve("vulkan-prompt");
        try {
            String home = System.getProperty("user.home");
            String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            Path dir;
            if (os.startsWith("windows")) {
                String appData = System.getenv("APPDATA");
                dir = Path.of(appData != null ? appData : home, "Polydium");
            } else if (os.startsWith("mac")) {
                dir = Path.of(home, "Library", "Application Support", "Polydium");
            } else {
                String xdg = System.getenv("XDG_CONFIG_HOME");
                Path base = xdg != null && !xdg.isBlank() ? Path.of(xdg) : Path.of(home, ".config");
                dir = base.resolve("polydium");
            }
            return List.of(dir.resolve("vulkan-prompt"), local);
        } catch (RuntimeException ignored) {
            return List.of(local);
        }
    }
}
