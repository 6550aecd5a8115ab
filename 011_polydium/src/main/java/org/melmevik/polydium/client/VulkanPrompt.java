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
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.melmevik.polydium.early.EarlyVulkan;

/** Offers the Vulkan backend once, on the first world join under another backend. */
public final class VulkanPrompt {
    private VulkanPrompt() {}

    private static final Identifier IMAGE = Identifier.fromNamespaceAndPath("polydium", "textures/gui/vulkan_prompt.png");

    private static boolean checked;

    public static void tick(final Minecraft mc) {
        if (checked || mc.player == null || mc.gui.screen() != null) return;
        checked = true;
        final List<Path> markers = markers();
        if (markers.stream().anyMatch(Files::exists)) return;
        if (EarlyVulkan.switched()) return;
        // Already running on Vulkan: nothing to offer, and no marker is written, so the offer
        // remains available should a later launch come up on another backend.
        if ("Vulkan".equalsIgnoreCase(RenderSystem.getDevice().getDeviceInfo().backendName())) return;
        final String key = "polydium.vulkanPrompt.message";
        if (VulkanAvailability.unavailableReason() != null) return; // the preference will say why instead
        // Record that the offer was made, in the first location that accepts the write.
        for (final Path marker : markers) {
            try {
                Files.createDirectories(marker.getParent());
                Files.writeString(marker, "");
                break;
            } catch (final IOException failed) {
                // Try the next location.
            }
        }
        mc.gui.setScreen(new ConfirmScreen(yes -> {
            if (yes) {
                mc.options.preferredGraphicsBackend().set(PreferredGraphicsApi.VULKAN);
                mc.options.save();
            }
            mc.gui.setScreen(null);
        },
            Component.translatable("polydium.vulkanPrompt.title"),
            Component.translatable(key),
            Component.translatable("polydium.vulkanPrompt.yes"),
            Component.translatable("polydium.vulkanPrompt.no")) {
            @Override
            protected void addAdditionalText() {
                // The image, scaled to at most a third of the screen height, keeping its 502x342 aspect.
                final int h = Math.min(171, this.height / 3);
                final int w = h * 502 / 342;
                this.layout.addChild(ImageWidget.texture(w, h, IMAGE, w, h));
                this.layout.addChild(new StringWidget(
                    Component.translatable("polydium.vulkanPrompt.restart").withStyle(ChatFormatting.YELLOW),
                    this.font));
            }
        });
    }

    private static List<Path> markers() {
        // Marker in the game dir, used after the per-user config location or alone when that cannot be resolved.
        final Path local = FabricLoader.getInstance().getGameDir().resolve("polydium").resolve("vulkan-prompt");
        try {
            final String home = System.getProperty("user.home");
            final String os = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT);
            final Path dir;
            if (os.startsWith("windows")) {
                final String appData = System.getenv("APPDATA");
                dir = Path.of(appData != null ? appData : home, "Polydium");
            } else if (os.startsWith("mac")) {
                dir = Path.of(home, "Library", "Application Support", "Polydium");
            } else {
                final String xdg = System.getenv("XDG_CONFIG_HOME");
                dir = (xdg == null || xdg.isBlank() ? Path.of(home, ".config") : Path.of(xdg)).resolve("polydium");
            }
            return List.of(dir.resolve("vulkan-prompt"), local);
        } catch (final RuntimeException cannotResolveHome) {
            return List.of(local);
        }
    }

}
